/*
 * Keeps the fragment's minValue and maxValue in step with the range seek bar on every change,
 * whether it comes from a drag or from code. Touch start and stop are ignored.
 */
package com.talrobex.mijiabt.ui.activity;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

/**
 * Copies the thumbs of the threshold dialog's seek bar into the owning AlertSettingsFragment.
 */
public final class ThresholdRangeListener
    implements OnRangeChangedListener {

  public final DeviceSettingsActivity.AlertSettingsFragment owner;

  public ThresholdRangeListener(DeviceSettingsActivity.AlertSettingsFragment owner) {
    this.owner = owner;
  }

  @Override
  public final void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
    // The left thumb becomes the minimum and the right thumb the maximum, exactly as the bar
    // reports them.
    owner.minValue = leftValue;
    owner.maxValue = rightValue;
  }

  @Override
  public final void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
  }

  @Override
  public final void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
  }
}
