/*
 * Runs a Bluetooth LE scan filtered on LockConnection.SERVICE_UUID and hands the first matching
 * device to a one-shot ScanCallback, or null when the timeout fires first. startScan stores the
 * timeout and callback, and resume starts or restarts scanning with them. report clears the
 * callback before stopping, so later results or timeouts are dropped. stop cancels both the scan
 * and the pending timeout without reporting.
 */
package ble.lock.connection;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Collections;

/** Scans for the first device that advertises the lock's service. */
public class BleScanner {

    public interface ScanCallback {
        /** The lock found, or null when the scan ended without one. */
        void onScanResult(Peripheral peripheral);
    }

    private final BluetoothLeScanner leScanner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback callback;
    /**
     * Milliseconds, kept so resume can restart the scan with the same limit.
     */
    private long timeout;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            report(new Peripheral(result.getDevice()));
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        public void run() {
            report(null);
        }
    };

    public BleScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        leScanner = manager.getAdapter().getBluetoothLeScanner();
        if (leScanner == null)
            throw new IllegalStateException("Bluetooth is off");
    }

    public void startScan(long timeout, ScanCallback callback) {
        this.timeout = timeout;
        this.callback = callback;
        resume();
    }

    public void resume() {
        if (callback == null)
            return;

        // Stopping first clears the earlier timeout and scan, so a resume after 4 s of a 10 s scan
        // waits a full 10 s again.
        stop();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(LockConnection.SERVICE_UUID)).build();
        leScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), leCallback);
        handler.postDelayed(timeoutTask, timeout);
    }

    public void stop() {
        handler.removeCallbacks(timeoutTask);
        leScanner.stopScan(leCallback);
    }

    private void report(Peripheral peripheral) {
        // Taking and nulling the callback first makes the report one-shot: a second scan result or
        // the timeout then finds null.
        ScanCallback found = callback;
        callback = null;
        stop();
        if (found != null)
            found.onScanResult(peripheral);
    }
}
