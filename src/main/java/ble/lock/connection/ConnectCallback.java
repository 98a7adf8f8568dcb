/*
 * Outcome of one LockConnection attempt, reported at most once on the main thread.
 */
package ble.lock.connection;

import ble.lock.sdk.api.error.LockException;

public interface ConnectCallback {

    void onSuccess(OpenResult openResult);

    void onFailure(LockException exception, boolean allowRetry);
}
