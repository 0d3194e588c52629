/*
 * Starts the cloud login when the dialog's connect button is pressed. It refuses unless the pro
 * version is active and shows a warning toast when a VPN appears to be in use. Otherwise it clears
 * the key field, disables the button and saves the entered user, password and region on the
 * current settings activity. It then installs a ResponseHandler as the pending request and queues
 * the first login request, whose callbacks are LoginCallback modes 0 and 1.
 */
package app.bluetooth.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.Preference;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import com.android.volley.Request;
import app.net.ResponseHandler;
import app.dialog.Dialogs;
import app.util2.NetworkManager;

public final class VpnConnectListener implements View.OnClickListener {
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;
    public final EditText keyField;
    public final EditText passwordField;
    /**
     * String resource shown as a toast when a VPN is detected.
     */
    public final int msgId;
    public final Preference preference;
    public final EditText userField;
    public final Spinner serverSpinner;

    public VpnConnectListener(DeviceSettingsActivity.HomeSettingsFragment fragment, Preference preference, int msgId, EditText keyField, EditText userField, EditText passwordField, Spinner serverSpinner) {
        this.fragment = fragment;
        this.preference = preference;
        this.msgId = msgId;
        this.keyField = keyField;
        this.userField = userField;
        this.passwordField = passwordField;
        this.serverSpinner = serverSpinner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        boolean vpnActive = false;
        // Non-pro users get a warning naming the pro product and nothing else happens; the button
        // stays enabled.
        if (!App.isProVersion()) {
            Dialogs.warn(0, this.preference.getContext(), this.fragment.getString(R.string.needed, this.fragment.getString(R.string.sku_title_pro))).show();
            return;
        }
        Context ctx = this.fragment.requireActivity();
        // A VPN is assumed for a VPN transport or a tun/ppp interface name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                vpnActive = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        } else {
            ConnectivityManager legacyCm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = legacyCm.getActiveNetworkInfo();
            vpnActive = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN;
            if (!vpnActive) {
                String iface = "";
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    Iterator it = Collections.list(networkInterfaces).iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        NetworkInterface intf = (NetworkInterface) it.next();
                        // Only names of interfaces that are up are taken, and the empty start
                        // value matches none of the three patterns.
                        if (intf.isUp()) {
                            iface = intf.getName();
                        }
                        if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                            vpnActive = true;
                            break;
                        }
                    }
                } catch (SocketException e) {
                    // A failure to list the interfaces leaves vpnActive false, so the login goes
                    // ahead.
                    e.printStackTrace();
                }
            }
        }
        if (vpnActive) {
            Dialogs.showToast(this.preference.getContext(), this.msgId);
            return;
        }
        // The key field is cleared and the button disabled before the request, and both are handed
        // to the ResponseHandler below.
        TextView textView = this.keyField;
        textView.setText((CharSequence) null);
        v.setEnabled(false);
        String cloudUser = DeviceSettingsActivity.activityRef.get().cloudUser;
        // When a user other than the stored one logs in, all cookies in both stores are removed so
        // the earlier account's session is not sent; an empty stored user skips this.
        if (!TextUtils.isEmpty(cloudUser) && !TextUtils.equals(this.userField.getText().toString(), DeviceSettingsActivity.activityRef.get().cloudUser)) {
            NetworkManager nm = NetworkManager.getInstance(this.fragment.requireActivity());
            nm.cookieStore.removeAll();
            nm.cookieManager.getCookieStore().removeAll();
        }
        // The entered values replace the stored ones before the request is queued, even if the
        // login later fails.
        DeviceSettingsActivity.activityRef.get().cloudUser = this.userField.getText().toString();
        DeviceSettingsActivity.activityRef.get().cloudPassword = this.passwordField.getText().toString();
        DeviceSettingsActivity.activityRef.get().cloudRegion = (String) this.serverSpinner.getSelectedItem();
        ResponseHandler requestHandler = new ResponseHandler(5, this.fragment, textView, v);
        // LoginCallback finishes through the activity's pendingRequest, so it must be set before
        // the request is queued.
        DeviceSettingsActivity.activityRef.get().pendingRequest = requestHandler;
        DeviceSettingsActivity act = DeviceSettingsActivity.activityRef.get();
        Request loginReq = new DeviceSettingsParamsRequest(act, act.loginUrl, new LoginCallback(act, 0), new LoginCallback(act, 1));
        // Caching is off, so each press sends a fresh login rather than reusing a stored reply.
        loginReq.setShouldCache(false);
        NetworkManager.getInstance(act).requestQueue.add(loginReq);
    }
}
