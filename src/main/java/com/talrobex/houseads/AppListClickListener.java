/*
 * Click handler for one app-list entry: it opens the store page for its house ad, with a referrer
 * naming this app's package and the applist medium.
 */
package com.talrobex.houseads;

import android.view.View;

public final class AppListClickListener implements View.OnClickListener {
    public final AdAdapter adapter;
    public final HouseAd item;

    public AppListClickListener(AdAdapter adapter, HouseAd item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Dots in the package name become underscores, so com.a.b gives utm_source%3Dcom_a_b. The
        // percent-escaped = and & keep both campaign fields inside the single referrer value.
        String utm = "&referrer=utm_source%3D" + adapter.context.getPackageName().replace('.', '_')
                + "%26utm_medium%3Dapplist";
        AdUtils.openAppStore(adapter.context, item, utm);
    }
}
