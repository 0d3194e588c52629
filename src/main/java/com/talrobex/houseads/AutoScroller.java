/*
 * Pairs an AutoScrollTimer, built with the given delay, with the ad container view it holds.
 */
package com.talrobex.houseads;

public final class AutoScroller extends AutoScrollTimer {

    public final MyAdContainerViewVP container;

    public AutoScroller(final MyAdContainerViewVP container, final long delay) {
        super(delay);
        this.container = container;
    }

}
