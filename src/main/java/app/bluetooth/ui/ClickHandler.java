package app.bluetooth.ui;

import android.app.Activity;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.devices.DevicesFragment;
import app.play.PlayAction;

/**
 * Click listener of several views; kind picks the action: 0 hides a bottom sheet (target: its
 * BottomSheetBehavior), 2 searches for new devices (target: DevicesFragment), 3 opens the Play
 * listing (target: the activity).
 */
public final class ClickHandler implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((BottomSheetBehavior<?>) target).setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            case 2:
                ((DevicesFragment) target).searchNewDevices();
                break;
            default:
                PlayAction.start((Activity) target);
                break;
        }
    }
}
