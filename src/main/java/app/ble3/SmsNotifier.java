/*
 * Texts each alert to one phone number through the default SmsManager, as the alert title, a
 * period and the sensor text, passing no sent or delivery callbacks.
 */
package app.ble3;

import android.telephony.SmsManager;

import com.talrobex.mijiabt.service.MyService;

import app.alert.AlertCallback;
import app.model.AlertType;

public final class SmsNotifier implements AlertCallback {

	public final MyService service;
	public final String phoneNumber;

	public SmsNotifier(MyService service, String phoneNumber) {
		this.service = service;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public final void onAlert(AlertType alertType, String sensorInfo) {
		SmsManager.getDefault().sendTextMessage(phoneNumber, null,
				MyService.getAlertTitle(service, alertType) + ". " + sensorInfo, null, null);
	}
}
