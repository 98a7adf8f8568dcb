/*
 * Carries the Key to be sent in one opening request.
 */
package ble.lock.sdk.api.operation;

import ble.lock.sdk.api.key.Key;

public class LockRequest {

    private final Key key;

    public LockRequest(Key key) {
        this.key = key;
    }

    public Key getKey() {
        return key;
    }
}
