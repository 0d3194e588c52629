/*
 * Filters help entries to those that are enabled, whose version range covers 3050100 and whose app
 * type is empty or "google", then sorts them with an ItemComparator built with 10. The resulting
 * list backs a BaseAdapter that shows each entry's title in bold above its description in a
 * two-line platform row.
 */
package ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TwoLineListItem;

import com.talrobex.mijiabt.data.model.HelpItemPojo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sort.ItemComparator;

public final class HelpAdapter extends BaseAdapter {

    public final ArrayList items;

    public HelpAdapter(final List<HelpItemPojo> list) {
        items = new ArrayList<>();

        for (HelpItemPojo item : list) {
            // Both bounds are inclusive, so an entry with minVer or maxVer equal to 3050100 is
            // kept.
            if (!item.disabled && item.minVer <= 3050100 && item.maxVer >= 3050100) {
//is there an appType specified?
                if (!TextUtils.isEmpty(item.appType)) {
                    //if current appType is matching, add it
                    if ("google".equals(item.appType)) {
                        items.add(item);
                    }
                } else {
                    // default for all devices
                    items.add(item);
                }

            }
        }
        Collections.sort(items, new ItemComparator(10));
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public final long getItemId(int index) {
        // Ids are positions in the filtered, sorted list.
        return index;
    }

    @Override
    public final View getView(final int _i, final View _view, final ViewGroup _viewGroup) {
        // A new row is inflated on every call, and the passed-in view is not reused.
        final TwoLineListItem view = (TwoLineListItem) LayoutInflater.from(_viewGroup.getContext()).inflate(android.R.layout.simple_list_item_2, null, false);
        view.getText1().setText(((HelpItemPojo) items.get(_i)).title);
        view.getText1().setTypeface(Typeface.DEFAULT_BOLD);
        view.getText2().setText(((HelpItemPojo) items.get(_i)).desc);
        return view;
    }

}
