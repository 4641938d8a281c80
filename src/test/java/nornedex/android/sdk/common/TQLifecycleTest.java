/*
 * Checks that TQApplication and TQLifecycleListener start and stop TQ from activity lifecycle and
 * memory-trim callbacks.
 */
package nornedex.android.sdk.common;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQTestCase;

public class TQLifecycleTest extends TQTestCase {

    @Test
    @Config(application = TQApplication.class)
    public void theApplicationStartsAfterLaunchOrBackgroundAndStopsAfterPauseOrStop() {
        TQApplication application = (TQApplication) activity.getApplication();
        controller.start();
        assertTrue(TQ.shared().isStarted());

        // UI_HIDDEN while the activity is resumed leaves TQ running; after pause, the same trim
        // level stops it.
        controller.resume();
        application.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        assertTrue(TQ.shared().isStarted());
        controller.pause();
        application.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        assertFalse(TQ.shared().isStarted());

        controller.stop().restart();
        assertTrue(TQ.shared().isStarted());

        // After an explicit TQ stop, restarting the activity is expected not to start TQ again.
        controller.resume().pause().stop();
        TQ.shared().stop();
        controller.restart();
        assertFalse(TQ.shared().isStarted());
    }

    @Test
    public void theListenerStartsOnBindAndStopsWhenTheUiIsHidden() {
        // The listener is built as a service and registered for activity callbacks. Binding starts
        // TQ, RUNNING_LOW leaves it running, UI_HIDDEN stops it, and starting an activity starts
        // it again.
        TQLifecycleListener listener = Robolectric.buildService(TQLifecycleListener.class).create().get();
        activity.getApplication().registerActivityLifecycleCallbacks(listener);

        listener.onBind(new Intent(activity, TQLifecycleListener.class));
        assertTrue(TQ.shared().isStarted());
        listener.onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        assertTrue(TQ.shared().isStarted());
        listener.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        assertFalse(TQ.shared().isStarted());

        controller.start();
        assertTrue(TQ.shared().isStarted());
    }
}
