/*
 * Hands one sensor reading for a MAC address to MyService.processResult. If that call throws, it
 * logs what is known about the device before reporting the exception to Firebase Crashlytics. The
 * diagnostics cover the packet fields, whether the device still has a database row, and whether
 * DeviceManager still tracks the address. When the service's scanning flag reads false, the
 * failure is logged as a likely deletion and not reported.
 */
package app.ble3;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.service.MyService;

import app.ble.AppLog;
import app.ble2.DeviceManager;
import app.device.db.DeviceRecord;

public final class ErrorReporter implements Runnable {

	public final MyService service;
	public final SensorReading currentValues;
	public final BleDevice device;
	public final String macAddress;
	public final long timestamp;

	public ErrorReporter(MyService service, String macAddress, BleDevice packet, SensorReading currentValues, long timestamp) {
		this.service = service;
		this.macAddress = macAddress;
		this.device = packet;
		this.currentValues = currentValues;
		this.timestamp = timestamp;
	}

	@Override
	public final void run() {
		String mac = macAddress;
		BleDevice packet = device;
		SensorReading currentValues = this.currentValues;
		long timestamp = this.timestamp;
		try {
			service.processResult(mac, packet, currentValues, timestamp);
		} catch (Exception e) {
			// The MAC is logged first because it is known even when the packet is null.
			AppLog.error("MyService", "mac: " + mac, null);
			if (packet == null)
				AppLog.error("MyService", "packet null", null);
			else {
				AppLog.error("MyService", "device id=" + packet.getDeviceId(), null);
				AppLog.error("MyService", "addr=" + packet.getAddress(), null);
				AppLog.error("MyService", "name=" + packet.getName(), null);
				AppLog.error("MyService", "last vals=" + packet.getLastTempValues(), null);
				AppLog.error("MyService", "aggr vals=" + packet.getTempValues(), null);
				AppLog.error("MyService", "curr vals=" + currentValues, null);
			}
			// Returning here skips both the database lookup and the Crashlytics report.
			if (service.scanning.get() == false) {
				AppLog.error("MyService", "seems to be item is deleted", null);
				return;
			}
			// The database row is fetched only to log whether it exists.
			DeviceRecord item = AppDatabaseRoom.getInstance(service).deviceDao().findByMac(mac);
			AppLog.error("MyService", "md exists: " + (item != null), null);
			// containsKey is checked first so that getDevice(mac).device is read only for an
			// address DeviceManager still tracks.
			if (DeviceManager.getInstance().devices.containsKey(mac)) {
				AppLog.error("MyService", "btdev exists", null);
				BleDevice btPacket = DeviceManager.getInstance().getDevice(mac).device;
				AppLog.error("MyService", "pack exists: " + (btPacket != null), null);
			} else
				AppLog.error("MyService", "btdev NOT exists", null);
			// Reached for every caught exception while scanning is true, after all diagnostic
			// lines are written.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
};
