/*
 * Resolves a wallet address for a Listener2 callback from an HTTP response: a fixed default
 * Address gives way to items[0].user.wallet_address only for a successful status, a non-null body
 * and a lookup that succeeds, and handleResponse ends by handing the result to callback.onAddress.
 */
package wallet;

import org.json.JSONArray;
import org.json.JSONObject;

import model.Address;

import http.HttpResponse;
import http.ResponseHandler;

import common.PaymentStatus;

import payment.Callbacks;
import payment.Listener2;

public final class ItemsWalletResolver implements ResponseHandler {
	public final ClientHolder holder;
	public final Callbacks.Callback callback;

	public ItemsWalletResolver(ClientHolder holder, Listener2 callback) {
		this.holder = holder;
		this.callback = callback;
	}


	@Override
	public final void handleResponse(HttpResponse resp) {
		Address address = new Address("0x1111111111111111111111111111111111111111");
		final int status = resp.status;
		String item = resp.body;

		// Take the first item's wallet address from a successful response, else keep the default
		if (PaymentStatus.isSuccessful(status) && item != null) {
			try {
				JSONObject root = new JSONObject(item);
				JSONArray allItems = root.getJSONArray("items");
				// An empty items array gives null here rather than an exception, leaving the
				// default in place.
				JSONObject firstItem = allItems.optJSONObject(0);
				if(null != firstItem) {
					String candidate = firstItem
							.getJSONObject("user")
							.getString("wallet_address");
					address = new Address(candidate, false);
				}
			} catch (Exception exc) {
				// Logged and swallowed, so the callback still runs, with the default address when
				// parsing or a key lookup failed.
				exc.printStackTrace();
			}
		}

		callback.onAddress(address);
	}
}
