/*
 * Checks the keep-alive loop: AlarmReceiver starts MyService, and the service, once created and
 * started, leaves exactly one alarm about 30 minutes ahead. Whether that alarm is exact depends on
 * the exact-alarm permission, which the shadow's static setCanScheduleExactAlarms switches.
 */
package com.talrobex.mijiabt.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

/** Keep-alive: the alarm brings the service back, and the service sets the next alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    final App app = App.getApp();

    @Test
    public void alarmRestartsServiceWhichSetsTheNextAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exact alarms are allowed, so the alarm set below is expected to have a zero window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        // Calls onReceive directly, and the service start it makes is recorded by the shadow
        // application instead of being run.
        new AlarmReceiver().onReceive(app, new Intent(app.getString(R.string.key_alarm_intent)));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        // onCreate and onStartCommand both set it: the second replaces the first
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(0, next.getWindowLengthMs());
        // The trigger time minus App.getCurrentTime, divided by one minute and rounded, must be
        // 30; the rounding absorbs the few ms the calls took.
        assertEquals(30, Math.round((next.getTriggerAtMs() - App.getCurrentTime()) / (double) TimeUnit.MINUTES.toMillis(1)));
    }

    @Test
    public void withoutExactAlarmPermissionTheAlarmIsInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With the permission withheld, scheduling directly, without the service, must still set
        // an alarm.
        AlarmReceiver.scheduleNextAlarm(false);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(next);
        // A non-zero window is how the shadow records an alarm set without an exact time.
        assertTrue(next.getWindowLengthMs() != 0);
    }
}
