/*
 * Gives static access to the app's default SharedPreferences, shared by the activity and the
 * dialogs. init must run first, since every method uses the fields it sets. Getters return their
 * second argument when the key is absent, and each setter or remove commits at once through one
 * shared editor.
 */
package mivaro.wifiswitcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingManager {
    private static SharedPreferences sharedPref;
    /**
     * One editor from init is reused for all writes, and each write commits before the method
     * returns.
     */
    private static SharedPreferences.Editor ed;

    public static void init(Context context) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        ed = sharedPref.edit();
    }

    public static String getString(String key, String empty) {
        return sharedPref.getString(key, empty);
    }

    public static boolean getBoolean(String key, boolean empty) {
        return sharedPref.getBoolean(key, empty);
    }

    public static int getInt(String key, int empty) {
        return sharedPref.getInt(key, empty);
    }

    public static float getFloat(String key, float empty) {
        return sharedPref.getFloat(key, empty);
    }

    public static void setString(String key, String str) {
        ed.putString(key, str);
        ed.commit();
    }

    public static void setBoolean(String key, boolean flag) {
        ed.putBoolean(key, flag);
        ed.commit();
    }

    public static void setInt(String key, int value) {
        ed.putInt(key, value);
        ed.commit();
    }

    public static void setFloat(String key, float value) {
        ed.putFloat(key, value);
        ed.commit();
    }

    public static void remove(String key) {
        ed.remove(key);
        ed.commit();
    }
}
