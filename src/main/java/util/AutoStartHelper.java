/*
 * Finds which phone maker's own screen for letting apps start by themselves exists on this phone.
 * INTENTS holds one explicit intent per known settings activity, and getAutoStartIntent asks the
 * package manager about each in list order. It returns the first intent that resolves, so a caller
 * can offer to open that screen or skip the offer when the result is null.
 */
package util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/** The phone makers' own "autostart" / "protected apps" screens. */
public final class AutoStartHelper {
    /**
     * Order matters: when several of these activities resolve, the earlier entry wins.
     * Arrays.asList gives a fixed-size list, so add or remove throws, but set works.
     */
    public static final List<Intent> INTENTS = Arrays.asList(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"));

    /**
     * Sets only the component, with no action, category or flags, so resolving depends on the
     * named activity alone.
     */
    private static Intent component(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    /** The first of INTENTS that an activity on this phone answers, else null. */
    public static Intent getAutoStartIntent(Context context) {
        // A package that is not installed makes resolveActivity return null, so its entry is
        // skipped and the loop moves on.
        for (Intent intent : INTENTS) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                // Returns the shared element of INTENTS itself, so a caller that changes it
                // changes it for every later lookup.
                return intent;
            }
        }
        // Null means none of the listed screens is on this phone.
        return null;
    }
}
