/*
 * Reads data.address from a successful JSON response body and passes it to the callback as an
 * Address, or passes an empty Address when the status fails, the body is null or parsing throws.
 */
package wallet;

import org.json.JSONObject;

import model.Address;

import http.HttpResponse;
import http.ResponseHandler;

import common.PaymentStatus;

import payment.Callbacks;
import payment.TokenResultCallback;

public final class DataWalletResolver implements ResponseHandler {
	public final Callbacks.Callback callback;

	public DataWalletResolver(TokenResultCallback callback) {
		super();
		this.callback = callback;
	}


	@Override
	public final void handleResponse(HttpResponse resp) {
		Address address2 = new Address("");
		final int status2 = resp.status;
		String item2 = resp.body;

		// Take data.address from a successful response, else keep the empty address
		if (PaymentStatus.isSuccessful(status2) && item2 != null) {
			try {
				JSONObject root2 = new JSONObject(item2);
				String candidate2 = root2.getJSONObject("data")
						.getString("address");
				// Assigned only after both lookups succeed, so a partial parse still reports the
				// empty default.
				address2 = new Address(candidate2, false);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		callback.onAddress(address2);
	}
}
