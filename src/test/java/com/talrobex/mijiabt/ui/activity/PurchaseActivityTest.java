/*
 * Opens PurchaseActivity from the exact intent that MainActivity starts for its purchase drawer
 * item. MyService is the only bindable service, so billing never becomes ready. The test checks
 * the product buttons and the not-ready message. It then feeds a purchase result straight into the
 * screen's billing processor and checks that App reports Pro and that the still-living
 * MainActivity's title gains " Pro". Setup registers providers, creates a MyService and routes
 * binds to its binder; teardown resets the database and DeviceManager singletons.
 */
package com.talrobex.mijiabt.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.service.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ble2.DeviceManager;

/** The purchase screen as the drawer opens it, with no store to answer. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindableService() throws Exception {
        AndroidStart.providers();
        // The service is only created, not started, and its onBind binder answers every bind made
        // for the MyService intent.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Only MyService is there to bind: the store's billing service is not.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MyService.class), new ComponentName(app, MyService.class), service.onBind(null));
        // A stored "lst" of 0 keeps MainActivity from starting the intro.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("lst", 0).apply();
    }

    @After
    public void reset() {
        // Both singletons are dropped so the next test builds its own database and device manager.
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
        DeviceManager.instance = null;
    }

    @Test
    public void unpaidShowsTheButtonsAndAPurchaseRecordedByTheTestMakesTheTitlePro() {
        // The main activity is kept so its toolbar title can be checked after the purchase.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The queue is cleared so the next read returns the intent started by the purchase drawer
        // item.
        shadowOf(main).clearNextStartedActivities();
        main.selectNavItem(R.id.nav_purchase);
        Intent open = shadowOf(main).getNextStartedActivity();
        PurchaseActivity p = Robolectric.buildActivity(PurchaseActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Button pro = p.findViewById(R.id.btnPro);
        assertEquals(View.VISIBLE, pro.getVisibility());
        assertEquals(p.getString(R.string.sku_title_pro), pro.getText().toString());
        assertEquals(p.getString(R.string.sku_title_thingspeak), ((Button) p.findViewById(R.id.btnThingSpeak)).getText().toString());
        // No store answers here: billing is not ready, so the screen says so instead of buying.
        pro.performClick();
        // The not-ready error appears in the latest dialog's standard message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(p.getString(R.string.error_iab_init), message.getText().toString());
        // A click that fails leaves the Pro state and the main title unchanged.
        assertFalse(App.isProVersion());
        assertEquals(main.getString(R.string.app_name), main.toolbar.getTitle().toString());

        // The store's answer to a purchase, as it comes back to the screen's billing processor.
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro_version\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t\",\"purchaseTime\":1700000000000,\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "");
        // The extras carry response code 0 and a purchase for product pro_version.
        // handleActivityResult returns true when it takes the result under this request code.
        assertTrue(p.billingProcessor.handleActivityResult(32459, Activity.RESULT_OK, bought));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.isProVersion());
        // The main activity's title changes too, so the Pro state reaches it through App rather
        // than through this screen.
        assertEquals(main.getString(R.string.app_name) + " Pro", main.toolbar.getTitle().toString());
    }
}
