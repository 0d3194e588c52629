/*
 * Purchase screen: the Pro and ThingSpeak buttons start in-app purchases of "pro_version" and
 * "thingspeak" through the billingProcessor inherited from BluetoothActivity, and two optional
 * Welrovan buttons are wired to PurchaseClickListener with indices 0 and 1. onCreate builds the
 * views, attaches listeners, then calls checkBillingService. onBillingInitialized later relabels
 * the purchase buttons with the titles from the store listings. The Bluetooth callbacks are empty
 * here.
 */
package com.talrobex.mijiabt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.bluetooth.ui.BluetoothActivity;
import app.bluetooth.ui.PurchaseClickListener;
import app.ble.AppLog;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.BleDevice;

import com.anjlab.android.iab.v3.SkuDetails;
import app.dialog.Dialogs;
import util.ViewUtils;

public class PurchaseActivity extends BluetoothActivity implements View.OnClickListener {

    public static final int defaultValue = 0;
    /**
     * Used as the log tag when a purchase is attempted before billing is initialized.
     */
    public final String className = getClass().getSimpleName();
    /**
     * Kept as fields and null-checked because the layout may not contain these views.
     */
    public View proWelrovanButton;
    public View thingSpeakWelrovanButton;

    @Override
    public final void onBluetoothReady() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = App.instance;
        setContentView(R.layout.activity_purchase);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(R.string.purchase);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        View proButton = findViewById(R.id.btnPro);
        proWelrovanButton = findViewById(R.id.btnProWelrovan);
        View thingSpeakButton = findViewById(R.id.btnThingSpeak);
        thingSpeakWelrovanButton = findViewById(R.id.btnThingSpeakWelrovan);

        // The second argument is the only thing that distinguishes the two listeners; its meaning
        // lives in PurchaseClickListener.
        View.OnClickListener proVersionWelrovan = new PurchaseClickListener(this, 0);
        View.OnClickListener thingSpeakWelrovan = new PurchaseClickListener(this, 1);

        proButton.setOnClickListener(this);
        thingSpeakButton.setOnClickListener(this);
        // Listeners are attached only when the view exists, so layouts without these buttons don't
        // crash.
        if(proWelrovanButton!=null)
            proWelrovanButton.setOnClickListener(proVersionWelrovan);
        if(thingSpeakWelrovanButton!=null)
            thingSpeakWelrovanButton.setOnClickListener(thingSpeakWelrovan);

        View button = findViewById(R.id.btnWelrovanStore);
        View button2 = findViewById(R.id.btnWelrovanWallet);
        if (button != null) {
            button.setOnClickListener(this);
            // Visibility comes from ViewUtils.toVisibility(false), while a click listener is still
            // attached for whenever the button is shown.
            button.setVisibility(ViewUtils.toVisibility(false));
        }
        if (button2 != null) {
            button2.setOnClickListener(this);
            button2.setVisibility(ViewUtils.toVisibility(false));
        }

        // Runs last, after every listener is attached, so all buttons exist before billing setup
        // starts.
        checkBillingService();
    }

    @Override
    public final void onDeviceDataChanged(BleDevice bleDevice) {
    }

    @Override
    public void onClick(View v) {
        // Set to true when billing is not yet initialized; a warning dialog is then shown instead
        // of a purchase.
        boolean show = false;
        switch (v.getId()) {
            case R.id.btnWelrovanStore: {
                Uri uri = Uri.parse("https://en.welrovan.com/download?package_uname=aptoid");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            }
            case R.id.btnWelrovanWallet: {
                // A null launch intent means the app isn't installed, so the market details page
                // is opened instead.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.appcoins.wallet");
                if (intent == null) {
                    Uri uri = Uri.parse("market://details?id=com.appcoins.wallet");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    startActivity(intent);
                }
                break;
            }
            case R.id.btnThingSpeak: {
                // Product ids passed to purchase must match those queried in onBillingInitialized,
                // or button titles and purchases diverge.
                show = !billingProcessor.isInitialized();
                String message = getString(R.string.error_iab_init);
                if (show) {
                    AppLog.error(className, "not initialized", null);
                    Dialogs.warn(0, this, message).show();
                } else {
                    billingProcessor.purchase(this, "thingspeak");
                }
                break;
            }
            case R.id.btnPro: {
                show = !billingProcessor.isInitialized();
                String message = getString(R.string.error_iab_init);
                if (show) {
                    AppLog.error(className, "not initialized", null);
                    Dialogs.warn(0, this, message).show();
                } else {
                    billingProcessor.purchase(this, "pro_version");
                }
                break;
            }
            default:
                // Any other view using this listener throws, so a new button routed here needs its
                // own case.
                throw new IllegalStateException("Unexpected value: " + v.getId());
        }
    }

    @Override
    public final void onBillingInitialized() {
        super.onBillingInitialized();

        // getPurchaseListingDetails can return null, for example for an unknown id, so each result
        // is checked before use.
        if (billingProcessor != null) {
            // pro_version
            SkuDetails s = billingProcessor.getPurchaseListingDetails("pro_version");
            if (s != null) {
                Button btnPro = (Button) findViewById(R.id.btnPro);
                // A non-null tag marks a button whose label must be kept; only untagged buttons
                // get the listing title. The cast assumes the layout declares a Button.
                if (btnPro.getTag() == null) {
                    btnPro.setText(s.title);
                }
            }
            // thingspeak
            SkuDetails s2 = billingProcessor.getPurchaseListingDetails("thingspeak");
            if (s2 != null) {
                Button btnThingSpeak = (Button) findViewById(R.id.btnThingSpeak);
                if (btnThingSpeak.getTag() == null) {
                    btnThingSpeak.setText(s2.title);
                }
            }
        }
    }
}
