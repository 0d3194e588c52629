/*
 * Click handler for the positive button of the autostart dialog: it starts the held intent from
 * the held activity. If the screen cannot be opened, it logs the failure instead of crashing.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import app.ble.AppLog;

/** "Go to settings" of the autostart dialog: opens the phone maker's screen. */
public final class AutoStartSettingsListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Intent intent;

    /**
     * Both values are kept as given; nothing is checked until the click.
     */
    public AutoStartSettingsListener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Started from an Activity context, so the intent needs no new-task flag.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Covers an activity that vanished since it was resolved, or one that is not exported
            // to other apps. The error is logged and the user stays where they were.
            AppLog.error("AutoStartHelper", "autostart settings", e);
        }
    }
}
