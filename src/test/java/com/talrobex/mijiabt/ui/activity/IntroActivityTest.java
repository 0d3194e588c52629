/*
 * Drives the first-run intro under Robolectric, one slide at a time. The helpers do four jobs:
 * read the title of the resumed slide fragment, click a button and drain the main looper, test
 * whether the pager takes a touch, and deny every permission the activity last asked for. The one
 * test walks the slides in order: welcome, permission, battery, notification, schedule and
 * finished. At each slide it checks what "next" starts or requests. At the end it checks that done
 * finishes the activity and that pausing leaves 0 under "lst".
 */
package com.talrobex.mijiabt.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.talrobex.mijiabt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The first-run intro as MainActivity starts it when no "lst" is stored. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Returns the title of the first resumed fragment, on the premise that the slide on screen is
     * the resumed one. It returns null when no fragment is resumed, which makes the caller's
     * assertEquals fail.
     */
    private static String slide(IntroActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) return ((TextView) f.requireView().findViewById(R.id.title)).getText().toString();
        }
        return null;
    }

    /**
     * The looper is drained after the click so page changes and fragment transactions posted by
     * the click have run before the next assertion reads the slide.
     */
    private static void press(IntroActivity a, int button) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one synthetic ACTION_DOWN at (500, 500) and returns whether the pager consumed it. A
     * pager with swiping locked returns false.
     */
    private static boolean swipes(IntroActivity a) {
        long now = SystemClock.uptimeMillis();
        return a.findViewById(R.id.view_pager).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 500, 0));
    }

    /** What the system answers after the permission dialog (the intro moves on either way). */
    private static void answer(IntroActivity a, String... expected) {
        // The requested permissions must match the expected ones in the same order, so adding or
        // reordering a request breaks the test.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(expected), Arrays.asList(asked));
        // Every entry is filled explicitly because a fresh int array holds 0, which is
        // PERMISSION_GRANTED.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The reply reuses the activity's own request code so its result handler recognises it.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, denied);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slidesFollowInOrderWithTheirAsksAndDoneFinishes() {
        // setup() takes the activity through create, start and resume with the intent the app
        // would send.
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, new Intent(app, IntroActivity.class)).setup();
        IntroActivity a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Because the read defaults to 0, a result of -1 shows that start-up itself wrote -1.
        assertEquals(-1, prefs.getInt("lst", 0));
        assertEquals(View.GONE, a.findViewById(R.id.skip).getVisibility());

        assertEquals(a.getString(R.string.appintro_welcome_title), slide(a));
        // The welcome slide still accepts a swipe, unlike the permission slides later.
        assertTrue(swipes(a));
        press(a, R.id.next);
        assertEquals(a.getString(R.string.appintro_permission_title), slide(a));
        assertFalse("swipe is locked on a permission slide", swipes(a));
        // On a permission slide "next" asks for permissions instead of advancing; the denial
        // answered here still lets the intro move on.
        press(a, R.id.next);
        answer(a, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // The battery slide opens the system's exemption screen before it lets "next" through.
        assertEquals(a.getString(R.string.appintro_battery_optimazition_title), slide(a));
        // The first press only starts the exemption screen, and the slide stays put; the second
        // press advances.
        press(a, R.id.next);
        // (the request screen, or the settings list where no app takes the request)
        assertTrue(shadowOf(a).getNextStartedActivity().getAction().contains("IGNORE_BATTERY_OPTIMIZATION"));
        assertEquals(a.getString(R.string.appintro_battery_optimazition_title), slide(a));
        press(a, R.id.next);

        assertEquals(a.getString(R.string.title_pref_post_notification), slide(a));
        assertFalse(swipes(a));
        // The first press here starts an activity that is read and discarded on the next line, so
        // the later checks see only activities started after it. The second press requests the
        // notification permission.
        press(a, R.id.next);
        shadowOf(a).getNextStartedActivity();
        press(a, R.id.next);
        answer(a, Manifest.permission.POST_NOTIFICATIONS);

        assertEquals(a.getString(R.string.appintro_schedule_title), slide(a));
        press(a, R.id.next);
        // The exact-alarm settings screen must be started before the next press leaves the slide.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        press(a, R.id.next);

        assertEquals(a.getString(R.string.appintro_finished_title), slide(a));
        // On the last slide "next" is hidden and only done remains.
        assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
        press(a, R.id.done);
        assertTrue(a.isFinishing());
        // "lst" is checked only after pause, where the finished intro's 0 is expected to be
        // stored.
        controller.pause();
        assertEquals(0, prefs.getInt("lst", -1));
    }
}
