/*
 * Shared Robolectric setup for the game tests. Before each test it resets the statics that Options
 * and Timer keep. After each test it cancels timers again, so none fires into the next test.
 * Subclasses call launch to build and start an Options activity, then call idle to run queued
 * main-thread work.
 */
package ralnevia.swifttaxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts a game activity as its launcher does and clears what Options keeps in statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    protected ActivityController<? extends Options> controller;
    protected Options options;

    @Before
    public void freshStart() {
        // Gives every media source a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Options.created = true;
        Timer.cancelAll();
    }

    @After
    public void stopTimers() {
        Timer.cancelAll();
    }

    protected Options launch(Class<? extends Options> start) {
        controller = Robolectric.buildActivity(start).setup();
        // Runs 250 ms of main-looper time so the work posted during startup has run before the
        // activity is read.
        idle(250);
        options = controller.get();
        return options;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
