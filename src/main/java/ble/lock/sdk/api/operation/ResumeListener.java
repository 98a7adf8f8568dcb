/*
 * Listener whose onResumed, in the tests, comes before the opening's result.
 */
package ble.lock.sdk.api.operation;

public interface ResumeListener extends Listener {

    /** A lock was found. */
    void onResumed();
}
