/*
 * Hooks an ITracker into the application so it hears every activity's lifecycle events.
 */
package ble.lock.connection;

import android.app.Application;

public final class ActivityTracker {

    public static void register(Application application, ITracker tracker) {
        application.registerActivityLifecycleCallbacks(tracker);
    }
}
