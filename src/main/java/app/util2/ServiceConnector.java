/*
 * Tracks the bound MyService and tells each registered ServiceListener when it connects or
 * disconnects, through a ServiceConnection whose callbacks the framework runs on the main thread.
 */
package app.util2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talrobex.mijiabt.service.MyService;

import java.util.concurrent.ConcurrentHashMap;

import connection.ServiceListener;

public final class ServiceConnector {

    public final static int DEFAULT_VALUE = 0;

    /**
     * The concurrent map lets listeners be added or removed while a callback is iterating over
     * them.
     */
    public final ConcurrentHashMap<String, ServiceListener> listeners =
            new ConcurrentHashMap<>();
    public volatile MyService service;
    public final ServiceConnection connection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    // The cast only holds for a binder from MyService's LocalBinder, that is, a
                    // service in the same process.
                    service = ((MyService.LocalBinder) binder).getService();
                    for (ServiceListener l : listeners.values())
                        l.onConnected(service);
                }
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Listeners get onDisconnected only after a connection was made; service is
                    // cleared in either case.
                    if (service != null)
                        for (ServiceListener l : listeners.values())
                            l.onDisconnected();
                    service = null;
                }
            };
}
