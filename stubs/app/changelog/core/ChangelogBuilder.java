// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.changelog.ChangelogAdapter;
import app.changelog.model.ChangelogFilter;
import app.changelog.model.ChangelogTextItem;
import app.changelog.model.ChangelogRenderer;
import ui.items.FilterRule;

import org.xmlpull.v1.XmlPullParser;

/**
 * What the changelog dialog shows and how: texts (null = the defaults), bullets, rate button,
 * the oldest version shown (releases at or below minVersionToShow are left out), renderer and
 * filter.
 */
public final class ChangelogBuilder implements Parcelable {
    public String title, positiveText, neutralText;
    public boolean showRateButton, showBullets, managed;
    public int minVersionToShow;
    /** The release whose rows getEntries reads (versionCode in res/raw/changelog.xml). */
    public int version;
    public ChangelogRenderer renderer = new ui.items.ChangelogAdapter();
    public ChangelogFilter filter = new FilterRule();

    public ChangelogBuilder() {
    }

    private ChangelogBuilder(Parcel in) {
        title = in.readString();
        positiveText = in.readString();
        neutralText = in.readString();
        showRateButton = in.readByte() != 0;
        showBullets = in.readByte() != 0;
        managed = in.readByte() != 0;
        minVersionToShow = in.readInt();
        renderer = in.readParcelable(getClass().getClassLoader());
        filter = in.readParcelable(getClass().getClassLoader());
    }

    /** An empty adapter set on the list; ChangelogLoadTask fills it. */
    public ChangelogAdapter buildAdapter(RecyclerView recyclerView) {
        final ChangelogAdapter adapter = new ChangelogAdapter(recyclerView.getContext(), this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    /** The text rows of release {@link #version}, as res/raw/changelog.xml lists them. */
    public List<ChangelogTextItem> getEntries(Context context) {
        final List<ChangelogTextItem> rows = new ArrayList<>();
        final int id = context.getResources().getIdentifier("changelog", "raw", context.getPackageName());
        if (id == 0) return rows;
        try (InputStream in = context.getResources().openRawResource(id)) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            boolean inRelease = false;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if (parser.getDepth() == 2) {
                    inRelease = String.valueOf(version).equals(parser.getAttributeValue(null, "versionCode"));
                } else if (parser.getDepth() == 3 && inRelease) {
                    final String section = parser.getName();
                    final String filter = parser.getAttributeValue(null, "filter");
                    rows.add(new ChangelogTextItem(parser.nextText().trim(), section, filter));
                }
            }
        } catch (Exception e) {
            return rows;
        }
        return rows;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(positiveText);
        out.writeString(neutralText);
        out.writeByte((byte) (showRateButton ? 1 : 0));
        out.writeByte((byte) (showBullets ? 1 : 0));
        out.writeByte((byte) (managed ? 1 : 0));
        out.writeInt(minVersionToShow);
        out.writeParcelable(renderer, flags);
        out.writeParcelable(filter, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChangelogBuilder> CREATOR = new Creator<ChangelogBuilder>() {
        @Override
        public ChangelogBuilder createFromParcel(Parcel in) {
            return new ChangelogBuilder(in);
        }

        @Override
        public ChangelogBuilder[] newArray(int size) {
            return new ChangelogBuilder[size];
        }
    };
}
