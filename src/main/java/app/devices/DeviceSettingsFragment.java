/*
 * Shows a device's information characteristics as a preference screen that grows as values arrive.
 * onCreate reads the MAC from the arguments and opens a loading dialog. onViewCreated observes the
 * device's characteristicValues map. On each update where serviceFound is set, it dismisses the
 * dialog and adds one titled preference per recognised UUID not yet on screen. If services are not
 * yet found it connects, as the refresh menu item also does. A known model summary then triggers a
 * firmware version check that can mark the firmware entry with a warning.
 */
package app.devices;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.ble.AppLog;
import app.ble.BleUuids;
import app.ble2.DeviceManager;
import app.ble2.GattSession;
import app.dialog.Dialogs;

import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.service.MyService;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DeviceSettingsFragment extends androidx.preference.PreferenceFragmentCompat {
	public String mac;
	public ProgressDialog progressDialog;


	public Preference firmwarePreference;
	public Preference modelPreference;
	public PreferenceScreen preferenceScreen;

	public static final int DEFAULT_FLAG;

	static {
		DEFAULT_FLAG = 0;
	}
	@Override
	public final void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		Bundle args = getArguments();
		mac = args.getString("mac");
		// Shown at once, with an empty title and indeterminate progress; setCancelable lets the
		// user close it with back if the device never answers.
		progressDialog = ProgressDialog.show(requireActivity(), "", getString(R.string.loading), true);
		progressDialog.setCancelable(true);
		setHasOptionsMenu(true);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressDialog.show();
		// The observer is tied to the view lifecycle, so it is removed in onDestroyView and added
		// again when the view is recreated.
		DeviceManager.getInstance().getDevice(mac).characteristicValues.observe(getViewLifecycleOwner(), new Observer() {
			@Override
			public void onChanged(Object _object) {
				HashMap<String, byte[]> map = (HashMap<String, byte[]>)_object;
				Preference p;
				// Updates that arrive before services are found are ignored and the dialog stays
				// up.
				if (DeviceManager.getInstance().getDevice(mac).serviceFound) {
					progressDialog.dismiss();
					for (Map.Entry<String, byte[]> entry : map.entrySet()) {
						// Only keys for which findPreference returns null get a new preference, so repeated
						// updates do not add the same characteristic twice.
						if (preferenceScreen.findPreference(entry.getKey()) == null) {
							String uuid = entry.getKey();
							byte[] val = entry.getValue();
							// Decoded with the platform default charset; the serial and software
							// revision entries use setSerialText instead.
							String txt = new String(val);
							p = new Preference(requireActivity());
							p.setKey(uuid);
							if (uuid.equalsIgnoreCase(BleUuids.firmwareRevisionString)) {
								p.setTitle(R.string.title_pref_devicesettings_devinfo_fwrev);
								p.setSummary(txt);
								firmwarePreference = p;
							} else if (uuid.equalsIgnoreCase(BleUuids.hardwareRevisionString)) {
								p.setTitle(R.string.title_pref_devicesettings_devinfo_hwrev);
								p.setSummary(txt);
							} else if (uuid.equalsIgnoreCase(BleUuids.manufacturerNameString)) {
								p.setTitle(R.string.title_pref_devicesettings_devinfo_manufacturer);
								p.setSummary(txt);
							} else if (uuid.equalsIgnoreCase(BleUuids.serialNumberString)) {
								p.setTitle(R.string.title_pref_devicesettings_devinfo_serial);
								setSerialText(p, val);
							} else if (uuid.equalsIgnoreCase(BleUuids.softwareRevisionString)) {
								p.setTitle(R.string.title_pref_devicesettings_devinfo_swrev);
								setSerialText(p, val);
							} else if (uuid.equalsIgnoreCase(BleUuids.modelNumberString)) {
								p.setTitle(R.string.title_pref_devicesettings_devinfo_model);
								p.setSummary(txt);
								modelPreference = p;
							} else {
								// Unknown UUIDs keep an empty title and are never added at the
								// check below, so findPreference stays null and they are logged
								// again on every update.
								AppLog.error("\u15a5", "onCharacteristicRead: UUID=" + uuid, null);
								AppLog.error("\u15a5", "onCharacteristicRead: val=" + MyService.bytesToHex(val), null);
								AppLog.error("\u15a5", "onCharacteristicRead: val=" + txt, null);
							}

							if (!TextUtils.isEmpty(p.getTitle())) {
								preferenceScreen.addPreference(p);
							}
						}
					}
					// modelPreference outlives each update, so the check runs again on every later
					// update. If the firmware value has not arrived yet, warnIfOlderFirmware does
					// nothing and the warning waits for a later update.
					if (modelPreference != null) {
						final CharSequence seq = modelPreference.getSummary();
						if (!TextUtils.isEmpty(seq)) {
							final String model = seq.toString().trim();
							if ("LYWSD02".contentEquals(model)) {
								// LYWSD02 is compared with 1_001_200_085 and LYWSD03MMC with
								// 1_000_000_109; other models get no warning.
								warnIfOlderFirmware(DeviceSettingsFragment.this, 1_001_200_085, R.string.warn_lywsd02_fw);
							} else if ("LYWSD03MMC".contentEquals(model)) {
								warnIfOlderFirmware(DeviceSettingsFragment.this, 1_000_000_109, R.string.warn_new_firmware);
							} else if (!"XMWSDJ04MMC".contentEquals(model)) {
								"MJWSD05MMC".contentEquals(model);
							}
						}
					}
				}
			}
		});
		// With services already known, no connect is made; LiveData delivers its current map to
		// the new observer once the view starts.
		if (!DeviceManager.getInstance().getDevice(mac).serviceFound) {
			progressDialog.show();
			DeviceManager.getInstance().getDevice(mac).connect();
		}
	}

	// The dialog is shown again by onViewCreated, so it goes with the view.
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		progressDialog.dismiss();
	}

	// Starts with an empty screen; entries are added as characteristics arrive
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String _rootKey) {
		androidx.preference.PreferenceManager pm = getPreferenceManager();
		FragmentActivity ctx = requireActivity();
		PreferenceScreen screen = pm.createPreferenceScreen(ctx);

		this.preferenceScreen = screen;
		setPreferenceScreen(screen);
	}

	public static void warnIfOlderFirmware(
			DeviceSettingsFragment _self,
			int _version,
			int _warning) {
		// Boolean.TRUE.equals treats a null result from isVersionOlderThan as not older. Calling
		// this again just sets the same icon and replaces the click listener.
		if (_self.firmwarePreference != null && Boolean.TRUE.equals(GattSession.isVersionOlderThan(_version, _self.firmwarePreference.getSummary()))) {
			_self.firmwarePreference.setIcon(R.drawable.ic_baseline_warning_24);
			_self.firmwarePreference.setOnPreferenceClickListener(preference -> {
				Dialogs.showMessage(_self.requireActivity(), _warning);
				return true;
			});
		}
	}

	/**
	 * A CharsetDecoder from newDecoder throws on malformed bytes instead of substituting them.
	 * Invalid UTF-8 therefore falls back to bytesToHex output with every ':' removed.
	 */
	public static void setSerialText(Preference p, byte[] val) {
		CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
		try {
			p.setSummary(utf8Decoder.decode(ByteBuffer.wrap(val)));
		} catch (CharacterCodingException x) {
			String serialString = MyService.bytesToHex(val).replaceAll(":", "");
			p.setSummary(serialString);
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu _menu, MenuInflater _inflater) {
		_inflater.inflate(R.menu.refresh, _menu);
	}

	/**
	 * Refresh shows the dialog and reconnects; the observer dismisses it on the next update with
	 * serviceFound set.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem _item) {
		if (_item.getItemId() == R.id.action_refresh) {
			progressDialog.show();
			DeviceManager.getInstance().getDevice(mac).connect();
			return true;
		} else {
			return false;
		}
	}
}
