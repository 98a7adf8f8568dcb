/*
 * Opens a GATT link to one peripheral, finds the lock characteristic and turns its notifications
 * on by writing the client config descriptor. It then writes the opening mode byte followed by the
 * key bytes, and the first notification is taken as the answer. Every outcome goes through post,
 * which reports once on the main thread and closes the link before calling back. A 410 failure is
 * posted up front as the overall timeout, and close drops it when any other report comes first.
 */
package ble.lock.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import ble.lock.sdk.api.error.LockException;
import ble.lock.sdk.api.key.Key;

/** One GATT link to a lock: sends it the key and waits for its answer. */
public class LockConnection {

    public static final UUID SERVICE_UUID = UUID.fromString("b1e10c00-5e4f-4a6b-9c2d-7a3f00000001");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("b1e10c00-5e4f-4a6b-9c2d-7a3f00000002");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Peripheral peripheral;
    // Reports once, on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when nothing may be reported: before startOpening and after close.
     */
    private ConnectCallback callback;
    private BluetoothGatt gatt;

    public LockConnection(Context context, Peripheral peripheral) {
        this.context = context;
        this.peripheral = peripheral;
    }

    public void startOpening(final Key key, int seconds, ConnectCallback callback) {
        this.callback = callback;
        // The timeout is scheduled before connecting and computed in long, so seconds 10 gives
        // 10000 ms and large values don't overflow int.
        post(new LockException(410), true, null, seconds * 1000L);

        gatt = peripheral.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Any failed status, or a later disconnect, reports 400 at once with retry
                // allowed.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                    gatt.discoverServices();
                else
                    post(new LockException(400), true, null, 0);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
                BluetoothGattDescriptor config = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                // One null check covers a missing service, characteristic or descriptor, and this
                // 400 allows no retry.
                if (config == null) {
                    post(new LockException(400), false, null, 0);
                    return;
                }

                // The key follows once notifications are on.
                gatt.setCharacteristicNotification(characteristic, true);
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                byte[] data = key.getData();
                // Opening mode 5 and key {1, 2} give {5, 1, 2}; the byte cast keeps only the
                // mode's low 8 bits.
                byte[] value = new byte[data.length + 1];
                value[0] = (byte) key.getOpeningMode();
                System.arraycopy(data, 0, value, 1, data.length);

                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                characteristic.setValue(value);
                gatt.writeCharacteristic(characteristic);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Any notification counts as success, and its bytes are passed on unread.
                post(null, false, characteristic.getValue(), 0);
            }
        });
    }

    /** Ends without a report. */
    public void close() {
        callback = null;
        // Nulling the callback and dropping queued runnables stop the pending timeout and any
        // queued report from firing.
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void post(final LockException exception, final boolean allowRetry, final byte[] answer, long delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                ConnectCallback reported = callback;
                if (reported == null)
                    return;

                // Closing before the call means that a callback which starts a new opening on this
                // object is not undone by this cleanup.
                close();
                if (exception == null)
                    reported.onSuccess(new OpenResult(answer));
                else
                    reported.onFailure(exception, allowRetry);
            }
        }, delay);
    }
}
