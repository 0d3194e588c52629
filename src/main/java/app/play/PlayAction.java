/*
 * Both methods swallow ActivityNotFoundException, so a missing store or browser never crashes the
 * caller.
 */
package app.play;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's Play listing: the store app when present, else its web page.
 */
public final class PlayAction {
    public static void start(Activity activity) {
        final String pkg = activity.getPackageName();
        try {
            // Tries the store app's market scheme first and falls back to the web listing when no
            // activity handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            open(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    public static void open(Activity activity, String url) {
        // The URL opens silently or not at all.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
