/*
 * Builds an intent for the system auto-revoke permissions action and aims it at this app's own
 * package. The fragment supplies both the package name and the activity start.
 */
package callback;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

/** Click on the auto-revoke entry (kind 22): opens the app's "remove permissions if unused" screen. */
public final class PreferenceListener implements Preference.OnPreferenceClickListener {
    public final Fragment fragment;
    public final int kind;

    public PreferenceListener(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // requireContext throws if the fragment is not attached. The "package:" URI picks which
        // app's settings page the system opens.
        fragment.startActivity(new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS,
                Uri.parse("package:" + fragment.requireContext().getPackageName())));
        // Returning true marks the click as handled.
        return true;
    }
}
