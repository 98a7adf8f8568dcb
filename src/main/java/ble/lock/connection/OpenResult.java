/*
 * Holds the bytes of the notification that ended an opening, exactly as received.
 */
package ble.lock.connection;

public class OpenResult {

    private final byte[] data;

    public OpenResult(byte[] data) {
        this.data = data;
    }

    /** The lock's answer. */
    public byte[] getData() {
        return data;
    }
}
