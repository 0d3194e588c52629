/*
 * Alert callback that turns each alert into an email. The subject comes from the service's title
 * for the alert type and the body is the sensor text. Sending runs on a new EmailSendTask thread,
 * so onAlert returns without waiting on network work.
 */
package app.ble3;

import android.util.Log;

import com.talrobex.mijiabt.service.MyService;

import app.alert.AlertCallback;
import app.ble.AppLog;
import app.device.db.DeviceRecord;
import app.model.AlertType;

public final class EmailNotifier implements AlertCallback {

	public final MyService service;
	public final DeviceRecord device;

	public EmailNotifier(MyService service, DeviceRecord device) {
		this.service = service;
		this.device = device;
	}

	@Override
	public final void onAlert(AlertType alertType, String sensorInfo) {
		MyService service = this.service;
		String subject = MyService.getAlertTitle(service, alertType);
		String body = sensorInfo;

		final EmailSendTask thread = new EmailSendTask(device, service, subject, body);
		// EmailSendTask wraps any failure in a RuntimeException that ends up here. It is logged
		// with the exception, as full stack-trace text, and through the exception logger.
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread __, Throwable e) {
				AppLog.error("MyService", "checkEmail", e);
				AppLog.error("MyService", Log.getStackTraceString(e), null);
				AppLog.logException(e);
			}
		});
		thread.start();
		return;
	}
}
