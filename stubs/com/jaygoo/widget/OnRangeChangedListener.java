/*
 * Stand-in for Jay-Goo RangeSeekBar's com.jaygoo.widget.OnRangeChangedListener (the library is not
 * on Maven Central): what RangeSeekBar tells its listener.
 */
package com.jaygoo.widget;

public interface OnRangeChangedListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
