/*
 * Opens one SharedPreferences file named HouseAds in private mode and keeps a single shared
 * instance; getInstance is synchronized so concurrent first calls create only one, and later calls
 * ignore their Context.
 */
package com.talrobex.houseads;

import android.content.Context;
import android.content.SharedPreferences;

public final class HouseAdsPrefs {
    public final SharedPreferences prefs;
    public static HouseAdsPrefs instance;

    public HouseAdsPrefs(Context context) {
        this.prefs = context.getSharedPreferences("HouseAds", Context.MODE_PRIVATE);
    }

    public static synchronized HouseAdsPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new HouseAdsPrefs(context);
        }
        return instance;
    }
}
