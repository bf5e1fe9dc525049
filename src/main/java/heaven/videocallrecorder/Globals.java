package heaven.videocallrecorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings kept in the app's SharedPreferences.
 */
public class Globals {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** A key that was never set reads as 0. */
    public static int getPref(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
