/*
 * Alert callback that sends each alert as a Pushover message. It posts the app token, user key,
 * alert title and sensor text as a form body through the shared Volley queue. A reply counts as
 * delivered only when it reports status 1; other successful replies are logged as warnings.
 */
package app.ble3;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.service.MyService;

import app.alert.AlertCallback;
import app.ble.AppLog;
import app.model.AlertType;
import app.util2.NetworkManager;
import com.android.volley.toolbox.StringRequest;

public final class PushoverNotifier implements AlertCallback {

	public final MyService service;
	public final String apiToken;
	public final String userKey;

	public PushoverNotifier(MyService service, String apiToken, String userKey) {
		this.service = service;
		this.apiToken = apiToken;
		this.userKey = userKey;
	}

	@Override
	public final void onAlert(AlertType alertType, String sensorInfo) {
		Response.Listener respLis = new Response.Listener<String>() {
			@Override
			public void onResponse(String str) {
				AppLog.debug("MyService", service.getString(R.string.pushover) + ": resp ok");
				// An HTTP success alone is not enough. A body such as {"status":0} is logged as a
				// warning with its full text instead of being reported as "fpo".
				if (str.contains("\"status\":1"))
					MyService.reportEvent("fpo");
				else
					AppLog.warn("MyService", service.getString(R.string.pushover) + ": resp ok but .. " + str);
			}
		};
		Response.ErrorListener errLis = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				AppLog.error("MyService", service.getString(R.string.pushover) + ": resp=" + volleyError, null);
			}
		};
		// The anonymous subclass overrides only getBody, so the request keeps StringRequest's
		// default body content type.
		StringRequest request = new StringRequest(Request.Method.POST, "https://api.pushover.net/1/messages.json", respLis, errLis) {

			@Override
			public byte[] getBody() throws AuthFailureError {
				// Form-style pairs joined by "&": token "a", user "b", title "T", message "x" give
				// "token=a&user=b&title=T&message=x". The body is rebuilt on every getBody call.
				// Title and message are URL-encoded, so "&", "=", "+" and "%" stay in their field.
				return String.format("token=%s&user=%s&title=%s&message=%s", apiToken, userKey,
						Uri.encode(MyService.getAlertTitle(service, alertType)), Uri.encode(sensorInfo)).getBytes();
			}
		};
		// The request is queued asynchronously, so onAlert returns before Pushover replies.
		NetworkManager.getInstance(service).addRequest(request);
	}
}
