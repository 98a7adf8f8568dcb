/*
 * Drives BleLockConnection under Robolectric with shadowed Bluetooth, granted permissions and a
 * bound JustinBleService, recording every listener call in order. connect starts an opening, and
 * open also feeds the scan the fake lock and scripts how its GATT link behaves. idle advances the
 * main looper so that delayed timeouts fire. Tests then check the recorded order, whether the
 * connection still runs, the unbinding and the number of GATT links.
 */
package ble.lock.connection;

import static android.Manifest.permission.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.ComponentName;
import android.os.Looper;

import ble.lock.sdk.api.config.LockConfig;
import ble.lock.sdk.api.error.LockException;
import ble.lock.sdk.api.key.Key;
import ble.lock.sdk.api.operation.*;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BleLockConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    private final BluetoothDevice lock = adapter.getRemoteDevice("00:11:22:33:AA:BB");
    private final Recorder listener = new Recorder();
    private BleLockConnection connection;
    private BluetoothGattCharacteristic characteristic;

    /**
     * Records codes as Integer and answers as String, so one list holds both, for example
     * "resumed" then 400.
     */
    static class Recorder extends ArrayList<Object> implements OpenListener, ResumeListener {
        public void onError(LockException exception) {
            add(exception.getCode());
        }

        public void onOpened(byte[] data) {
            add(new String(data));
        }

        public void onResumed() {
            add("resumed");
        }
    }

    @Before
    public void setUp() throws LockException {
        shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_FINE_LOCATION);
        // Binding JustinBleService's component name to a real service binder lets a bindService
        // call for it connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JustinBleService.class),
                Robolectric.setupService(JustinBleService.class).onBind(null));
        connection = new BleLockConnection(app);
    }

    @After
    public void tearDown() {
        connection.cleanup();
    }

    private void idle(long seconds) {
        // Runs main-looper tasks due within the given time, so idle(0) runs only what is due now
        // and delayed timeouts need a longer idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void connect(Recorder recorder, byte[] key, LockConfig config) {
        connection.connect(new LockRequest(new Key(key)), recorder, config);
        idle(0);
    }

    /** Lets the scan find the lock, whose GATT link connects or fails. */
    private void open(byte[] key, LockConfig config, boolean connects, UUID serviceUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, 0);
        characteristic = new BluetoothGattCharacteristic(LockConnection.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(LockConnection.CLIENT_CONFIG_UUID, 0));
        service.addCharacteristic(characteristic);
        // Runs on each connectGatt: the service is made discoverable, then the link either
        // connects or reports status 133 disconnected, which LockConnection turns into a retryable
        // 400.
        shadowOf(lock).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            if (connects)
                shadowOf(gatt).notifyConnection(lock.getAddress());
            else
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        });
        connect(listener, key, config);
        // The list is copied because reporting a result stops the scan, which changes the
        // scanner's callback list during the loop; calling the callback directly bypasses the
        // service filter.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(lock, null, -50, 0));
        idle(0);
    }

    @Test
    public void constructionNeedsBothBluetoothPermissions() {
        shadowOf(app).denyPermissions(BLUETOOTH_ADMIN);
        // Without BLUETOOTH_ADMIN the constructor throws, with code 404.
        assertEquals(404, assertThrows(LockException.class, () -> new BleLockConnection(app)).getCode());
    }

    @Test
    public void opensLockWithConfigOpeningModeAndKey() {
        open(new byte[] {1, 2}, new LockConfig.Builder().setOpeningMode(5).build(), true, LockConnection.SERVICE_UUID);
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        // Mode 5 from the config comes first, then key bytes 1 and 2.
        assertArrayEquals(new byte[] {5, 1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        characteristic.setValue("OPEN".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        // Idling 20 s after the answer shows that no late 410 follows it.
        idle(20);
        assertEquals(asList("resumed", "OPEN"), listener);
        assertFalse(connection.isRunning());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection.mServiceConnection));
    }

    @Test
    public void cleanupStopsRunningOpening() {
        connect(listener, new byte[] {1}, null);
        assertTrue(connection.isRunning());
        connection.cleanup();
        idle(20);
        assertFalse(connection.isRunning());
        // cleanup leaves no scan registered and reports nothing, even after 20 s.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection.mServiceConnection));
        assertEquals(asList(), listener);
    }

    @Test
    public void secondOpeningIsRefusedAndFirstGoesOnUntilNoLockIsFound() {
        Recorder refused = new Recorder();
        connect(listener, new byte[] {1}, null);
        connect(refused, new byte[] {1}, null);
        // A second request while one runs is refused at once with 401.
        assertEquals(asList(401), refused);
        idle(10);
        // No lock appears within 10 s, so the first request gets only 410, with no "resumed".
        assertEquals(asList(410), listener);
        assertFalse(connection.isRunning());
    }

    @Test
    public void missingFineLocationIsReported() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        connect(listener, new byte[] {1}, null);
        // Without fine location the request fails at once with 504 and does not run.
        assertEquals(asList(504), listener);
        assertFalse(connection.isRunning());
    }

    @Test
    public void invalidKeyIsReported() {
        open(new byte[0], null, true, LockConnection.SERVICE_UUID);
        // The lock is found first, then the empty key, for which Key.isValid is false, is reported
        // as 402.
        assertEquals(asList("resumed", 402), listener);
    }

    @Test
    public void failuresAreRetriedOnlyWhenAllowed() {
        open(new byte[] {1}, null, true, UUID.randomUUID());
        // A random service UUID leaves discovery without the lock characteristic, which gives a
        // 400 with no retry and so only one link.
        assertEquals(1, shadowOf(lock).getBluetoothGatts().size());
        open(new byte[] {1}, null, false, LockConnection.SERVICE_UUID);
        // A failed connection allows retry, so three more links are made, yet the request records
        // one "resumed" and one 400.
        assertEquals(4, shadowOf(lock).getBluetoothGatts().size());
        assertEquals(asList("resumed", 400, "resumed", 400), listener);
    }

    @Test
    public void unansweredKeyTimesOutOnEachAttempt() {
        open(new byte[] {1}, null, true, LockConnection.SERVICE_UUID);
        // Without a config the mode byte is 0, ahead of key byte 1.
        assertArrayEquals(new byte[] {0, 1}, shadowOf(shadowOf(lock).getBluetoothGatts().get(0)).getLatestWrittenBytes());
        idle(9);
        // Within 9 s each unanswered attempt times out, making three links in all, and only one
        // 410 is reported.
        assertEquals(3, shadowOf(lock).getBluetoothGatts().size());
        assertEquals(asList("resumed", 410), listener);
    }

    @Test
    public void trackerFollowsActivityLifecycle() {
        ActivityTracker.register(app, new ITracker() {
            public void onActivityResumed(Activity activity) {
                listener.onResumed();
            }

            public void onActivityPaused(Activity activity) {
                listener.add("paused");
            }

            public void onActivityDestroyed(Activity activity) {
                listener.add("destroyed");
            }
        });
        // setup runs create, start and resume; only resume, pause and destroy are recorded, since
        // the other events have empty defaults.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals(asList("resumed", "paused", "destroyed"), listener);
    }
}
