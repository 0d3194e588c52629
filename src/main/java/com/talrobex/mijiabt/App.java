package com.talrobex.mijiabt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;
import android.provider.Settings;

import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.instacart.library.truetime.TrueTime;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.service.JobTrueTime;
import com.talrobex.mijiabt.service.MyService;
import com.talrobex.mijiabt.data.model.SensorData;

import java.security.MessageDigest;
import java.util.Locale;

import app.device.db.DeviceRecord;
import app.util2.Preferences;
import cache.SdkCache;

/**
 * The Application: holds the app-wide singletons and the small formatting helpers that screens,
 * widgets and the service share.
 */
public class App extends Application {
    public static App instance;
    public static App app;
    public SdkCache sdk;
    /** The install's Firebase id that push messages may target ("faid"); none is issued here. */
    public String uid;
    public final BillingViewModel billingViewModel = new BillingViewModel();

    public static App getApp() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        app = this;
        sdk = new SdkCache(this);
        billingViewModel.proUpgraded.setValue(isProVersion());
        BleManager.getInstance().init(this);
        if (Preferences.getBoolean(getString(R.string.key_pref_truetime), false)) {
            JobTrueTime.enqueue();
        }
    }

    /** The Pro upgrade is owned. */
    public static boolean isProVersion() {
        instance.sdk.refresh();
        return instance.sdk.entries.containsKey("pro_version");
    }

    /** Wall-clock time in ms: the network time once it is known, when the user chose it. */
    public static long getCurrentTime() {
        if (TrueTime.isInitialized() && Preferences.getBoolean(instance.getString(R.string.key_pref_truetime), false)) {
            return TrueTime.now().getTime();
        }
        return System.currentTimeMillis();
    }

    /** Name of the history table of one sensor: a bare SQL identifier made from its MAC. */
    public static String buildDeviceId(final String mac) {
        return "mac_" + mac.replace(":", "").toUpperCase(Locale.ROOT);
    }

    public static String getTemperatureUnit() {
        return Preferences.isFahrenheit() ? "°F" : "°C";
    }

    /** One temperature in °C, shown in the unit the user picked. */
    public static String formatTemperature(final float celsius) {
        final float t = Preferences.isFahrenheit() ? celsius * 9f / 5f + 32f : celsius;
        return String.format(Locale.getDefault(), "%.1f%s", t, getTemperatureUnit());
    }

    public static String formatTemperatureReading(final SensorData data, final float offset) {
        return data.hasTemperature() ? formatTemperature(data.getTemperature() + offset) : "";
    }

    public static String formatPercent(final SensorData data, final float offset) {
        return data.hasHumidity() ? String.format(Locale.getDefault(), "%.1f%%", data.getHumidity() + offset) : "";
    }

    /** The name the user gave, else the name the sensor advertises, else its MAC. */
    public static String getDeviceName(final DeviceRecord record, final BleDevice device) {
        if (record != null && !TextUtils.isEmpty(record.name)) {
            return record.name;
        }
        if (device != null && !TextUtils.isEmpty(device.getName())) {
            return device.getName();
        }
        return record != null ? record.getMacUpper() : device != null ? device.getAddress() : "";
    }

    /** Keep-alive mode: the service runs in the foreground and the alarm restarts it. */
    public static boolean isKeepServiceAlive() {
        return Preferences.isWorkingInBackground();
    }

    /** True while the system still optimises (restricts) the app's battery use. */
    public static boolean isBatteryOptimizationEnabled(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isBatteryOptimized(final Context context) {
        return isBatteryOptimizationEnabled(context);
    }

    @SuppressLint("BatteryLife")
    public static void requestIgnoreBatteryOptimizations(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).setData(null);
        }
        activity.startActivity(intent);
    }

    /** SHA-256 of the ANDROID_ID, in hex: the install's id for push targeting and support mail. */
    public static String getAndroidIdHash() {
        final String androidId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes("UTF-8"))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (final Exception e) {
            return String.valueOf(androidId);
        }
    }

    public static String getOwner() {
        return getAndroidIdHash();
    }

    /**
     * Starts the monitoring service: as a foreground service in keep-alive mode (it then shows its
     * notification at once), else as a plain one. fromBackground tells a start by the alarm, an
     * update or low memory from one by the settings screen.
     */
    public static void startKeepAliveService(final Context context, final boolean fromBackground) {
        final Intent intent = new Intent(context, MyService.class);
        if (isKeepServiceAlive()) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /** Crash reports carry the chosen language. */
    public static void setCrashReportKeys(final String language) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("lang", language);
    }
}
