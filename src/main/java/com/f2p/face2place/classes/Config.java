/*
 * Reads, removes and clears entries of the private SharedPreferences file "config". Each call
 * looks up the preferences again through App.getContext(). Remove and clear use apply, so memory
 * is updated at once and the disk write happens later.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The legacy key-value store (string values in SharedPreferences). Nothing writes to it any more;
 * AppConfigManager moves its values into AppConfig once and then clears it.
 */
public class Config {
    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static boolean Exist(String key) {
        return prefs().contains(key);
    }

    /**
     * Values written as other types are returned as their text, e.g. true becomes "true".
     */
    public static String GetValue(String key) {
        Object value = prefs().getAll().get(key);
        // A missing key gives an empty string, so an absent key and a stored empty string look the
        // same; Exist tells them apart.
        return value == null ? "" : String.valueOf(value);
    }

    public static void Remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void clear() {
        prefs().edit().clear().apply();
    }
}
