/*
 * Resolves a wallet address from an HTTP response: data.address replaces an Address built from an
 * empty string when the status is successful, the body is non-null and parsing succeeds, and the
 * result is then passed to callback.onAddress.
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
		Address address = new Address("");
		final int status = resp.status;
		String item = resp.body;

		// Take data.address from a successful response, else keep the empty address
		if (PaymentStatus.isSuccessful(status) && item != null) {
			try {
				JSONObject root = new JSONObject(item);
				// Throws if data or address is absent or of another type, and the catch below then
				// keeps the initial address.
				String candidate = root.getJSONObject("data")
						.getString("address");
				address = new Address(candidate, false);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		callback.onAddress(address);
	}
}
