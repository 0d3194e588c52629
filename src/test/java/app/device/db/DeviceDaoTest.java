/*
 * Checks the device table through the same singleton database and DAO that the app uses. It stores
 * a row, reads it back and edits it, then deletes it. It also checks that the live device list
 * emits once for the empty table and once more after an insert. After each test the database is
 * closed and its static is cleared.
 */
package app.device.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The MijiaDevice table through AppDatabaseRoom.getInstance(..).deviceDao(), as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDaoTest {
    /**
     * JUnit makes a new instance for each test method, so each test takes the DAO only after the
     * previous test's teardown has run.
     */
    private final DeviceDao dao = AppDatabaseRoom.getInstance(App.getApp()).deviceDao();

    @After
    public void closeDatabase() {
        AppDatabaseRoom.INSTANCE.close();
        AppDatabaseRoom.INSTANCE = null;
    }

    private static DeviceRecord record(String mac, String name) {
        DeviceRecord r = new DeviceRecord();
        r.mac = mac;
        r.name = name;
        r.gson = new GsonDb();
        return r;
    }

    @Test
    public void insertFindUpdateDelete() {
        // The row is stored with a lowercase MAC and looked up with uppercase, so findByMac must
        // match whatever the case.
        DeviceRecord r = record("a4:c1:38:00:00:01", "Kitchen");
        r.offsetTemp = -1.5f;
        r.gson.bindKey = "00112233445566778899aabbccddeeff";
        dao.insertDevice(r);

        DeviceRecord found = dao.findByMac("A4:C1:38:00:00:01");
        assertEquals("Kitchen", found.name);
        assertEquals(-1.5f, found.getOffsetTemp(), 0f);
        // The bind key survives the round trip through the gson column, which
        // GsonDbConverter.fromString reads back.
        assertEquals("00112233445566778899aabbccddeeff", found.gson.bindKey);

        found.name = "Bedroom";
        found.offsetHum = 2f;
        dao.updateDevice(found);
        DeviceRecord updated = dao.findByMac("A4:C1:38:00:00:01");
        assertEquals("Bedroom", updated.name);
        assertEquals(2f, updated.getOffsetHum(), 0f);
        // Still one row: updateDevice changed the existing record and did not add a new one.
        assertEquals(1, dao.getAll().size());

        // deleteByMac returns the number of rows removed, 1 here.
        assertEquals(1, dao.deleteByMac("A4:C1:38:00:00:01"));
        assertNull(dao.findByMac("A4:C1:38:00:00:01"));
    }

    /** Room computes the list on its query executor and posts it to the main thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of about 10 ms, roughly 5 seconds, and it stops as soon as the
        // condition holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void liveListSeesNewRow() throws InterruptedException {
        List<List<DeviceRecord>> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner; the first list it receives is the empty table.
        dao.getTracker().observeForever(seen::add);
        idleUntil(() -> seen.size() == 1);
        dao.insertDevice(record("A4:C1:38:00:00:02", "Garden"));
        idleUntil(() -> seen.size() == 2);

        assertEquals(0, seen.get(0).size());
        assertEquals(1, seen.get(1).size());
        assertEquals("Garden", seen.get(1).get(0).name);
        // deviceId was not set before the insert, so a positive value shows the database generated
        // it.
        assertTrue(seen.get(1).get(0).deviceId > 0);
    }
}
