package app.changelog;

import android.content.DialogInterface;

import app.bluetooth.ui.BluetoothActivity;
import app.devices.DevicesFragment;
import app.support.SupportFragment;

/**
 * One listener class serves several dialogs; kind picks the action, and any kind other than 0, 1
 * or 2 just dismisses.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
  public final int kind;

  public DialogButtonListener(int kind) {
    this.kind = kind;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
        final var requestCode = ChangelogDialogFragment.REQUEST_CODE;
        dialog.dismiss();
        break;
      case 1:
        final var flags = BluetoothActivity.DEFAULT_FLAGS;
        break;
      case 2:
        final var zero = DevicesFragment.ZERO;
        // Kind 2 ends the whole process with status 1 instead of only closing the dialog.
        Runtime.getRuntime().exit(1);
        break;
      default:
        final var supportCode = SupportFragment.REQUEST_CODE;
        dialog.dismiss();
        break;
    }
  }
}
