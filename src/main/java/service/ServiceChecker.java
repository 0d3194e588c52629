package service;

import android.app.ActivityManager;
import android.content.Context;

import com.talrobex.mijiabt.service.MyService;

/** Tells whether the monitoring service is running. */
public final class ServiceChecker {
    /** True when this app's MyService is among its running services. */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
