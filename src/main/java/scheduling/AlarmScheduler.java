package scheduling;

import android.content.Context;

import com.talrobex.mijiabt.App;

/**
 * What the keep-alive alarm does when it fires: start the monitoring service again (it is kept
 * if it still runs); the service then sets the next alarm.
 */
public final class AlarmScheduler {
    public static void refresh(final Context context) {
        if (App.isKeepServiceAlive()) {
            App.startKeepAliveService(context, true);
        }
    }
}
