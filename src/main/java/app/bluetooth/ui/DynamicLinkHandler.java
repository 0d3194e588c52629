/*
 * Serves as both the piracy-check callback and the listener of the pending dynamic link task, so a
 * single object handles both. It reaches MainActivity for its dialogs, strings and log tag.
 */
package app.bluetooth.ui;

import androidx.appcompat.app.AlertDialog;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.MainActivity;

import app.ble.AppLog;

/**
 * MainActivity's answer to the piracy check (a refusal shows a dialog that only lets the user
 * exit) and to the dynamic link that opened the app (logged).
 */
public final class DynamicLinkHandler extends PiracyCheckerCallback
        implements OnSuccessListener<PendingDynamicLinkData>, OnFailureListener {
    public final MainActivity activity;

    public DynamicLinkHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void allow() {
    }

    @Override
    public void doNotAllow(PiracyCheckerError error, PirateApp app) {
        // Skips the dialog when the activity is already closing, since a window cannot be shown on
        // it.
        if (activity.isFinishing()) return;
        // It cannot be cancelled, and its only button is action 2, which finishes the activity.
        // The error is formatted into the message.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(activity.getString(R.string.piracy_refused, error))
                .setPositiveButton(R.string.exit, new MenuActionListener(activity, 2))
                .show();
    }

    @Override
    public void onSuccess(PendingDynamicLinkData data) {
        // The data or its link is absent when the app was opened without one.
        if (data != null && data.getLink() != null) {
            AppLog.info(activity.tag, "dynamic link: " + data.getLink());
        }
    }

    @Override
    public void onFailure(Exception e) {
        // A failed lookup is only logged, and the app carries on.
        AppLog.warn(activity.tag, "dynamic link: " + e);
    }
}
