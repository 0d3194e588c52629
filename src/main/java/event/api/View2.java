/*
 * Declares the base contract that each view interface here extends, typed by the point class that
 * picking and child lookup return. It combines position, padding and spacing queries, state flags
 * such as visible, ready, dirty and opaque, and hit testing by coordinates with an optional
 * PointSet.Mode filter. It also has child and index lookups and hooks to attach a formatter,
 * invalidate, measure and flush. The interface itself declares no required call order.
 */
package event.api;

import java.util.ArrayList;
import java.util.List;

import axis.YAxis;
import data.Point;
import data.PointSet;
import format.NumberFormatter;
import format.ReconfigurableFormatter;
import support.Partner;

public interface View2<T extends Point> {

    void attach(ReconfigurableFormatter formatter);

    boolean isVisible();

    boolean isReady();

    YAxis.Painter getPainter();

    int getDepth();

    boolean isDirty();

    float getPadding();

    void invalidate();

    float getMargin();

    T pick(float xp, float yp);

    T pickAt(float xPos, float yPos, PointSet.Mode filter);

    int getSlot(int index);

    float getX();

    float getY();

    boolean isClickable();

    int childIndex(int child);

    T getChild(int index);

    void moveTo(float x, float y);

    int indexOf(T view);

    float getSpacing();

    void measure();

    NumberFormatter getStyle();

    ArrayList findChildren(float radius);

    boolean isOpaque();

    String getLabel();

    Partner getPartner();

    float getScrollY();

    int getLevel();

    void setPriority(int priority);

    int getRank();

    void flush();

    float getRadius();

    List<Integer> getIndices();

}
