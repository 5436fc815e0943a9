/*
 * Exercises a game in progress: the level-one layout, sliding tiles by touch and trackball, the
 * taxi following roads, crashing, speeding up, carrying passengers, clearing a level, and game
 * over with its score. Each test starts a trial launch and New Game. Most tests end the countdown
 * and cancel timers, so the taxi is stepped by direct workEnded and doWork calls rather than by
 * real time. Cells are track[row][col], with 1 to 4 for tiles and 0 and 5 for the border.
 */
package ralnevia.swifttaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.webkit.WebView;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import ralnevia.taxirun.trial.R;

public class PlayTest extends GameTestCase {
    /**
     * Top-left corners of the eight objective slots in objs order, two on each side of the board.
     */
    static final int[][] SLOT_BOXES = {{60, 10}, {235, 10}, {10, 60}, {285, 60}, {10, 235}, {285, 235}, {60, 285}, {235, 285}};

    private Play play;

    private void newGame() {
        launch(ralnevia.taxirun.trial.Options.class);
        options.findViewById(R.id.NewGame).performClick();
        play = Options.play;
    }

    /** Ends the start countdown as its last tick does, then stops the timer thread's ticks. */
    private void endCountdown() {
        // Cancelling the countdown's own timer first keeps it from ticking again after the manual
        // end.
        play.taxi.delay.timer.timer.cancel();
        play.taxi.delay.workEnded();
        // With no timers left, every taxi move is made by the test.
        Timer.cancelAll();
    }

    private void touch(int action, float x, float y) {
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void lay(int row, int col, int road) throws Exception {
        play.track[row][col] = play.makeTrack(road);
    }

    /** Puts the taxi on (row, col), on the given road and facing, and lands its move into the next cell. */
    private void driveFrom(int row, int col, int facing, int road) throws Exception {
        lay(row, col, road);
        play.taxi.row = row;
        play.taxi.col = col;
        play.taxi.facing = facing;
        assertFalse(play.taxi.computeRotationCenter());
        play.taxi.workEnded();
    }

    private int[] taxiCell() {
        return new int[] {play.taxi.row, play.taxi.col, play.taxi.facing};
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, giving five seconds for work done off the test
        // thread.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Swaps the objective of that kind and colour into the slot, then calls start to lay the game
     * out again with the new order.
     */
    private void placeObjective(int slot, boolean house, int color) {
        for (int i = 0; i < 8; i++) {
            Objective o = play.objs[i];
            if (o.house == house && o.color == color) {
                play.objs[i] = play.objs[slot];
                play.objs[slot] = o;
            }
        }
        play.start();
    }

    @Test
    public void newGameLaysLevelOneAndCountsDownBeforeDriving() {
        newGame();
        assertEquals(1, Options.switcher.getDisplayedChild());
        assertEquals(4, play.tire.size());
        assertEquals(0, play.level);
        assertEquals(0, play.count);
        // The 15 tiles of level one must be a permutation of Play.board[0], compared sorted, with
        // the hole at row 4, column 4.
        int[] tiles = new int[15];
        for (int i = 0; i < 15; i++) {
            tiles[i] = play.track[i / 4 + 1][i % 4 + 1].num;
        }
        int[] layout = Play.board[0].clone();
        Arrays.sort(tiles);
        Arrays.sort(layout);
        assertArrayEquals(layout, tiles);
        assertNull(play.track[4][4]);
        assertEquals(4, play.emptyX);
        assertEquals(4, play.emptyY);
        for (int i = 0; i < 8; i++) {
            Rect box = play.objs[i].drawable.getBounds();
            assertArrayEquals(SLOT_BOXES[i], new int[] {box.left, box.top});
            assertFalse(play.objs[i].gone);
        }
        // During the countdown the taxi has a delay but no move timer, and the stopwatch is
        // paused; ending the countdown swaps all three.
        assertNotNull(play.taxi.delay);
        assertNull(play.taxi.timer);
        assertTrue(play.stopwatch.paused);

        endCountdown();
        assertNull(play.taxi.delay);
        assertNotNull(play.taxi.timer);
        assertFalse(play.stopwatch.paused);
        assertNotNull(play.stopwatch.work);
    }

    @Test
    public void dragSlidesTilesTowardTheHoleWithTheTaxiOnThem() {
        newGame();
        Timer.cancelAll();
        // The hole is at (4,4). The taxi is put on the tile at (4,3) so it rides that tile as it
        // slides.
        Play.Track second = play.track[4][2], third = play.track[4][3];
        play.taxi.row = 4;
        play.taxi.col = 3;
        Rect box = play.taxi.drawable.copyBounds();
        int centerX = play.taxi.center.x;
        float posX = play.taxi.posx;

        // Pressing at x 135 selects track[4][2]. Dragging 40 px right pushes it and the tile
        // between it and the hole one cell along. The hole moves to column 2, and the taxi moves
        // with its tile to column 4 and 50 px right.
        touch(MotionEvent.ACTION_DOWN, 135, 235);
        assertTrue(second.selected);
        touch(MotionEvent.ACTION_MOVE, 175, 235);
        assertNull(play.track[4][2]);
        assertSame(second, play.track[4][3]);
        assertSame(third, play.track[4][4]);
        assertEquals(2, play.emptyX);
        assertEquals(4, play.taxi.col);
        assertEquals(box.left + 50, play.taxi.drawable.getBounds().left);
        assertEquals(box.right + 50, play.taxi.drawable.getBounds().right);
        assertEquals(centerX + 50, play.taxi.center.x);
        assertEquals(posX + 50, play.taxi.posx, 0);

        // Drawing shows the selected tile at half alpha, 128.
        play.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        assertEquals(128, second.drawable.getAlpha());
        touch(MotionEvent.ACTION_UP, 175, 235);
        assertFalse(second.selected);

        // a tile outside the hole's row and column stays put
        Play.Track corner = play.track[1][1];
        // track[1][1] shares neither row 4 nor column 2 with the hole, so dragging it changes
        // nothing.
        touch(MotionEvent.ACTION_DOWN, 85, 85);
        touch(MotionEvent.ACTION_MOVE, 85, 125);
        touch(MotionEvent.ACTION_UP, 85, 125);
        assertSame(corner, play.track[1][1]);
        assertEquals(2, play.emptyX);
        assertEquals(4, play.emptyY);
    }

    @Test
    public void trackballPullsTheTileBesideTheHoleIntoIt() {
        newGame();
        Timer.cancelAll();
        Play.Track left = play.track[4][3], above = play.track[3][3];
        // An x of 1 pulls the tile left of the hole into it. A later y of 1 pulls the tile above
        // the hole down.
        play.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
        assertSame(left, play.track[4][4]);
        assertEquals(3, play.emptyX);
        play.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
        assertSame(above, play.track[4][3]);
        assertEquals(3, play.emptyY);
        // a jitter below 0.2 moves nothing
        play.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.1f, 0, 0));
        assertEquals(3, play.emptyX);
        assertNull(play.track[3][3]);
    }

    @Test
    public void taxiFollowsEveryRoadType() throws Exception {
        newGame();
        endCountdown();
        // Lays roads so the route runs through these tiles and around the border. Each row of path
        // is the row, column and facing after one workEnded step. Traced here, facing 0 moves
        // east, 1 south, 2 west and 3 north.
        lay(1, 2, 2);
        lay(2, 2, 4);
        lay(3, 2, 0);
        lay(3, 1, 3);
        lay(4, 1, 1);
        lay(4, 2, 7);
        // from the top border's curve 7 down roads 2, 4, 0, west on 3, round the border's 8 and 5,
        // then 1, the bottom border's 5 and 6, and back west on 7
        int[][] path = {{1, 2, 1}, {2, 2, 1}, {3, 2, 1}, {3, 1, 2}, {3, 0, 2}, {4, 0, 1}, {4, 1, 0},
            {5, 1, 1}, {5, 2, 0}, {4, 2, 3}, {4, 1, 2}};
        for (int[] cell : path) {
            play.taxi.workEnded();
            assertArrayEquals(cell, taxiCell());
        }
        // A whole lap on connected roads costs no tire and starts no delay.
        assertEquals(4, play.tire.size());
        assertNull(play.taxi.delay);
    }

    @Test
    public void enteringATileWithoutRoadCostsATireAndTurnsTheTaxiRound() throws Exception {
        newGame();
        endCountdown();
        // Road 3 is entered heading west in the lap test, but here the taxi comes south from
        // (1,2). The step costs one of four tires and turns the taxi from facing 1 to 3.
        lay(2, 2, 3);
        Drawable sprite = play.taxi.drawable;
        driveFrom(1, 2, 1, 2);
        assertEquals(3, play.tire.size());
        assertArrayEquals(new int[] {1, 2, 3}, taxiCell());
        // on a straight road the sprite is redrawn for the new facing, in the same box
        assertNotSame(sprite, play.taxi.drawable);
        assertEquals(sprite.getBounds(), play.taxi.drawable.getBounds());
        // The crash also starts a delay and pauses the stopwatch.
        assertNotNull(play.taxi.delay);
        assertTrue(play.stopwatch.paused);
    }

    @Test
    public void holdingTheLogoSpeedsTheTaxiUntilLifted() {
        newGame();
        endCountdown();
        // Pressing the logo area at (100, 400) sets the step to 20 ms.
        touch(MotionEvent.ACTION_DOWN, 100, 400);
        assertEquals(20, play.taxi.timer.timer.getInterval());
        // held on, the step halves every 150 steps down to 5 ms and stays there
        for (int i = 0; i < 450; i++) {
            play.taxi.doWork();
        }
        assertEquals(5, play.taxi.timer.timer.getInterval());
        touch(MotionEvent.ACTION_UP, 100, 400);
        // Lifting sets the step to 100 ms.
        assertEquals(100, play.taxi.timer.timer.getInterval());
    }

    @Test
    public void passengerRidesToTheHouseOfItsColour() throws Exception {
        newGame();
        endCountdown();
        // Slot 0 gets the colour-2 passenger, slot 1 its house, and slot 3 a colour-1 house.
        placeObjective(0, false, 2);
        placeObjective(1, true, 2);
        placeObjective(3, true, 1);
        Objective rider = play.objs[0];

        // Driving north on road 2 from (1,1) passes slot 0 and picks the passenger up.
        driveFrom(1, 1, 3, 2);
        assertSame(rider, play.pickedUp);
        assertTrue(rider.gone);

        // Heading east from (1,4) past slot 3, the wrong colour's house keeps the rider and leaves
        // the count at 0.
        driveFrom(1, 4, 0, 3);
        assertArrayEquals(new int[] {1, 5, 0}, taxiCell());
        assertSame(rider, play.pickedUp);
        assertEquals(0, play.count);

        // Heading north from (1,4) reaches slot 1, the matching house, and count goes to 1.
        // pickedUp is cleared later, so it is polled.
        driveFrom(1, 4, 3, 2);
        assertEquals(1, play.count);
        waitFor(() -> play.pickedUp == null);
        assertFalse(play.levelCleared);
    }

    @Test
    public void lastDeliveryClearsTheLevelAndATapStartsTheNext() throws Exception {
        newGame();
        endCountdown();
        placeObjective(0, false, 3);
        placeObjective(1, true, 3);
        // Every passenger is already gone and the last one is carried, so this delivery clears
        // level 4.
        for (Objective o : play.objs) {
            o.gone = !o.house;
        }
        play.level = 4;
        play.pickedUp = play.objs[0];
        Play.Taxi taxi = play.taxi;

        driveFrom(1, 4, 3, 2);
        waitFor(() -> play.stopwatch.paused);
        assertTrue(play.levelCleared);
        // Clearing moves to level 5 and raises the tires from 4 to 5.
        assertEquals(5, play.level);
        assertEquals(5, play.tire.size());

        // A tap starts the next level with a new taxi that counts down again.
        touch(MotionEvent.ACTION_DOWN, 160, 160);
        touch(MotionEvent.ACTION_UP, 160, 160);
        assertFalse(play.levelCleared);
        assertNotSame(taxi, play.taxi);
        assertNotNull(play.taxi.delay);
        assertEquals(3000, play.taxi.duration);
    }

    @Test
    public void crashWithNoTireLeftEndsTheGameAndRecordsTheScore() throws Exception {
        newGame();
        endCountdown();
        Options.player = "Ann";
        play.count = 3;
        play.totalTime = 75;
        // With no tires left, the crash ends the game and stores the first high score: Ann, count
        // 3 and 75 seconds, which the scores page shows as 01:15.
        play.tire.clear();
        lay(2, 2, 3);
        driveFrom(1, 2, 1, 2);
        assertFalse(Options.playing);
        assertEquals(1, Options.prefs.getInt("numhighscores", 0));
        assertEquals("Ann", Options.prefs.getString("scorename0", ""));
        assertEquals(3, Options.prefs.getInt("score0", 0));
        assertEquals(75, Options.prefs.getInt("scoreseconds0", 0));
        idle(10);
        assertEquals(2, Options.switcher.getDisplayedChild());
        WebView page = options.findViewById(R.id.AboutView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<td>Ann</td><td>3</td><td>01:15</td>"));
    }
}
