// Stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart, not on Maven Central):
// draws its data sets' lines, fills and values, the axes with their labels, the legend and the
// description on its Canvas; a tap selects the nearest point (marker, listener). Drag and pinch
// zoom are not done.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Locale;

public class LineChart extends View {
    private LineData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private MarkerView marker;
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlight;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float dp;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    /** Takes the data's new bounds into the axes (the bounds set on an axis win). */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        data.notifyDataChanged();
        boolean empty = data.getXMin() > data.getXMax();
        xAxis.calculate(empty ? 0f : data.getXMin(), empty ? 1f : data.getXMax());
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            float min = data.getYMin(axis.getAxisDependency());
            float max = data.getYMax(axis.getAxisDependency());
            if (min > max) {
                min = 0f;
                max = 1f;
            }
            float space = (max - min) * 0.1f;
            axis.calculate(min - space, max + space);
        }
    }

    public float getXChartMin() {
        return xAxis.mAxisMinimum;
    }

    public float getXChartMax() {
        return xAxis.mAxisMaximum;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description.setText(description.getText());
        this.description.setTextColor(description.getTextColor());
        this.description.setEnabled(description.isEnabled());
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** The first highlight is shown; null or none clears it. */
    public void highlightValues(Highlight[] highs) {
        highlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    private float px(float x) {
        float span = xAxis.mAxisMaximum - xAxis.mAxisMinimum;
        return content.left + (span == 0f ? 0f : (x - xAxis.mAxisMinimum) / span * content.width());
    }

    private float py(float y, YAxis axis) {
        float span = axis.mAxisMaximum - axis.mAxisMinimum;
        return content.bottom - (span == 0f ? 0f : (y - axis.mAxisMinimum) / span * content.height());
    }

    private YAxis axisOf(LineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    private static float labelValue(AxisBase axis, int i) {
        return axis.mAxisMinimum + i * (axis.mAxisMaximum - axis.mAxisMinimum) / (axis.getLabelCount() - 1);
    }

    private float widestLabel(AxisBase axis) {
        float w = 0f;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            w = Math.max(w, paint.measureText(axis.getValueFormatter().getFormattedValue(labelValue(axis, i))));
        }
        return w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(10f * dp);
        float textHeight = paint.getFontSpacing();
        boolean legendTop = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float legendHeight = legend.isEnabled() && data != null && !data.getDataSets().isEmpty() ? textHeight + 6f * dp : 0f;
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        float xLabels = xAxis.isEnabled()
            ? (float) (widestLabel(xAxis) * Math.abs(Math.sin(angle)) + textHeight * Math.abs(Math.cos(angle))) + 4f * dp : 0f;
        float left = axisLeft.isEnabled() ? widestLabel(axisLeft) + 8f * dp : 8f * dp;
        float right = axisRight.isEnabled() ? widestLabel(axisRight) + 8f * dp : 8f * dp;
        float top = 8f * dp + (legendTop ? legendHeight : 0f) + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? xLabels : 0f);
        float bottom = 8f * dp + (legendTop ? 0f : legendHeight) + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? 0f : xLabels)
            + (description.isEnabled() ? textHeight : 0f);
        content.set(left, top, Math.max(left + 1f, getWidth() - right), Math.max(top + 1f, getHeight() - bottom));

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, content.left - 4f * dp, Paint.Align.RIGHT);
        drawYAxis(canvas, axisRight, content.right + 4f * dp, Paint.Align.LEFT);
        drawXAxis(canvas, angle, textHeight);
        if (data != null) {
            int saved = canvas.save();
            canvas.clipRect(content.left, content.top - 20f * dp, content.right, content.bottom);
            for (ILineDataSet set : data.getDataSets()) {
                drawFill(canvas, (LineDataSet) set);
            }
            for (ILineDataSet set : data.getDataSets()) {
                drawDataSet(canvas, (LineDataSet) set);
            }
            canvas.restoreToCount(saved);
            drawHighlight(canvas);
            drawLegend(canvas, legendTop ? 4f * dp : getHeight() - 4f * dp - legendHeight, textHeight);
        }
        if (description.isEnabled() && description.getText() != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - 8f * dp, getHeight() - 4f * dp, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setTextAlign(align);
        for (int i = 0; i < axis.getLabelCount(); i++) {
            float value = labelValue(axis, i);
            float y = py(value, axis);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp / 2f);
                paint.setColor(Color.GRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            canvas.drawText(axis.getValueFormatter().getFormattedValue(value), x, y + paint.getTextSize() / 3f, paint);
        }
    }

    private void drawXAxis(Canvas canvas, double angle, float textHeight) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean onTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float y = onTop ? content.top - 4f * dp : content.bottom + 4f * dp + textHeight * 0.8f;
        int count = xAxis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = labelValue(xAxis, i);
            float x = px(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp / 2f);
                paint.setColor(Color.GRAY);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            // Rotated labels hang from their point; level ones are centred on it, the outer two
            // kept inside the chart when first/last clipping is avoided.
            if (angle != 0) {
                paint.setTextAlign(onTop ? Paint.Align.LEFT : Paint.Align.RIGHT);
            } else if (xAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == count - 1)) {
                paint.setTextAlign(i == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
            }
            int saved = canvas.save();
            canvas.rotate(-(float) Math.toDegrees(angle), x, y);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value), x, y, paint);
            canvas.restoreToCount(saved);
        }
    }

    /** The series' line through its points, in its mode. */
    private Path linePath(LineDataSet set) {
        YAxis axis = axisOf(set);
        Path line = new Path();
        float prevX = 0f;
        float prevY = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = px(e.getX());
            float y = py(e.getY(), axis);
            if (i == 0) {
                line.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                line.lineTo(x, prevY);
                line.lineTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                line.lineTo(x, y);
            } else {
                float mid = (prevX + x) / 2f;
                line.cubicTo(mid, prevY, mid, y, x, y);
            }
            prevX = x;
            prevY = y;
        }
        if (set.getEntryCount() == 1) {
            line.lineTo(prevX + 1f, prevY);
        }
        return line;
    }

    /** The area under a filled series, drawn before any line so that no fill covers a line. */
    private void drawFill(Canvas canvas, LineDataSet set) {
        if (set.getEntryCount() == 0 || !set.isDrawFilledEnabled()) {
            return;
        }
        Path fill = linePath(set);
        fill.lineTo(px(set.getEntryForIndex(set.getEntryCount() - 1).getX()), content.bottom);
        fill.lineTo(px(set.getEntryForIndex(0).getX()), content.bottom);
        fill.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getColor());
        paint.setAlpha(85);
        canvas.drawPath(fill, paint);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        int n = set.getEntryCount();
        if (n == 0) {
            return;
        }
        YAxis axis = axisOf(set);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * dp);
        paint.setColor(set.getColor());
        canvas.drawPath(linePath(set), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(set.getValueTextSize() * dp);
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = px(e.getX());
            float y = py(e.getY(), axis);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleRadius() * dp, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, set.getCircleHoleRadius() * dp, paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                canvas.drawText(String.format(Locale.getDefault(), "%.1f", e.getY()), x, y - 5f * dp, paint);
            }
        }
        paint.setTextSize(10f * dp);
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null || highlight.getDataSetIndex() >= data.getDataSets().size()) {
            return;
        }
        LineDataSet set = (LineDataSet) data.getDataSets().get(highlight.getDataSetIndex());
        float x = px(highlight.getX());
        float y = py(highlight.getY(), axisOf(set));
        if (set.isVerticalHighlightIndicatorEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(set.getHighlightColor());
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        if (marker != null) {
            marker.draw(canvas, x, y);
        }
    }

    private void drawLegend(Canvas canvas, float top, float textHeight) {
        if (!legend.isEnabled()) {
            return;
        }
        float x = content.left;
        float y = top + textHeight / 2f + 2f * dp;
        paint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet s : data.getDataSets()) {
            LineDataSet set = (LineDataSet) s;
            if (set.getLabel() == null || set.getLabel().isEmpty()) {
                continue;
            }
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.LINE) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f * dp);
                canvas.drawLine(x, y, x + 8f * dp, y, paint);
            } else if (legend.getForm() != Legend.LegendForm.NONE && legend.getForm() != Legend.LegendForm.EMPTY) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y - 4f * dp, x + 8f * dp, y + 4f * dp, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x + 12f * dp, y + paint.getTextSize() / 3f, paint);
            x += 24f * dp + paint.measureText(set.getLabel());
        }
    }

    /** A tap selects the point nearest to it among the series that allow highlighting. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight nearest = null;
            Entry nearestEntry = null;
            float best = 48f * dp;
            for (int s = 0; s < data.getDataSets().size(); s++) {
                LineDataSet set = (LineDataSet) data.getDataSets().get(s);
                if (!set.isHighlightEnabled()) {
                    continue;
                }
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float d = (float) Math.hypot(px(e.getX()) - event.getX(), py(e.getY(), axisOf(set)) - event.getY());
                    if (d < best) {
                        best = d;
                        nearest = new Highlight(e.getX(), e.getY(), s);
                        nearestEntry = e;
                    }
                }
            }
            highlight = nearest;
            if (nearest != null && marker != null) {
                marker.refreshContent(nearestEntry, nearest);
            }
            if (selectionListener != null) {
                if (nearest != null) {
                    selectionListener.onValueSelected(nearestEntry, nearest);
                } else {
                    selectionListener.onNothingSelected();
                }
            }
            performClick();
            invalidate();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
