/*
 * Schedules and cancels one wake-up alarm that broadcasts to AlarmNotification with a fixed
 * message and the activity's class name. Each method builds an equal PendingIntent (same target,
 * request code 0), so scheduling replaces any earlier alarm and cancelling removes it. Cancelling
 * happens only while the app's process is in the foreground.
 */
package com.lanrador.choicescript;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrador.heroproject.AlarmNotification;

import java.util.List;

public class NotificationBridge {
    private final ChoiceScriptActivity choiceScriptActivity;

    NotificationBridge(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    private PendingIntent pendingIntent() {
        Intent myIntent = new Intent(choiceScriptActivity, AlarmNotification.class);
        final String alarmMessage = "Ready to play";
        myIntent.putExtra("alarm_message", alarmMessage);
        myIntent.putExtra("original_activity", choiceScriptActivity.getClass().getName());

        int requestCode = 0;
        // FLAG_UPDATE_CURRENT keeps one matching PendingIntent and refreshes its extras instead of
        // creating a second one.
        return PendingIntent.getBroadcast(choiceScriptActivity,
                requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void scheduleNotification(long timeInSeconds) {
        // RTC_WAKEUP takes wall-clock milliseconds, so timeInSeconds is epoch seconds. E.g. 1000
        // becomes 1006 seconds and then 1006000 ms, six seconds after the requested time.
        timeInSeconds += 6;
        final long millis = timeInSeconds * 1000;
        Log.v(choiceScriptActivity.LOG_TAG, "scheduleNotification: " + millis);
        AlarmManager alarmManager = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
        // Clears any pending alarm first so only the newest time stays scheduled.
        alarmManager.cancel(pendingIntent());
        alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent());
        Log.v(choiceScriptActivity.LOG_TAG, "scheduled");
    }

    public void cancelNotification() {
        Log.v(choiceScriptActivity.LOG_TAG, "request to cancel notification");
        // A cancel request from the background is ignored, leaving the alarm set.
        if (isAppOnForeground()) {
            Log.v(choiceScriptActivity.LOG_TAG, "canceling");
            AlarmManager alarmManager = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent());
        }
    }

    private boolean isAppOnForeground() {
        Context context = this.choiceScriptActivity;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // The system may return null here, which is treated as not in the foreground.
        if (appProcesses == null) {
            Log.v(choiceScriptActivity.LOG_TAG, "Null process list");
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Matches only a process named exactly like the package that has foreground
            // importance.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
