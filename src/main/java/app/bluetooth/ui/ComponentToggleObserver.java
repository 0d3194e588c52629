/*
 * Enables an app component while an observed list is non-empty and disables it when the list
 * becomes empty, passing DONT_KILL_APP so the app process keeps running through the change.
 */
package app.bluetooth.ui;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.lifecycle.Observer;

import java.util.List;

public final class ComponentToggleObserver implements Observer {
    public final ComponentName component;
    public final PackageManager packageManager;

    public ComponentToggleObserver(PackageManager packageManager, ComponentName component) {
        this.packageManager = packageManager;
        this.component = component;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        // The observed value must be a List; an empty list maps to the disabled state.
        boolean shouldEnable = !((List) obj).isEmpty();
        int state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (shouldEnable) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        this.packageManager.setComponentEnabledSetting(this.component, state, PackageManager.DONT_KILL_APP);
    }
}
