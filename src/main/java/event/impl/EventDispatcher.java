/*
 * Receives lifecycle events and calls the matching callback on a BluetoothManagerHolder host. It
 * then passes the same event to an optional next observer, so dispatchers can be chained.
 */
package event.impl;

import lifecycle.FullLifecycleObserver;
import lifecycle.Lifecycle;
import lifecycle.LifecycleOwner;

public final class EventDispatcher implements FullLifecycleObserver {

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Dispatches by the declaration order of Lifecycle.Event
        switch (event.ordinal()) {
            case 0:
                mHost.onCreate();
                break;
            case 1:
                mHost.onStart();
                break;
            case 2:
                mHost.onResume();
                break;
            case 3:
                mHost.onPause();
                break;
            case 4:
                mHost.onStop();
                break;
            case 5:
                mHost.onDestroy();
                break;
            case 6:
                // Ordinal 6 throws before the forwarding step below, so no later observer in the
                // chain receives it.
                throw new IllegalArgumentException("ON_ANY must not been send by anybody");
            // Ordinals above 6 call no host method but are still forwarded.
            default:
                break;
        }
        // Because the host runs before forwarding, each link handles an event before the links
        // after it.
        if (next != null) {
            next.onStateChanged(source, event);
        }
    }

    public final FullLifecycleObserver next;
    public final BluetoothManagerHolder mHost;

    /**
     * next may be null.
     */
    public EventDispatcher(BluetoothManagerHolder host, FullLifecycleObserver next) {
        this.mHost = host;
        this.next = next;
    }

}
