// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.model;

import java.util.List;

import app.changelog.api.ChangelogItem;

/** A "show more" row that stands for the rows it hides. */
public final class ChangelogFooterItem implements ChangelogItem {
    public final List<ChangelogItem> children;

    public ChangelogFooterItem(List<ChangelogItem> children) {
        this.children = children;
    }

    @Override
    public int getKind() {
        return 3;
    }
}
