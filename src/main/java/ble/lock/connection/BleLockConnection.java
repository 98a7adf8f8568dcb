/*
 * Drives one attempt to open a lock over Bluetooth Low Energy. connect binds the BLE service,
 * marks the BLE module as running, arms a 10-second timeout and starts a scan; the first
 * peripheral found gets the request's key and an opening attempt. Results reach the caller's
 * listener on the main thread through notifyResumed, notifyOpened and notifyError. Both final
 * paths end in cleanup, which unbinds the service, clears the running flag, drops pending handler
 * work and stops the scanner. The running flag held by ModuleManager is the shared gate: later
 * callbacks check isRunning and do nothing once cleanup has cleared it.
 */
package ble.lock.connection;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import ble.lock.sdk.api.config.LockConfig;
import ble.lock.sdk.api.error.LockException;
import ble.lock.sdk.api.key.Key;
import ble.lock.sdk.api.operation.Listener;
import ble.lock.sdk.api.operation.LockRequest;
import ble.lock.sdk.api.operation.OpenListener;
import ble.lock.sdk.api.operation.ResumeListener;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleLockConnection {

    public Logger logger = LoggerFactory.getLogger(BleLockConnection.class);
    public Listener listener;
    /**
     * Main-looper handler created by each connect. It carries the timeout and every listener
     * callback, so cancelTimeout also drops any notification still queued on it.
     */
    public Handler handler;
    public LockRequest request;
    public JustinBleService bleService;
    public Context context;
    /**
     * Attempts left for connectPeripheral on retryable failures; each connect resets it to 3.
     */
    public int retryCount;
    /**
     * Used by startScanning when connect gets a null config; its opening mode is 0.
     */
    public LockConfig defaultConfig;
    public BleScanner scanner;
    public LockConnection connection;

    public BleLockConnection(final Context context) throws LockException {
        LockConfig.Builder builder = new LockConfig.Builder();
        builder.setOpeningMode(0);
        this.defaultConfig = builder.build();
        this.context = context;

        // Lifecycle callbacks are only registered through an already bound service
        if (bleService != null) {
            Application application = bleService.getApplication();
            if (application != null) {
                // Unbinds and forgets the service when an activity is destroyed, and stops or
                // resumes any existing scanner as an activity pauses or resumes.
                ITracker tracker = new ITracker() {
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        context.unbindService(mServiceConnection);
                        bleService = null;
                    }
                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (scanner != null)
                            scanner.stop();
                    }
                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (scanner != null)
                            scanner.resume();
                    }
                };

                ActivityTracker.register(application, tracker);
            }
        }

        // If either Bluetooth permission is missing, construction fails with LockException 404.
        if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) ||
                PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
            throw new LockException(404);
        }
    }

    public void connect(LockRequest request,
                        Listener listener,
                        LockConfig config) {
        logger.debug("<START>");

        // Refused to this caller's listener; the running session goes on.
        if (isRunning()) {
            // A fresh Handler is used because this.handler belongs to the session already running;
            // posting keeps this error asynchronous like the other callbacks.
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onError(new LockException(401));
                    }
                }
            });
            return;
        }

        Intent gattServiceIntent = new Intent(context, JustinBleService.class);
        // Binding completes later: bleService is filled in only by
        // mServiceConnection.onServiceConnected.
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        this.listener = listener;
        this.request = request;
        this.handler = new Handler(context.getMainLooper());

        synchronized (this) {
            // Registers this connection as active module
            setBleActive(true);

            // Preliminary permissions check before starting logic
            if (!checkLocationPermission()) {
                // checkLocationPermission has already queued notifyError, whose cleanup clears the
                // running flag set above; no timeout has been armed at this point.
                return;
            }

            // The timeout counts from here regardless of scan progress, and only cancelTimeout,
            // run by cleanup, removes it.
            final int timeout = 10000;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.debug("Fired timeout of " + timeout);
                    notifyError(new LockException(410));
                }
            }, timeout);

            this.retryCount = 3;
            try {
                startScanning(config);
            } catch (LockException e) {
                notifyError(e);
            } catch (Exception e) {
                // Any other failure in scanner setup is reported as 400, so the listener still
                // gets an error and cleanup still runs.
                notifyError(new LockException(400));
            }
        }
    }

    /**
     * Checks only when PermissionUtil says location is required. On API 29 and later fine location
     * is needed (504 if missing), on older versions coarse location (501). Returns false after
     * queueing the error, so connect stops.
     */
    public final boolean checkLocationPermission() {
        if (PermissionUtil.isLocationPermissionRequired(context)) {
            int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    : context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                notifyError(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new LockException(504)
                        : new LockException(501));
                return false;
            }
        }

        return true;
    }

    public final void setBleActive(boolean active) {
        ModuleManager.setRunning(ModuleManager.Module.BLE, active);
    }

    /**
     * The finally runs cleanup and closes the latest connection even if onError throws. Needs
     * handler to be set, which connect does before any path reaches here.
     */
    public final void notifyError(final LockException exception) {
        logger.error(exception.getLocalizedMessage());
        this.handler.post(new Runnable() {
            public void run() {
                try {
                    if (listener != null) {
                        listener.onError(exception);
                    }
                } finally {
                    cleanup();
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }

    /**
     * Sent once a peripheral is found, before the key is validated; only a ResumeListener hears
     * it.
     */
    public final void notifyResumed() {
        if (!isRunning())
            return;

        this.handler.post(new Runnable() {
            public void run() {
                if (listener instanceof ResumeListener) {
                    ((ResumeListener) listener).onResumed();
                }

            }
        });
    }

    /**
     * cleanup runs before posting, so the running flag and the timeout are already gone when the
     * callback lands. The listener is then nulled, so a later notifyError finds no listener to
     * call.
     */
    public final void notifyOpened(final OpenResult result) {
        if (!isRunning())
            return;

        cleanup();

        this.handler.post(new Runnable() {
            public void run() {
                if (listener != null) {

                    if (listener instanceof OpenListener) {
                        ((OpenListener) listener).onOpened(result.getData());
                    }

                    listener = null;
                }
            }
        });
    }

    /**
     * onServiceConnected stores the service taken from the binder. If its setup check returns
     * false, it logs an error but keeps the reference.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((JustinBleService.c_2) iBinder).a();
            if (!bleService.r()) {
                logger.error("Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    /**
     * A null token removes every pending callback and message on the handler, not only the
     * timeout.
     */
    public final void cancelTimeout() {
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Scans for up to 10000 ms. The callback gets the found peripheral, or null when the window
     * ends empty, which becomes error 410. Each call replaces the previous scanner.
     */
    public final void startScanning(final LockConfig config) throws LockException {
        logger.debug("<EXECUTE_SCANNING>");

        this.scanner = new BleScanner(context);
        this.scanner.startScan(10000, new BleScanner.ScanCallback() {
            @Override
            public void onScanResult(final Peripheral peripheral) {
                if (peripheral != null) {
                    logger.debug(String.format("Success called with peripheral: %s - Address: %s", peripheral.getName(), peripheral.getAddress()));

                    notifyResumed();

                    Key key = request.getKey();
                    // A null config falls back to defaultConfig, so the key gets opening mode 0.
                    KeyUtil.applyOpeningMode(key, (config == null ? defaultConfig : config).getOpeningMode());

                    // A missing or invalid key ends the session with 402 without connecting.
                    if (key == null || !key.isValid()) {
                        logger.error("Provided key is not valid");
                        notifyError(new LockException(402));
                        return;
                    }

                    connectPeripheral(context, peripheral, key);
                } else {
                    logger.debug("Timeout reached with no locks found");

                    notifyError(new LockException(410));
                }
            }
        });
    }

    /**
     * The isRunning check makes a call arriving after cleanup, such as a retry after the timeout
     * fired, return at once.
     */
    public final void connectPeripheral(final Context _context,
                                        final Peripheral peripheral,
                                        final Key key) {
        // If not in running status interrupt method
        if (!isRunning()) {
            logger.debug("Executed executeConnectPeripheral when Running = false");
            return;
        }

        logger.debug("<CONNECTING> - " + peripheral.getAddress());

        // Each attempt creates a new connection and replaces the field, so notifyError closes only
        // the latest one.
        connection = ConnectionFactory.create(_context, bleService, peripheral);
        connection.startOpening(key, 3, new ConnectCallback() {
            @Override
            public void onSuccess(final OpenResult openResult) {
                // 3 - retryCount counts the retries used so far, for example 0 when the first
                // attempt succeeds.
                logger.debug("Success startOpening with numberOfRetries: " + (3-retryCount));
                notifyOpened(openResult);
            }

            @Override
            public void onFailure(final LockException exception, final boolean allowRetry) {
                logger.debug("Error startOpening onFailure numberOfRetries: " + (3-retryCount));

                // A non-retryable failure ends the session at once, whatever retries remain.
                if (!allowRetry) {
                    notifyError(exception);
                    return;
                }

                --retryCount;
                // With scanner cleared, cleanup no longer calls stop on the scanner that found
                // this peripheral.
                scanner = null;

                // Example: three retryable failures take retryCount from 3 to 2, then 1, then 0.
                // connectPeripheral therefore runs three times, and the third failure is reported.
                if (retryCount > 0) {
                    logger.warn("Retrying connection with previous lock...");
                    connectPeripheral(_context, peripheral, key);
                } else {
                    notifyError(exception);
                }
            }
        });
    }

    /**
     * bleService.m() is called only while the reference is still set, before the unbind drops it.
     * Clearing the flag makes isRunning false, so pending scan and connect callbacks return early.
     */
    public final void cleanup() {
        logger.debug("finishExecutionTasks");

        if (bleService != null)
            bleService.m();

        // unbindService throws IllegalArgumentException when the connection is not bound, as after
        // onActivityDestroyed or a repeated cleanup. It is logged, and bleService is cleared
        // either way.
        try {
            context.unbindService(mServiceConnection);
        } catch (RuntimeException e) {
            logger.debug("Service not registered");
        } finally {
            bleService = null;
        }

        setBleActive(false);
        cancelTimeout();

        if (scanner != null)
            scanner.stop();
    }

    /**
     * The running state lives in ModuleManager under the BLE module, not in a field of this
     * object.
     */
    public final boolean isRunning() {
        return ModuleManager.isRunning(ModuleManager.Module.BLE);
    }
}
