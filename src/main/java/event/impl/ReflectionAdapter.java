/*
 * Drives an observer's annotated methods by reflection. The constructor looks up the class's
 * handler info once. Each lifecycle change then runs the handlers registered for that exact event,
 * followed by those registered for ON_ANY, and every call is passed the source, the event and the
 * stored target.
 */
package event.impl;

import com.asf.appcoins.sdk.ads.poa.manager.PoAManager;

import lifecycle.FullLifecycleObserver;
import lifecycle.Lifecycle;
import lifecycle.LifecycleOwner;

import java.util.List;

public final class ReflectionAdapter implements FullLifecycleObserver {
    public final ServiceLog.ClassInfo info;
    public final Object target;

    public ReflectionAdapter(PoAManager target) {
        this.target = target;
        this.info = ServiceLog.INSTANCE.getInfo(target.getClass());
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // we still call onAny on the ClassInfo
        ServiceLog.ClassInfo.invokeAll((List) info.handlers.get(event), source, event, target);
        ServiceLog.ClassInfo.invokeAll((List) info.handlers.get(Lifecycle.Event.ON_ANY), source, event, target);
    }
}
