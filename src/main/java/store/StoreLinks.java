package store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Opens an app's page in the store app, or on the web when no store app takes it. */
public final class StoreLinks {
    public static void open(Activity activity, String marketUri, int requestCode, String webUrl) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)), requestCode);
        } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)), requestCode);
        }
    }
}
