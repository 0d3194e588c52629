/*
 * Dismisses the dialog for kind 0 and for unknown kinds, does nothing for kind 1, and ends the
 * process with status 1 for kind 2.
 */
package app.changelog;

import android.content.DialogInterface;


public final class DialogButtonListener implements DialogInterface.OnClickListener {
  public final int kind;

  public DialogButtonListener(int kind) {
    this.kind = kind;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
        dialog.dismiss();
        break;
      case 1:
        break;
      case 2:
        Runtime.getRuntime().exit(1);
        break;
      default:
        dialog.dismiss();
        break;
    }
  }
}
