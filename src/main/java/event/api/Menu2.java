/*
 * Fixes a layout to plain points and adds item count, emptiness and label queries.
 */
package event.api;

import data.Point;

public interface Menu2 extends Layout<Point> {
    int getItemCount();

    boolean isEmpty();

    String[] getLabels();
}
