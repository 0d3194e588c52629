/*
 * Once the background task yields a string id, builds an invitation intent with a title, message,
 * call-to-action text and a deep link carrying that id, and launches it for result. Nothing
 * happens if the id is empty or the activity is finishing.
 */
package app.bluetooth.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.internal.Preconditions;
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
        // The finishing check keeps the invitation screen from starting over a closing activity.
        if (TextUtils.isEmpty(gid) || (act = this.activity).isFinishing()) {
            return;
        }
        // The builder takes the invitation title as its required argument.
        AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(act.getString(R.string.title_invitation));
        String message = act.getString(R.string.invitation_message);
        // The message limit is 100 characters; a longer localized string throws instead of
        // launching.
        if (message != null && message.length() > 100) {
            throw new IllegalArgumentException(String.format("Message must be %d chars or less.", Integer.valueOf(100)));
        }
        Intent intent = builder.intent;
        intent.putExtra("com.google.android.gms.appinvite.MESSAGE", (CharSequence) message);
        // The id is appended as the aid query value, Base64-encoded with default flags from its
        // bytes in the platform's default charset.
        Uri customImage = Uri.parse(act.getString(R.string.invitation_deep_link) + "?aid=" + Base64.encodeToString(gid.getBytes(), 0));
        if (customImage != null) {
            intent.putExtra("com.google.android.gms.appinvite.DEEP_LINK_URL", customImage);
        } else {
            intent.removeExtra("com.google.android.gms.appinvite.DEEP_LINK_URL");
        }
        String customButtonText = act.getString(R.string.invitation_cta);
        // Button text must be 2 to 20 characters, so for example a 25-character translation throws
        // IllegalArgumentException here.
        if (customButtonText == null || customButtonText.length() < 2 || customButtonText.length() > 20) {
            throw new IllegalArgumentException(String.format("Text must be between %d and %d chars in length.", 2, 20));
        }
        intent.putExtra("com.google.android.gms.appinvite.BUTTON_TEXT", (CharSequence) customButtonText);
        String customEmailSubject = null;
        String customEmailBody = null;
        if (!TextUtils.isEmpty(null)) {
            Preconditions.checkNotNull(customEmailBody, "Email html content must be set when email subject is set.");
            Preconditions.checkArgument(intent.getData() == null, "Custom image must not be set when email html content is set.");
            Preconditions.checkArgument(TextUtils.isEmpty(intent.getCharSequenceExtra("com.google.android.gms.appinvite.BUTTON_TEXT")), "Call to action text must not be set when email html content is set.");
            intent.putExtra("com.google.android.gms.appinvite.EMAIL_SUBJECT", customEmailSubject);
            intent.putExtra("com.google.android.gms.appinvite.EMAIL_CONTENT", customEmailBody);
        } else if (!TextUtils.isEmpty(customEmailBody)) {
            throw new IllegalArgumentException("Email subject must be set when email html content is set.");
        }
        // The activity receives the outcome under request code 1.
        act.startActivityForResult(intent, 1);
    }
}
