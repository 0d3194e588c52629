/*
 * Fixes a panel to plain points and adds size, scale, alpha, selection, focus, layout and offset
 * queries.
 */
package event.api;

import data.Point;

public interface Widget extends Panel<Point> {
    int getOffset(int index);

    void clearSelection();

    boolean isExpanded();

    boolean isFocused();

    int getWidth();

    int getHeight();

    float getScale();

    float getAlpha();

    void layout();

    float getRatio();

    int getCount();
}
