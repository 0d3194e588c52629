// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ChangelogUtils {
    public static String versionName(Context context) {
        final PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * The version whose changelog was last shown ("changelogVersion" in the library's preferences
     * file), when it is older than the installed one; null when nothing is new or none is stored.
     */
    public static Integer unseenSince(Context context) {
        final int stored = context.getSharedPreferences("com.michaelflisar.changelog", 0).getInt("changelogVersion", -1);
        final PackageInfo info = packageInfo(context);
        return stored < 0 || info == null || stored >= info.versionCode ? null : stored;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
