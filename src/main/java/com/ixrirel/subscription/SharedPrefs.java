/*
 * Wraps typed reads and writes on one preferences file, named after the app's package and opened
 * in private mode. Every put writes synchronously with commit, so it blocks the calling thread
 * until the value is persisted. Every get returns the supplied default when the key is absent.
 */
package com.ixrirel.subscription;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs
{
    /**
     * Passing a null value removes the key, after which getString2 returns its default.
     * SubscriptionManager passes null this way for the stored expiration.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit returns only after the write finishes; its boolean success result is not used.
        editor.commit();
    }

    public static String getString2(Context context, String key, String default_value) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Reading a key that was stored with another type, such as one written by putBoolean,
        // throws ClassCastException instead of returning the default.
        return preferences.getString(key, default_value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean2(Context context, String key, boolean default_value) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getBoolean(key, default_value);
    }


    /**
     * putInt needs a primitive int, so a null Integer throws NullPointerException when it is
     * unboxed.
     */
    public static void putInteger(Context context, String key, Integer value) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putInt(key, value).commit();
    }

    public static Integer getInteger(Context context, String key, int default_value) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The int read here is boxed into the Integer result, so the result is never null.
        return preferences.getInt(key, default_value);
    }

    public static void putLong2(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putLong(key, value).commit();
    }

    public static long getLong2(Context context, String key, long default_value) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getLong(key, default_value);
    }
}
