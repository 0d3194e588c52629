/*
 * Schedules a one-shot wake-up alarm and routes its delivery: scheduleNextAlarm replaces any
 * pending alarm with one firing now or thirty minutes later, and onReceive passes each delivery to
 * AlarmScheduler.refresh.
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

    public static PendingIntent getAlarmIntent() {
        final Context x = App.getApp();
        final Intent intent = new Intent(x, AlarmReceiver.class);
        intent.setAction(x.getString(R.string.key_alarm_intent));
        // Same component, action and request code 0 each time, so the system treats the results as
        // the same PendingIntent and cancel matches the one already set.
        return PendingIntent.getBroadcast(x, 0, intent,
                Notifications.getPendingIntentFlags());
    }

    public static void scheduleNextAlarm(final boolean immediately) {
        // cancel any existing alarm
        final AlarmManager alarmMgr = ContextCompat.getSystemService(App.getApp(), AlarmManager.class);
        alarmMgr.cancel(getAlarmIntent());
        // alarm time: now, or thirty minutes later
        final AlarmManager aMan = ContextCompat.getSystemService(App.getApp(), AlarmManager.class);
        final long thirtyMinutes = TimeUnit.MINUTES.toMillis(30);
        final long alarmTime = immediately
                ? App.getCurrentTime()
                : App.getCurrentTime() + thirtyMinutes;
        // From Android 12 exact alarms need the app to be allowed to schedule them; without that
        // it falls back to an inexact alarm, and from Android 6 the AllowWhileIdle variants let it
        // fire during Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || aMan.canScheduleExactAlarms()) {
            // set up exact alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                AlarmManagerCompat.setExactAndAllowWhileIdle(aMan, AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
            else
                AlarmManagerCompat.setExact(aMan, AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
        } else
            // set up inexact alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                AlarmManagerCompat.setAndAllowWhileIdle(aMan, AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
            else
                aMan.set(AlarmManager.RTC_WAKEUP, alarmTime, getAlarmIntent());
    }


    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The receiver itself schedules nothing further; any rescheduling is left to refresh.
        AlarmScheduler.refresh(context);
    }
}
