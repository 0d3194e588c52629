/*
 * TaskListener that only keeps a reference to its AlertSettingsFragment and declares no methods of
 * its own.
 */
package com.talrobex.mijiabt.ui.activity;

import app.ui.util.TaskListener;

public final class OwnerHolder
    implements TaskListener {

  public final DeviceSettingsActivity.AlertSettingsFragment owner;

  public OwnerHolder(DeviceSettingsActivity.AlertSettingsFragment owner) {
    this.owner = owner;
  }
}
