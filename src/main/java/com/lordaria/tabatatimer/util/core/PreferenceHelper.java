/*
 * Wraps SharedPreferences reads and writes so that missing preferences never throw. Each overload
 * without a preferences argument uses defaultPreferences, which init sets, and passes it on to the
 * overload that takes explicit preferences. With null preferences, either before init or from
 * getSharedPreferences given a null context, getters log and return their default, getEditor
 * returns null, and putters log and do nothing. Each putter opens its own editor and calls apply,
 * so every put is a separate write.
 */
package com.lordaria.tabatatimer.util.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper methods to save/get data from shared preferences.
 *
 * <br><br> Getters return the default value and editors return null when the
 * {@link SharedPreferences} are null; putters then do nothing.
 */
public final class PreferenceHelper {

    /**
     * Stays null until init runs. A later init call replaces it.
     */
    private static SharedPreferences defaultPreferences;

    /**
     * Makes a call to {@link PreferenceManager#getDefaultSharedPreferences} and saves it.
     */
    public static void init(Context context) {
        // This must run before the overloads without a preferences argument can read or write
        // anything.
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @param name Desired preferences file. If a preference file by this name does not exist, it
     *             will be created when you retrieve an editor (SharedPreferences.edit()) and then
     *             commit changes (SharedPreferences.Editor.commit() or
     *             SharedPreferences.Editor.apply())
     */
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        if (context != null) {
            // MODE_PRIVATE restricts the file to this app.
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        } else {
            Logger.d("context == null");
            // The null result is accepted by every other method here and treated like missing
            // preferences.
            return null;
        }
    }

    public static String getString(String key, String defValue) {
        // For example, getString("k", "x") called before init logs and returns "x".
        if (defaultPreferences != null) {
            return getString(defaultPreferences, key, defValue);
        } else {
            Logger.d("defaultPreferences == null");
            return defValue;
        }
    }

    public static String getString(SharedPreferences preferences, String key,
                                      String defValue) {
        if (preferences != null) {
            // defValue is also returned when the key is absent. A key stored with a different type
            // makes SharedPreferences throw ClassCastException.
            return preferences.getString(key, defValue);
        } else {
            Logger.d("preferences == null");
            return defValue;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if (defaultPreferences != null) {
            return getBoolean(defaultPreferences, key, defValue);
        } else {
            Logger.d("defaultPreferences == null");
            return defValue;
        }
    }

    public static boolean getBoolean(SharedPreferences preferences, String key,
                                        boolean defValue) {
        if (preferences != null) {
            return preferences.getBoolean(key, defValue);
        } else {
            Logger.d("preferences == null");
            return defValue;
        }
    }

    public static int getInt(String key, int defValue) {
        if (defaultPreferences != null) {
            return getInt(defaultPreferences, key, defValue);
        } else {
            Logger.d("defaultPreferences == null");
            return defValue;
        }
    }

    public static int getInt(SharedPreferences preferences, String key, int defValue) {
        if (preferences != null) {
            return preferences.getInt(key, defValue);
        } else {
            Logger.d("preferences == null");
            return defValue;
        }
    }

    public static long getLong(String key, long defValue) {
        if (defaultPreferences != null) {
            return getLong(defaultPreferences, key, defValue);
        } else {
            Logger.d("defaultPreferences == null");
            return defValue;
        }
    }

    public static long getLong(SharedPreferences preferences, String key, long defValue) {
        if (preferences != null) {
            return preferences.getLong(key, defValue);
        } else {
            Logger.d("preferences == null");
            return defValue;
        }
    }

    /**
     * Each edit() call returns a fresh editor. The caller must apply or commit it to batch several
     * changes into one write.
     */
    public static SharedPreferences.Editor getEditor() {
        if (defaultPreferences != null) {
            return defaultPreferences.edit();
        } else {
            Logger.d("defaultPreferences == null");
            return null;
        }
    }

    public static SharedPreferences.Editor getEditor(SharedPreferences preferences) {
        if (preferences != null) {
            return preferences.edit();
        } else {
            Logger.d("preferences == null");
            return null;
        }
    }

    public static void putString(String key, String value) {
        if (defaultPreferences != null) {
            putString(defaultPreferences, key, value);
        } else {
            Logger.d("defaultPreferences == null");
        }
    }

    public static void putString(SharedPreferences preferences, String key,
                                    String value) {
        if (preferences != null) {
            // apply updates the in-memory values at once and writes to disk in the background. A
            // read right after this call already sees the new value.
            preferences.edit().putString(key, value).apply();
        } else {
            Logger.d("preferences == null");
        }
    }

    public static void putBoolean(String key, boolean value) {
        if (defaultPreferences != null) {
            putBoolean(defaultPreferences, key, value);
        } else {
            Logger.d("defaultPreferences == null");
        }
    }

    public static void putBoolean(SharedPreferences preferences, String key,
                                      boolean value) {
        if (preferences != null) {
            // Like putString, this opens and applies its own editor, so two puts in a row cause
            // two separate applies.
            preferences.edit().putBoolean(key, value).apply();
        } else {
            Logger.d("preferences == null");
        }
    }

    public static void putInt(String key, int value) {
        if (defaultPreferences != null) {
            putInt(defaultPreferences, key, value);
        } else {
            Logger.d("defaultPreferences == null");
        }
    }

    public static void putInt(SharedPreferences preferences, String key, int value) {
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        } else {
            Logger.d("preferences == null");
        }
    }

    public static void putLong(String key, long value) {
        if (defaultPreferences != null) {
            putLong(defaultPreferences, key, value);
        } else {
            Logger.d("defaultPreferences == null");
        }
    }

    public static void putLong(SharedPreferences preferences, String key, long value) {
        if (preferences != null) {
            preferences.edit().putLong(key, value).apply();
        } else {
            Logger.d("preferences == null");
        }
    }
}
