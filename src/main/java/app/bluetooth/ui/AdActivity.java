package app.bluetooth.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.material.navigation.NavigationView;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.service.MyService;

import app.util2.ServiceConnector;
import connection.ServiceListener;

/**
 * Base of the drawer screens (main, chart, settings, device settings): sets the shared content
 * view (drawer_layout, toolbar, nav_view, flMain, flBottomSheetMainParent), binds MyService while
 * started and hands drawer clicks to handleNavigationItem.
 */
public abstract class AdActivity extends BluetoothActivity implements ServiceListener {
    public final ServiceConnector serviceConnector = new ServiceConnector();
    public Fragment currentFragment;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /** The content view, for snackbars. */
    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    @Override
    protected void onStart() {
        super.onStart();
        serviceConnector.listeners.put(tag, this);
        bindService(new Intent(this, MyService.class), serviceConnector.connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        serviceConnector.listeners.remove(tag);
        unbindService(serviceConnector.connection);
        super.onStop();
    }

    /** NavigationView.OnNavigationItemSelectedListener, for the subclasses that register it. */
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        handleNavigationItem(item);
        return true;
    }

    public void handleNavigationItem(MenuItem item) {
    }

    @Override
    public final void onConnected(MyService service) {
        onServiceConnected(service);
        onStartupComplete();
    }

    @Override
    public final void onDisconnected() {
        onServiceDisconnected();
    }

    public void onServiceConnected(MyService service) {
    }

    public void onServiceDisconnected() {
    }

    public void onStartupComplete() {
    }

    /** Each reading also gives the screen the chance to warn about battery optimisation. */
    @Override
    public void onDeviceDataChanged(BleDevice device) {
        onDeviceBatteryWarning(device);
    }

    public void onDeviceBatteryWarning(BleDevice device) {
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        super.onProductPurchased(productId, details);
        if ("pro_version".equals(productId)) {
            applyProFeatures();
        }
    }

    public void applyProFeatures() {
    }

    public void onRefresh() {
    }

    /** The activity that shows the in-app update flow (motorro AppUpdateView.getActivity). */
    public Activity getHostActivity() {
        return this;
    }

    public Activity getActivity() {
        return getHostActivity();
    }

    /** AppUpdateView.updateReady: a downloaded flexible update waits for the user's go. */
    public void updateReady() {
        onAppUpdateRequested();
    }

    public void onAppUpdateRequested() {
    }
}
