/*
 * Reports whether the active network is metered, using the given ConnectivityManager.
 */
package network;

import android.net.ConnectivityManager;

public final class NetworkUtils {
    public static boolean isMetered(final ConnectivityManager manager) {
        return manager.isActiveNetworkMetered();
    }
}
