/*
 * Expands a tapped changelog "more" footer by replacing it with its children in the library
 * adapter's items list. Notifications describe the change: with no children, only the footer row
 * is removed. Otherwise the first child takes the footer's position as a change and the rest are
 * inserted after it. For example, a footer at 5 with 3 children gives a change at 5 and an
 * insertion of 2 items at 6. The position is read when the tap happens, since earlier expansions
 * may have moved the row.
 */
package ui.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.changelog.model.ChangelogFooterItem;
import app.changelog.api.ChangelogItem;

import java.util.List;

public final class ExpandClickListener implements View.OnClickListener {

    public final ChangelogAdapter.MoreHolder holder;
    public final app.changelog.ChangelogAdapter adapter;
    public final ChangelogFooterItem item;

    public ExpandClickListener(ChangelogAdapter.MoreHolder holder, app.changelog.ChangelogAdapter adapter, ChangelogFooterItem item) {
        this.holder = holder;
        this.adapter = adapter;
        this.item = item;
    }


    @Override
    public final void onClick(View view) {
        int position = this.holder.getAdapterPosition();
        List<ChangelogItem> children = this.item.children;
        app.changelog.ChangelogAdapter changelog = this.adapter;

        changelog.items.remove(position);

        int size = children.size();
        RecyclerView.Adapter<?> adapter = changelog;
        if (size == 0) {
            adapter.notifyItemRangeRemoved(position, 1);
        }
        else {
            changelog.items.addAll(position, children);
            adapter.notifyItemRangeChanged(position, 1, null);
            adapter.notifyItemRangeInserted(position + 1, children.size() - 1);
        }

    }
}
