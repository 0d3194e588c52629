/*
 * Handles a dialog button press in one of two ways chosen by kind, with target holding the object
 * that action needs. Kind 0 casts target to the changelog dialog fragment and lets a ChangelogHost
 * target fragment, then a ChangelogHost activity, claim the press; if neither does, it opens the
 * app's Google Play page. Kind 1 casts target to the Bluetooth activity and asks for notification
 * access. Any other kind does nothing.
 */
package app.changelog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import app.bluetooth.ui.BluetoothActivity;
import app.changelog.api.ChangelogHost;

public final class DialogActionListener implements DialogInterface.OnClickListener {
  /**
   * Selects the branch in onClick and also fixes the type target is cast to, so the two must be
   * passed as a matching pair.
   */
  public final int kind;
  public final Object target;

  public DialogActionListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
        final ChangelogDialogFragment fragment = (ChangelogDialogFragment) target;
        boolean handled = false;
        final Fragment targetFragment = fragment.getTargetFragment();
        if (targetFragment != null) {
          if (targetFragment instanceof ChangelogHost) {
            // A true result from the target fragment ends handling here, and the activity is never
            // asked.
            handled = ((ChangelogHost) targetFragment).handled();
          }
        }
        if (!handled) {
          final FragmentActivity activity = fragment.getActivity();
          // A null activity, or one that is not a host, falls through to the store launch, but
          // that launch also needs a non-null context, so with no activity nothing happens.
          if (activity == null || !(activity instanceof ChangelogHost) || !((ChangelogHost) activity).handled()) {
            final Context context = fragment.getActivity();
            if (context != null) {
              String appPackageName = context.getPackageName();
              try {
                // Tries the market: scheme first; if no app resolves it, ActivityNotFoundException
                // sends the same package id to the web store URL instead.
                final var intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
              } catch (ActivityNotFoundException e) {
                final var intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
              }
            }
          }
        }
        break;
      case 1:
        final BluetoothActivity activity = (BluetoothActivity) target;
        // From API 33 on, notifications need a runtime permission, so it is requested with request
        // code 10; the result reaches the activity's permission callback carrying that code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          final int i = 10;
          final var permissions = new String[] {"android.permission.POST_NOTIFICATIONS"};
          ActivityCompat.requestPermissions(activity, permissions, i);
        } else {
          final var intent = new Intent();
          // Below API 33 there is no runtime prompt, so the app's notification settings screen
          // opens instead; API 26 and up get the package through the android.provider extra, while
          // earlier releases get separate package and uid extras.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
          } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
          }
          activity.startActivity(intent);
        }
        break;
      default:
        break;
    }
  }
}
