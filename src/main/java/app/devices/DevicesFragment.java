/*
 * Shows the device list kept in the Room database and runs a separate, user-started BLE search
 * inside a dialog. Each time the database's tracker list changes, a new DeviceListAdapter is
 * built. A search first pauses the service's own scan, then filters and parses the advertisements
 * it finds, and fills DeviceListAdapter2 with the supported devices. The search scan begins 2 s
 * after the dialog is set up. Closing the dialog stops the search and restarts the service scan.
 */
package app.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.clj.fastble.data.BleDevice;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.service.MyService;
import com.talrobex.mijiabt.ui.activity.MainActivity;
import com.talrobex.misc.MovableFloatingActionButton;

import java.util.Arrays;
import java.util.List;

import app.ble.AppLog;
import app.ble.BleUuids;
import app.ble2.DeviceParser;
import app.ble2.Frame16Parser;
import app.ble2.Frame17Parser;
import app.ble2.LegacyMiParser;
import app.ble2.ThermometerParser;
import app.bluetooth.ui.ClickHandler;
import app.changelog.DialogButtonListener;
import app.dialog.Dialogs;
import app.util2.Preferences;
import ui.DeviceListAdapter;
import ui.DeviceListAdapter2;
import ui.TagLongClickListener;

/**
 * Devices
 */
public class DevicesFragment extends Fragment {

    private static final String TAG = "\u3115";

    /**
     * This stays null until the first database emission, so every use of it checks for null first.
     */
    public DeviceListAdapter adapter;
    public MovableFloatingActionButton fab;
    public RecyclerView recyclerView;
    /**
     * Counts the calls to searchNewDevices that found no service. Nothing here resets it, so from
     * the third such call onward each one also shows the details dialog.
     */
    public int serviceMissingCount = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_devices, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fab = view.findViewById(R.id.fab);

        fab.setOnClickListener(new ClickHandler(this, 2));

        fab.setOnLongClickListener(new TagLongClickListener(this, 1));

        recyclerView = view.findViewById(R.id.recyclerView);

        // Without an item animator, rows change without animation when the adapter is swapped on
        // each database update.
        recyclerView.setItemAnimator(null);


        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        // Observing with the view's lifecycle owner stops these updates once the view is
        // destroyed, even though the fragment itself lives on.
        AppDatabaseRoom.getInstance(getActivity()).deviceDao().getTracker().observe(getViewLifecycleOwner(), new Observer<List>() {

            @Override
            public void onChanged(List lastValues) {
                AppLog.debug(TAG, "onChanged");
                adapter = new DeviceListAdapter(DevicesFragment.this, lastValues);
                recyclerView.setAdapter(adapter);
            }
        });
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        MenuItem item = menu.findItem(R.id.action_visibility);

        // The icon mirrors the current visibility preference. The invalidateOptionsMenu call in
        // onOptionsItemSelected reruns this method, and that is how the icon flips.
        item.setIcon(Preferences.isDeviceVisible() ? R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);

        // The add item shows only when the hidden-fab preference is true. onResume hides the fab
        // in that same case, so the search can still be reached from the menu. The preference
        // defaults to false.
        menu.findItem(R.id.action_add).setVisible(Preferences.getDefaultPreferences().getBoolean(
                App.getContext().getString(R.string.key_pref_hidden_fab), false
        ));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for any other item leaves it to the activity's own menu handling.
        int id = item.getItemId();
        if (id == R.id.action_visibility) {
            boolean vis = !Preferences.isDeviceVisible();
            Preferences.getDefaultPreferences().edit().putBoolean(App.getContext().getString(R.string.key_pref_device_vis), vis).apply();
            requireActivity().invalidateOptionsMenu();
            // Rows hidden before are GONE and no longer refresh themselves: rebind them all.
            if (adapter != null) adapter.notifyDataSetChanged();
            Dialogs.showToast(getActivity(), (vis ? R.string.info_visible_all : R.string.info_visible_notall));
        } else if (id == R.id.action_add) {
            searchNewDevices();
        } else return false;


        return true;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The adapter is null when the screen resumes before the first database emission.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        boolean hiddenFab = Preferences.getDefaultPreferences().getBoolean(App.getContext().getString(R.string.key_pref_hidden_fab), false);
        // The fab's visibility is set here on each resume, so a change to the preference takes
        // effect when the user comes back.
        fab.setVisibility(hiddenFab ? View.GONE : View.VISIBLE);
    }

    public final void searchNewDevices() {
        // requireActivity further down would throw if the fragment were detached, so the method
        // returns early here.
        if (!isAdded()) return;

        // The cast requires the host to be MainActivity; any other host throws ClassCastException.
        MyService service = ((MainActivity) requireActivity()).service;
        if (service == null) {
            serviceMissingCount++;
            AppLog.warn(TAG, "service is not not running");
            Context activity = getActivity();
            Dialogs.makeToast(0, activity, activity.getString(R.string.warn_service_not_running)).show();
            if (serviceMissingCount >= 3) {
                String message = getString(R.string.warn_service_not_running) + "\n" + getString(R.string.warn_service_not_running_details);
                FragmentActivity a = requireActivity();
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(a);
                alertBuilder.setMessage(message);
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogButtonListener(2));
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
            return;
        }
        // A true result from checkPrerequisites is treated as a missing prerequisite, and the
        // search stops here.
        if (service.checkPrerequisites()) {
            AppLog.warn(TAG, "service is running but something missing");
            Context activity = getActivity();
            Dialogs.makeToast(0, activity, activity.getString(R.string.warn_permission_problem)).show();
            return;
        }

        // stop the service's own scan while searching here
        AppLog.debug("MyService", "stopScanning");
        // The scanner is stopped with the service's own callback, because stopScan matches the
        // scan by its callback. The service scan is started again only by the cancel and dismiss
        // listeners below.
        BluetoothLeScanner serviceScanner = service.leScanner;
        if (serviceScanner != null) {
            serviceScanner.stopScan(service.scanCallback);
        }
        service.scanning.set(false);

        BluetoothManager btManager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            AppLog.error(TAG, "searchNewDevices: bt error", null);
            return;
        }
        BluetoothAdapter btAdapter = btManager.getAdapter();
        if (!btAdapter.isEnabled()) {
            Dialogs.showToast(getContext(), R.string.request_bt_enable);
            return;
        }

        FragmentActivity a = requireActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(a);
        alertBuilder.setTitle(R.string.search);
        LayoutInflater inflater = getLayoutInflater();
        // A null root is passed because the dialog supplies the parent once setView is called.
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.fragment_recycler, null);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL));
        Context context = getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        DeviceListAdapter2 adapter2 = new DeviceListAdapter2();
        recyclerView.setAdapter(adapter2);

        alertBuilder.setView(view);


        // The progress view shows from the start. It is handed to ScanClickListener and
        // ScanStopTask.
        View progressView = view.findViewById(R.id.clp);
        progressView.setVisibility(View.VISIBLE);


        BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();

        // Both batch and single results go through processResult. onScanFailed only calls super,
        // so a failed scan leaves the list as it was.
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    processResult(result);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                processResult(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            public final void processResult(ScanResult result) {
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    AppLog.debug(TAG, "onScanResult: null record");
                    return;
                }

                // A record for which MyService.findMatchingPattern returns non-null is skipped and
                // never shown.
                if (MyService.findMatchingPattern(scanRecord) != null) {
                    return;
                }

                String deviceAddress = result.getDevice().getAddress();


                DeviceParser parser = null;
                // A parser is replaced only when a UUID matches, and the loop ends at the first
                // supported parser. Each pass that does not end the loop logs the raw record as
                // unknown. For example, with an unsupported vendor-service entry followed by an
                // unmatched entry, both passes log, and the ThermometerParser is kept.
                for (ParcelUuid pu : scanRecord.getServiceData().keySet()) {
                    String uuid = pu.toString();
                    byte[] data = scanRecord.getServiceData().get(pu);
                    if (BleUuids.vendorServiceString.equalsIgnoreCase(uuid)) {
                        parser = new ThermometerParser(data);
                    } else if (BleUuids.environmentServiceString.equalsIgnoreCase(uuid)) {
                        // isZhimi is true only when the first two raw record bytes both equal
                        // 0x16.
                        boolean isZhimi = scanRecord.getBytes()[1] == 0x16 && scanRecord.getBytes()[0] == 0x16;
                        parser = new LegacyMiParser(data, deviceAddress, isZhimi);
                    } else if (BleUuids.vendorCharacteristicString.equalsIgnoreCase(uuid)) {
                        parser = new Frame17Parser(deviceAddress, data);
                    } else if (BleUuids.alertServiceString.equalsIgnoreCase(uuid)) {
                        parser = new Frame16Parser(deviceAddress, data);
                        // A supported frame of this kind is still passed to logUnknownDevice, and
                        // then ends the loop below.
                        if (parser.isSupported()) {
                            MyService.logUnknownDevice(result, "goose");
                        }
                    }

                    if (parser != null && parser.isSupported()) {
                        break;
                    }

                    FirebaseCrashlytics.getInstance().log("data=" + MyService.bytesToHex(result.getScanRecord().getBytes()));
                    AppLog.warn(TAG, result.getScanRecord().getDeviceName() + " : " + result.getDevice().getName());
                    MyService.logUnknownDevice(result, "NEW DEVICE");
                }

                // parser is null only when no service data UUID matched. An unsupported parser
                // still goes on to the type check.
                if (parser == null) {
                    return;
                }

                // only these device types are offered in the list
                boolean supported = false;
                // The check uses ordinals, so it depends on the order in which the enum is
                // declared. Reordering the enum changes which devices appear. Ordinals 0, 7, 18 to
                // 27, 29 to 31, 33, 34 and any above 38 are dropped.
                switch (parser.getDeviceType().ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 28:
                    case 32:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        supported = true;
                }
                if (!supported) {
                    return;
                }
                // Devices are added only while the dialog view is on screen. The key is the MAC as
                // a String, so repeated advertisements from one device share a key, and a null MAC
                // becomes the key "null".
                if (view.isShown()) {
                    BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), scanRecord.getBytes(), result.getTimestampNanos());
                    adapter2.devices.put(device.getMac() + "", device);
                }
            }
        };
        // A report delay of 0 delivers each result at once through onScanResult instead of in
        // batches.
        final ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        // The neutral button gets no listener here. onShow sets its click listener on the button
        // itself, which stops AlertDialog from dismissing the dialog when Refresh is pressed.
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        alertBuilder.setNeutralButton(R.string.refresh, null);


        // Cancelling a dialog also dismisses it, so both listeners run on back press or a touch
        // outside. Each listener calls stopScan and startScanning(500) in turn.
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                scanner.stopScan(scanCallback);
                // The search scan is stopped before this check, so it ends even after the fragment
                // has gone. Only the restart of the service scan is skipped then.
                if (!isAdded()) return;
                MyService service = ((MainActivity) requireActivity()).service;
                if (service != null)
                    service.startScanning(500);
            }
        });
        alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                scanner.stopScan(scanCallback);
                if (!isAdded()) return;
                MyService service = ((MainActivity) requireActivity()).service;
                if (service != null) {
                    service.startScanning(500);
                }
            }
        });


        AlertDialog alertDialog = alertBuilder.create();
        // The filters work as alternatives: an advertisement that carries any one of the four
        // service UUIDs passes.
        List<ScanFilter> scanFilters = Arrays.asList(
                new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleUuids.vendorServiceString)).build(),
                new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleUuids.vendorCharacteristicString)).build(),
                new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleUuids.environmentServiceString)).build(),
                new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleUuids.alertServiceString)).build()
        );

        // Posted before show(), so this 2000 ms delay counts from here. The 10000 ms stop task
        // counts from onShow.
        // A dialog closed before then has already stopped its scan, so none is started.
        recyclerView.postDelayed(() -> {
            if (alertDialog.isShowing())
                scanner.startScan(scanFilters, scanSettings, scanCallback);
        }, 2000);


        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Refresh starts disabled, and the button is handed to ScanClickListener and
                // ScanStopTask.
                Button refreshButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                refreshButton.setEnabled(false);
                refreshButton.setOnClickListener(new ScanClickListener(DevicesFragment.this, alertDialog, progressView, scanner, scanSettings, scanCallback, refreshButton));

                // Posting on the RecyclerView runs the stop task on the main thread, 10000 ms
                // after the dialog appears.
                recyclerView.postDelayed(
                        new ScanStopTask(DevicesFragment.this, alertDialog, refreshButton, progressView, btManager, scanner, scanCallback),
                        10000);
            }
        });

        // show() is what triggers onShow above, and with it the Refresh setup and the stop task.
        alertDialog.show();
    }
}
