/*
 * After the advertising ID is fetched, builds an app invitation whose deep link carries that ID
 * Base64-encoded in an aid query parameter, and opens the invite screen with request code 1.
 */
package app.bluetooth.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.AboutActivity;

import app.util2.AdvertisingIdTask;

public final class InviteShareTask extends AdvertisingIdTask {
    public final AboutActivity activity;

    public InviteShareTask(AboutActivity act) {
        this.activity = act;
    }

    @Override // app.util2.AdvertisingIdTask
    public final void onPostExecute(String gid) {
        AboutActivity act;
        // Nothing is shown when no ID arrived, whether null or empty, or when the activity is
        // already finishing.
        if (TextUtils.isEmpty(gid) || (act = this.activity).isFinishing()) {
            return;
        }
        // Base64.DEFAULT appends a line break to the encoded text, and the bytes come from the
        // platform default charset.
        Intent intent = new AppInviteInvitation.IntentBuilder(act.getString(R.string.title_invitation))
                .setMessage(act.getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(act.getString(R.string.invitation_deep_link) + "?aid=" + Base64.encodeToString(gid.getBytes(), Base64.DEFAULT)))
                .setCallToActionText(act.getString(R.string.invitation_cta))
                .build();
        act.startActivityForResult(intent, 1);
    }
}
