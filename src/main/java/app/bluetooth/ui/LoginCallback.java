/*
 * Receives the responses and errors of the cloud login requests, with mode choosing the step: mode
 * 0 handles the first login reply, other modes handle follow-up replies, and every error ends the
 * login. A reply either queues the next request, passes a parsed Step2Answer that has ssecurity to
 * followLoginLocation, or completes the activity's pendingRequest with null to report failure.
 */
package app.bluetooth.ui;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrobex.mijiabt.data.model.Step2Answer;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;


import org.json.JSONException;
import org.json.JSONObject;

import app.ble.AppLog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import app.util2.NetworkManager;

public final class LoginCallback implements Response.Listener, Response.ErrorListener {
    public final DeviceSettingsActivity activity;
    /**
     * 0 and 1 serve the first login request's reply and error, and 2 and 3 serve the StsRequest's;
     * errors in every mode behave alike.
     */
    public final int mode;

    public LoginCallback(DeviceSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(Object response) {
        switch (this.mode) {
            case 0:
                String resp = (String) response;
                try {
                    // Text before the first brace is skipped; with no brace, indexOf returns -1
                    // and substring throws StringIndexOutOfBoundsException, which is caught below.
                    JSONObject json = new JSONObject(resp.substring(resp.indexOf("{")));
                    String sign = json.optString("_sign", null);
                    // A _sign value leads to a StsRequest with caching off, and its replies come
                    // back here as modes 2 and 3.
                    if (!TextUtils.isEmpty(sign)) {
                        DeviceSettingsActivity act = this.activity;
                        Request stsReq = new StsRequest(act, act.loginAuthUrl, new LoginCallback(act, 2), new LoginCallback(act, 3), sign);
                        stsReq.setShouldCache(false);
                        NetworkManager.getInstance(act).requestQueue.add(stsReq);
                        return;
                    }
                    String answerJson = resp.substring(resp.indexOf("{"));
                    Step2Answer step2Answer = (Step2Answer) new Gson().fromJson(answerJson, Step2Answer.class);
                    // Without a sign, the same text is read as a Step2Answer, and only a non-empty
                    // ssecurity moves on.
                    if (!TextUtils.isEmpty(step2Answer.ssecurity)) {
                        this.activity.followLoginLocation(step2Answer);
                        return;
                    }
                } catch (JSONException | StringIndexOutOfBoundsException ex) {
                    AppLog.logException(ex);
                }
                // Every path that does not return above, parse failures included, reports failure
                // by giving null to the pending request.
                this.activity.pendingRequest.onResponse(null);
                return;
            default:
                String body = (String) response;
                // A body without JSON, such as an error page, ends the fetch with its error.
                if (!body.contains("{")) {
                    this.activity.pendingRequest.onResponse(null);
                    return;
                }
                String bodyJson = body.substring(body.indexOf("{"));
                Step2Answer answer = (Step2Answer) new Gson().fromJson(bodyJson, Step2Answer.class);
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setPrettyPrinting();
                Gson gson = gsonBuilder.create();
                gson.toJson(answer);
                if (!TextUtils.isEmpty(answer.ssecurity)) {
                    this.activity.followLoginLocation(answer);
                    return;
                } else {
                    this.activity.pendingRequest.onResponse(null);
                    return;
                }
        }
    }

    @Override // com.android.volley.Response.ErrorListener
    public final void onErrorResponse(VolleyError requestError) {
        // Whatever the mode, a network error completes the pending request with null, the same
        // signal as an unusable reply.
        switch (this.mode) {
            case 1:
                this.activity.pendingRequest.onResponse(null);
                return;
            case 2:
            default:
                this.activity.pendingRequest.onResponse(null);
                return;
            case 3:
                this.activity.pendingRequest.onResponse(null);
                return;
            case 4:
                this.activity.pendingRequest.onResponse(null);
                return;
            case 5:
                this.activity.pendingRequest.onResponse(null);
                return;
        }
    }
}
