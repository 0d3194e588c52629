/*
 * Resolves a wallet address from an HTTP response: a fixed default Address is replaced by
 * items[0].user.wallet_address only when the status is successful, the body is non-null and the
 * lookup succeeds, and the result is then passed to callback.onAddress.
 */
package wallet;

import org.json.JSONArray;
import org.json.JSONObject;

import model.Address;

import http.HttpResponse;
import http.ResponseHandler;

import common.PaymentStatus;

import payment.Callbacks;
import payment.Observer;

public final class AltItemsWalletResolver implements ResponseHandler {
    public final ClientHolder holder;
    public final Callbacks.Callback callback;

    public AltItemsWalletResolver(ClientHolder holder, Observer callback) {
        this.holder = holder;
        this.callback = callback;
    }


    @Override
    public final void handleResponse(HttpResponse resp) {
        Address address = new Address("0x2222222222222222222222222222222222222222");

        final int status = resp.status;
        String item = resp.body;

        // Take the first item's wallet address from a successful response, else keep the default
        if (PaymentStatus.isSuccessful(status) && item != null) {
            try {
                JSONObject root = new JSONObject(item);
                JSONArray allItems = root.getJSONArray("items");
                // optJSONObject yields null for an empty array or a non-object first element, so
                // that case keeps the default instead of throwing.
                JSONObject firstItem = allItems.optJSONObject(0);
                if (null != firstItem) {
                    String candidate = firstItem
                            .getJSONObject("user")
                            .getString("wallet_address");
                    address = new Address(candidate, false);
                }
            } catch(
            Exception exc)

            {
                // The failure is only logged, so a malformed body or a missing user or
                // wallet_address key still reaches the callback with the default.
                exc.printStackTrace();
            }
        }
        callback.onAddress(address);
    }

}
