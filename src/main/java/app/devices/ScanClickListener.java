/*
 * Click handler that starts an unfiltered BLE scan with the stored settings and callback, shows
 * the progress view and disables the clicked view. It then posts a ScanStopTask carrying the same
 * scanner, callback, dialog, button and views. The BluetoothManager for that task is fetched
 * through owner.requireActivity() at click time, which throws if the fragment is detached. The
 * constructor only stores references.
 */
package app.devices;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class ScanClickListener implements View.OnClickListener {
	public final DevicesFragment owner;
	public final AlertDialog dialog;
	public final View statusView;
	public final BluetoothLeScanner scanner;
	public final ScanSettings scanSettings;
	public final ScanCallback scanCallback;
	public final View scanButton;

	public ScanClickListener(DevicesFragment _owner,
	                         AlertDialog _dialog,
	                         View _progressView,
	                         BluetoothLeScanner _scanner,
	                         ScanSettings _scanSettings,
	                         ScanCallback _callback,
	                         Button _scanButton) {
		owner = _owner;
		dialog = _dialog;
		statusView = _progressView;
		scanner = _scanner;
		scanSettings = _scanSettings;
		scanCallback = _callback;
		scanButton = _scanButton;
	}

	@Override
	public void onClick(View v) {
		statusView.setVisibility(View.VISIBLE);
		// An empty filter list applies no filtering, so every advertising device reaches
		// scanCallback.
		ArrayList<ScanFilter> filters = new ArrayList<>();
		scanner.startScan(filters, scanSettings, scanCallback);
		// Disabling the clicked view stops repeat clicks from starting overlapping scans.
		v.setEnabled(false);
		// Schedules ScanStopTask on the clicked view to run 10 s (10,000 ms) after the scan
		// starts.
		v.postDelayed(new ScanStopTask(owner,
				dialog,
				scanButton,
				statusView,
				(BluetoothManager) owner.requireActivity().getSystemService(Context.BLUETOOTH_SERVICE),
				scanner,
				scanCallback),
				TimeUnit.SECONDS.toMillis(10));
	}
}
