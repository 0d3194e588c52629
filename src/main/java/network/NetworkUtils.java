/*
 * Static helpers around the system ConnectivityManager: one reports whether the active network is
 * metered, the other whether an active network exists and is connected.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    public static boolean isMetered(final ConnectivityManager manager) {
        return manager.isActiveNetworkMetered();
    }

    /**
     * Reports whether a network is connected now.
     */
    public static boolean isOnline(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network means offline.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
