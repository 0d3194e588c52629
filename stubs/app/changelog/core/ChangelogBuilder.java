// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.changelog.ChangelogAdapter;
import app.changelog.model.ChangelogFilter;
import app.changelog.model.ChangelogRenderer;
import ui.items.FilterRule;

/**
 * What the changelog dialog shows and how: texts (null = the defaults), bullets, rate button,
 * the oldest version shown (releases at or below minVersionToShow are left out), renderer and
 * filter.
 */
public final class ChangelogBuilder implements Parcelable {
    public String title, positiveText, neutralText;
    public boolean showRateButton, showBullets, managed;
    public int minVersionToShow;
    public ChangelogRenderer host = new ui.items.ChangelogAdapter();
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
        host = in.readParcelable(getClass().getClassLoader());
        filter = in.readParcelable(getClass().getClassLoader());
    }

    /** An empty adapter set on the list; ChangelogLoadTask fills it. */
    public ChangelogAdapter buildAdapter(RecyclerView recyclerView) {
        final ChangelogAdapter adapter = new ChangelogAdapter(recyclerView.getContext(), this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
        return adapter;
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
        out.writeParcelable(host, flags);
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
