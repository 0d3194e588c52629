/*
 * Lazily creates a single wrapper around FirebaseRemoteConfig and serves values through static
 * accessors. The first getRemoteConfig call runs the constructor, which sets the minimum fetch
 * interval and registers defaults. The interval is five minutes normally, but one second while the
 * stored changelog version differs from this build's 3050100. A missing key gives -1, which also
 * triggers it.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.talrobex.mijiabt.App;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class RemoteConfigManager {
    /**
     * Volatile so the double-checked lock in getRemoteConfig never hands out a half-built
     * instance.
     */
    public static volatile RemoteConfigManager instance;
    public final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        long cacheExpiration = TimeUnit.MINUTES.toSeconds(5);
        final Context context = App.getApp();
        final SharedPreferences prefs =
                context.getSharedPreferences("com.michaelflisar.changelog", Context.MODE_PRIVATE);
        final int version = 3050100;
        final int savedVer = prefs.getInt("changelogVersion", -1);
        // Fetch almost immediately while the stored changelog version differs from this build
        if (version != savedVer) {
            cacheExpiration = 1;
        }
        final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration).build();
        remoteConfig.setConfigSettingsAsync(settings);
        final Map<String, Object> defaultConfig = new HashMap<>();
        defaultConfig.put("betaJoin", 1L);
        // Defaults are stored as strings: byte arrays are decoded with the platform charset,
        // everything else via toString, so 1L becomes "1".
        final Map<String, Object> newMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaultConfig.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                newMap.put(entry.getKey(), new String((byte[]) value));
            } else {
                newMap.put(entry.getKey(), value.toString());
            }
        }
        remoteConfig.setDefaultsAsync(newMap);
    }
    /**
     * Compares the remote long against this build's number: remote 3050000 gives true, 3050100
     * gives false; a key with no remote or default value reads as 0, giving true.
     */
    public static boolean isBelowMinVersion(final String param) {
        return getRemoteConfig().getLong(param) < 3050100L;
    }
    public static FirebaseRemoteConfig getRemoteConfig() {
        // The second null check inside the lock stops two threads that both saw null from building
        // two instances.
        if (instance == null)
            synchronized (RemoteConfigManager.class) {
                if (instance == null)
                    instance = new RemoteConfigManager();
            }
        return instance.remoteConfig;
    }

    public static boolean getBoolean(final String key) {
        return getRemoteConfig().getBoolean(key);
    }

    public static String getString(final String key) {
        return getRemoteConfig().getString(key);
    }
}
