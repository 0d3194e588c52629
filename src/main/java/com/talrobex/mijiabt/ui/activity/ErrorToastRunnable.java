/*
 * Runnable that shows a toast with the unknown-error string on the activity hosting the owning
 * AuthTokenTask's fragment; running it does nothing else.
 */
package com.talrobex.mijiabt.ui.activity;

import com.talrobex.mijiabt.R;

import app.dialog.Dialogs;

public final class ErrorToastRunnable
    implements Runnable {

  public final DeviceSettingsActivity.AlertSettingsFragment.AuthTokenTask owner;

  public ErrorToastRunnable(DeviceSettingsActivity.AlertSettingsFragment.AuthTokenTask owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    Dialogs.showToast(this.owner.fragment.getActivity(), R.string.unknown_error);
  }
}
