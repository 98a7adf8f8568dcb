/*
 * Immutable opening settings made through Builder; an opening mode that is never set stays 0, the
 * builder field's default, and each build gives a new config.
 */
package ble.lock.sdk.api.config;

public class LockConfig {

    private final int openingMode;

    private LockConfig(int openingMode) {
        this.openingMode = openingMode;
    }

    public int getOpeningMode() {
        return openingMode;
    }

    public static class Builder {

        private int openingMode;

        public Builder setOpeningMode(int openingMode) {
            this.openingMode = openingMode;
            return this;
        }

        public LockConfig build() {
            return new LockConfig(openingMode);
        }
    }
}
