/*
 * Supplies the views of a changelog list through a renderer interface, with one create method and
 * one bind method for each of three row kinds: a version header, a text entry and a footer button.
 * Each create method inflates its layout into a matching holder that caches the child views. Each
 * bind method casts the generic holder back to that type, so the caller must pair each holder with
 * its item kind. The class keeps no state, so its Parcelable form writes nothing and reading it
 * back builds a new instance.
 */
package ui.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.changelog.core.ChangelogBuilder;
import app.changelog.model.ChangelogFooterItem;
import app.changelog.model.ChangelogTextItem;
import app.changelog.model.ChangelogVersionItem;
import app.changelog.model.ChangelogRenderer;

import com.talrobex.mijiabt.R;

public final class ChangelogAdapter implements ChangelogRenderer<ChangelogAdapter.HeaderHolder, ChangelogAdapter.TextHolder, ChangelogAdapter.MoreHolder> {
    /**
     * The parcel is ignored, which matches the empty body of writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public final ChangelogAdapter createFromParcel(Parcel parcel) {
            return new ChangelogAdapter();
        }
        @Override
        public final ChangelogAdapter[] newArray(int n) {
            return new ChangelogAdapter[n];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, since the renderer has no fields.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int n) {

    }

    @Override
    public final HeaderHolder createHeaderHolder(LayoutInflater layoutInflater, RecyclerView recyclerView, ChangelogBuilder builder) {
        View view = layoutInflater.inflate(R.layout.changelog_header, recyclerView, false);
        return new HeaderHolder(view);
    }

    @Override
    public final void bindHeader(Context context, RecyclerView.ViewHolder viewHolder, ChangelogVersionItem item) {
        HeaderHolder holder = (HeaderHolder) viewHolder;
        // A null item leaves the holder unchanged, so a recycled holder keeps its previous version
        // and date.
        if (item != null) {
            String version = item.version;
            if (version == null) {
                version = "";
            }
            // A missing version becomes an empty argument to the title resource instead of the
            // text "null".
            String title = context.getString(R.string.changelog_version_title, new Object[] { version });
            holder.versionView.setText(title);
            String date = item.date;
            if (date == null) {
                date = "";
            }
            holder.dateView.setText(date);
            // The date view is hidden when there is no date, so a header with an empty date shows
            // only the title.
            holder.dateView.setVisibility(date.length() <= 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final TextHolder createTextHolder(LayoutInflater layoutInflater, RecyclerView recyclerView, ChangelogBuilder builder) {
        View view = layoutInflater.inflate(R.layout.changelog_row, recyclerView, false);
        return new TextHolder(view);
    }

    @Override
    public final void bindText(Context context, RecyclerView.ViewHolder viewHolder, ChangelogTextItem item, ChangelogBuilder builder) {
        TextHolder holder = (TextHolder) viewHolder;
        String html;
        if (item != null) {
            String htmlSource = item.html;
            // Without a context the item's formatter is skipped and the raw HTML is shown.
            if (context != null) {
                html = item.htmlFormatter.format(context, htmlSource);
            }
            else {
                html = htmlSource;
            }
            Spanned spanned = Html.fromHtml(html);
            TextView textView = holder.textView;
            textView.setText(spanned);
            // This lets links in the HTML respond to taps. setText alone displays the links but
            // does nothing when they are tapped.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            boolean showBullets = builder.showBullets;
            // 0 and 8 are View.VISIBLE and View.GONE, so when bullets are off the bullet takes no
            // space.
            int visibility = showBullets ? 0 : 8;
            TextView bulletView = holder.bulletView;
            bulletView.setVisibility(visibility);
        }
    }

    @Override
    public final MoreHolder createMoreHolder(LayoutInflater layoutInflater, RecyclerView recyclerView, ChangelogBuilder builder) {
        View view = layoutInflater.inflate(R.layout.changelog_more, recyclerView, false);
        return new MoreHolder(view);
    }

    @Override
    public final void bindMore(app.changelog.ChangelogAdapter adapter, RecyclerView.ViewHolder viewHolder, ChangelogFooterItem item) {
        MoreHolder holder = (MoreHolder) viewHolder;
        if (item != null) {
            // Click behaviour is left to ExpandClickListener, which gets the holder, the list
            // adapter and the footer item. A null item leaves the button with whatever listener it
            // already had.
            ExpandClickListener listener = new ExpandClickListener(holder, adapter, item);
            TextView textView = holder.button;
            textView.setOnClickListener(listener);
        }
    }

    /**
     * Caches the version title view and the date view of a header row.
     */
    public static final class HeaderHolder extends RecyclerView.ViewHolder {

        public final TextView versionView;
        public final TextView dateView;
        public HeaderHolder(View itemView) {
            super(itemView);
            versionView = itemView.findViewById(R.id.tvHeaderVersion);
            dateView = itemView.findViewById(R.id.tvHeaderDate);
        }
    }

    public static final class MoreHolder extends RecyclerView.ViewHolder {

        public final TextView button;
        public MoreHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.tvButton);
        }
    }

    /**
     * Caches the entry text view and the bullet view, whose visibility bindText sets from the
     * builder.
     */
    public static final class TextHolder extends RecyclerView.ViewHolder {

        public final TextView textView;
        public final TextView bulletView;

        public TextHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvText);
            bulletView = itemView.findViewById(R.id.tvBullet);
        }
    }
}
