/*
 * Base of the operation listeners: every failure arrives as a LockException with its code.
 */
package ble.lock.sdk.api.operation;

import ble.lock.sdk.api.error.LockException;

public interface Listener {

    void onError(LockException exception);
}
