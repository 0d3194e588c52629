// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.api;

/** A fragment or activity that handles the dialog's rate button itself. */
public interface ChangelogHost {
    boolean handled();
}
