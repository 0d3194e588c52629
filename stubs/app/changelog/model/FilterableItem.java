// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.model;

/** An item that carries the filter value of its source entry (may be null). */
public interface FilterableItem {
    String getFilter();
}
