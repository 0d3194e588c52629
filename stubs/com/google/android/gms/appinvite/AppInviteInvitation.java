/*
 * Stand-in for Google Play services' App Invites (shut down, not served): the builder makes the
 * invitation intent with its checks; the screen starts it and reads the sent ids from its result.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    public static final class IntentBuilder {
        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            if (message != null && message.length() > 100) {
                throw new IllegalArgumentException("Message must be 100 chars or less.");
            }
            intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("com.google.android.gms.appinvite.DEEP_LINK_URL", deepLink);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            if (text == null || text.length() < 2 || text.length() > 20) {
                throw new IllegalArgumentException("Text must be between 2 and 20 chars in length.");
            }
            intent.putExtra("com.google.android.gms.appinvite.BUTTON_TEXT", text);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
