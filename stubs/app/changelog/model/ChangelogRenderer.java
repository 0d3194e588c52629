// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.model;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import app.changelog.ChangelogAdapter;
import app.changelog.core.ChangelogBuilder;

/**
 * Makes and fills the changelog's rows: H release headers, T text rows, M "more" rows.
 */
public interface ChangelogRenderer<H extends RecyclerView.ViewHolder, T extends RecyclerView.ViewHolder, M extends RecyclerView.ViewHolder> extends Parcelable {
    H createHeaderHolder(LayoutInflater inflater, RecyclerView parent, ChangelogBuilder builder);

    void bindHeader(Context context, RecyclerView.ViewHolder holder, ChangelogVersionItem item);

    T createTextHolder(LayoutInflater inflater, RecyclerView parent, ChangelogBuilder builder);

    void bindText(Context context, RecyclerView.ViewHolder holder, ChangelogTextItem item, ChangelogBuilder builder);

    M createMoreHolder(LayoutInflater inflater, RecyclerView parent, ChangelogBuilder builder);

    void bindMore(ChangelogAdapter adapter, RecyclerView.ViewHolder holder, ChangelogFooterItem item);
}
