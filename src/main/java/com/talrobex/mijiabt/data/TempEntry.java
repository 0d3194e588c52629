/*
 * Chart entry type for temperature readings; the long x widens to float.
 */
package com.talrobex.mijiabt.data;

import com.github.mikephil.charting.data.Entry;

public class TempEntry extends Entry {

    public TempEntry(long x, float y) {
        super(x, y);
    }
}
