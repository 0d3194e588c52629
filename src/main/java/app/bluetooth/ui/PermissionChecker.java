/*
 * Static checks that callers run before scanning. Each takes the context to test.
 */
package app.bluetooth.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.talrobex.mijiabt.App;

/**
 * What Bluetooth scanning needs besides the adapter: location services on, and from Android 12
 * the runtime permissions to scan and to connect.
 */
public final class PermissionChecker {
    public final Context context;

    private PermissionChecker(final Context context) {
        this.context = context;
    }

    /**
     * The instance is created on first access of this holder and is bound to App.getApp(), which
     * is set only in App.onCreate.
     */
    public static final class InstanceHolder {
        public static final PermissionChecker INSTANCE = new PermissionChecker(App.getApp());
    }

    public static boolean isLocationEnabled(final Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // From API 28 there is one location switch; earlier versions count either the GPS or the
        // network provider as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Below API 31 these permissions are not asked at runtime, so both checks return true there.
     */
    public static boolean canScanBluetooth(final Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canConnectBluetooth(final Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
}
