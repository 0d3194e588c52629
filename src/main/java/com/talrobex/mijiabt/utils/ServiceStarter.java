package com.talrobex.mijiabt.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrobex.mijiabt.App;

import java.util.concurrent.TimeUnit;

/**
 * Starts the monitoring service after a delay in seconds (after a boot, or after an app update, so the new
 * version's service comes back).
 */
public final class ServiceStarter {
    public static void start(final Context context, final long delaySeconds) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(() -> App.startKeepAliveService(appContext, true),
                TimeUnit.SECONDS.toMillis(delaySeconds));
    }
}
