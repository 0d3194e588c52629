/*
 * Extends a node with a refresh call and a density value.
 */
package event.api;

import data.Point;

public interface Panel<T extends Point> extends Node<T> {
    void refresh();

    float getDensity();
}
