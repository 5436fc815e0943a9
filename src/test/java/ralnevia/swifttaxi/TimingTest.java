/*
 * Tests the timing layer on its own: Work counting ticks for a TimedWorkListener, Timer order,
 * pausing and restarting, and the Stopwatch that counts game seconds. Timer tests sleep in real
 * time and collect fired names in a thread-safe list, because callbacks arrive off the test
 * thread.
 */
package ralnevia.swifttaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TimingTest extends GameTestCase {
    /** Counts the calls of each callback: starting, work, ended. */
    static class Calls implements TimedWorkListener {
        final int[] count = new int[3];
        public void workStarting() { count[0]++; }
        public void doWork() { count[1]++; }
        public void workEnded() { count[2]++; }
    }

    @Test
    public void workEndsOnItsLastTickOrRunsUntilCancelled() {
        // A Work of 3 ticks calls workStarting once, doWork on every tick, and workEnded on the
        // last tick, where timerExpired returns false.
        Calls calls = new Calls();
        Work work = new Work(calls, 3);
        assertTrue(work.timerExpired(null));
        assertTrue(work.timerExpired(null));
        assertFalse(work.timerExpired(null));
        assertEquals(1, calls.count[0]);
        assertEquals(3, calls.count[1]);
        assertEquals(1, calls.count[2]);

        Calls endless = new Calls();
        // A max of -1 never ends: every tick returns true and workEnded is never called.
        Work forever = new Work(endless, -1);
        for (int i = 0; i < 50; i++) {
            assertTrue(forever.timerExpired(null));
        }
        assertEquals(1, endless.count[0]);
        assertEquals(0, endless.count[2]);

        // addWork derives max from duration over interval, 5000 / 200 = 25 ticks; a zero duration
        // gives -1, so that work runs until cancelled.
        TimedWork countdown = TimedWork.addWork(new Calls(), 5000, 200);
        assertEquals(25, ((Work) countdown.timer.getTimeOut()).max);
        assertEquals(-1, ((Work) TimedWork.addWork(new Calls(), 0, 100).timer.getTimeOut()).max);
    }

    private static Timer record(List<Object> fired, long millis, Object name) {
        // The callback returns the negation of add, which is always true for a list, so each timer
        // fires once and does not repeat.
        return new Timer(millis, user -> !fired.add(user), name);
    }

    @Test
    public void timersFireInExpiryOrderAndCancelledOnesNot() throws InterruptedException {
        List<Object> fired = new CopyOnWriteArrayList<>();
        // Created out of order, the timers fire by expiry time, and the one cancelled at 150 ms
        // never fires.
        record(fired, 300, "third");
        record(fired, 100, "first");
        record(fired, 150, "cancelled").cancel();
        record(fired, 200, "second");
        Thread.sleep(800);
        assertEquals(List.of("first", "second", "third"), fired);
    }

    @Test
    public void pausedTimersWaitUntilUnpaused() throws InterruptedException {
        List<Object> fired = new CopyOnWriteArrayList<>();
        // While paused, a 50 ms timer stays unfired for 300 ms, then fires after unpause.
        Timer.pause();
        record(fired, 50, "tick");
        Thread.sleep(300);
        assertTrue(fired.isEmpty());
        Timer.unpause();
        Thread.sleep(300);
        assertEquals(List.of("tick"), fired);
    }

    @Test
    public void restartPutsATimerBackWhetherItIsWaitingOrDone() throws InterruptedException {
        List<Object> fired = new CopyOnWriteArrayList<>();
        Timer timer = record(fired, 200, "restarted");
        // Restarting at 100 ms of a 200 ms wait sets the wait again, and the timer still fires
        // only once.
        Thread.sleep(100);
        timer.restart();
        Thread.sleep(500);
        assertEquals(List.of("restarted"), fired);
        // with no timer left the timer thread has ended; a restart starts it again
        timer.restart();
        Thread.sleep(500);
        assertEquals(List.of("restarted", "restarted"), fired);
    }

    @Test
    public void stopwatchCountsOnlyWhileStarted() throws Exception {
        Stopwatch watch = new Stopwatch(new View(RuntimeEnvironment.getApplication()), new Point());
        watch.reset();
        watch.start();
        // Backdating lastUpdate acts as elapsed time: 2000 ms becomes 2 seconds on doWork.
        watch.lastUpdate -= 2000;
        watch.doWork();
        assertEquals(2, watch.seconds);
        // a pause counts the time since the last update, a second pause adds none
        watch.lastUpdate -= 1500;
        // 1500 ms counted at the pause takes the seconds from 2 to 3.
        watch.pause();
        assertEquals(3, watch.seconds);
        watch.lastUpdate -= 3000;
        watch.pause();
        watch.doWork();
        assertEquals(3, watch.seconds);
        // start resets the reference time, so the 3000 ms backdated while paused is never counted;
        // only the next 1000 ms is, giving 4.
        watch.start();
        watch.lastUpdate -= 1000;
        watch.doWork();
        assertEquals(4, watch.seconds);

        watch.reset();
        assertEquals(0, watch.seconds);
        assertNull(watch.work);
        watch.start();
        assertNotNull(watch.work);
        // taking off more than was counted goes back to zero and the clock keeps ticking
        watch.add(-10);
        assertEquals(0, watch.seconds);
        watch.lastUpdate -= 1000;
        // The work that start created ticks on its own, so within 300 ms it counts the backdated
        // second.
        Thread.sleep(300);
        assertEquals(1, watch.seconds);
    }
}
