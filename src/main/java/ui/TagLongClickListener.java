/*
 * Handles long clicks in one of two modes chosen at construction. Mode 0 toggles a tag on a device
 * card's settings icon; any other mode briefly hides a DevicesFragment's floating button.
 */
package ui;

import android.view.View;

import app.devices.DevicesFragment;

public final class TagLongClickListener implements View.OnLongClickListener {

    public final Object holder;
    public final int mode;

    public TagLongClickListener(final Object holder, final int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(final View view) {
        switch (mode) {
            case 0:
                final DeviceListAdapter.DeviceViewHolder h = (DeviceListAdapter.DeviceViewHolder) holder;
                // The tag becomes the card's address text when empty and is cleared when set, so
                // each long press flips it.
                view.setTag(view.getTag() == null ? h.addressView.getText() : null);
                return true;
            default:
                final DevicesFragment fragment = (DevicesFragment) holder;
                fragment.fab.hide();

                // The button is shown again 2500 ms later.
                fragment.fab.postDelayed(fragment.fab::show, 2500);
                return true;
        }
    }
}
