/*
 * Turns a fired alarm broadcast into a status-bar notification, using the Id, Title, Text and
 * ActivityClassName extras that LocalNotifications.schedule puts on the intent. It first drops the
 * id from NotificationStore, since that alarm is no longer pending. It then builds a notification
 * with the app's icon that clears itself when tapped and opens the named activity class.
 */
package com.velratec.base.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.Locale;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra( "Id" );
        String title = intent.getStringExtra( "Title" );
        String text = intent.getStringExtra( "Text" );
        String activityClassName = intent.getStringExtra( "ActivityClassName" );

        NotificationStore.remove( context, id );

        Class<?> activity = null;
        try {
            activity = Class.forName( activityClassName );
        } catch ( ClassNotFoundException e ) {
            Log.e( "LocalNotifications", String.format( Locale.US, "class '%s' is not found", activityClassName ) );
            e.printStackTrace();
        }

        int iconResourceId = context.getApplicationInfo().icon;

        Intent notificationIntent = new Intent( context, activity );
        // The id in the data URI keeps each notification's intent distinct under Intent matching,
        // so FLAG_CANCEL_CURRENT with request code 0 replaces only an earlier intent for the same
        // id.
        notificationIntent.setData( Uri.parse( "notification://" + id ) );
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context );
        notificationBuilder.setContentIntent( contentIntent );
        notificationBuilder.setSmallIcon( iconResourceId );
        notificationBuilder.setTicker( title );
        notificationBuilder.setWhen( System.currentTimeMillis() );
        notificationBuilder.setAutoCancel( true );
        notificationBuilder.setContentTitle( title );
        notificationBuilder.setContentText( text );
        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        // The id serves as the notification tag with number 0, so a later notification with the
        // same id replaces the one shown.
        notificationManager.notify( id, 0, notification );
    }
}
