/*
 * Wraps a device record in a Runnable so that saving it through the settings activity's static
 * save routine can be handed to any thread or executor.
 */
package app.ble3;

import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import app.device.db.DeviceRecord;

public final class DeviceSaver implements Runnable {

	public final int action;
	public final DeviceRecord owner;

	public DeviceSaver(DeviceRecord owner, int action) {
		this.action = action;
		this.owner = owner;

	}

	@Override
	public final void run() {
		switch (action) {
			case 0:
				DeviceSettingsActivity.saveDevice(owner);
				break;
			default:
				DeviceSettingsActivity.saveDevice(owner);
				break;
		}
	}
}
