package com.velratec.base.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.velratec.base.UnityHost;

import java.util.Set;

final public class LocalNotifications {
    /**
     * Rebuilds an intent with the same receiver and data URI that schedule used; extras are not
     * part of intent matching, so it matches the alarm set for that id. The id is dropped from the
     * store only when removeStored is true.
     */
    private static void cancelAlarm( String id, boolean removeStored ) {
        Activity activity = UnityHost.getInstance().getRootActivity();
        Intent intent = new Intent( activity, LocalNotificationAlarmReceiver.class );
        intent.setData( Uri.parse( "notificationAlarm://" + id ) );
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                activity,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE );
            alarmManager.cancel( pendingIntent );
            if (removeStored) {
                NotificationStore.remove( activity, id );
            }
        }
    }

    /**
     * Counts the stored ids, which are those scheduled and not yet fired or cancelled, because the
     * receiver removes an id when its alarm fires.
     */
    public static int count() {
        Activity activity = UnityHost.getInstance().getRootActivity();
        Set<String> ids = NotificationStore.getIds( activity );
        return ids.size();
    }

    public static void logStoredNotificationIds() {
        Activity activity = UnityHost.getInstance().getRootActivity();
        Set<String> ids = NotificationStore.getIds( activity );
        for (String id : ids) {
            Log.d( "uxLocalNotifications", id );
        }
        Log.d( "uxLocalNotifications", "-------" );
    }

    public static void schedule( String id, String title, String text, long triggerAtMillis ) {
        Activity activity = UnityHost.getInstance().getRootActivity();

        // A null title falls back to the app's label; if that lookup fails, the title stays null.
        if (title == null) {
            try {
                Resources resources = activity.getResources();
                title = resources.getString( activity.getApplicationContext().getApplicationInfo().labelRes );
            } catch ( Throwable e) {
                // ignore
            }
        }

        NotificationStore.add( activity, id );

        Intent intent = new Intent( activity, LocalNotificationAlarmReceiver.class );
        intent.setData( Uri.parse( "notificationAlarm://" + id ) );
        intent.putExtra( "Id", id );
        intent.putExtra( "Title", title );
        intent.putExtra( "Text", text );
        intent.putExtra( "ActivityClassName", activity.getClass().getName() );
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                activity,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE );
        // Cancelling first clears any alarm already set for this id, so scheduling the same id
        // again moves it to the new time instead of adding a second alarm.
        alarmManager.cancel( pendingIntent );
        // RTC_WAKEUP reads triggerAtMillis as wall-clock milliseconds since the epoch and wakes
        // the device when the alarm fires.
        alarmManager.set( AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent );
    }

    public static void unschedule( String id ) {
        cancelAlarm( id, true );
    }

    /**
     * Cancels each stored alarm without touching the store per id, then clears the whole store
     * once.
     */
    public static void unscheduleAll() {
        Activity activity = UnityHost.getInstance().getRootActivity();
        Set<String> ids = NotificationStore.getIds( activity );
        for (String id : ids) {
            cancelAlarm( id, false );
        }
        NotificationStore.clear( activity );
    }
}
