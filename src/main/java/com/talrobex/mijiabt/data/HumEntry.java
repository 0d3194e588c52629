/*
 * Chart entry type for humidity readings; the long x widens to float.
 */
package com.talrobex.mijiabt.data;

import com.github.mikephil.charting.data.Entry;

public class HumEntry extends Entry {

    public HumEntry(long x, float y) {
        super(x, y);
    }
}
