/*
 * Shows a list of HouseAd entries as RecyclerView rows inflated from ad_layout. onCreateViewHolder
 * inflates a row and caches its views in an AdViewHolder. onBindViewHolder renders the ad's name
 * and short description from HTML and picks an icon source through AdUtils. It then loads that
 * icon with Glide and attaches an AppListClickListener built from this adapter and the ad. The
 * constructor keeps the caller's list itself rather than a copy, so later changes to that list
 * reach the adapter.
 */
package com.talrobex.houseads;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.talrobex.mijiabt.R;

import java.util.ArrayList;
import java.util.List;

public final class AdAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final List<HouseAd> ads;

    public AdAdapter(final Context context, final ArrayList<HouseAd> ads) {
        this.ads = ads;
        this.context = context;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.ad_layout, parent, false);
        return new AdViewHolder(itemView);
    }

    @Override
    public final int getItemCount() {
        return ads.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdViewHolder vh = (AdViewHolder) holder;
        final HouseAd ad = ads.get(position);
        // The name is parsed as HTML, so markup in the ad data shows as styled text rather than
        // literal tags.
        Spanned name = HtmlCompat.fromHtml(ad.getAppName(), 0);
        vh.name.setText(name);
        // A null description is set as null text, which clears any description left over from a
        // recycled row.
        if (ad.getAppShortDescription() == null) {
            vh.desc.setText(null);
        } else {
            vh.desc.setText(HtmlCompat.fromHtml(ad.getAppShortDescription(), 0));
        }

        // A TextView scrolls a marquee only while it is selected, so this takes effect when the
        // layout sets ellipsize to marquee.
        vh.name.setSelected(true);

        final RequestManager r = Glide.with(context);
        final String iconUrl;
        // An empty icon falls back to a drawable named after the package, so com.a.b looks for
        // com_a_b. An http or https URL is loaded directly. "@drawable/foo" uses the text after
        // the 10-character prefix. Any other value, or a drawable that is not found, gives null.
        if (TextUtils.isEmpty(ad.getAppIcon()))
            iconUrl = AdUtils.getDrawableUri(context, AdUtils.getUnderscoredPackageName(ad));
        else if (ad.getAppIcon().startsWith("http")) iconUrl = ad.getAppIcon();
        else if (ad.getAppIcon().startsWith("@drawable/"))
            iconUrl = AdUtils.getDrawableUri(context, ad.getAppIcon().substring(10));
        else
            iconUrl = null;
        // fitCenter scales the icon to fit inside the view without cropping. Glide replaces any
        // earlier request into the same recycled ImageView.
        r.load(iconUrl).fitCenter().into(vh.image);

        // The listener is created again on every bind, so a recycled row opens the ad it now
        // shows.
        vh.root.setOnClickListener(new AppListClickListener(this, ad));
    }


    /**
     * Finds the row's views once, when the row is created, so each bind can reuse them without
     * another lookup.
     */
    public static final class AdViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView name;
        public final TextView desc;
        public final RelativeLayout root;

        public AdViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.app_image);
            this.name = itemView.findViewById(R.id.app_name);
            this.desc = itemView.findViewById(R.id.app_desc);
            this.root = itemView.findViewById(R.id.rv_rl);
        }
    }
}
