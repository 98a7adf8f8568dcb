/*
 * Decides from the running API level alone whether location permission must be asked for; level 23
 * or higher gives true.
 */
package ble.lock.connection;

import android.content.Context;
import android.os.Build;

public final class PermissionUtil {

    /** Bluetooth LE scans need a location permission from Android 6 on. */
    public static boolean isLocationPermissionRequired(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
