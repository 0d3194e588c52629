/*
 * Declares a node over plain points that also reports total and current integer values.
 */
package event.api;

import data.Point;

public interface Counter extends Node<Point> {
    int getTotal();

    int getCurrent();
}
