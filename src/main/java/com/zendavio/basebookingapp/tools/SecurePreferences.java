/*
 * Wraps one private SharedPreferences file and passes every read and write straight through to it.
 * Writes go through the nested Editor, whose setters return the editor for chaining, and nothing
 * is stored until apply or commit is called on it.
 */
package com.zendavio.basebookingapp.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The app's private preferences file. Keys and values are stored as given, so getAll returns the
 * keys that contains, getString and remove take.
 */
public class SecurePreferences {

    private static final String PREFERENCES_NAME = "secure_preferences";

    private SharedPreferences sharedPreferences;

    public SecurePreferences(Context context) {
        // Android caches preferences per name in a process, so every instance opened here reads
        // and writes the same object and sees the others' changes.
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }

    /**
     * Each call starts a fresh editor, and its puts stay pending until that editor is applied or
     * committed.
     */
    public Editor edit() {
        return new Editor(sharedPreferences.edit());
    }

    public static class Editor {

        private SharedPreferences.Editor editor;

        /**
         * Private, so an Editor can only be obtained through edit().
         */
        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        /**
         * Updates memory at once, writes to disk in the background and reports no result.
         */
        public void apply() {
            editor.apply();
        }

        /**
         * Writes to disk synchronously and returns whether that write succeeded, so the calling
         * thread waits for the disk.
         */
        public boolean commit() {
            return editor.commit();
        }
    }
}
