/*
 * Runnable that DevicesFragment posts 10000 ms after its search dialog shows, holding that
 * dialog's scanner and callback so it can end the same scan.
 */
package app.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talrobex.mijiabt.R;

// ends a scan round: re-enables the button, hides the progress view and stops the scan
public final class ScanStopTask implements Runnable {

    /**
     * Used only as the context for the Bluetooth toast.
     */
    public final DevicesFragment owner;
    public final AlertDialog dialog;
    public final View button;
    public final View progressView;
    public final BluetoothManager bluetoothManager;
    public final BluetoothLeScanner scanner;
    public final ScanCallback callback;

    public ScanStopTask(DevicesFragment fragment, AlertDialog alertDialog, View refreshButton, View view, BluetoothManager manager, BluetoothLeScanner scanner, ScanCallback callback) {
        owner = fragment;
        dialog = alertDialog;
        button = refreshButton;
        progressView = view;
        bluetoothManager = manager;
        this.scanner = scanner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Does nothing once the dialog is closed, since the dismiss listener has already stopped
        // this scan.
        if (!dialog.isShowing()) return;
        button.setEnabled(true);
        progressView.setVisibility(View.INVISIBLE);

        BluetoothAdapter btadapter = bluetoothManager.getAdapter();
        // stopScan is called only while the adapter is on; with Bluetooth turned off mid-round,
        // the user is asked to turn it back on instead.
        if (btadapter.isEnabled()) {
            scanner.stopScan(callback);
        } else {
            Toast.makeText(owner.requireActivity(), R.string.request_bt_enable, Toast.LENGTH_SHORT).show();
        }
    }
}
