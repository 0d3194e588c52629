/*
 * Feeds a list of changelog items into a RecyclerView, picking a row type for each position and
 * handing holder creation and binding to the builder's renderer. The adapter keeps the list it was
 * given by reference, so changes made to that list appear only after the RecyclerView is notified.
 */
package app.changelog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.changelog.api.ChangelogItem;
import app.changelog.core.ChangelogBuilder;
import app.changelog.model.ChangelogFooterItem;
import app.changelog.model.ChangelogTextItem;
import app.changelog.model.ChangelogVersionItem;
import app.changelog.util.ViewTypes;

/**
 * Row kinds come from each item's getKind(); creating and binding holders is delegated to
 * builder.renderer.
 */
public final class ChangelogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public final LayoutInflater inflater;
  public final ChangelogBuilder builder;
  public final Context context;
  /**
   * Public and not final, so it can be replaced; getItem and getItemCount read it again on each
   * call.
   */
  public List<ChangelogItem> items;

  public ChangelogItem getItem(int position) {
    return items.get(position);
  }

  public ChangelogAdapter(final Context context, ChangelogBuilder builder, ArrayList<ChangelogItem> items) {
    this.context = context;
    this.builder = builder;
    this.items = items;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    final RecyclerView parent = (RecyclerView) viewGroup;
    // Only view types 0, 1 and 2 are handled here, so any other value that ViewTypes.forKind
    // returns throws when a row is created.
    if (viewType == 1) return builder.renderer.createTextHolder(inflater, parent, builder);
    else if (viewType == 0) return builder.renderer.createMoreHolder(inflater, parent, builder);
    else if (viewType == 2) return builder.renderer.createHeaderHolder(inflater, parent, builder);
    else throw new RuntimeException(String.format("Type not handled: %s", viewType));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Branches on the item's kind rather than its view type: kinds 2, 1 and 3 go to header, text
    // and footer binding, and any other kind leaves the holder unbound. Each cast assumes the kind
    // matches the item's class, or it throws ClassCastException.
    if (getItem(position).getKind() == 2)
      builder.renderer.bindHeader(context, holder, (ChangelogVersionItem)  getItem(position));
    else if (getItem(position).getKind() == 1)
      builder.renderer.bindText(context, holder, (ChangelogTextItem)  getItem(position), builder);
    else if (getItem(position).getKind() == 3)
      builder.renderer.bindMore(this, holder, (ChangelogFooterItem)  getItem(position));
  }

  @Override
  public int getItemViewType(int position) {
    // The row type comes from the kind through ViewTypes, so it must be one of the values
    // onCreateViewHolder accepts.
    return ViewTypes.forKind(getItem(position).getKind());
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}
