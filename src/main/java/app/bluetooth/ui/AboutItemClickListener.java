/*
 * Handles the taps on the about screen, with the action code fixed at construction choosing what
 * one tap does. Depending on the code, a tap adds a number to the tapped text, opens a link
 * through the activity or a custom tab, loads the help document from Firestore, writes a
 * bug-report email with device details, starts an invite task, opens a store page through
 * StoreLinks, or shares a store link. Every branch works through the activity passed in. The
 * listener keeps no state of its own apart from the two final fields.
 */
package app.bluetooth.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.AboutActivity;

import app.ble.AppLog;
import store.StoreLinks;

import java.util.Arrays;
import java.util.Locale;

public final class AboutItemClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Codes 0 to 10 have their own cases, and any other value falls
     * to the default share branch.
     */
    public final int action;
    public final AboutActivity activity;

    public AboutItemClickListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Action 0 must be attached to a TextView, or this cast throws.
                final TextView tv = (TextView) v;
                final Object tag = v.getTag();
                // The tag marks that the number has already been added, so repeated taps append it
                // only once. For example, "About" becomes "About (3050100)" on the first tap and
                // stays that way.
                if (tag == null) {
                    final int t = 3050100;
                    v.setTag(t);
                    tv.setText(String.format(Locale.ROOT, "%s (%d)", tv.getText(), t));
                }
                break;

            case 1:
                // Cases 1 and 2 go through activity.openUrl, while case 3 builds and launches a
                // custom tab directly.
                activity.openUrl("https://discord.com/channels/100000000000000001/100000000000000002");
                break;

            case 2:
                activity.openUrl("https://discord.gg/example");
                break;

            case 3:
                // Opens the wiki in a custom tab.
                new CustomTabsIntent.Builder().build().launchUrl(activity,
                        Uri.parse("https://github.com/example-dev/example-app/wiki"));
                break;

            case 4:
                // Cases 4 and 5 behave alike: the project view gets the URL from string resources,
                // and any other view gets the hashtag page.
                activity.openUrl(v.getId() == R.id.view_about_tv_twitter_project ?
                        activity.getString(R.string.url_twitter)
                        : "https://twitter.com/hashtag/MijiaTemp");
                break;

            case 5:
                activity.openUrl(v.getId() == R.id.view_about_tv_twitter_project ?
                        activity.getString(R.string.url_twitter)
                        : "https://twitter.com/hashtag/MijiaTemp");
                break;

            case 6:
                // Loads the "help/help" document once and hands it to HelpLoadListener.
                FirebaseFirestore.getInstance().collection("help").document("help").get()
                        .addOnSuccessListener(new HelpLoadListener(activity));

                break;

            case 7:
                final Context context = activity;
                // A non-fatal exception is logged and recorded in Crashlytics before the mail is
                // composed, so each bug-report tap also shows up there.
                FirebaseCrashlytics.getInstance().log("SENDBUG");
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("SENDBUG"));
                // The body is a greeting followed by one "KEY : value" line per Build field, then
                // the App.getAndroidIdHash() value under FI and "P" or "F" under V, depending on
                // App.isProVersion().
                final String body = "Hi,\nI'm writing to you about... \n\n\n Device info:\n" +
                        new StringBuilder()
                                .append("VERSION.RELEASE : ").append(Build.VERSION.RELEASE)
                                .append("\nVERSION.INCREMENTAL : ").append(Build.VERSION.INCREMENTAL)
                                .append("\nVERSION.SDK.NUMBER : ").append(Build.VERSION.SDK_INT)
                                .append("\nBOARD : ").append(Build.BOARD)
                                .append("\nBOOTLOADER : ").append(Build.BOOTLOADER)
                                .append("\nBRAND : ").append(Build.BRAND)
                                .append("\nCPU_ABI32 : ").append(Arrays.toString(Build.SUPPORTED_32_BIT_ABIS))
                                .append("\nCPU_ABI64 : ").append(Arrays.toString(Build.SUPPORTED_64_BIT_ABIS))
                                .append("\nDISPLAY : ").append(Build.DISPLAY)
                                .append("\nFINGERPRINT : ").append(Build.FINGERPRINT)
                                .append("\nHARDWARE : ").append(Build.HARDWARE)
                                .append("\nHOST : ").append(Build.HOST)
                                .append("\nID : ").append(Build.ID)
                                .append("\nMANUFACTURER : ").append(Build.MANUFACTURER)
                                .append("\nMODEL : ").append(Build.MODEL)
                                .append("\nPRODUCT : ").append(Build.PRODUCT)
                                .append("\nTAGS : ").append(Build.TAGS)
                                .append("\nTYPE : ").append(Build.TYPE)
                                .append("\nUNKNOWN : ").append(Build.UNKNOWN)
                                .append("\nFI : ").append(App.getAndroidIdHash())
                                .append("\nV : ").append(App.isProVersion() ? "P" : "F")
                                .toString();
                final Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that accept that type,
                // usually mail clients.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        context.getString(R.string.project_email)});
                // The version text in the subject is written out here and is not read from the
                // package.
                i.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.app_name) + " v3.5.1 (3050100) ");
                i.putExtra(Intent.EXTRA_TEXT, body);
                // If no app can take the chooser intent, the exception is caught and only a
                // warning is logged, so the tap does nothing visible.
                try {
                    context.startActivity(Intent.createChooser(i, context.getString(R.string.send)));
                } catch (ActivityNotFoundException ex) {
                    AppLog.warn(context.getClass().getSimpleName(), "sendMail: no activity");
                }
                break;

            case 8:
                // The task runs on the shared thread pool rather than AsyncTask's default serial
                // executor, so it is not queued behind other AsyncTasks.
                new InviteShareTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case 9:
                final String playPackage = activity.getPackageName();
                // Cases 9 and 10 pass the same market URI for this package. They differ only in
                // the int argument and the web fallback URL given to StoreLinks.open.
                StoreLinks.open(activity, "market://details?id=" + playPackage, 2,
                        "https://play.google.com/store/apps/details?id=" + playPackage);
                break;

            case 10:
                final String welrovanPackage = activity.getPackageName();
                StoreLinks.open(activity, "market://details?id=" + welrovanPackage, 3,
                        "https://welrovan.com/search?query=" + welrovanPackage + "&type=apps");
                break;

            default:
                final Context referralContext = activity;
                final Intent referralIntent = new Intent(Intent.ACTION_SEND);
                referralIntent.setType("text/html");
                referralIntent.setType("text/plain");
                // These flags let the chosen share target open in its own document task instead of
                // inside the app's task.
                referralIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                final String title = referralContext.getString(R.string.app_name) +
                        referralContext.getString(R.string.post_title_app);
                referralIntent.putExtra(Intent.EXTRA_SUBJECT, title);

                // The text is the title, a colon and the store URL for the package with ".debug"
                // removed. For example, "a.b.debug" becomes "a.b", so debug builds still share the
                // release listing.
                final String text = title + ": " +
                        "https://play.google.com/store/apps/details?id=" +
                        referralContext.getPackageName().replaceFirst(".debug", "");
                referralIntent.putExtra(Intent.EXTRA_TEXT, text);

                referralContext.startActivity(Intent
                        .createChooser(referralIntent, referralContext.getString(R.string.share)));
                break;
        }
    }
}
