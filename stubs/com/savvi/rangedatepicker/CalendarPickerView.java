// Stand-in for savvisingh's DateRangePicker (com.savvi.rangedatepicker, not on Maven Central): a scrolling
// list of months whose day cells are picked one, several or as a range. Uses the library's cell,
// month and scroll pieces that the app holds in ui/calendar.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ui.calendar.MonthCellDescriptor;
import ui.calendar.MonthDescriptor;
import ui.calendar.MonthScrollRunnable;
import ui.calendar.RangeState;

public class CalendarPickerView extends RecyclerView {
    public enum SelectionMode { SINGLE, MULTIPLE, RANGE }

    private final List<MonthDescriptor> months = new ArrayList<>();
    /** Per month, its weeks of seven cells. */
    private final List<List<List<MonthCellDescriptor>>> cells = new ArrayList<>();
    private final List<MonthCellDescriptor> selectedCells = new ArrayList<>();
    private SelectionMode selectionMode = SelectionMode.SINGLE;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new MonthAdapter());
    }

    /** Days from minDate (inclusive) to maxDate (exclusive) can be picked; nothing is selected. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        // The dates are not checked here; TimesSquare-based pickers such as this library throw
        // IllegalArgumentException for a null date or a minDate not before maxDate.
        months.clear();
        cells.clear();
        selectedCells.clear();
        Calendar today = Calendar.getInstance();
        Calendar min = dayStart(minDate);
        Calendar month = dayStart(minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = dayStart(new Date(maxDate.getTime() - 1));
        SimpleDateFormat title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        int todayIndex = 0;
        while (!month.after(last)) {
            int m = month.get(Calendar.MONTH);
            if (m == today.get(Calendar.MONTH) && month.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                todayIndex = months.size();
            }
            months.add(new MonthDescriptor(m, month.get(Calendar.YEAR), title.format(month.getTime())));
            List<List<MonthCellDescriptor>> weeks = new ArrayList<>();
            Calendar day = (Calendar) month.clone();
            day.add(Calendar.DAY_OF_MONTH, day.getFirstDayOfWeek() - day.get(Calendar.DAY_OF_WEEK));
            if (day.after(month)) {
                day.add(Calendar.DAY_OF_MONTH, -7);
            }
            while (weeks.isEmpty() || day.get(Calendar.MONTH) == m) {
                List<MonthCellDescriptor> week = new ArrayList<>();
                for (int i = 0; i < 7; i++) {
                    boolean current = day.get(Calendar.MONTH) == m;
                    boolean selectable = current && !day.before(min) && !day.after(last);
                    boolean isToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                    week.add(new MonthCellDescriptor(day.getTime(), current, selectable, false, isToday, false,
                        day.get(Calendar.DAY_OF_MONTH), RangeState.NONE));
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                weeks.add(week);
            }
            cells.add(weeks);
            month.add(Calendar.MONTH, 1);
        }
        getAdapter().notifyDataSetChanged();
        post(new MonthScrollRunnable(this, todayIndex == 0 ? months.size() - 1 : todayIndex));
        return new FluentInitializer();
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public final class FluentInitializer {
        /**
         * Only the selection mode can be set on this initializer; the library's initializer also
         * takes preselected, highlighted and deactivated dates.
         */
        public FluentInitializer inMode(SelectionMode mode) {
            selectionMode = mode;
            return this;
        }
    }

    /** The picked days at midnight, earliest first; in range mode every day of the range. */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<>();
        for (List<List<MonthCellDescriptor>> weeks : cells) {
            for (List<MonthCellDescriptor> week : weeks) {
                for (MonthCellDescriptor cell : week) {
                    if (cell.isSelected && cell.isCurrentMonth) {
                        dates.add(cell.date);
                    }
                }
            }
        }
        return dates;
    }

    private void onCellClicked(MonthCellDescriptor cell) {
        if (selectionMode == SelectionMode.MULTIPLE) {
            cell.isSelected = !cell.isSelected;
            if (cell.isSelected) {
                selectedCells.add(cell);
            } else {
                selectedCells.remove(cell);
            }
        } else if (selectionMode == SelectionMode.RANGE && selectedCells.size() == 1
            && cell.date.after(selectedCells.get(0).date)) {
            // The second pick closes the range: the days between join it.
            Date start = selectedCells.get(0).date;
            selectedCells.get(0).rangeState = RangeState.FIRST;
            for (List<List<MonthCellDescriptor>> weeks : cells) {
                for (List<MonthCellDescriptor> week : weeks) {
                    for (MonthCellDescriptor c : week) {
                        if (c.isCurrentMonth && c.date.after(start) && !c.date.after(cell.date)) {
                            c.isSelected = true;
                            c.rangeState = c == cell ? RangeState.LAST : RangeState.MIDDLE;
                            selectedCells.add(c);
                        }
                    }
                }
            }
        } else {
            for (MonthCellDescriptor c : selectedCells) {
                c.isSelected = false;
                c.rangeState = RangeState.NONE;
            }
            selectedCells.clear();
            cell.isSelected = true;
            selectedCells.add(cell);
        }
        getAdapter().notifyDataSetChanged();
    }

    private final class MonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout month = new LinearLayout(parent.getContext());
            month.setOrientation(LinearLayout.VERTICAL);
            month.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(month) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LinearLayout month = (LinearLayout) holder.itemView;
            month.removeAllViews();
            float dp = getResources().getDisplayMetrics().density;
            TextView title = new TextView(month.getContext());
            title.setText(months.get(position).label);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
            month.addView(title);
            for (List<MonthCellDescriptor> week : cells.get(position)) {
                LinearLayout row = new LinearLayout(month.getContext());
                for (MonthCellDescriptor cell : week) {
                    TextView day = new TextView(month.getContext());
                    day.setGravity(Gravity.CENTER);
                    day.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
                    if (cell.isCurrentMonth) {
                        day.setText(String.valueOf(cell.value));
                        day.setEnabled(cell.isSelectable);
                        day.setTypeface(cell.isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                        day.setTextColor(cell.isSelected ? Color.WHITE : cell.isSelectable ? Color.BLACK : Color.LTGRAY);
                        if (cell.isSelected) {
                            day.setBackgroundColor(cell.rangeState == RangeState.MIDDLE ? Color.rgb(100, 160, 230) : Color.rgb(30, 100, 200));
                        }
                        if (cell.isSelectable) {
                            day.setOnClickListener(v -> onCellClicked(cell));
                        }
                    }
                    row.addView(day, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                month.addView(row);
            }
        }

        @Override
        public int getItemCount() {
            return months.size();
        }
    }
}
