/*
 * Runs one of two small tasks on the main activity, chosen by the action code. Code 0 stores the
 * installed version code under "changelogVersion" in a private preference file. Any other code
 * clears backPressedOnce on the activity.
 */
package app.bluetooth.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrobex.mijiabt.ui.activity.MainActivity;

public final class MainStartupTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainStartupTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                final SharedPreferences sp =
                        activity.getSharedPreferences("com.michaelflisar.changelog", Context.MODE_PRIVATE);
                PackageInfo pInfo = null;
                try {
                    pInfo = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                final int currentVersion = pInfo != null ? pInfo.versionCode : -1;
                sp.edit().putInt("changelogVersion", currentVersion).apply();
                break;

            default:
                // Clearing the flag means the next back press counts as a first press again.
                activity.backPressedOnce = false;
                break;
        }
    }
}
