/*
 * Static helpers that read and write the library's saved session, server environment, push token
 * and last activity date through private SharedPreferences files.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session, environment and push token share one preferences file; the date of the last activity
 * report is kept in a second one.
 */
class PreferencesStore {

    /**
     * File and key names are fixed strings; renaming any of them leaves values saved under the old
     * name unreachable.
     */
    private static final String PREFERENCES_NAME = "2GABVxgMbq8UQvvS";
    private static final String PREF_STORED_SESSION = "S4ZcuyI3w7wnub14t";
    private static final String PREF_STORED_ENVIRONMENT = "n*J6a!3Ck2v1";
    private static final String PREF_STORED_ID = "ALn5a4aBcFJtpsNH";
    private static final String PREFERENCES_NAME2 = "8%6JOtEYkWkTbe&!4";
    /**
     * PREF_STORED_SECRET is the key for the last activity date in the second file.
     */
    private static final String PREF_STORED_SECRET = "lb69N9Wn3$wzy%*FX";

    /**
     * Removes only the session and the last activity date; the stored environment and push token
     * remain.
     */
    static void clearStores(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(PREF_STORED_SESSION);
        editor.apply();
        SharedPreferences.Editor editorSecrets = context.getSharedPreferences(PREFERENCES_NAME2, Context.MODE_PRIVATE).edit();
        editorSecrets.remove(PREF_STORED_SECRET);
        editorSecrets.apply();
    }

    static void saveEnvironment(Context context, ServerEnvironment environment) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // Stored as an ordinal, so reordering ServerEnvironment changes what saved values mean.
        editor.putInt(PREF_STORED_ENVIRONMENT, environment.ordinal());
        // apply writes to disk asynchronously and reports no failure.
        editor.apply();
    }

    static void saveSession(Context context, String session) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_STORED_SESSION, session);
        // commit writes synchronously and blocks the caller until the session is on disk, unlike
        // the apply used for the environment.
        editor.commit();
    }

    static ServerEnvironment loadEnvironment(Context context) {
        // With nothing saved the PRODUCTION ordinal is the default, so a fresh install loads
        // PRODUCTION.
        int enumId = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(PREF_STORED_ENVIRONMENT, ServerEnvironment.PRODUCTION.ordinal());
        // The stored int indexes values() directly; a number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return ServerEnvironment.values()[enumId];
    }

    static void saveLastActivityDate(Context context, String date) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME2, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_STORED_SECRET, date);
        editor.commit();
    }

    static String getPushToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null when no token has been stored in the first file.
        return prefs.getString(PREF_STORED_ID, null);
    }

    static String getSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null means no session is stored, for example after clearStores.
        return prefs.getString(PREF_STORED_SESSION, null);
    }

    static String getLastActivityDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME2, Context.MODE_PRIVATE);
        // Null until saveLastActivityDate has run, and again after clearStores.
        return prefs.getString(PREF_STORED_SECRET, null);
    }

}
