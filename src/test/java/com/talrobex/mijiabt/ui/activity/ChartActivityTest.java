/*
 * Robolectric tests of the history chart as reached from the main screen. openFromDeviceList
 * stores a device with a 1.5 temperature offset and three readings at fixed local times, taps its
 * row in MainActivity, and starts the ChartActivity intent that the tap produced. The tests then
 * drive the fragment's offset and series checkboxes, period and range spinners, range dialog, back
 * button and realtime menu, and check the chart's data sets and axes. Native graphics mode lets
 * the drawn window be read pixel by pixel. bindableService supplies the MyService that realtime
 * readings go through, and reset clears the database and device-manager singletons after each
 * test.
 */
package com.talrobex.mijiabt.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import app.ble2.DeviceManager;
import app.device.db.DeviceRecord;
import app.devices.DevicesFragment;
import app.devices.HistoryChartFragment;
import app.util2.Preferences;

/** The history chart as the user opens it: from a device row of the main screen's list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartActivityTest {
    /**
     * The charted device; OTHER is a second sensor whose readings must stay off this chart.
     */
    private static final String MAC = "A4:C1:38:00:00:01";
    private static final String OTHER = "A4:C1:38:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bound service, used to push live readings into the realtime chart.
     */
    private MyService service;
    /**
     * Kept so a test can recreate the chart activity and fetch its new fragment.
     */
    private ActivityController<ChartActivity> opened;
    /** Yesterday 10:00 and 14:00, today 01:00. */
    private final long[] times = {at(-1, 10), at(-1, 14), at(0, 1)};

    @Before
    public void bindableService() throws Exception {
        // Runs before each test, so every test has its own bound service.
        service = AndroidStart.boundService();
    }

    @After
    public void reset() {
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
        DeviceManager.instance = null;
    }

    /**
     * Returns a local time: day offset from today, at the given hour with minutes, seconds and
     * milliseconds zeroed. For example, at(-1, 10) is yesterday at 10:00:00.000, and Calendar.add
     * rolls back across month and year starts.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a device named Kitchen with the given temperature offset and no humidity offset, and
     * marks it seen with a 21/45/80 reading through AndroidStart.seen.
     */
    private BleDevice store(String mac, float offsetTemp) {
        DeviceRecord r = new DeviceRecord();
        r.mac = mac;
        r.name = "Kitchen";
        r.offsetTemp = offsetTemp;
        r.offsetHum = 0f;
        return AndroidStart.seen(r, new SensorReading(21f, 45f, 80f));
    }

    /** Stores the history, opens the main screen and taps the device's row. */
    private HistoryChartFragment openFromDeviceList() {
        store(MAC, 1.5f);
        // Each row is temperature, humidity and battery. It is stored encoded in the value column
        // at times[i], so the first two readings fall yesterday and the third today.
        float[][] rows = {{20f, 40f, 90f}, {22f, 50f, 90f}, {25f, 60f, 80f}};
        for (int i = 0; i < rows.length; i++) {
            ContentValues values = new ContentValues();
            values.put("time", times[i]);
            values.put("value", new SensorReading(rows[i][0], rows[i][1], rows[i][2]).encode());
            MyService.insertRecord(MAC, values);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = ((DevicesFragment) main.getSupportFragmentManager().findFragmentById(R.id.flMain)).recyclerView;
        // The list is measured and laid out by hand. Without this step getChildAt(0) has no row to
        // click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!ChartActivity.class.getName().equals(intent.getComponent().getClassName())) intent = shadowOf(main).getNextStartedActivity();
        opened = Robolectric.buildActivity(ChartActivity.class, intent);
        ChartActivity chart = opened.setup().get();
        idle();
        // The subtitle shows that the device's name reached the chart through the intent.
        assertEquals(chart.getString(R.string.history) + " - Kitchen", chart.getSupportActionBar().getSubtitle().toString());
        return (HistoryChartFragment) chart.getSupportFragmentManager().findFragmentById(R.id.flMain);
    }

    /**
     * Copies the y of every entry in index order, for comparing whole series at once.
     */
    private static float[] ys(LineDataSet set) {
        float[] ys = new float[set.getEntryCount()];
        for (int i = 0; i < ys.length; i++) ys[i] = set.getEntryForIndex(i).getY();
        return ys;
    }

    @Test
    public void storedReadingsAreChartedWithTheOffsetAndDrawnAsLines() throws Exception {
        HistoryChartFragment f = openFromDeviceList();
        assertTrue(f.tempOffsetCheck.isChecked());
        // The offset box starts ticked, so 1.5 is added to each temperature: 20, 22 and 25 become
        // 21.5, 23.5 and 26.5.
        assertArrayEquals(new float[]{21.5f, 23.5f, 26.5f}, ys(f.tempSet), 0.01f);
        assertArrayEquals(new float[]{40f, 50f, 60f}, ys(f.humSet), 0.01f);
        assertArrayEquals(new float[]{90f, 90f, 80f}, ys(f.batterySet), 0.01f);
        // x is epoch milliseconds held in a float. Near 1.7e12 a float's step is 131072, so an
        // exact comparison could fail. The 200 s tolerance covers that rounding.
        assertEquals(times[0], f.tempSet.getEntryForIndex(0).getX(), 200_000f);

        // The screenshot shows the temperature line in its colour.
        View root = f.requireActivity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/ChartActivityTest.png")) {
            // Writes the screenshot under target/, which must already exist or the stream throws
            // FileNotFoundException.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] chartBox = new int[2];
        f.chart.getLocationInWindow(chartBox);
        int lineColor = 0;
        // Counts pixels inside the chart's window rectangle that equal the temperature colour
        // exactly. More than 200 of them show that the line was drawn in that colour.
        for (int x = chartBox[0]; x < chartBox[0] + f.chart.getWidth(); x++) {
            for (int y = chartBox[1]; y < chartBox[1] + f.chart.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == Preferences.getTemperatureColor()) lineColor++;
            }
        }
        assertTrue("temperature line pixels: " + lineColor, lineColor > 200);

        f.tempOffsetCheck.performClick();
        // Unticking the offset puts back the raw stored temperatures.
        assertArrayEquals(new float[]{20f, 22f, 25f}, ys(f.tempSet), 0.01f);
        // The left axis spans the checked series, 5 beyond their extremes.
        assertEquals(15f, f.chart.getAxisLeft().mAxisMinimum, 0.01f);
        f.tempCheck.performClick();
        // With temperature hidden, humidity (40 to 60) and battery (80 to 90) remain, giving 40 -
        // 5 = 35 and 90 + 5 = 95.
        assertEquals(35f, f.chart.getAxisLeft().mAxisMinimum, 0.01f);
        assertEquals(95f, f.chart.getAxisLeft().mAxisMaximum, 0.01f);

        // Back collapses the open sheet first, then leaves.
        f.toggleView.performClick();
        // Two seconds of looper time let the sheet's expand animation reach its final state before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, f.bottomSheet.getState());
        f.requireActivity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, f.bottomSheet.getState());
        assertFalse(f.requireActivity().isFinishing());
        f.requireActivity().onBackPressed();
        // The second back press, with the sheet already collapsed, finishes the activity.
        assertTrue(f.requireActivity().isFinishing());
    }

    @Test
    public void dayGroupingAveragesEachDaysReadings() {
        HistoryChartFragment f = openFromDeviceList();
        // Spinner position 2 maps to groupType 3, the day grouping checked here.
        f.periodSpinner.setSelection(2);
        idle();
        assertEquals(3, f.groupType);
        // Yesterday's 21.5 and 23.5 average to 22.5, and today's single reading stays 26.5.
        // Humidity 40 and 50 give 45, and battery 90 and 90 give 90.
        assertArrayEquals(new float[]{22.5f, 26.5f}, ys(f.tempSet), 0.01f);
        assertArrayEquals(new float[]{45f, 60f}, ys(f.humSet), 0.01f);
        assertArrayEquals(new float[]{90f, 80f}, ys(f.batterySet), 0.01f);
    }

    @Test
    public void anotherRangeRechartsOnlyItsReadingsAndSurvivesARotation() {
        HistoryChartFragment f = openFromDeviceList();
        // Position 8 starts the range one hour ago, at rangeStart.
        f.rangeSpinner.setSelection(8); // the last hour
        idle();
        int inRange = 0;
        // The expected count is derived at run time, because whether today's 01:00 reading lies in
        // the last hour depends on the clock. A null set stands for an empty range.
        for (long time : times) if (time >= f.rangeStart) inRange++;
        assertEquals(inRange, f.tempSet == null ? 0 : f.tempSet.getEntryCount());

        // all again, then the screen turned with the offset unticked: the history is charted anew
        f.rangeSpinner.setSelection(1);
        idle();
        f.tempOffsetCheck.performClick();
        // recreate() replaces the activity and its fragment, so the fragment is looked up again.
        // The expected values include the 1.5 offset, so the unticked box is not kept across the
        // recreation.
        opened.recreate();
        idle();
        f = (HistoryChartFragment) opened.get().getSupportFragmentManager().findFragmentById(R.id.flMain);
        assertArrayEquals(new float[]{21.5f, 23.5f, 26.5f}, ys(f.tempSet), 0.01f);
    }

    /**
     * Depth-first search for the first CalendarPickerView under v. Returns null if the tree has
     * none.
     */
    private static CalendarPickerView find(View v) {
        if (v instanceof CalendarPickerView) return (CalendarPickerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CalendarPickerView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Finds the month whose header, formatted as "MMMM yyyy" in the default locale, matches the
     * time. It then clicks the first cell in its week rows whose text is the day number, and fails
     * the test if none matches.
     */
    private static void tapDay(CalendarPickerView calendar, long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        String month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(day.getTime());
        // A fixed 1080x4000 measure and layout give the picker its month views, so they have
        // children to search.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 1080, 4000);
        for (int m = 0; m < calendar.getChildCount(); m++) {
            LinearLayout monthView = (LinearLayout) calendar.getChildAt(m);
            if (!month.equals(((TextView) monthView.getChildAt(0)).getText().toString())) continue;
            // Row 0 of a month view is its header, so week rows start at index 1.
            for (int w = 1; w < monthView.getChildCount(); w++) {
                LinearLayout week = (LinearLayout) monthView.getChildAt(w);
                for (int d = 0; d < 7; d++) {
                    TextView cell = (TextView) week.getChildAt(d);
                    if (cell.getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                        cell.performClick();
                        return;
                    }
                }
            }
        }
        fail("no cell for " + day.getTime());
    }

    @Test
    public void customRangeNarrowsTheAxisAndAnEmptyPickWarns() {
        HistoryChartFragment f = openFromDeviceList();
        assertEquals(View.VISIBLE, f.periodButton.getVisibility());
        f.periodButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(f.getString(R.string.title_range), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming with no day picked must only toast a warning.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(f.getString(R.string.no_range_selected), ShadowToast.getTextOfLatestToast());

        f.periodButton.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CalendarPickerView calendar = find(dialog.getWindow().getDecorView());
        tapDay(calendar, times[2]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Today alone: from its midnight to its last reading.
        assertEquals(at(0, 0), f.chart.getXChartMin(), 200_000f);
        assertEquals(times[2], f.chart.getXChartMax(), 200_000f);
        SimpleDateFormat label = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        // Both ends of the label are today's date, since a single day was picked.
        assertEquals(label.format(times[2]) + " - " + label.format(times[2]), f.periodButton.getText().toString());

        // Yesterday to today: from the first reading (the clamp) to the end of today.
        f.periodButton.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        calendar = find(dialog.getWindow().getDecorView());
        tapDay(calendar, times[0]);
        tapDay(calendar, times[2]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(times[0], f.chart.getXChartMin(), 200_000f);
        // at(1, 0) is tomorrow's midnight, which is the end of today.
        assertEquals(at(1, 0), f.chart.getXChartMax(), 200_000f);
        assertEquals(label.format(times[0]) + " - " + label.format(times[2]), f.periodButton.getText().toString());

        f.periodButton.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button clears the custom range. The label returns to "all" and the axis ends
        // at the last reading again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(f.getString(R.string.period_all), f.periodButton.getText().toString());
        assertEquals(times[2], f.chart.getXChartMax(), 200_000f);
    }

    @Test
    public void realtimeModeAppendsTheServicesReadingsForThisDeviceOnly() throws Exception {
        HistoryChartFragment f = openFromDeviceList();
        ChartActivity activity = (ChartActivity) f.requireActivity();
        // The realtime menu item replaces the fragment, so it is fetched again from flMain.
        shadowOf(activity).clickMenuItem(R.id.action_realtime);
        idle();
        f = (HistoryChartFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flMain);
        assertFalse(f.showRange);
        assertEquals(View.GONE, f.rangeSpinner.getVisibility());
        assertEquals(activity.getString(R.string.realtime) + " - Kitchen", activity.getSupportActionBar().getSubtitle().toString());

        BleDevice other = store(OTHER, 0f);
        SensorReading reading = new SensorReading(23f, 55f, 70f);
        other.setLastTempValues(reading);
        // A reading from OTHER goes through the service, yet no data set is created for this
        // chart.
        service.processResult(OTHER, other, reading, System.currentTimeMillis());
        idle();
        assertNull(f.tempSet);

        BleDevice device = DeviceManager.getInstance().getOrAddDevice(MAC).device;
        device.setLastTempValues(reading);
        device.updateLastSeen();
        // The reading is stamped now, and the device's last-seen time is updated just before it.
        service.processResult(MAC, device, reading, System.currentTimeMillis());
        idle();
        // 23 + 1.5 offset gives 24.5. Humidity has no offset, so 55 stays 55.
        assertArrayEquals(new float[]{24.5f}, ys(f.tempSet), 0.01f);
        assertArrayEquals(new float[]{55f}, ys(f.humSet), 0.01f);
        // The point's x is the device's last-seen time, within 1 s.
        assertEquals(device.getLastSeen(), f.tempSet.getEntryForIndex(0).getX(), 1000f);
    }
}
