/*
 * Reads and writes strings and booleans in one private preferences file named khbu; a missing key
 * reads as an empty string or false.
 */
package com.ixsario.khbu.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("khbu", Context.MODE_PRIVATE);
    }

    public static void saveStringSharePerferences(Context context, String key, String value) {
        // apply writes to disk in the background, but reads see the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getStringSharedPreferences(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveBooleanSharePerferences(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanSharedPreferences(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }
}
