// Stand-in for an outside SDK's Bluetooth LE service, which can't be had here.
package com.saltosystems.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class JustinBleService extends Service {

    private final IBinder binder = new c_2();
    private BluetoothAdapter adapter;

    public class c_2 extends Binder {
        public JustinBleService a() {
            return JustinBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean r() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public void m() {
        adapter = null;
    }
}
