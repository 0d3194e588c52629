/*
 * Groups thin static wrappers around LocationManager's GNSS hardware and location-enabled queries,
 * with a zero default-flags constant set in a static initializer.
 */
package app.location;

import android.annotation.SuppressLint;
import android.location.LocationManager;

import java.util.WeakHashMap;

public final class GnssInfo {

    public static final int DEFAULT_FLAGS;

    public static final class GnssCompat {
        /**
         * The lint API-level warning is suppressed, so callers must check the device's SDK version
         * before calling these methods.
         */
        @SuppressLint("NewApi")
        public static int getYearOfHardware(LocationManager locationManager) {
            return locationManager.getGnssYearOfHardware();
        }

        @SuppressLint("NewApi")
        public static String getHardwareModelName(LocationManager locationManager) {
            return locationManager.getGnssHardwareModelName();
        }

        @SuppressLint("NewApi")
        public static boolean isLocationEnabled(LocationManager locationManager) {
            return locationManager.isLocationEnabled();
        }

    }

    static {
        DEFAULT_FLAGS = 0;
        new WeakHashMap<>();
    }

}
