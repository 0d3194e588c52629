/*
 * Chart entry type for battery readings; the long x widens to float.
 */
package com.talrobex.mijiabt.data;

import com.github.mikephil.charting.data.Entry;

public class BattEntry extends Entry {

    public BattEntry(long x, float y) {
        super(x, y);
    }
}
