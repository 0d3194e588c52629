/*
 * A POST string request for the step after login. It sends a signature, a nonce and a fixed JSON
 * data field as form parameters. It adds a protocol-flag header and a cookie to the activity's
 * common headers; the cookie is built from the login answer's user ID and the service token.
 */
package app.bluetooth.ui;

import com.talrobex.mijiabt.data.model.Step2Answer;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import app.net.ResponseHandler;

public final class SignedRequest extends StringRequest {
    public final DeviceSettingsActivity activity;
    public final Step2Answer loginAnswer;
    public final String nonce;
    public final String serviceToken;
    public final String signature;

    public SignedRequest(DeviceSettingsActivity activity, String url, ResponseHandler responseListener, LoginCallback callback, Step2Answer loginAnswer, String serviceToken, String signature, String nonce) {
        super(Request.Method.POST, url, responseListener, callback);
        this.activity = activity;
        this.loginAnswer = loginAnswer;
        this.serviceToken = serviceToken;
        this.signature = signature;
        this.nonce = nonce;
    }

    @Override // com.android.volley.Request
    public final Map<String, String> getParams() throws AuthFailureError {
        HashMap<String, String> params = new HashMap<>();
        params.put("signature", this.signature);
        params.put("_nonce", this.nonce);
        params.put("data", "{\"getVirtualModel\":false,\"getHuamiDevices\":0}");
        return params;
    }

    @Override // com.android.volley.Request
    public final Map<String, String> getHeaders() throws AuthFailureError {
        // The shared headers are copied into a new map before the additions, so the puts below do
        // not change the map buildHeaders returned.
        Map<String, String> params = new HashMap<>(DeviceSettingsActivity.buildHeaders(this.activity));
        params.put("x-xiaomi-protocal-flag-cli", "PROTOCAL-HTTP2");
        params.put("Cookie", DeviceSettingsActivity.buildCookie(this.activity, this.loginAnswer.userId, this.serviceToken));
        return params;
    }
}
