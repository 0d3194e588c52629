package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows CONNECTIVITY_ACTION and tells its listeners when the network comes and goes.
 * connected is null until the first state is known.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }

    public final List<ConnectivityListener> listeners = new ArrayList<>();
    public Boolean connected;

    public static boolean isConnected(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final boolean now = isConnected(context);
        // Only a change is reported; the sticky broadcast on registration sets the first state.
        if (connected != null && connected == now) {
            return;
        }
        connected = now;
        for (final ConnectivityListener listener : listeners) {
            if (now) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
