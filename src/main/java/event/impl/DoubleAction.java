/*
 * Observes lifecycle changes and runs the wrapped action twice in a row for every event, ignoring
 * both the source and the event.
 */
package event.impl;

import lifecycle.FullLifecycleObserver;
import lifecycle.Lifecycle;
import lifecycle.LifecycleOwner;

public final class DoubleAction implements FullLifecycleObserver {
    public final Action action;

    public DoubleAction(Action action) {
        this.action = action;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        action.perform();
        action.perform();
    }
}
