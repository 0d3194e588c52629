package app.net;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ble.AppLog;
import app.dialog.Dialogs;

/**
 * The end of the cloud key fetch (kind 5, the only kind in the tree; it is the activity's
 * pendingRequest). The answer is the account's device list: the key of the entry with this device's
 * mac goes into the key field. No answer (null, from any failed step) or no key shows the error.
 * The Fetch button is enabled again either way.
 */
public final class ResponseHandler implements Response.Listener {
    public final int kind;
    public final Fragment fragment;
    public final TextView keyField;
    public final View button;

    public ResponseHandler(int kind, Fragment fragment, TextView keyField, View button) {
        this.kind = kind;
        this.fragment = fragment;
        this.keyField = keyField;
        this.button = button;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(Object response) {
        this.button.setEnabled(true);
        String key = null;
        if (response != null) {
            String body = (String) response;
            try {
                JSONArray list = new JSONObject(body.substring(body.indexOf("{"))).getJSONObject("result").getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (DeviceSettingsActivity.device.mac.equalsIgnoreCase(item.optString("mac"))) {
                        key = item.optString("beaconkey");
                    }
                }
            } catch (JSONException | StringIndexOutOfBoundsException ex) {
                AppLog.logException(ex);
            }
        }
        if (TextUtils.isEmpty(key)) {
            Dialogs.showToast(this.keyField.getContext(), R.string.key_fetch_failed);
        } else {
            this.keyField.setText(key);
        }
    }
}
