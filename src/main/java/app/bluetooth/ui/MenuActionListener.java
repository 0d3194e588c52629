/*
 * The action code chosen at construction decides which branch a button runs.
 */
package app.bluetooth.ui;

import android.content.DialogInterface;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.ui.activity.MainActivity;

import app.play.PlayAction;

/**
 * MainActivity's dialog buttons: 0 joins the alpha test, 1 asks to lift battery optimisation,
 * 2 exits, 3 opens the store listing to update and exits.
 */
public final class MenuActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public MenuActionListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // The test opt-in page is built from the package name. PlayAction.open does
                // nothing if no app can view it.
                PlayAction.open(activity, "https://play.google.com/apps/testing/" + activity.getPackageName());
                break;
            case 1:
                App.requestIgnoreBatteryOptimizations(activity);
                break;
            // Opens the listing, then closes the screen so the user lands in the store.
            case 3:
                PlayAction.start(activity);
                activity.finish();
                break;
            // Action 2 and any unknown code close the activity.
            default:
                activity.finish();
                break;
        }
    }
}
