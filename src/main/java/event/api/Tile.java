/*
 * Specialises the view contract to tile points and adds no members of its own.
 */
package event.api;

import data.TilePoint;

public interface Tile extends View2<TilePoint> {
}
