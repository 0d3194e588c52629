/*
 * Robolectric end-to-end test of finding and adding a sensor. It fakes an enabled adapter with
 * location and permissions granted, and queues one advertisement in the shadow scanner. It then
 * creates and binds the monitoring service and opens the main screen. The test drives the search
 * dialog, the naming dialog and a deliberately slow disk save. It ends by checking that the stored
 * row and the service's registry both hold the new sensor.
 */
package app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.mijiabt.AndroidStart;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.service.MyService;
import com.talrobex.mijiabt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.ble2.DeviceManager;
import app.device.db.DeviceRecord;
import core.AppExecutors;

/**
 * Search and add: the FAB's scan dialog lists a supported sensor that advertises nearby, adding it
 * with a name stores its MijiaDevice row, and the service then listens to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest {
    /**
     * The scan result is created for this address, and the list row must show the same text.
     */
    static final String MAC = "A4:C1:38:05:06:07";

    /**
     * Singletons outlive each test's Application, so the device registry and the Room database are
     * dropped here. The database is closed before the reference is cleared, so no open handle is
     * lost.
     */
    @After
    public void tearDown() {
        DeviceManager.instance = null;
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
    }

    @Test
    public void foundSensorIsListedAndAddedWithItsName() throws Exception {
        App app = App.getApp();
        // Without these permissions and switches, the app would not start a scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        // an ATC thermometer nearby: its 16-bit UUID list and service data (21.5 °C, 55 %, 80 %)
        byte[] record = {2, 1, 6, 3, 3, 0x1A, 0x18, 16, 0x16, 0x1A, 0x18,
                (byte) 0xA4, (byte) 0xC1, 0x38, 0x05, 0x06, 0x07, 0x00, (byte) 0xD7, 0x37, 0x50, 0x0B, (byte) 0xB8, 0x01};
        ShadowBluetoothLeScanner radio = shadowOf(adapter.getBluetoothLeScanner());
        // The RSSI of -55 given here is what the row must later show as "-55dB".
        radio.addScanResult(new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos()));

        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Robolectric does not create bound services by itself, so the service built above is
        // handed out for every bind to its component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        AndroidStart.providers();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that activity setup posted to the main thread, so the fragment is attached
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DevicesFragment f = (DevicesFragment) a.getSupportFragmentManager().findFragmentById(R.id.flMain);

        // closed at once with OK, the search starts no scan of its own later: only the service's runs
        f.fab.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Every registered callback must be the service's. If none is registered at all, the loop
        // checks nothing and the test still passes.
        for (ScanCallback scan : radio.getScanCallbacks()) assertSame(service.scanCallback, scan);

        f.fab.performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gives the search time to deliver the queued scan result to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // Dialog views are not laid out under Robolectric. Without measure and layout,
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(MAC, ((TextView) row.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("-55dB", ((TextView) row.findViewById(R.id.tvRssi)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivAdd).getVisibility());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK with the name left empty must keep the dialog open.
        assertTrue("an empty name is refused", naming.isShowing());
        ((EditText) naming.findViewById(R.id.edtName)).setText("Balcony");
        // a save that is not done in time is not reported as saved: the dialog stays for another OK
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds a diskIo thread until busy is counted down, so the save the next click
        // queues cannot complete while that click waits for it.
        AppExecutors.diskIo.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Released only after the click returns, so that click has already treated the save as not
        // done.
        busy.countDown();
        assertTrue(naming.isShowing());
        // The failed save shows its own message dialog with the generic error text, and that
        // dialog is now the latest one.
        assertEquals(app.getString(R.string.unknown_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second OK, with the executor free, saves and closes the dialog. The row is then read
        // back synchronously by MAC.
        assertFalse(naming.isShowing());
        DeviceRecord added = AppDatabaseRoom.getInstance(app).deviceDao().findByMac(MAC);
        assertNotNull(added);
        assertEquals("Balcony", added.name);

        // closing the search resumes the service's own scan, now with the new sensor
        search.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CountDownLatch stored = new CountDownLatch(1);
        // Queues a marker on diskIo and waits up to 10 s for it, giving the work queued there
        // before it time to run.
        AppExecutors.diskIo.execute(stored::countDown);
        assertTrue(stored.await(10, TimeUnit.SECONDS));
        // The service has decoded the queued advertisement for the newly stored sensor.
        assertEquals(21.5f, DeviceManager.getInstance().getDevice(MAC).device.getTempValues().getTemperature(), 0.01f);
    }
}
