package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talrobex.mijiabt.R;

/**
 * The app's small message helpers: toasts and plain message dialogs.
 */
public final class Dialogs {
    /** A toast of the given length (0 short, 1 long), not yet shown. */
    public static Toast makeToast(int length, Context context, String text) {
        return Toast.makeText(context, text, length);
    }

    public static void showToast(Context context, int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
    }

    /** A dialog with the message and an OK button, not yet shown. */
    public static AlertDialog warn(int kind, Context context, String message) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static void showMessage(Context context, int messageId) {
        warn(0, context, context.getString(messageId)).show();
    }

    public static void showMessage(int kind, Context context, String message) {
        warn(kind, context, message).show();
    }

    public static void showError(Context context, int messageId) {
        showMessage(context, messageId);
    }

    /** Leaves a screen whose device is gone, back to the device list, which shows the change. */
    public static void refresh(Activity activity) {
        activity.finish();
    }

    public static void showSaved(Context context) {
        showToast(context, R.string.saved);
    }

    /** The "done" message after a database reset or restore. */
    public static void showDone(Context context) {
        showMessage(context, R.string.done);
    }
}
