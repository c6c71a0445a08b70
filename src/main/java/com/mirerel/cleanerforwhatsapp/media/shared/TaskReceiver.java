/*
 * Schedules the repeating alarms that start the two services. onReceive schedules AutoCleanService
 * when "perform_clean" is on and otherwise hands off to scheduleNotification. Both schedulers
 * store the next trigger time in shared preferences ("trigger" and "triggerNotif") and build the
 * next time from that stored value, so rescheduling keeps the existing phase. scheduleNotification
 * first cancels any alarm for both services. The static alarmManager and pendingIntent fields hold
 * whatever the most recent call created.
 */
package com.mirerel.cleanerforwhatsapp.media.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TaskReceiver extends BroadcastReceiver {

    private static AlarmManager alarmManager;
    private static PendingIntent pendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean perform_clean = sp.getBoolean("perform_clean", false);
        if (perform_clean) {
            scheduleAutoClean(context, false);
        } else {
            scheduleNotification(context);
        }
    }

    /**
     * Schedules AutoCleanService repeatedly and stores the first trigger in "trigger". restartPeriod
     * true restarts the period from now when the stored trigger lies in the future.
     */
    public static void scheduleAutoClean(Context context, boolean restartPeriod) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String method = sp.getString("clean_method", "1");
        String interval = sp.getString("interval", "3");
        long periodMillis;

        long currentTime = System.currentTimeMillis();
        long systemTime = sp.getLong("trigger", currentTime);
        long triggerTime;

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // setRepeating below replaces any earlier alarm for AutoCleanService instead of adding a
        // second one.
        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, AutoCleanService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (method.equals("1")) {
            /*
                Time Based
             */
            switch (interval) {
                case "1":
                    // Once daily
                    periodMillis = AlarmManager.INTERVAL_DAY;
                    break;
                case "2":
                    // Once every 3 days
                    periodMillis = AlarmManager.INTERVAL_DAY * 3;
                    break;
                case "3":
                    // Once weekly
                    periodMillis = AlarmManager.INTERVAL_DAY * 7;
                    break;
                case "4":
                    // Once every month
                    periodMillis = AlarmManager.INTERVAL_DAY * 30;
                    break;
                default:
                    // Weekly
                    periodMillis = AlarmManager.INTERVAL_DAY * 7;
                    break;
            }

        } else {
            // Space-based cleaning checks once a day and ignores the "interval" setting.
            periodMillis = AlarmManager.INTERVAL_DAY;
        }

        // A stored time in the past moves forward by whole periods until it is no longer before
        // now, keeping the same phase. Example: with a weekly period and a stored time 10 days
        // ago, the next trigger is 10 days ago + 14 days, that is 4 days from now.
        if (systemTime < currentTime) {
            triggerTime = systemTime;
            while (triggerTime < currentTime) {
                triggerTime = triggerTime + periodMillis;
            }
        } else if (systemTime == currentTime) {
            triggerTime = systemTime + periodMillis;
        } else {
            // A future trigger is kept unless restartPeriod asks for a fresh period counted from
            // now.
            if (restartPeriod) {
                triggerTime = currentTime + periodMillis;
            } else {
                triggerTime = systemTime;
            }

        }

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
                periodMillis, pendingIntent);

        SharedPreferences.Editor spe = sp.edit();
        // Saved so that the next call, including one from onReceive, continues from this trigger
        // time.
        spe.putLong("trigger", triggerTime);
        spe.apply();

    }

    public static void scheduleNotification(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notification = sp.getBoolean("notification", true);
        boolean perform_clean = sp.getBoolean("perform_clean", false);

        // The free-space check repeats every 12 hours.
        long periodMillis = AlarmManager.INTERVAL_HALF_DAY;
        long currentTime = System.currentTimeMillis();
        long systemTime = sp.getLong("triggerNotif", currentTime);
        long triggerTime;


        // Remove any previous alarms set

        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, AutoCleanService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Both the alarm and the PendingIntent are cancelled for each service. When the condition
        // below is false, neither service is left scheduled after this method.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        // The notice is scheduled only when notifications are on and automatic cleaning is off.
        if (notification && !perform_clean) {
            // Schedule FreeUp Space Notification

            pendingIntent = PendingIntent.getService(context, 0, new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (systemTime < currentTime) {
                triggerTime = systemTime;
                while (triggerTime < currentTime) {
                    triggerTime = triggerTime + periodMillis;
                }
            } else if (systemTime == currentTime) {
                triggerTime = systemTime + periodMillis;
            } else {
                // Unlike scheduleAutoClean, a stored future trigger is not kept here; the period
                // restarts from now.
                triggerTime = currentTime + periodMillis;
            }

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
                    periodMillis, pendingIntent);

            SharedPreferences.Editor spe = sp.edit();
            spe.putLong("triggerNotif", triggerTime);
            spe.apply();
        }


    }

}
