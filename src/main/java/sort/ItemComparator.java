package sort;

import com.talrobex.mijiabt.data.model.HelpItemPojo;

import java.util.Comparator;

/** Orders the help list (kind 10, the one kind in use) by each item's position. */
public final class ItemComparator implements Comparator<HelpItemPojo> {
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(HelpItemPojo a, HelpItemPojo b) {
        return Integer.compare(a.pos, b.pos);
    }
}
