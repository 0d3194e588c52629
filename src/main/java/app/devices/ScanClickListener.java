package app.devices;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class ScanClickListener implements View.OnClickListener {
	public final ScanDialog$2 owner;
	public final View statusView;
	public final BluetoothLeScanner scanner;
	public final ScanSettings scanSettings;
	public final ScanCallback scanCallback;
	public final View scanButton;

	public ScanClickListener(ScanDialog$2 _scanDialog,
	                         View _progressView,
	                         BluetoothLeScanner _scanner,
	                         ScanSettings _scanSettings,
	                         ScanCallback _callback,
	                         Button _scanButton) {
		owner = _scanDialog;
		statusView = _progressView;
		scanner = _scanner;
		scanSettings = _scanSettings;
		scanCallback = _callback;
		scanButton = _scanButton;
	}

	@Override
	public void onClick(View v) {
		statusView.setVisibility(View.VISIBLE);
		// An empty filter list means every advertising device is reported.
		ArrayList<ScanFilter> filters = new ArrayList<>();
		scanner.startScan(filters, scanSettings, scanCallback);
		// Disabling the button keeps a second scan from starting while this one runs.
		v.setEnabled(false);
		// Schedules ScanStopTask on the owner's handler to run 10 s (10,000 ms) after the scan
		// starts.
		owner.handler.postDelayed(new ScanStopTask(owner,
				owner.dialog,
				scanButton,
				owner.progressView,
				owner.bluetoothManager,
				owner.scanner,
				owner.callback),
				TimeUnit.SECONDS.toMillis(10));
	}
}
