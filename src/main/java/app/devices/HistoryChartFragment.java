/*
 * Plots a sensor's stored history as up to three line series (temperature, humidity, battery) on
 * an MPAndroidChart LineChart. onViewCreated looks up the views, onActivityCreated wires the
 * listeners, styles the chart and, in range mode, loads every row of the device table into
 * readings. aggregateReadings then filters readings to the chosen time range and optionally
 * averages them into calendar buckets, writing aggregatedReadings. redraw walks that map in key
 * order through addReading, which builds the series and tracks the y-axis bounds. Listeners that
 * change the range or grouping must clear the old series before they call redraw(true).
 */
package app.devices;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.BattEntry;
import com.talrobex.mijiabt.data.HumEntry;
import com.talrobex.mijiabt.data.TempEntry;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.SensorData;
import com.talrobex.mijiabt.data.model.SensorReading;

import app.ble.AppLog;
import app.bluetooth.ui.DialogClickHandler;
import app.chart.DateAxisFormatter;
import app.chart.MarkerView;
import app.model.AlertType;
import app.device.db.DeviceRecord;
import app.ui.ViewTypes;
import app.util2.Preferences;
import app.util2.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own listener for chart selection, clicks on the period button and toggle arrow,
 * and the grouping spinner; the range spinner uses an anonymous listener.
 */
public class HistoryChartFragment extends Fragment implements OnChartValueSelectedListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    public static final int INITIAL_RANGE = 0;

    public View toggleView;
    public BottomSheetBehavior<View> bottomSheet;
    public Button periodButton;
    public Spinner periodSpinner;
    public Spinner rangeSpinner;
    public LineChart chart;
    public CheckBox tempCheck;
    public CheckBox humCheck;
    public CheckBox batteryCheck;
    public CheckBox moistureCheck;
    public CheckBox illuminanceCheck;
    public CheckBox conductivityCheck;
    public CheckBox tempOffsetCheck;
    public CheckBox humOffsetCheck;

    /**
     * Built once per fragment instance in onViewCreated and reused when the view is recreated;
     * onItemSelected removes it from the chart before it regroups.
     */
    public LineDataSet highlightSet;

    public LineDataSet humSet;
    public LineDataSet tempSet;
    public LineDataSet batterySet;

    /**
     * Each flag controls two things: whether its series can be highlighted, and whether its values
     * widen the y-axis bounds in addReading.
     */
    public boolean tempHighlightEnabled;
    public boolean humHighlightEnabled;
    public boolean batteryHighlightEnabled;

    /**
     * Used both as the key for findByMac and, through App.buildDeviceId, to name the table that is
     * read.
     */
    public String tableName;
    /**
     * Raw rows keyed by time; LongSparseArray keeps keys sorted, so iteration is in ascending time
     * order.
     */
    public LongSparseArray<SensorReading> readings;
    /**
     * What redraw plots: readings inside the range, either one per time (groupType 1) or one
     * average per bucket.
     */
    public LongSparseArray<SensorReading> aggregatedReadings;
    public boolean showRange;
    /**
     * Added to each plotted value after unit conversion, so the offset is in the unit being shown.
     */
    public float tempOffset = 0.0f;
    public float humOffset = 0.0f;
    /**
     * Time of the first cursor row; the range dialog uses it as the earliest selectable date.
     */
    public long firstTime;
    public long lastTime;
    /**
     * 1 means no grouping; onItemSelected maps spinner positions 0 to 5 to values 1 to 6.
     */
    public int groupType = 1;
    /**
     * Epoch milliseconds, inclusive; null leaves that side of the range open.
     */
    public Long rangeStart;
    public Long rangeEnd;

    public int textColor;

    public HistoryChartFragment() {
    }

    /**
     * param1 is the device table name and param3 turns on range mode. On a fresh start only an
     * empty aggregate map is created; readings is filled in onActivityCreated. A restore does the
     * same.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tableName = getArguments().getString("param1");
            showRange = getArguments().getBoolean("param3");

        }
        aggregatedReadings = new LongSparseArray<>();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart_history, container, false);
        return view;
    }

    /**
     * Runs after onViewCreated in the fragment lifecycle, so every view field used here is already
     * assigned.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toggleView.setOnClickListener(this);
        chart.setOnChartValueSelectedListener(this);

        // With no matching device record the method only logs whether state was being restored and
        // returns, so listeners, chart styling and data loading are all skipped.
        DeviceRecord device = AppDatabaseRoom.getInstance(requireActivity()).deviceDao().findByMac(tableName);
        if (device == null)
            FirebaseCrashlytics.getInstance().log("savedInstance" + String.valueOf(savedInstanceState != null));
        if (device == null)
            return;

        // The offset checkbox is shown and checked only for a non-zero offset; at 0 it is hidden.
        float offsetTemp = device.getOffsetTemp();
        this.tempOffset = offsetTemp;
        tempOffsetCheck.setChecked(offsetTemp != 0.0f);
        tempOffsetCheck.setText(getString(R.string.temp_offset, offsetTemp, App.getTemperatureUnit()));
        tempOffsetCheck.setVisibility(offsetTemp == 0.0f ? View.GONE : View.VISIBLE);
        tempOffsetCheck.setOnCheckedChangeListener(new ToggleListener(this, offsetTemp, 0));
        float offsetHum = device.getOffsetHum();
        this.humOffset = offsetHum;
        humOffsetCheck.setChecked(offsetHum != 0.0f);
        humOffsetCheck.setText(getString(R.string.hum_offset, offsetHum));
        humOffsetCheck.setVisibility(offsetHum != 0.0f ? View.VISIBLE : View.GONE);
        humOffsetCheck.setOnCheckedChangeListener(new ToggleListener(this, offsetHum, 1));
        // Indexes 0, 1 and 2 match the numbering createDataSet uses for temperature, humidity and
        // battery.
        tempCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 0));
        humCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 1));
        batteryCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 2));
        // The listeners are attached first so these default states go through them; on a restore
        // the checkboxes keep their saved states.
        if (savedInstanceState == null) {
            tempCheck.setChecked(Preferences.isChartDefault(AlertType.TEMP));
            humCheck.setChecked(Preferences.isChartDefault(AlertType.HUM));
            batteryCheck.setChecked(Preferences.isChartDefault(AlertType.BAT));
            moistureCheck.setChecked(true);
            conductivityCheck.setChecked(true);
            illuminanceCheck.setChecked(true);
        }

        this.periodSpinner.setOnItemSelectedListener(this);
        this.periodButton.setOnClickListener(this);

        // Turns the arrow with the sheet: offset 0 (collapsed) gives 0 degrees, 1 (expanded) gives
        // 180.
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                toggleView.setRotation(slideOffset * 180f);
            }
        });

        textColor = ThemeColors.resolveThemeColor(getActivity(), android.R.attr.textColorPrimary);
        Description description = new Description();
        description.setText(getString(R.string.time));
        description.setTextColor(textColor);

        chart.setDescription(description);
        chart.getDescription().setEnabled(true);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(ThemeColors.resolveThemeColor(getActivity(), android.R.attr.colorBackground));
        chart.setPinchZoom(false);

        MarkerView markerView = new MarkerView(getActivity());
        markerView.setChartView(chart);
        chart.setMarker(markerView);

        // The new LineData has no data sets yet, so the loop below does nothing; the series are
        // added later by addReading.
        LineData data = new LineData();

        for (ILineDataSet set : data.getDataSets()) {
            set.setValueTextColor(textColor);
        }
        // add empty data
        chart.setData(data);

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(textColor);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(textColor);
        xAxis.setDrawGridLines(false);
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(45.0f);
        xAxis.setGranularity(1.0f);
        xAxis.setGranularityEnabled(true);
        xAxis.setLabelCount(6);
        xAxis.setAvoidFirstLastClipping(true);

        // -20 to 100 are only starting bounds; redraw replaces them with bounds taken from the
        // plotted values.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(textColor);
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(-20.0f);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(textColor);
        rightAxis.setAxisMaximum(100f);
        rightAxis.setAxisMinimum(-20.0f);
        rightAxis.setDrawGridLines(true);
        rightAxis.setEnabled(false);
        // Range mode labels the x axis through a date formatter that gets the grouping level;
        // otherwise time labels are used.
        if (showRange)
            chart.getXAxis().setValueFormatter(new DateAxisFormatter(chart, groupType));
        else
            chart.getXAxis().setValueFormatter(new TimeAxisFormatter(this));

        // Rows are loaded in range mode, also on a restore. They are keyed by time, so two rows
        // with the same time keep whichever was read last. firstTime and lastTime come from the
        // first and last rows in cursor order, since the query has no ORDER BY. An empty table
        // leaves readings empty and firstTime at 0.
        if (showRange) {
            readings = new LongSparseArray<>();
            SupportSQLiteDatabase db = AppDatabaseRoom.getInstance(App.getApp()).getOpenHelper().getReadableDatabase();
            String sql = "SELECT * FROM " + App.buildDeviceId(tableName);
            Cursor cursor = db.query(sql);
            if (cursor == null) {
                AppLog.error("\u34f0", "getAllData: no table found", null);
            } else {
                cursor.moveToFirst();

                if (cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        // Each row gives a packed value column and a time column; the time becomes
                        // the key, so x values on the chart are epoch milliseconds.
                        long val = cursor.getLong(cursor.getColumnIndex("value"));
                        SensorReading r = new SensorReading(val);
                        long time = cursor.getLong(cursor.getColumnIndex("time"));
                        if (i == 0) {
                            firstTime = time;
                        }
                        lastTime = time;
                        readings.put(time, r);
                        i++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // Each range choice rebuilds the chart from the full readings, so a shorter range
            // discards no data and a longer one brings it back.
            rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Saved under "rng" so that the setSelection call below restores the last
                    // choice when the screen is reopened.
                    Preferences.getDefaultPreferences().edit().putInt("rng", position).apply();
                    Calendar fromDate = Calendar.getInstance();
                    // Only position 0 shows the custom period button; any new choice drops an
                    // earlier custom range, and its button label goes back to "all".
                    periodButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    rangeEnd = null;
                    rangeStart = null;
                    periodButton.setText(R.string.period_all);
                    // Positions 0 and 1 leave the start open; the others count back from now, for
                    // example position 6 goes back 168 hours, which is 7 days.
                    switch (position) {
                        case 0:
                        case 1:
                            fromDate = null;
                            break;
                        case 2:
                            fromDate.add(Calendar.YEAR, -1);
                            break;
                        case 3:
                            fromDate.add(Calendar.MONTH, -6);
                            break;
                        case 4:
                            fromDate.add(Calendar.MONTH, -3);
                            break;
                        case 5:
                            fromDate.add(Calendar.MONTH, -1);
                            break;
                        case 6:
                            fromDate.add(Calendar.HOUR, -168);
                            break;
                        case 7:
                            fromDate.add(Calendar.HOUR, -24);
                            break;
                        case 8:
                            fromDate.add(Calendar.HOUR, -1);
                            break;
                    }
                    // rangeEnd stays null here, so the range runs from rangeStart up to the newest
                    // reading.
                    if (fromDate != null) {
                        rangeStart = fromDate.getTimeInMillis();
                    }
                    aggregateReadings();
                    // The series are rebuilt from the readings left in the range.
                    clearDataSets();
                    redraw(true);
                    // redraw may have set an x-axis maximum; it is reset, so the axis again fits
                    // the data.
                    chart.getXAxis().resetAxisMaximum();

                    // With a start date the axis begins exactly at rangeStart, even when the first
                    // reading in range comes later.
                    if (fromDate == null)
                        chart.getXAxis().resetAxisMinimum();
                    else
                        chart.getXAxis().setAxisMinimum(rangeStart);

                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            rangeSpinner.setSelection(Preferences.getDefaultPreferences().getInt("rng", 0));
        }
    }


    /**
     * Looks up every view field that onActivityCreated relies on; in non-range mode the period and
     * range controls are hidden.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chart = view.findViewById(R.id.chart);

        // The bottom sheet starts collapsed; the arrow click and the slide callback keep it in
        // step with the toggle arrow.
        bottomSheet = BottomSheetBehavior.from(view.findViewById(R.id.flBottomSheetRealTimeParent));
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        periodButton = view.findViewById(R.id.btnPeriod);
        periodSpinner = view.findViewById(R.id.spinnerPeriod);
        rangeSpinner = view.findViewById(R.id.spinnerRange);
        if (!showRange) {
            periodButton.setVisibility(View.GONE);
            periodSpinner.setVisibility(View.GONE);
            rangeSpinner.setVisibility(View.GONE);
        }

        tempCheck = view.findViewById(R.id.cbTemp);
        humCheck = view.findViewById(R.id.cbHum);
        batteryCheck = view.findViewById(R.id.cbBat);
        moistureCheck = view.findViewById(R.id.cbMoi);
        illuminanceCheck = view.findViewById(R.id.cbIlluminance);
        conductivityCheck = view.findViewById(R.id.cbConductivity);
        tempOffsetCheck = view.findViewById(R.id.cbOffserTemp);
        humOffsetCheck = view.findViewById(R.id.cbOffserHum);
        toggleView = view.findViewById(R.id.ivUpDown);

        // A dot-only set: line colour 0 is fully transparent, so only its black circles show.
        if (highlightSet == null) {
            highlightSet = new LineDataSet(new ArrayList<>(), "");
            highlightSet.setColor(0);
            highlightSet.setDrawValues(false);
            highlightSet.setCircleColor(Color.BLACK);
            highlightSet.setCircleRadius(5f);
            highlightSet.setDrawCircles(true);
            highlightSet.setCircleHoleRadius(4f);
        }
    }

    /**
     * The period button opens a range picker; the arrow button toggles the bottom sheet between
     * expanded and collapsed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPeriod) {
            CalendarPickerView view = (CalendarPickerView) View.inflate(getActivity(), R.layout.fragment_dialog_calendar, null);
            // The latest selectable moment is 00:00:00.001 tomorrow, so today can be picked in
            // full; the earliest is firstTime.
            Calendar next = Calendar.getInstance();
            next.add(Calendar.DAY_OF_YEAR, 1);
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 1);
            view.init(new Date(firstTime), next.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_range);
            builder.setView(view);
            builder.setNegativeButton(R.string.cancel, null);
            // The OK handler gets this fragment and the picker view so it can read the chosen
            // range.
            builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(5, this, view));
            // Reset clears both range bounds and the axis limits, then redraws the chart with the
            // series it already holds.
            builder.setNeutralButton(R.string.reset, (dialog, which) -> {
        final HistoryChartFragment fragment3 = this;
        fragment3.rangeStart = null;
        fragment3.rangeEnd = null;
        fragment3.periodButton.setText(R.string.period_all);
        dialog.dismiss();
        fragment3.chart.getXAxis().resetAxisMinimum();
        fragment3.chart.getXAxis().resetAxisMaximum();
        fragment3.chart.notifyDataSetChanged();
        fragment3.chart.invalidate();
            });
            builder.create().show();
        } else if (v.getId() == R.id.ivUpDown) {
            if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /**
     * Handles the grouping spinner: it stores the new groupType, rebuilds aggregatedReadings and
     * draws fresh series.
     */
    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int groupType = 1;
        // Positions beyond 5 fall through the switch and keep groupType 1, which means no
        // grouping.
        switch (i) {
            case 0:
                groupType = 1;
                break;
            case 1:
                groupType = 2;
                break;
            case 2:
                groupType = 3;
                break;
            case 3:
                groupType = 4;
                break;
            case 4:
                groupType = 5;
                break;
            case 5:
                groupType = 6;
                break;
        }
        this.groupType = groupType;


        // The highlight dots belong to the old grouping, so the selection is cleared and their set
        // is removed before the series are rebuilt.
        if (((LineData) chart.getData()).getDataSets().contains(highlightSet)) {
            chart.highlightValues(null);
            ((LineData) chart.getData()).removeDataSet(highlightSet);
        }
        // The old series must leave the chart before the references are nulled, or redraw(true)
        // would add new sets alongside them.
        clearDataSets();
        aggregateReadings();
        this.tempSet = null;
        this.humSet = null;
        this.batterySet = null;
        redraw(true);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * With redraw true the series are rebuilt from aggregatedReadings; with false only the y
     * bounds are recomputed from series that already exist.
     */
    public final void redraw(boolean redraw) {
        AppLog.debug("\u34f0", "redraw");
        // Start values set so the first tracked value replaces both: a value of 20 makes max and
        // min 20.
        maxValue = -100f;
        minValue = 100f;
        // Nulling the references makes addReading create new sets; callers remove the old sets
        // first through clearDataSets.
        if (redraw) {
            this.humSet = null;
            this.tempSet = null;
            this.batterySet = null;
        }
        long currentTime = 0;
        // Keys come in ascending order, so entries are appended by increasing x and currentTime
        // ends at the newest key.
        for (int i = 0; i < aggregatedReadings.size(); i++) {
            currentTime = aggregatedReadings.keyAt(i);
            SensorReading reading = aggregatedReadings.valueAt(i);
            addReading(redraw, reading, currentTime);
        }
        YAxis leftAxis = chart.getAxisLeft();
        // 5 units of padding on each side: bounds of 18 and 30 give an axis from 13 to 35.
        leftAxis.setAxisMaximum(maxValue + 5f);
        leftAxis.setAxisMinimum(minValue - 5f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setAxisMaximum(maxValue + 5f);
        rightAxis.setAxisMinimum(minValue - 5f);
        // With no checked series value the start values are still in place: both axes then fit
        // the data.
        if (minValue > maxValue) {
            leftAxis.resetAxisMaximum();
            leftAxis.resetAxisMinimum();
            rightAxis.resetAxisMaximum();
            rightAxis.resetAxisMinimum();
        }
        AppLog.debug("\u34f0", "redraw size=" + aggregatedReadings.size());
        if (tempSet != null) {
            AppLog.debug("\u34f0", "redraw size0=" + tempSet.getEntryCount());
            tempSet.setHighlightEnabled(tempHighlightEnabled);
        }
        if (humSet != null) {
            AppLog.debug("\u34f0", "redraw size1=" + humSet.getEntryCount());
            humSet.setHighlightEnabled(humHighlightEnabled);
        }
        if (batterySet != null) {
            AppLog.debug("\u34f0", "redraw size2=" + batterySet.getEntryCount());
            batterySet.setHighlightEnabled(batteryHighlightEnabled);
        }
        // Extends the x axis 5 minutes (300000 ms) past the last plotted time; with one reading or
        // fewer the axis is left as it is.
        if (showRange && readings.size() > 1)
            chart.getXAxis().setAxisMaximum(currentTime + TimeUnit.MINUTES.toMillis(5));
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Always starts from an empty aggregatedReadings, so nothing from an earlier range or grouping
     * remains.
     */
    public final void aggregateReadings() {
        String start = (rangeStart == null) ? "-" : new Date(rangeStart).toString();
        String end = (rangeEnd == null) ? "-" : new Date(rangeEnd).toString();
        aggregatedReadings = new LongSparseArray<>();
        LongSparseArray<List<SensorReading>> tmp = new LongSparseArray<>();
        for (int i = 0; i < readings.size(); i++) {
            long time = readings.keyAt(i);
            // Both bounds are inclusive: a reading exactly at rangeStart or rangeEnd is kept.
            boolean timeCondition = (rangeStart == null || rangeStart <= time) && (rangeEnd == null || rangeEnd >= time);

            if (timeCondition) {
                SensorReading reading = readings.valueAt(i);
                // Without grouping each reading is kept under its own time.
                if (groupType == 1) {
                    aggregatedReadings.put(time, reading);
                } else {
                    // Each time is moved to a bucket key: seconds and milliseconds become 0 and
                    // the minute becomes 1, so 14:37:22 falls in 14:01:00; the switch below then
                    // coarsens further.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(time);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MINUTE, 1);
                    // Mapped types 2 to 5 also set the hour to 1, then keep the day, move to
                    // day-of-week 1 (Calendar.SUNDAY) in the same week, day 1 of the month or day
                    // 1 of the year; any other mapped value keeps per-hour buckets.
                    switch (ViewTypes.mapGroupType(groupType)) {
                        case 2:
                            cal.set(Calendar.HOUR_OF_DAY, 1);
                            break;
                        case 3:
                            cal.set(Calendar.HOUR_OF_DAY, 1);
                            // Setting the hour before the day field means every reading in the
                            // same week, month or year lands on the same key.
                            cal.set(Calendar.DAY_OF_WEEK, 1);
                            break;
                        case 4:
                            cal.set(Calendar.HOUR_OF_DAY, 1);
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            break;
                        case 5:
                            cal.set(Calendar.HOUR_OF_DAY, 1);
                            cal.set(Calendar.DAY_OF_YEAR, 1);
                            break;
                    }
                    // Readings that reach the same key share one list, which the loop below
                    // averages.
                    long parsed = cal.getTimeInMillis();
                    List<SensorReading> groupReadings = tmp.get(parsed);
                    if (groupReadings == null) {
                        groupReadings = new ArrayList<>();
                        tmp.put(parsed, groupReadings);
                    }
                    groupReadings.add(reading);
                }
            }
        }

        if (groupType != 1) {
            // aggregate values
            for (int i = 0; i < tmp.size(); i++) {
                long date = tmp.keyAt(i);
                List<SensorReading> values = tmp.valueAt(i);
                // Each field is averaged only over the readings that have it: temperatures 20 and
                // 22 plus one reading with none give 21.
                double sTemp = 0, sHum = 0, sBat = 0;
                int tempCount = 0, humCount = 0, batCount = 0;
                for (SensorData r : values) {
                    if (r.hasTemperature()) {
                        sTemp += r.getTemperature();
                        tempCount++;
                    }
                    if (r.hasHumidity()) {
                        sHum += r.getHumidity();
                        humCount++;
                    }
                    if (r.hasBattery()) {
                        sBat += r.battery_level;
                        batCount++;
                    }
                }
                // A field that no reading in the bucket has stays absent.
                Float temp = tempCount == 0 ? null : (float) (sTemp / tempCount);
                Float hum = humCount == 0 ? null : (float) (sHum / humCount);
                Float bat = batCount == 0 ? null : (float) (sBat / batCount);
                SensorReading rd = new SensorReading(temp, hum, bat);
                aggregatedReadings.put(date, rd);
            }
        }
    }

    /**
     * Converts one reading into chart entries at x = currentTime. A series set is created and
     * added to the chart the first time one of its values appears, and its value can widen the y
     * bounds.
     */
    public final void addReading(boolean redraw, SensorReading reading, long currentTime) {
        LineData data = (LineData) chart.getData();
        if (data == null) {
            AppLog.error("\u34f0", "draw: null data", null);
            return;
        }

        if (reading.hasTemperature()) {
            float temp = reading.getTemperature();
            // Celsius to Fahrenheit before the offset is applied: 20 becomes 68, and an offset of
            // 1.5 then gives 69.5.
            if (Preferences.isFahrenheit()) {
                temp = temp * 9f / 5f + 32f;
            }
            temp += tempOffset;
            // When redraw is false no entry is added, but the value can still update the bounds
            // through the check below.
            if (redraw) {
                TempEntry e = new TempEntry(currentTime, temp);
                if (tempSet == null) {
                    tempSet = createDataSet(0);
                    data.addDataSet(tempSet);
                    data.notifyDataChanged();
                }
                tempSet.addEntry(e);
                data.notifyDataChanged();
            }
            // A value counts toward the y bounds only while its series exists and its highlight
            // flag is set.
            if (tempSet != null && tempHighlightEnabled)
                updateRange(temp);
        }

        if (reading.hasHumidity()) {
            float hum = reading.getHumidity();
            hum += humOffset;
            if (redraw) {
                if (humSet == null) {
                    humSet = createDataSet(1);
                    data.addDataSet(humSet);
                    data.notifyDataChanged();
                }
                HumEntry e = new HumEntry(currentTime, hum);
                humSet.addEntry(e);
                data.notifyDataChanged();
            }
            if (humSet != null && humHighlightEnabled)
                updateRange(hum);
        }

        if (reading.hasBattery()) {
            // The battery level is read as a byte, and the same value is passed to updateRange.
            float bat = reading.battery_level.byteValue();
            if (redraw) {
                if (batterySet == null) {
                    batterySet = createDataSet(2);
                    data.addDataSet(batterySet);
                    data.notifyDataChanged();
                }
                BattEntry e = new BattEntry(currentTime, bat);
                batterySet.addEntry(e);
                data.notifyDataChanged();
            }
            if (batterySet != null && batteryHighlightEnabled)
                updateRange(Float.valueOf(bat).byteValue());
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Removes only the three series sets; other sets in the chart data, such as highlightSet,
     * stay.
     */
    public final void clearDataSets() {
        if (((LineData) chart.getData()).contains(tempSet))
            ((LineData) chart.getData()).removeDataSet(tempSet);
        if (((LineData) chart.getData()).contains(humSet))
            ((LineData) chart.getData()).removeDataSet(humSet);
        if (((LineData) chart.getData()).contains(batterySet))
            ((LineData) chart.getData()).removeDataSet(batterySet);

        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Builds an empty series set for type 0 (temperature, left axis), 1 (humidity, right axis) or
     * 2 (battery, right axis); any other type gets no label, axis or colour.
     */
    public final LineDataSet createDataSet(int type) {
        LineDataSet set = new LineDataSet(null, null);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        switch (type) {
            case 0:
                set.setLabel(getString(R.string.temperature) + " (" + App.getTemperatureUnit() + ")");
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                set.setColor(Preferences.getTemperatureColor());
                set.setCircleColor(Preferences.getTemperatureColor());
                break;
            case 1:
                set.setLabel(getString(R.string.humidity) + " (%)");
                set.setAxisDependency(YAxis.AxisDependency.RIGHT);
                set.setColor(Preferences.getHumidityColor());
                set.setCircleColor(Preferences.getHumidityColor());
                break;
            case 2:
                set.setLabel(getString(R.string.battery) + " (%)");
                set.setAxisDependency(YAxis.AxisDependency.RIGHT);
                set.setColor(Preferences.getBatteryColor());
                set.setCircleColor(Preferences.getBatteryColor());
                break;

        }
        set.setLineWidth(2f);
        set.setCircleRadius(4f);
        set.setDrawCircles(false);
        set.setDrawVerticalHighlight(true);
        set.setDrawCircleHole(true);
        set.setDrawFilled(true);
        set.setHighlightColor(Color.MAGENTA);
        set.setValueTextColor(textColor);
        set.setValueTextSize(9f);
        // Value labels are drawn only outside range mode.
        set.setDrawValues(!showRange);
        return set;
    }

    /**
     * Running y bounds, reset at the start of each redraw and widened by updateRange.
     */
    public float maxValue;
    public float minValue;

    /**
     * Widens the bounds to include value; a single call can change both when they still hold their
     * start values.
     */
    public final void updateRange(float value) {
        if (value > maxValue)
            maxValue = value;
        if (value < minValue)
            minValue = value;
    }
}
