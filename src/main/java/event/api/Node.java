/*
 * Adds weight, reset, enabled and hidden members to a layout of any point type.
 */
package event.api;

import data.Point;

public interface Node<T extends Point> extends Layout<T> {
    float getWeight();

    void reset();

    boolean isEnabled();

    boolean isHidden();
}
