package com.talrobex.mijiabt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.work.impl.WorkManagerImpl;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.data.model.gson.GsonDb;
import com.talrobex.mijiabt.service.MyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.ble2.DeviceManager;
import app.device.db.DeviceRecord;

/** What Android does for the app before its first activity, service or receiver runs. */
public final class AndroidStart {
    /** Creates the manifest's content providers (WorkManager's initializer among them). */
    public static void providers() throws Exception {
        // WorkManager keeps its instance in a static that outlives one test's Application.
        WorkManagerImpl.setDelegate(null);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
    }

    /** The providers, and MyService as Android creates a bound service on BIND_AUTO_CREATE (Robolectric needs to be given it). */
    public static MyService boundService() throws Exception {
        providers();
        Application app = RuntimeEnvironment.getApplication();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        return service;
    }

    /** Stores the sensor and puts it in the service's registry with a reading, as a scan of its advert does. */
    public static BleDevice seen(DeviceRecord r, SensorReading reading) {
        r.gson = new GsonDb();
        AppDatabaseRoom.getInstance(RuntimeEnvironment.getApplication()).deviceDao().insertDevice(r);
        BleDevice device = new BleDevice(r);
        device.mergeTempValues(reading);
        device.updateLastSeen();
        DeviceManager.getInstance().getOrAddDevice(r.mac).device = device;
        return device;
    }

    /** The store's answer to a purchase of Pro, given by the test itself. */
    public static Intent proBought() {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro_version\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t\",\"purchaseTime\":1700000000000,\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** That answer, recorded by the test itself. */
    public static void buyPro() {
        assertTrue(BillingProcessor.newBillingProcessor(App.getApp(), null, null).handleActivityResult(32459, Activity.RESULT_OK, proBought()));
    }
}
