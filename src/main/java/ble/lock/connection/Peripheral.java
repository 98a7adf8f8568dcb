/*
 * Wraps a scanned BluetoothDevice; name and address are read from the device on each call, and
 * getDevice gives LockConnection its GATT target.
 */
package ble.lock.connection;

import android.bluetooth.BluetoothDevice;

public class Peripheral {

    private final BluetoothDevice device;

    public Peripheral(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }
}
