/*
 * Stores and reads long, string and boolean values in one private SharedPreferences file, which is
 * opened lazily on first use. Every accessor calls initPrefs first, so prefs is set before it is
 * read. Writes use commit, which blocks the caller until the value is stored.
 */
package com.pelnotix.browser.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnotix.browser.StarApplication;

public class PrefsHelper {
    /**
     * The file name is the application context's class name. It is computed when this class loads,
     * so StarApplication must already have its instance by then.
     */
    private static final String prefsName = StarApplication.getInstance().getApplicationContext().getClass().getName();
    private static SharedPreferences prefs = null;

    /**
     * Synchronized so that concurrent first calls open and assign the preferences only once.
     */
    private static synchronized void initPrefs(){
        if(prefs == null){
            prefs = StarApplication.getInstance().getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    public static void putLong(String key, long value){
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putString(String key, String value){
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value){
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static long getLong(String key, long defValue){
        initPrefs();
        return prefs.getLong(key, defValue);
    }

    public static String getString(String key, String defValue){
        initPrefs();
        return prefs.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue){
        initPrefs();
        return prefs.getBoolean(key, defValue);
    }

}
