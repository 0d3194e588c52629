/*
 * Sends a Volley request whose parameter map is the DeviceSettingsActivity.buildHeaders result
 * plus the activity's cloudUser as userId. The map is rebuilt on each getParams call, so it
 * reflects the activity's fields at that moment.
 */
package app.bluetooth.ui;

import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the request parameters for DeviceSettingsActivity and passes 0, url and both callbacks
 * straight to StringRequest.
 */
public final class DeviceSettingsParamsRequest extends StringRequest {
    public final DeviceSettingsActivity activity;

    public DeviceSettingsParamsRequest(DeviceSettingsActivity activity, String url, LoginCallback responseListener,
            LoginCallback errorListener) {
        super(0, url, responseListener, errorListener);
        this.activity = activity;
    }

    @Override
    public final Map<String, String> getParams() throws AuthFailureError {
        // The map is copied first, so the put below changes only the new map and not the one
        // buildHeaders returned. A "userId" key coming from buildHeaders is overwritten.
        final Map<String, String> params = new HashMap<>(DeviceSettingsActivity.buildHeaders(activity));
        params.put("userId", activity.cloudUser);
        return params;
    }
}
