/*
 * Subclasses get these hooks only while visible: onStart registers a system receiver for adapter
 * state and a local receiver for readings, then reports the current adapter state once, and onStop
 * removes both. The billing processor lives from onCreate to onDestroy and sees activity results
 * first. Every hook is empty unless a subclass overrides it.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.data.model.BleDevice;

/**
 * Base of the app's screens that follow Bluetooth and billing: it owns the billing processor,
 * reports the adapter's state changes and the readings MyService broadcasts ("ACTION_NEW_DATA"),
 * and asks for runtime permissions. Subclasses override the callbacks they need.
 */
public abstract class BluetoothActivity extends ThemeActivity implements BillingProcessor.IBillingHandler {
    /** Request code of requestPermission. */
    public static final int PERMISSION_REQUEST = 1;

    /**
     * Used as this screen's key in the service connector's listener map and as its log tag.
     */
    public final String tag = getSimpleName();
    public BillingProcessor billingProcessor;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra falls back to ERROR and so reaches onBluetoothError.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Runs for every change, including the turning-on and turning-off states that no
            // specific hook below handles.
            onBluetoothStateChanged();
            if (state == BluetoothAdapter.STATE_ON) {
                onBluetoothReady();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                onBluetoothOff();
            } else if (state == BluetoothAdapter.ERROR) {
                onBluetoothError();
            }
        }
    };

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Readings arrive under the "packet" extra; an intent without one is ignored.
            final BleDevice device = (BleDevice) intent.getSerializableExtra("packet");
            if (device != null) {
                onDeviceDataChanged(device);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this activity as the handler, so onBillingInitialized and onProductPurchased
        // below receive the library's callbacks.
        billingProcessor = new BillingProcessor(this, null, this);
        billingProcessor.initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop; unregistering a receiver that was never registered throws, so both
        // methods must stay in step.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, new IntentFilter("ACTION_NEW_DATA"));
        // The state broadcast fires only on changes, so the current state is reported here once
        // per start. With no manager or adapter, onBluetoothUnavailable is called.
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            onBluetoothUnavailable();
        } else if (adapter.isEnabled()) {
            onBluetoothReady();
        } else {
            onBluetoothOff();
        }
    }

    @Override
    protected void onStop() {
        // Mirrors the two registrations made in onStart.
        unregisterReceiver(stateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the billing library does not claim go to the default handling.
        if (billingProcessor == null || !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Asks for one runtime permission. */
    public void requestPermission(String permission) {
        // The answer comes back through onRequestPermissionsResult with PERMISSION_REQUEST as its
        // code.
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
    }

    /** Whether the store's billing service answered (never under a test: the store is absent). */
    public boolean checkBillingService() {
        return billingProcessor != null && billingProcessor.isInitialized();
    }

    public void onBluetoothReady() {
    }

    public void onBluetoothOff() {
    }

    public void onBluetoothUnavailable() {
    }

    public void onBluetoothStateChanged() {
    }

    public void onBluetoothError() {
    }

    /** A new reading of one device, as MyService broadcast it. */
    public void onDeviceDataChanged(BleDevice device) {
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The ownership flag is recomputed through App.isProVersion, which reloads the owned
        // products, instead of being set from the product id it was given.
        App.getApp().billingViewModel.proUpgraded.setValue(App.isProVersion());
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        // Publishes the ownership state once the library is ready.
        App.getApp().billingViewModel.proUpgraded.setValue(App.isProVersion());
    }
}
