/*
 * Builds the form POST for the login's second step. Volley calls getHeaders and getParams only
 * when it sends the request, so the activity's cloudUser, cloudPassword and shared headers are
 * read at that moment, not at construction. Both the success and the error outcome go to
 * LoginCallback listeners.
 */
package app.bluetooth.ui;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The second step of the cloud login: posts the user and the upper-case MD5 hex of the password with
 * the _sign of the first answer. LoginCallback reads the answer (user id, ssecurity, location).
 */
public final class StsRequest extends StringRequest {
    public final DeviceSettingsActivity activity;
    public final String sign;

    public StsRequest(DeviceSettingsActivity activity, String url, LoginCallback responseListener, LoginCallback errorListener, String sign) {
        super(Request.Method.POST, url, responseListener, errorListener);
        this.activity = activity;
        this.sign = sign;
    }

    @Override // com.android.volley.Request
    public final Map<String, String> getHeaders() throws AuthFailureError {
        return DeviceSettingsActivity.buildHeaders(this.activity);
    }

    @Override // com.android.volley.Request
    public final Map<String, String> getParams() throws AuthFailureError {
        final Map<String, String> params = new HashMap<>();
        try {
            final byte[] hash = MessageDigest.getInstance("MD5").digest(this.activity.cloudPassword.getBytes(StandardCharsets.UTF_8));
            // %032X pads the unsigned digest to 32 upper-case hex digits and keeps leading zeros:
            // a digest starting 0x0A gives "0A..." rather than dropping the zero.
            params.put("hash", String.format("%032X", new BigInteger(1, hash)));
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider becomes an AuthFailureError, which Volley reports through the
            // error listener.
            throw new AuthFailureError(e.getMessage());
        }
        params.put("sid", "xiaomiio");
        params.put("user", this.activity.cloudUser);
        params.put("_sign", this.sign);
        params.put("_json", "true");
        return params;
    }
}
