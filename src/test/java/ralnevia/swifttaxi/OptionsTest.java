/*
 * Drives the Options activity through both launchers: adding, choosing and deleting players, trial
 * expiry, registration, saving a game on pause and restoring it with Continue, the help, about and
 * score pages, the in-game menu, and sound player recovery. Dialogs are answered by clicking
 * buttons on the latest AlertDialog. Results are checked through the SharedPreferences and statics
 * that Options exposes.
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

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import ralnevia.taxirun.trial.R;

public class OptionsTest extends GameTestCase {
    /**
     * One day in milliseconds, used to backdate the trial start.
     */
    private static final long DAY = 86400000L;

    private Spinner spinner() {
        return options.findViewById(R.id.NamesSpinner);
    }

    private boolean enabled(int button) {
        return options.findViewById(button).isEnabled();
    }

    /**
     * The most recently shown dialog; the helpers assume it is the one just opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling 10 ms after the click lets its follow-up on the main looper run before the next
     * assertion.
     */
    private static void answer(int button) {
        dialog().getButton(button).performClick();
        idle(10);
    }

    /** Picks " New name" and types the name into the dialog it asks with. */
    private void addPlayer(String name) {
        // Position 0 holds " New name" in every list checked here; selecting it opens the dialog
        // whose EditText is typed into below.
        spinner().setSelection(0);
        idle(10);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void choose(String name) {
        // Finds the entry by name because positions shift as names are added in sorted order; an
        // unknown name selects nothing.
        Spinner s = spinner();
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(name)) {
                s.setSelection(i);
            }
        }
        idle(10);
    }

    private List<String> shownNames() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) {
            shown.add((String) spinner().getItemAtPosition(i));
        }
        return shown;
    }

    /** Starts a new game for a new player and lets the taxi drive. */
    private Play playAs(String name) {
        launch(ralnevia.taxirun.trial.Options.class);
        addPlayer(name);
        options.findViewById(R.id.NewGame).performClick();
        Options.play.taxi.delay.workEnded();
        return Options.play;
    }

    @Test
    public void playersAreAddedChosenAndDeleted() {
        launch(ralnevia.taxirun.trial.Options.class);
        addPlayer("Bob");
        addPlayer("Al");
        // The spinner lists names after " New name" in sorted order and selects the last one
        // added. Prefs keep the names in adding order as name0 and name1, with the current player
        // under "player".
        assertEquals(List.of(" New name", "Al", "Bob"), shownNames());
        assertEquals("Al", spinner().getSelectedItem());
        assertEquals(2, Options.prefs.getInt("numberNames", 0));
        assertEquals("Bob", Options.prefs.getString("name0", ""));
        assertEquals("Al", Options.prefs.getString("name1", ""));
        assertEquals("Al", Options.prefs.getString("player", ""));

        // An empty name, a name starting with a space and a duplicate are each refused, leaving
        // the list unchanged.
        for (String refused : new String[] {"", " Cy", "Bob"}) {
            addPlayer(refused);
        }
        assertEquals(List.of(" New name", "Al", "Bob"), shownNames());

        // A true <name>playing flag marks a saved game, and that flag is what enables Continue
        // when the player is chosen.
        Options.editor.putBoolean("Bobplaying", true).commit();
        choose("Bob");
        assertEquals("Bob", Options.prefs.getString("player", ""));
        assertTrue(enabled(R.id.ContinueGame));
        choose("Al");
        assertFalse(enabled(R.id.ContinueGame));

        // Deleting asks first. On yes, the remaining names are renumbered from name0 and
        // numberNames drops from 2 to 1.
        options.findViewById(R.id.DeletePlayer).performClick();
        assertEquals("Delete Al?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(" New name", "Bob"), shownNames());
        assertEquals(1, Options.prefs.getInt("numberNames", 0));
        assertEquals("Bob", Options.prefs.getString("name0", ""));
    }

    @Test
    public void trialExpiresAfterThreeDays() {
        // Backdates the stored trial start by three days and one minute, so the launch finds the
        // trial expired and disables both game buttons.
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0).edit()
                .putLong("date", System.currentTimeMillis() - 3 * DAY - 60000).commit();
        launch(ralnevia.taxirun.trial.Options.class);
        assertTrue(ShadowToast.showedToast("Trial expired!"));
        assertFalse(enabled(R.id.NewGame));
        assertFalse(enabled(R.id.ContinueGame));
    }

    @Test
    public void registerShowsTheDeviceIdAndRefusesAWrongKey() {
        // Sets a known ANDROID_ID, which the register dialog shows after "ID#: ".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d41402abc4b2a76");
        launch(ralnevia.swifttaxi.app.Options.class);
        shadowOf(options).clickMenuItem(5);
        assertEquals("ID#: 5d41402abc4b2a76", shadowOf(dialog()).getMessage().toString());
        ((EditText) shadowOf(dialog()).getView()).setText("12345");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("Invalid key, try again!"));
        assertFalse(Options.registered);
        assertEquals("", Options.prefs.getString("key", ""));
    }

    @Test
    public void pausingSavesTheGameAndContinueRestoresIt() {
        Play play = playAs("Cy");
        // A trackball move right pulls the tile left of the hole into it, moving the hole from
        // column 4 to 3. The emptyX check after the restore therefore shows that the changed board
        // was saved.
        play.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
        // Moves the taxi and sets a carried passenger, tires, level, count and times away from
        // their new-game values, so each restored value proves it was saved.
        play.taxi.row = 3;
        play.taxi.col = 2;
        play.taxi.facing = 2;
        play.objs[5].gone = true;
        play.pickedUp = play.objs[5];
        play.tire.remove(0);
        play.level = 2;
        play.count = 7;
        play.totalTime = 90;
        play.stopwatch.seconds = 42;
        // Records the tile number at each inner cell, rows and columns 1 to 4, with -1 for the
        // hole; for example i = 5 maps to track[2][2].
        int[] board = new int[16];
        for (int i = 0; i < 16; i++) {
            Play.Track t = play.track[i / 4 + 1][i % 4 + 1];
            board[i] = t == null ? -1 : t.num;
        }
        Objective[] objs = play.objs.clone();
        // Tearing the activity down is what saves the game under the player's name.
        controller.pause().stop().destroy();

        launch(ralnevia.taxirun.trial.Options.class);
        assertTrue(enabled(R.id.ContinueGame));
        options.findViewById(R.id.ContinueGame).performClick();
        play = Options.play;
        // Objectives come back as new objects, so they are compared by colour, house and gone
        // flag, and pickedUp must be the restored objs[5] itself.
        assertNotSame(objs[0], play.objs[0]);
        for (int i = 0; i < 16; i++) {
            Play.Track t = play.track[i / 4 + 1][i % 4 + 1];
            assertEquals(board[i], t == null ? -1 : t.num);
        }
        assertEquals(3, play.emptyX);
        assertArrayEquals(new int[] {3, 2, 2}, new int[] {play.taxi.row, play.taxi.col, play.taxi.facing});
        for (int i = 0; i < 8; i++) {
            assertEquals(objs[i].color, play.objs[i].color);
            assertEquals(objs[i].house, play.objs[i].house);
            assertEquals(i == 5, play.objs[i].gone);
        }
        assertSame(play.objs[5], play.pickedUp);
        // One tire was removed from four, leaving three.
        assertEquals(3, play.tire.size());
        assertEquals(2, play.level);
        assertEquals(7, play.count);
        assertEquals(90, play.totalTime);
        assertEquals(42, play.stopwatch.seconds);
        assertNotNull(play.taxi.delay);

        // a save with no passenger carried continues with nobody carried
        Options.editor.putInt("CypickedUp", -1).commit();
        options.findViewById(R.id.ContinueGame).performClick();
        assertNull(Options.play.pickedUp);

        // a player with no saved game gets a new one
        addPlayer("Di");
        options.findViewById(R.id.ContinueGame).performClick();
        assertEquals(0, Options.play.level);
        assertEquals(4, Options.play.tire.size());
        assertEquals(0, Options.play.totalTime);
        assertNull(Options.play.pickedUp);
    }

    @Test
    public void helpAndAboutShowTheirPagesAndBackReturns() throws Exception {
        launch(ralnevia.taxirun.trial.Options.class);
        // Menu item 1 loads help.html on switcher child 3; Back loads none.html into that view and
        // returns to child 0.
        shadowOf(options).clickMenuItem(1);
        WebView help = options.findViewById(R.id.HelpView);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        assertEquals(3, Options.switcher.getDisplayedChild());
        options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("file:///android_asset/none.html", shadowOf(help).getLastLoadedUrl());
        assertEquals(0, Options.switcher.getDisplayedChild());

        // Menu item 2 loads about.html on child 2, which is the same WebView the scores page uses.
        shadowOf(options).clickMenuItem(2);
        WebView about = options.findViewById(R.id.AboutView);
        assertEquals("file:///android_asset/about.html", shadowOf(about).getLastLoadedUrl());
        assertEquals(2, Options.switcher.getDisplayedChild());
        // Opening each asset checks that the three pages the menu loads are packaged.
        for (String page : new String[] {"help.html", "about.html", "none.html"}) {
            options.getAssets().open(page).close();
        }
    }

    @Test
    public void scoresAreListedByCountThenTime() {
        launch(ralnevia.taxirun.trial.Options.class);
        SharedPreferences.Editor e = Options.editor;
        // The first name contains markup, so the page must show it escaped as &lt;b&gt;.
        String[] names = {"<b>", "Al", "Bo"};
        int[] counts = {5, 7, 5};
        // 3700 seconds shows as 01:01:40, 61 as 01:01 and 59 as plain 59, so hours and minutes
        // appear only when they are non-zero.
        int[] seconds = {61, 3700, 59};
        for (int i = 0; i < 3; i++) {
            e.putString("scorename" + i, names[i]).putInt("score" + i, counts[i]).putInt("scoreseconds" + i, seconds[i]);
        }
        e.putInt("numhighscores", 3).commit();
        shadowOf(options).clickMenuItem(4);
        idle(10);
        assertEquals(2, Options.switcher.getDisplayedChild());
        String page = shadowOf((WebView) options.findViewById(R.id.AboutView)).getLastLoadDataWithBaseURL().data;
        // Al ranks first with count 7. The two scores of 5 are ordered by fewer seconds: Bo at 59
        // before <b> at 61.
        int al = page.indexOf("<td>1</td><td>Al</td><td>7</td><td>01:01:40</td>");
        int bo = page.indexOf("<td>2</td><td>Bo</td><td>5</td><td>59</td>");
        int bold = page.indexOf("<td>3</td><td>&lt;b&gt;</td><td>5</td><td>01:01</td>");
        // Each row must be found and must appear in rank order.
        assertTrue(al > 0 && bo > al && bold > bo);
    }

    @Test
    public void menuPausesTheGameAndQuitAsks() {
        Play play = playAs("Ed");
        RoboMenu menu = new RoboMenu(options);
        options.onCreateOptionsMenu(menu);

        // Preparing the menu pauses the stopwatch and closing the menu resumes it, so time spent
        // in the menu is not counted.
        options.onPrepareOptionsMenu(menu);
        assertTrue(play.stopwatch.paused);
        options.onOptionsMenuClosed(menu);
        assertFalse(play.stopwatch.paused);

        options.onPrepareOptionsMenu(menu);
        // Item 3 is quit. Declining resumes the clock and stays on the game screen, child 1.
        shadowOf(options).clickMenuItem(3);
        assertEquals("Quit game, are you sure?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(play.stopwatch.paused);
        assertEquals(1, Options.switcher.getDisplayedChild());

        shadowOf(options).clickMenuItem(3);
        // Confirming returns to child 0 and saves the game under Edplaying and Edcount.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Options.switcher.getDisplayedChild());
        assertTrue(Options.prefs.getBoolean("Edplaying", false));
        assertEquals(play.count, Options.prefs.getInt("Edcount", -1));
    }

    @Test
    public void aFailedSoundPlayerIsRecreated() {
        launch(ralnevia.taxirun.trial.Options.class);
        MediaPlayer horn = Options.carhorn, start = Options.carstart;
        // onError reports the error as handled and rebuilds only the failed player; the other
        // sound keeps its instance.
        assertTrue(options.onError(horn, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertNotNull(Options.carhorn);
        assertNotSame(horn, Options.carhorn);
        assertSame(start, Options.carstart);
    }
}
