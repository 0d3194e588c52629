package app.bluetooth.ui;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.talrobex.mijiabt.ui.activity.MainActivity;

import app.util2.RemoteConfigManager;

/**
 * After a remote-config fetch: activates the values and refreshes what MainActivity shows from
 * them (the "My apps" badge).
 */
public final class RemoteConfigListener implements OnCompleteListener<Void> {
    public final MainActivity activity;

    public RemoteConfigListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful() || activity.isDestroyed()) return;
        RemoteConfigManager.getRemoteConfig().activate();
        activity.refreshMyAppsBadge();
    }
}
