/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves. It carries
 * nothing: only the members that the app calls, so that its code builds and runs.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            // Always returns an empty request.
            return new AdRequest();
        }
    }
}
