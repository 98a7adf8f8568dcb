/*
 * Sets a key's opening mode, doing nothing when the key is null.
 */
package ble.lock.connection;

import ble.lock.sdk.api.key.Key;

public final class KeyUtil {

    public static void applyOpeningMode(Key key, int openingMode) {
        if (key != null)
            key.setOpeningMode(openingMode);
    }
}
