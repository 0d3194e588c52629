/*
 * Extends the view contract with a column count and keeps the same point type.
 */
package event.api;

import data.Point;

public interface Layout<T extends Point> extends View2<T> {

    int getColumns();

}
