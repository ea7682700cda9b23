/*
 * Builds and posts a notification when the alarm's broadcast arrives. The intent's "alarm_message"
 * extra becomes the notification text, and its "original_activity" extra names the activity class
 * that a tap on the notification starts.
 */
package com.lanrador.choicescript;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrador.heroproject.R;

/**
 * Reached by the alarm that NotificationBridge sets: posts the alarm's message, which opens the game again
 */
public abstract class AbstractAlarmNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("alarm_message");
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent game = new Intent().setClassName(context, intent.getStringExtra("original_activity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, the one pending intent is reused and its
        // extras are replaced by the latest ones.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, game, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 0, so a newer alarm replaces a notification still on screen rather than
        // adding a second one.
        notificationManager.notify(0, notification);
    }
}
