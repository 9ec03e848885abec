/*
 * Keeps a set of notification id strings in one private preferences file, so they outlive the
 * process. Each change reads a fresh copy of the set, edits it and writes the whole set back with
 * apply.
 */
package com.velratec.base.localnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of scheduled notifications, kept in SharedPreferences so they outlive the process.
 */
final class NotificationStore {
    private static final String PREFERENCES_NAME = "uxLocalNotifications";
    private static final String IDS_KEY = "ids";

    private NotificationStore() { }

    private static SharedPreferences getPreferences( Context context ) {
        return context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
    }

    /**
     * Returns a new HashSet copied from the stored one, or an empty set when none is stored, so
     * callers may change it freely.
     */
    public static Set<String> getIds( Context context ) {
        return new HashSet<String>( getPreferences( context ).getStringSet( IDS_KEY, new HashSet<String>() ) );
    }

    /**
     * Adding an id that is already stored leaves the set as it was.
     */
    public static void add( Context context, String id ) {
        Set<String> ids = getIds( context );
        ids.add( id );
        getPreferences( context ).edit().putStringSet( IDS_KEY, ids ).apply();
    }

    public static void remove( Context context, String id ) {
        Set<String> ids = getIds( context );
        ids.remove( id );
        getPreferences( context ).edit().putStringSet( IDS_KEY, ids ).apply();
    }

    /**
     * Drops the key itself, after which getIds returns an empty set.
     */
    public static void clear( Context context ) {
        getPreferences( context ).edit().remove( IDS_KEY ).apply();
    }
}
