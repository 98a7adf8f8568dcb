/*
 * Keeps one running flag per Module, indexed by ordinal; both accessors lock the class, so a flag
 * set on one thread is seen on others.
 */
package ble.lock.connection;

/** Which modules run in this process. */
public final class ModuleManager {

    public enum Module { BLE }

    private static final boolean[] running = new boolean[Module.values().length];

    public static synchronized void setRunning(Module module, boolean active) {
        running[module.ordinal()] = active;
    }

    public static synchronized boolean isRunning(Module module) {
        return running[module.ordinal()];
    }
}
