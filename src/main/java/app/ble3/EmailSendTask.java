/*
 * Thread that sends one alert email through the Gmail API. It reads the recipient and sender
 * addresses from the device's stored alert-email settings and gets an OAuth access token for the
 * sender's Google account. With that token it builds a Gmail client named after the app, then
 * passes a message built from subject and body to MyService.sendEmail.
 */
package app.ble3;

import android.accounts.Account;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.gson.GsonAlertEmail;
import com.talrobex.mijiabt.service.MyService;

import app.device.db.DeviceRecord;

public final class EmailSendTask extends Thread {

	public final Context context;
	public final DeviceRecord owner;
	public final String subject;
	public final String body;

	public EmailSendTask(DeviceRecord owner, ContextWrapper context, String subject, String body) {
		this.owner = owner;
		this.context = context;
		this.subject = subject;
		this.body = body;
	}

	@Override
	public final void run() {
		final Context context = this.context;
		// No Runnable target is passed to the Thread constructor, so this call does nothing.
		super.run();
		try {
			GsonAlertEmail alertEmail = owner.gson.alertEmail;
			String emailTo = alertEmail.toAddress;
			String emailFrom = alertEmail.fromAddress;
			String accountType = GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE;
			String action = "AUTH_INTENT";
			// The token is requested for the account named by the sender address, so that address
			// must be a Google account known to the device.
			Account account = new Account(emailFrom, accountType);
			Intent intent = new Intent(action);
			// Sending mail is the only Gmail scope the alerts need.
			String token = GoogleAuthUtil.getToken(context, account, "oauth2:https://www.googleapis.com/auth/gmail.send");
			GoogleCredential credential = new GoogleCredential();
			credential.setAccessToken(token);

			NetHttpTransport httpTransport = new NetHttpTransport();
			JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			Gmail.Builder builder =
					new Gmail.Builder(httpTransport, jsonFactory, credential);
			Gmail mailService = builder
					.setApplicationName(
							context.getString(R.string.app_name)

					)
					.build();

			MyService.sendEmail(mailService, MyService.createEmail(emailTo, emailFrom, subject, body));
		} catch (Exception e) {
			// Any failure, including token or network errors, is rethrown unchecked. It ends the
			// thread and reaches the uncaught-exception handler set by whoever started it.
			throw new RuntimeException(e);
		}

	}

}
