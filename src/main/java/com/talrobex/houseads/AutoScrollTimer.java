/*
 * ScheduledTimer subclass that hands its delay to the base class unchanged.
 */
package com.talrobex.houseads;

public class AutoScrollTimer extends ScheduledTimer {

    public AutoScrollTimer(long delay) {
        super(delay);
    }
}
