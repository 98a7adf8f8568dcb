/*
 * Failure that carries a numeric code, also put in the message: code 400 reads "Lock error 400".
 */
package ble.lock.sdk.api.error;

public class LockException extends Exception {

    private final int code;

    public LockException(int code) {
        super("Lock error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
