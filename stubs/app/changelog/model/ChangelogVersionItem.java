// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.model;

import app.changelog.api.ChangelogItem;

/** The header row of one release. */
public final class ChangelogVersionItem implements ChangelogItem {
    public final String version;
    public final String date;
    public final int versionCode;

    public ChangelogVersionItem(String version, String date, int versionCode) {
        this.version = version;
        this.date = date;
        this.versionCode = versionCode;
    }

    @Override
    public int getKind() {
        return 2;
    }
}
