package app.bluetooth.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.gson.GsonThingSpeakChannel;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import app.ble.AppLog;
import app.dialog.Dialogs;

/**
 * Answer of ThingSpeakSettingsFragment.checkKey's channel status request. A status answer means
 * the channel and write key are right: both are stored, the upload is switched on and the switch
 * ticked. An error answer leaves the upload off and says the key is wrong.
 */
public final class ThingSpeakStatusCallback implements Response.Listener<String>, Response.ErrorListener {
    public final DeviceSettingsActivity.ThingSpeakSettingsFragment fragment;

    public ThingSpeakStatusCallback(DeviceSettingsActivity.ThingSpeakSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResponse(String response) {
        final GsonThingSpeakChannel thingSpeak = DeviceSettingsActivity.device.gson.getThingSpeak();
        thingSpeak.writeKey = fragment.writeKey;
        thingSpeak.channelId = fragment.channelId;
        thingSpeak.enabled = true;
        DeviceSettingsActivity.saveDevice(DeviceSettingsActivity.device);
        if (fragment.isAdded()) {
            fragment.enablePref.setChecked(true);
            fragment.loadWriteKey();
            fragment.loadChannelId();
        }
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        AppLog.error("ThingSpeakStatusCallback", "checkKey", error);
        if (fragment.isAdded()) {
            Dialogs.showMessage(fragment.requireActivity(), R.string.error_thingspeak_key);
        }
    }
}
