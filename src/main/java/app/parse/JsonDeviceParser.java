/*
 * Turns one device JSON object and a payment status code into a DeviceResponse carrying uid,
 * reference, status, gateway name and a paid flag.
 */
package app.parse;

import okhttp3.u2c41_2;

import org.json.JSONException;
import org.json.JSONObject;

import response.DeviceResponse;

import model.DeviceInfo;

import billing.PaymentStatus;

public final class JsonDeviceParser {
    public final u2c41_2 httpClient;

    public JsonDeviceParser(u2c41_2 httpClient) {
        this.httpClient = httpClient;
    }

    public final DeviceResponse parseDevice(JSONObject deviceJson, int paymentStatus) throws JSONException, IllegalArgumentException {
        String uid = deviceJson.getString("uid");
        // getString throws JSONException when "hash" is missing, as it does for uid, reference and
        // status.
        deviceJson.getString("hash").equals("null");
        String reference = deviceJson.getString("reference");
        String statusStr = deviceJson.getString("status");
        DeviceInfo.Status status = DeviceInfo.Status.ERROR;
        this.httpClient.getClass();
        // Spaces become underscores and letters become upper case, so "in review" is looked up as
        // IN_REVIEW. A name with no matching constant leaves status at ERROR.
        String statusName = statusStr.replace(" ", "_").toUpperCase();
        try {
            status = DeviceInfo.Status.valueOf(statusName);
        } catch (IllegalArgumentException iex) {
            iex.printStackTrace();
        }
        JSONObject gateway = deviceJson.optJSONObject("gateway");
        // The gateway is optional and its absence gives an empty name, but a gateway without
        // "name" throws. The second argument is true unless the payment status counts as free.
        return new DeviceResponse(new DeviceInfo(uid, reference, status, gateway != null ? gateway.getString("name") : ""), !PaymentStatus.isFree(paymentStatus), paymentStatus);
    }
}
