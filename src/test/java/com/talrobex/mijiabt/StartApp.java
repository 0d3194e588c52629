/*
 * Launcher that boots the app under Robolectric instead of checking anything. It creates the
 * manifest's content providers, then creates and binds every declared service. Next it launches
 * the chosen or first launcher activity and idles the main looper. Finally it dumps the window and
 * each showing dialog as text and as a PNG.
 */
package com.talrobex.mijiabt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Not a test: starts the app under Robolectric as Android would (the App, then the manifest's
 * launcher activity, or the activity named by -Dactivity=...), runs the main looper, prints the
 * visible texts of its window and of its open dialogs and saves PNG screenshots under target/.
 * Run: mvn -q test -Dtest=StartApp [-Dactivity=com.talrobex.mijiabt.ui.activity.MainActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AndroidStart.providers();
        // Bound services are created on bind, as Android does with BIND_AUTO_CREATE.
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // getPackageInfo leaves services null when the manifest declares none, so an empty array
        // stands in.
        for (ServiceInfo s : services == null ? new ServiceInfo[0] : services) {
            Service service = Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class)).create().get();
            ComponentName component = new ComponentName(app, s.name);
            // Each bind is matched on an intent carrying only the component, so the app's bind
            // calls must use that same explicit form.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, service.onBind(new Intent()));
        }
        String name = System.getProperty("activity");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        if (name == null || name.isEmpty()) {
            // Takes the first launcher activity. If the manifest declares none, get(0) throws.
            name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        }
        // The class name is set after the query, so the query above still matched on action and
        // category alone.
        intent.setClassName(app, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), "target/" + activity.getClass().getSimpleName() + ".png");
        // The pre-increment numbers the dialog files from 1. Dialogs that were shown and closed
        // are skipped and take no number.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) save(d.getWindow().getDecorView(), "target/" + activity.getClass().getSimpleName() + "-dialog" + (++n) + ".png");
        }
    }

    /**
     * Prints the texts before drawing, so they appear even if rendering fails. The png path is
     * relative to the working directory, and FileOutputStream throws if target/ does not exist
     * there.
     */
    private static void save(View root, String png) throws Exception {
        System.out.println("== " + png);
        print(root);
        // A window that was never laid out has width 0. It is measured with AT_MOST specs, so it
        // takes its own size up to 1080 by 1920.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // createBitmap rejects zero sizes, so each side is at least 1 pixel. PNG is lossless, and
        // the quality of 100 has no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with everything under it.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
