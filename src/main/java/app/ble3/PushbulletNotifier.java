/*
 * Alert callback that posts a note push to a Pushbullet channel. Each alert becomes a JSON object
 * holding the channel tag, the service's alert title and the sensor text. It is sent as an
 * authenticated POST through the shared Volley queue from NetworkManager. A success is logged and
 * reported as an event, while an error is only logged.
 */
package app.ble3;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.service.MyService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AlertCallback;
import app.ble.AppLog;
import app.model.AlertType;
import app.util2.NetworkManager;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

public final class PushbulletNotifier implements AlertCallback {

    public final MyService service;
    public final String channelTag;
    public final String accessToken;

    public PushbulletNotifier(MyService service, String channelTag, String accessToken) {
        this.service = service;
        this.channelTag = channelTag;
        this.accessToken = accessToken;
    }

    @Override
    public final void onAlert(AlertType alertType, String sensorInfo) {
        JSONObject push = new JSONObject();
        try {
            push.put("channel_tag", channelTag);
            push.put("type", "note");
            push.put("title", MyService.getAlertTitle(service, alertType));
            push.put("body", sensorInfo);
            // Adding the request to the queue returns at once, and one of the two listeners runs
            // later with the outcome.
            NetworkManager.getInstance(service).addRequest(new JsonObjectRequest(Request.Method.POST, "https://api.pushbullet.com/v2/pushes", push, new Response.Listener() {
                @Override
                public void onResponse(Object obj) {
                    // JsonObjectRequest delivers its parsed reply as a JSONObject, so this cast
                    // matches what the raw listener receives.
                    JSONObject jsonObject = (JSONObject) obj;
                    AppLog.debug("MyService", service.getString(R.string.pushbullet) + ": resp ok" + jsonObject.toString());
                    // The event is reported only on a successful response, once per push.
                    MyService.reportEvent("fpb");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLog.error("MyService", service.getString(R.string.pushbullet) + ": resp=" + error, null);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley asks for headers when it sends, and a new map is built on each call.
                    // The Access-Token header carries the token given to the constructor.
                    Map hashMap = new HashMap(Collections.<String, String>emptyMap());
                    hashMap.put("Access-Token", accessToken);
                    hashMap.put("Cache-Control", "no-cache");
                    hashMap.put("Content-Type", "application/json; charset=utf-8");
                    return hashMap;
                }

            });
        } catch (JSONException e) {
            // If building the JSON fails, no request is queued and the alert is dropped after the
            // stack trace is printed.
            e.printStackTrace();
        }
    }
}
