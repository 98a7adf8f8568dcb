/*
 * Empty default bodies mean created, started, stopped and save-instance-state events are dropped.
 * An implementation registered through ActivityTracker must still supply onActivityResumed,
 * onActivityPaused and onActivityDestroyed, as the test's tracker does.
 */
package ble.lock.connection;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Activity lifecycle callbacks in which only resume, pause and destroy are left to implement. */
public interface ITracker extends Application.ActivityLifecycleCallbacks {

    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    default void onActivityStarted(Activity activity) {
    }

    @Override
    default void onActivityStopped(Activity activity) {
    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
