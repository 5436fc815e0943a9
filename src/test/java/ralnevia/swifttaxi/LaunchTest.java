/*
 * Checks the two launcher activities. The trial one toasts that its three-day trial began and
 * shows an enabled New Game on the first screen with no register item. The full one shows New Game
 * and offers register.
 */
package ralnevia.swifttaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import ralnevia.taxirun.trial.R;

public class LaunchTest extends GameTestCase {
    /**
     * Builds a fresh menu and has the activity fill it. Item 5 is register: present for the full
     * launch and absent for the trial.
     */
    private boolean offersRegister() {
        RoboMenu menu = new RoboMenu(options);
        options.onCreateOptionsMenu(menu);
        return menu.findItem(5) != null;
    }

    @Test
    public void trialStartShowsOptionsWithTrialStarted() {
        launch(ralnevia.taxirun.trial.Options.class);
        assertTrue(ShadowToast.showedToast("3 day trial started"));
        assertTrue(ShadowToast.showedToast("3 days left in trial"));
        assertEquals(0, Options.switcher.getDisplayedChild());
        assertTrue(options.findViewById(R.id.NewGame).isShown());
        assertTrue(options.findViewById(R.id.NewGame).isEnabled());
        assertFalse(offersRegister());
    }

    @Test
    public void fullStartShowsOptionsAndOffersRegister() {
        launch(ralnevia.swifttaxi.app.Options.class);
        assertTrue(options.findViewById(R.id.NewGame).isShown());
        assertTrue(offersRegister());
    }
}
