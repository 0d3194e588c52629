/*
 * Opens the store entry of one listed ad through AdUtils.openAppStore, passing a referrer built
 * from the host package name with medium applist.
 */
package com.talrobex.houseads;

import android.content.Context;
import android.view.View;

public final class AppListClickListener implements View.OnClickListener {
    public final AdAdapter holder;
    public final HouseAd item;

    public AppListClickListener(AdAdapter holder, HouseAd item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        Context context;
        // The referrer is already URL-encoded; for a host package a.b.c it becomes
        // utm_source=a_b_c and utm_medium=applist.
        String utm = "&referrer=utm_source%3D" + holder.context.getPackageName().replace('.', '_')
                + "%26utm_medium%3Dapplist";
        context = holder.context;
        AdUtils.openAppStore(context, item, utm);
    }
}
