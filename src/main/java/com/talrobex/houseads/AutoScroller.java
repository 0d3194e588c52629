/*
 * Auto-scroll timer that keeps the MyAdContainerViewVP it was created for, together with its
 * delay.
 */
package com.talrobex.houseads;

public final class AutoScroller extends AutoScrollTimer {

    public final MyAdContainerViewVP viewPager;

    public AutoScroller(final MyAdContainerViewVP viewPager, final long delay) {
        super(delay);
        this.viewPager = viewPager;
    }

}
