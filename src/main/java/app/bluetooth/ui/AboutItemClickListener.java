/*
 * Handles clicks on the rows of AboutActivity, with the row's behaviour fixed at construction by
 * the action code that onClick switches on. Most actions build an Intent or URL and hand it to the
 * activity, a custom-tab launcher or StoreLinks. Action 6 instead registers a one-off Firestore
 * document listener whose result reaches HelpLoadListener. Action 7 composes a bug-report email
 * that carries device build details, and action 8 runs InviteShareTask in the background. Any
 * action above 10 shares a plain-text store link through the system chooser.
 */
package app.bluetooth.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.core.AsyncEventListener;
import com.google.firebase.firestore.core.DatabaseInfo;
import com.google.firebase.firestore.core.EventManager;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.core.ListenerRegistrationImpl;
import com.google.firebase.firestore.core.Query;
import com.google.firebase.firestore.core.QueryListener;
import com.google.firebase.firestore.core.ViewSnapshot;
import com.google.firebase.firestore.model.BasePath;
import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.ResourcePath;
import com.google.firebase.firestore.util.Executors;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.AboutActivity;

import app.ble.AppLog;
import browser.TabIntent;
import browser.ToolbarColors;
import compat.BundleBinders;
import concurrency.CallbackExecutor;
import store.StoreLinks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class AboutItemClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 10 have their own cases, and any other value takes the
     * share branch.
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
                // Action 0 must be attached to a TextView, or this cast throws ClassCastException.
                final TextView tv = (TextView) v;
                final Object tag = v.getTag();
                // The tag marks a label that has already been extended, so repeat clicks leave the
                // text as it is.
                if (tag == null) {
                    final int t = 3050100;
                    v.setTag(t);
                    // Locale.ROOT keeps the digits ASCII whatever the device locale is, so a label
                    // "X" becomes "X (3050100)".
                    tv.setText(String.format(Locale.ROOT, "%s (%d)", tv.getText(), t));
                }
                break;

            case 1:
                activity.openUrl("https://discord.com/channels/100000000000000001/100000000000000002");
                break;

            case 2:
                activity.openUrl("https://discord.gg/example");
                break;

            case 3:
                // Opens the wiki in a custom tab.
                final Intent tabIntent = new Intent(Intent.ACTION_VIEW);
                final ToolbarColors colors = new ToolbarColors();
                // A freshly built Intent has no extras yet, so this branch always runs and adds
                // the session key with a null binder, which is the Custom Tabs way of marking a
                // tab without a session.
                if (!tabIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
                    final Bundle sessionBundle = new Bundle();
                    BundleBinders.putBinder(sessionBundle, "android.support.customtabs.extra.SESSION", null);
                    tabIntent.putExtras(sessionBundle);
                }
                tabIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                // The toolbar colour extra is added only when ToolbarColors supplies a non-null
                // value; otherwise colorBundle stays empty.
                final Integer toolbarColor = colors.toolbarColor;
                final Bundle colorBundle = new Bundle();
                if (toolbarColor != null) {
                    colorBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
                }
                tabIntent.putExtras(colorBundle);
                tabIntent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                new TabIntent(tabIntent).launch(activity,
                        Uri.parse("https://github.com/example-dev/example-app/wiki"));
                break;

            case 4:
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
                final FirebaseFirestore fs = FirebaseFirestore.getInstance();
                // The client in fs.ᕝ is created lazily with double-checked locking on fs.ࠂ, and
                // the second check inside the lock stops two concurrent clicks from building two
                // clients.
                if (fs.ᕝ == null) {
                    synchronized (fs.ࠂ) {
                        if (fs.ᕝ == null) {
                            final FirebaseFirestoreSettings settings = fs.㗉;
                            final DatabaseInfo info = new DatabaseInfo(fs.ࠂ, fs.㓰, settings.ⲭ, settings.ࠂ);
                            fs.ᕝ = new FirestoreClient(fs.ⲭ, info, settings, fs.㿥, fs.ᖥ, fs.ㄕ, fs.㾉);
                        }
                    }
                }
                final ResourcePath collectionPath = new CollectionReference(ResourcePath.fromString("help"), fs).ⲭ.ᖥ;
                final BasePath documentSegment = ResourcePath.fromString("help");
                // The document path is the collection's segments followed by the extra segments,
                // so "help" plus "help" gives two segments.
                final ArrayList segments = new ArrayList<>(collectionPath.ബ);
                segments.addAll(documentSegment.ബ);
                final ResourcePath documentPath = (ResourcePath) collectionPath.ᖥ(segments);
                // A document path alternates collection and document names and so needs an even
                // count; "help/help" has 2 and passes this check.
                if (documentPath.㼵() % 2 != 0) {
                    throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but "
                            + documentPath.㓰() + " has " + documentPath.㼵());
                }
                final DocumentKey key = new DocumentKey(documentPath);
                final DocumentReference dr = new DocumentReference(key, fs);
                // The result is delivered through userSettingsTask, and listenerTask holds the
                // listener registration; both are passed to u2cad_2.
                final TaskCompletionSource userSettingsTask = new TaskCompletionSource<>();
                final TaskCompletionSource listenerTask = new TaskCompletionSource<>();
                final EventManager.ListenOptions options = new EventManager.ListenOptions();
                options.ⲭ = true;
                options.ࠂ = true;
                options.㓰 = true;
                final CallbackExecutor project = Executors.ࠂ;
                // The chain runs from asyncListener (on executor Executors.ࠂ), through u802_2
                // (bound to dr), to u2cad_2, which completes the two tasks.
                final com.google.firebase.firestore.u2cad_2 cumulativeListener = new com.google.firebase.firestore.u2cad_2(
                        userSettingsTask, listenerTask);
                final com.google.firebase.firestore.u802_2 documentSnapshotListener = new com.google.firebase.firestore.u802_2(
                        dr, cumulativeListener);

                final AsyncEventListener<ViewSnapshot> asyncListener = new AsyncEventListener<>(project,
                        documentSnapshotListener);
                final Query query = Query.ⲭ(key.ബ);
                final FirestoreClient client = fs.ᕝ;
                // Runs before the listener is queued on client.㿥.
                client.ࠂ();
                final QueryListener listener = new QueryListener(query, options, asyncListener);
                final com.google.firebase.firestore.core.u802_2 readyCallback =
                        new com.google.firebase.firestore.core.u802_2(client, listener, 1);
                client.㿥.㓰(readyCallback);
                // The registration wraps the same client, listener and async wrapper that were
                // queued above.
                listenerTask.ࠂ(new ListenerRegistrationImpl(fs.ᕝ, listener, asyncListener));

                // HelpLoadListener is attached to userSettingsTask's task, so it runs only once
                // that task completes.
                userSettingsTask.ⲭ.ࠂ(new HelpLoadListener(activity));

                break;

            case 7:
                final Context context = activity;
                // The report is logged to Crashlytics as a non-fatal exception before the mail is
                // built, so a crash log exists even if no mail app is present.
                FirebaseCrashlytics.getInstance().ࠂ("SENDBUG");
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("SENDBUG"));
                // The body lists Android build fields, then FI (the value of App.getAndroidIdHash)
                // and V, which is "P" for the pro version and "F" otherwise.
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
                // The message/rfc822 type limits the chooser to email-capable apps.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        context.getString(R.string.project_email)});
                // The version text in the subject is a literal and does not read the package info.
                i.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.app_name) + " v3.5.1 (3050100) ");
                i.putExtra(Intent.EXTRA_TEXT, body);
                // With no app able to send, the ActivityNotFoundException is caught and logged as
                // a warning, so the click does nothing visible.
                try {
                    context.startActivity(Intent.createChooser(i, context.getString(R.string.send)));
                } catch (ActivityNotFoundException ex) {
                    AppLog.warn(context.getClass().getSimpleName(), "sendMail: no activity");
                }
                break;

            case 8:
                // THREAD_POOL_EXECUTOR lets the task run in parallel instead of waiting behind
                // other AsyncTasks on the default serial executor.
                new InviteShareTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case 9:
                final String playPackage = activity.getPackageName();
                StoreLinks.open(activity, "market://details?id=" + playPackage, 2,
                        "https://play.google.com/store/apps/details?id=" + playPackage);
                break;

            case 10:
                final String welrovanPackage = activity.getPackageName();
                // Same as action 9 but with code 3 and a different web fallback address.
                StoreLinks.open(activity, "market://details?id=" + welrovanPackage, 3,
                        "https://welrovan.com/search?query=" + welrovanPackage + "&type=apps");
                break;

            default:
                final Context referralContext = activity;
                final Intent referralIntent = new Intent(Intent.ACTION_SEND);
                referralIntent.setType("text/html");
                // The second setType replaces the first, so the Intent goes out as text/plain.
                referralIntent.setType("text/plain");
                // These flags open the chosen share target as a separate document task.
                referralIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                final String title = referralContext.getString(R.string.app_name) +
                        referralContext.getString(R.string.post_title_app);
                referralIntent.putExtra(Intent.EXTRA_SUBJECT, title);

                // replaceFirst treats ".debug" as a regex in which the dot matches any character;
                // the package named here contains no match, so the link is unchanged.
                final String text = title + ": " +
                        "https://play.google.com/store/apps/details?id=" +
                        "com.example.sensorapp".replaceFirst(".debug", "");
                referralIntent.putExtra(Intent.EXTRA_TEXT, text);

                referralContext.startActivity(Intent
                        .createChooser(referralIntent, referralContext.getString(R.string.share)));
                break;
        }
    }
}
