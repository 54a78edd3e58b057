/*
 * Restarts the MIDlet and checks that it opens on the splash with its title image loaded, and that
 * one key press there reaches menu 0 of the main menu within two seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeyOnTheSplashOpensTheMainMenu() {
        GameCanvas game = Running.restart();
        assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.state);
        assertNotNull(game.titleImage);
        Running.press(-6);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_MENU;
            }
        }, 2000));
        assertEquals(0, game.menu.menuId);
    }
}
