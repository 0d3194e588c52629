/*
 * Reads app settings from the default SharedPreferences of the App instance. It turns stored
 * strings, booleans, ints and string sets into typed values, falling back to a per-setting default
 * when a key is absent. Most keys come from string resources, so renaming a key resource changes
 * which stored value is read.
 */
package app.util2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import androidx.core.content.ContextCompat;

import app.model.AlertType;

public final class Preferences {
    public static boolean getBoolean(final String key, final boolean defVal) {
        return getDefaultPreferences().getBoolean(key, defVal);
    }
    public static int getServiceNotifPriority() {
        // The priority is stored as a string and parsed here. An absent value gives 0, and a
        // stored value that is not an integer throws NumberFormatException.
        return Integer.parseInt(getString(App.getApp().getString(R.string.key_pref_service_notif_prio),
                Integer.toString(0)));
    }
    public static String getString(final String key, final String defVal) {
        return getDefaultPreferences().getString(key, defVal);
    }
    public static boolean isDeviceVisible() {
        return getBoolean(App.getApp().getString(R.string.key_pref_device_vis), true);
    }
    public static boolean isFahrenheit() {
        return getBoolean(App.getApp().getString(R.string.key_pref_fahr), false);
    }
    public static boolean isThbGattEnabled() {
        return getBoolean(App.getApp().getString(R.string.key_pref_thb_gatt), true);
    }
    public static boolean isWorkingInBackground() {
        return getBoolean(App.getApp().getString(R.string.key_pref_working_background), true);
    }
    public static long getDbSavePeriod() {

        // Also stored as a string: with nothing saved the period is 60, and a non-numeric value
        // throws NumberFormatException.
        return Long.parseLong(getString(App.getApp().getString(R.string.key_pref_db_save_period), "60"));

    }
    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getApp());
    }
    public static int getTemperatureColor() {
        // Colors are stored as ARGB ints, and the resource color is only the fallback when no
        // value has been saved.
        return getDefaultPreferences()
                .getInt(App.getApp().getString(R.string.key_pref_color_temperatue),
                        ContextCompat.getColor(App.getApp(), R.color.temperature));
    }
    public static int getHumidityColor() {
        return getDefaultPreferences()
                .getInt(App.getApp().getString(R.string.key_pref_color_humidity),
                        ContextCompat.getColor(App.getApp(), R.color.humidity));
    }
    public static int getBatteryColor() {
        return getDefaultPreferences()
                .getInt(App.getApp().getString(R.string.key_pref_color_battery),
                        ContextCompat.getColor(App.getApp(), R.color.battery));
    }
    public static boolean isChartDefault(final AlertType type) {
        // The array order must match AlertType: ordinal n maps to values[n], so the array needs an
        // entry for every AlertType. With nothing saved, the default set is the whole array, so
        // every type counts as a default chart.
        final String[] values = App.getApp().getResources().getStringArray(R.array.pref_default_chart_values);
        final Set<String> set = getDefaultPreferences()
                .getStringSet(App.getApp().getString(R.string.key_pref_default_chart_values),
                        new HashSet<>(Arrays.asList(values)));
        return Objects.requireNonNull(set).contains(values[type.ordinal()]);
    }
    public static void setLastSelectedIndex(final int position) {
        // apply writes asynchronously, so later reads see the new index at once even if it is not
        // on disk yet.
        getDefaultPreferences().edit().putInt("lst", position).apply();
    }
}
