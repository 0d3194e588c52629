package app.bluetooth.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.talrobex.mijiabt.data.model.Step2Answer;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import java.net.HttpCookie;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.billing.PaymentStatus;
import app.net.ResponseHandler;
import app.util2.NetworkManager;

/**
 * The app's listener of the cloud login's location step (kind 8, the only kind in the tree). That
 * step leaves the serviceToken cookie; with it and a signature made from the answer's ssecurity the
 * device list of the picked region is asked for (SignedRequest), which ends in the activity's
 * pendingRequest. The region's API address is a hidden string like the login's, so it goes through
 * PaymentStatus.resolve too. No token: the fetch ends with its error.
 */
public final class LoginLocationListener implements Response.Listener<String> {
    public final int kind;
    public final DeviceSettingsActivity activity;
    public final Step2Answer answer;

    public LoginLocationListener(int kind, DeviceSettingsActivity activity, Step2Answer answer) {
        this.kind = kind;
        this.activity = activity;
        this.answer = answer;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(String response) {
        final NetworkManager network = NetworkManager.getInstance(this.activity);
        String serviceToken = null;
        for (HttpCookie cookie : network.cookieStore.getCookies()) {
            if ("serviceToken".equals(cookie.getName())) {
                serviceToken = cookie.getValue();
            }
        }
        if (TextUtils.isEmpty(serviceToken)) {
            this.activity.pendingRequest.onResponse(null);
            return;
        }
        final String url = PaymentStatus.resolve(this.activity.cloudRegion);
        final String path = url == null ? "" : Uri.parse(url).getPath();
        final String data = "{\"getVirtualModel\":false,\"getHuamiDevices\":0}";
        final String signature;
        final String nonce;
        try {
            // nonce: 8 random bytes and the minutes since the epoch; the signed nonce hashes it with
            // ssecurity, and keys the HMAC of the path, both nonces and the data
            final byte[] nonceBytes = new byte[12];
            new SecureRandom().nextBytes(nonceBytes);
            ByteBuffer.wrap(nonceBytes, 8, 4).putInt((int) (System.currentTimeMillis() / 60000));
            nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(Base64.decode(this.answer.ssecurity, Base64.NO_WRAP));
            final byte[] signedNonce = sha256.digest(nonceBytes);
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signedNonce, "HmacSHA256"));
            final String message = path + "&" + Base64.encodeToString(signedNonce, Base64.NO_WRAP) + "&" + nonce + "&data=" + data;
            signature = Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            this.activity.pendingRequest.onResponse(null);
            return;
        }
        final SignedRequest request = new SignedRequest(this.activity, url, (ResponseHandler) this.activity.pendingRequest,
                new LoginCallback(this.activity, 5), this.answer, serviceToken, signature, nonce);
        request.setShouldCache(false);
        network.requestQueue.add(request);
    }
}
