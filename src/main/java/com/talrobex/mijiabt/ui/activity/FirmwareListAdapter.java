package com.talrobex.mijiabt.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists FirmwareItem labels in the platform single-line layout, using positions as item IDs. The
 * list must hold only FirmwareItem objects, or the cast below throws.
 */
public final class FirmwareListAdapter extends BaseAdapter {
    public final List items;
    public final DeviceSettingsActivity.HomeSettingsFragment owner;

    public FirmwareListAdapter(DeviceSettingsActivity.HomeSettingsFragment owner, List items) {
        super();
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the passed-in view is not reused.
        View inflate = owner.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        TextView textView = inflate.findViewById(android.R.id.text1);

        textView.setText(((DeviceSettingsActivity.HomeSettingsFragment.FirmwareItem) items.get(i)).label);
        return inflate;
    }
}
