/*
 * Only logs each broadcast it receives; MyAppWidgetProvider enables this receiver while widgets
 * exist and disables it when the last one goes.
 */
package com.talrobex.mijiabt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ble.AppLog;

public class WidgetProviderUpdater extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        AppLog.debug(getClass().getSimpleName(), "intent=" + intent);
    }
}
