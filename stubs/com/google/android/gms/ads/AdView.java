/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView, which no registry here serves. An empty
 * view that a layout can hold; it fetches and shows no ad, and logs each call under the tag "Ads".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Only logs, unlike the SDK, which fetches an ad into the view.
        Log.i("Ads", "banner loadAd");
    }

    public void pause() {
        Log.i("Ads", "banner pause");
    }

    public void resume() {
        Log.i("Ads", "banner resume");
    }

    public void destroy() {
        Log.i("Ads", "banner destroy");
    }
}
