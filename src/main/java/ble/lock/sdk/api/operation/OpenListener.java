/*
 * Listener for an opening, given either an error code or the answer bytes.
 */
package ble.lock.sdk.api.operation;

public interface OpenListener extends Listener {

    /** The lock's answer to the key. */
    void onOpened(byte[] data);
}
