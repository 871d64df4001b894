/*
 * Reads and writes strings in a named private SharedPreferences file opened from the App instance.
 */
package com.easy.xlx.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.easy.xlx.App;

public class SPUtils {

    private static SharedPreferences sp(String file) {
        return App.getApp().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(String file, String key, String def) {
        return sp(file).getString(key, def);
    }

    public static void setString(String file, String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        sp(file).edit().putString(key, value).apply();
    }
}
