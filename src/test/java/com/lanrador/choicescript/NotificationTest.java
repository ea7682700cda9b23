/*
 * Checks the notifications the page can schedule. The bridge sets an alarm aimed at
 * AlarmNotification, and cancelling removes it. When the alarm fires it posts a notification that
 * opens the game, and resuming the game clears that notification.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lanrador.heroproject.AlarmNotification;
import com.lanrador.heroproject.HeroProject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends GameTest {
    @Test
    public void scheduleSetsAnAlarmForAlarmNotificationThatCancelRemoves() {
        start();
        NotificationBridge notifications = (NotificationBridge) bridge("notificationBridge");
        // The test expects a delay argument of 100 to give a trigger time of 106000.
        notifications.scheduleNotification(100);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(106000, alarm.getTriggerAtMs());
        assertEquals(AlarmNotification.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Cancelling matches the scheduled alarm, so no alarm remains.
        notifications.cancelNotification();
        assertNull(shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void theAlarmPostsReadyToPlayWhichOpensTheGameAndResumingClearsIt() throws Exception {
        start();
        ((NotificationBridge) bridge("notificationBridge")).scheduleNotification(0);
        // Sending the alarm's pending intent fires it at once; idle lets the receiver run and post
        // the notification.
        shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager notificationManager = game.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Ready to play", shadowOf(notification).getContentText());
        // Tapping the notification opens the game activity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HeroProject.class.getName(), open.getComponent().getClassName());
        // Resuming the game removes the posted notification.
        controller.pause().resume();
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
