/*
 * Key bytes plus a mutable opening mode that starts at 0; isValid is false for a null or empty
 * array, so new byte[0] fails it.
 */
package ble.lock.sdk.api.key;

public class Key {

    private final byte[] data;
    private int openingMode;

    public Key(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getOpeningMode() {
        return openingMode;
    }

    public void setOpeningMode(int openingMode) {
        this.openingMode = openingMode;
    }

    public boolean isValid() {
        return data != null && data.length > 0;
    }
}
