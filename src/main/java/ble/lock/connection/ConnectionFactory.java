/*
 * Builds a LockConnection for a scanned peripheral, giving it the context it needs to open its own
 * GATT link.
 */
package ble.lock.connection;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

public final class ConnectionFactory {

    /** The link needs only the device; the service holds Bluetooth for the session. */
    public static LockConnection create(Context context, JustinBleService service, Peripheral peripheral) {
        return new LockConnection(context, peripheral);
    }
}
