/*
 * Reads, writes and deletes string, int and boolean values in one private SharedPreferences file,
 * through a lazily created shared instance. initWithContext must be called before any other
 * method. Without a context, every write and delete is skipped with an error log, and every read
 * returns the caller's default. Writes use apply, so the in-memory preferences change at once
 * while the disk write happens in the background.
 */
package com.belrazo.meetsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.util.Log;

public class PreferenceSetting {
    private static final String TAG = "PreferenceSetting";
    private Context context;
    private static PreferenceSetting instance;

    public static PreferenceSetting getInstance() {
        if (instance == null) {
            instance = new PreferenceSetting();
        }
        return instance;
    }

    /**
     * The stored context is what every later call uses to open the preferences file.
     */
    public void initWithContext(Context context) {
        this.context = context;
    }

    /**
     * Removing a key that is absent is harmless; later reads of it return the caller's default.
     */
    public void delete(String key) {
        if (context == null) {
            Log.e(TAG, "delete key failed for context is null");
            return;
        }

        int mode = Context.MODE_PRIVATE;
        SharedPreferences mySharedPreferences = context.getSharedPreferences("belrazo_meet_cfg", mode);
        if (mySharedPreferences != null) {
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * A later write to the same key replaces the old value, whatever its type.
     */
    public void write(String key, String value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }

        int mode = Context.MODE_PRIVATE;
        SharedPreferences mySharedPreferences = context.getSharedPreferences("belrazo_meet_cfg", mode);
        if (mySharedPreferences != null) {
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public void write(String key, int value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }

        int mode = Context.MODE_PRIVATE;
        SharedPreferences mySharedPreferences = context.getSharedPreferences("belrazo_meet_cfg", mode);
        if (mySharedPreferences != null) {
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void write(String key, boolean value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }

        int mode = Context.MODE_PRIVATE;
        SharedPreferences mySharedPreferences = context.getSharedPreferences("belrazo_meet_cfg", mode);
        if (mySharedPreferences != null) {
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    /**
     * Returns defaultValue when the key is absent. As with the int and boolean reads,
     * SharedPreferences throws ClassCastException if the key holds a value of another type.
     */
    public String read(String key, String defaultValue) {
        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        int mode = Context.MODE_PRIVATE;
        SharedPreferences mySharedPreferences = context.getSharedPreferences("belrazo_meet_cfg", mode);
        if (mySharedPreferences != null) {
            return mySharedPreferences.getString(key, defaultValue);
        }

        return defaultValue;
    }

    public int read(String key, int defaultValue) {
        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        int mode = Context.MODE_PRIVATE;
        SharedPreferences mySharedPreferences = context.getSharedPreferences("belrazo_meet_cfg", mode);
        if (mySharedPreferences != null) {
            return mySharedPreferences.getInt(key, defaultValue);
        }

        return defaultValue;
    }

    public boolean read(String key, boolean defaultValue) {
        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }

        int mode = Context.MODE_PRIVATE;
        SharedPreferences mySharedPreferences = context.getSharedPreferences("belrazo_meet_cfg", mode);
        if (mySharedPreferences != null) {
            return mySharedPreferences.getBoolean(key, defaultValue);
        }

        return defaultValue;
    }
}
