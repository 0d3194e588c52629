// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.api;

/** A changelog row; its kind picks the view type: 1 text, 2 release header, 3 "more" footer. */
public interface ChangelogItem {
    int getKind();
}
