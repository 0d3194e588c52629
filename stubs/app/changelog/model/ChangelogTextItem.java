// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.model;

import android.content.Context;

import app.changelog.api.ChangelogItem;

/** One text row of a release, from an entry of a section ("new", "bugfix", ...). */
public final class ChangelogTextItem implements ChangelogItem, FilterableItem {
    public interface HtmlFormatter {
        String format(Context context, String html);
    }

    public static final class Section {
        public final String name;

        public Section(String name) {
            this.name = name;
        }
    }

    public final String html;
    public final Section section;
    public final String filter;
    public final HtmlFormatter htmlFormatter = (context, html) -> html;

    public ChangelogTextItem(String html, String section, String filter) {
        this.html = html;
        this.section = new Section(section);
        this.filter = filter;
    }

    @Override
    public String getFilter() {
        return filter;
    }

    @Override
    public int getKind() {
        return 1;
    }

    /** The row's entry: the row itself. */
    public ChangelogTextItem getItem() {
        return this;
    }

    public String getText(Context context) {
        return htmlFormatter.format(context, html);
    }
}
