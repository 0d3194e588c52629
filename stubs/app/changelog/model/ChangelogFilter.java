// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.model;

import android.os.Parcelable;

import app.changelog.api.ChangelogItem;

/** Decides which rows of the changelog are shown. */
public interface ChangelogFilter extends Parcelable {
    boolean matches(ChangelogItem item);
}
