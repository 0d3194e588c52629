/*
 * Keeps one wake-up alarm pending for the app. scheduleNextAlarm first cancels the earlier alarm,
 * then sets a new one either now or thirty minutes ahead. When the alarm fires, onReceive passes
 * the broadcast to AlarmScheduler.refresh.
 */
package com.talrobex.mijiabt.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;

import java.util.concurrent.TimeUnit;

import app.util2.Notifications;

import scheduling.AlarmScheduler;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Each call builds the same component, action and request code 0, so the system resolves it to
     * the same PendingIntent. That match is what lets cancel remove the alarm set by an earlier
     * call.
     */
    public static PendingIntent getAlarmIntent() {
        final Context context = App.getApp();
        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(context.getString(R.string.key_alarm_intent));
        return PendingIntent.getBroadcast(context, 0, intent,
                Notifications.getPendingIntentFlags());
    }

    public static void scheduleNextAlarm(final boolean immediately) {
        // cancel any existing alarm
        final AlarmManager alarmManager = ContextCompat.getSystemService(App.getApp(), AlarmManager.class);
        alarmManager.cancel(getAlarmIntent());
        // alarm time: now, or thirty minutes later
        final long thirtyMinutes = TimeUnit.MINUTES.toMillis(30);
        // The time is used with RTC_WAKEUP, which reads it as wall-clock milliseconds and wakes
        // the device when it is reached.
        final long alarmTime = immediately
                ? App.getCurrentTime()
                : App.getCurrentTime() + thirtyMinutes;
        // From Android 12 an exact alarm is allowed only when canScheduleExactAlarms is true;
        // otherwise the inexact fallback may fire later than alarmTime. From Android 6, the
        // AllowWhileIdle variants let the alarm fire while the device is idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            // set up exact alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
            else
                AlarmManagerCompat.setExact(alarmManager, AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
        } else
            // set up inexact alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
    }


    @Override
    public final void onReceive(final Context context, final Intent intent) {
        AlarmScheduler.refresh(context);
    }
}
