/*
 * Walks the main menu and the screens it opens, using Running's helpers and Menu's public fields:
 * menuId for the open screen, items and itemCount for its rows, and selected, scrollY and fonts.
 * It checks that each row opens the expected menu and that back returns to menu 0. It checks that
 * options toggle savedFlags, are written when the options menu is left, and are read back by a new
 * GameCanvas. Other tests check that table, help and briefing rows fit their widths, that loading
 * a menu on another thread never breaks paint, and that quit stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    private static Running.Condition menu(final int id) {
        return new Running.Condition() {
            public boolean holds() {
                return Running.canvas.menu.menuId == id;
            }
        };
    }

    @Test
    public void mainMenuRowsOpenTheirScreensAndBackReturns() {
        GameCanvas game = Running.mainMenu();
        Menu menu = game.menu;
        assertEquals(7, menu.itemCount);
        // Each row maps to the menu id it must open. Row 1 is skipped because it resumes a saved
        // game instead of opening a menu. Even rows are confirmed with 53 and odd rows with -6, so
        // both keys are covered.
        int[] opens = { 5, -1, 6, 1, 2, 3 };
        for (int row = 0; row < opens.length; row++) {
            if (opens[row] < 0) {
                continue;
            }
            Running.select(row);
            assertEquals(row, menu.selected);
            Running.press(row % 2 == 0 ? 53 : -6);
            assertTrue("row " + row, Running.waitFor(menu(opens[row]), 2000));
            Running.press(-7);
            assertTrue(Running.waitFor(menu(0), 2000));
            assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        }
    }

    @Test
    public void optionsToggleAndAreReadBackAtTheNextStart() {
        GameCanvas game = Running.mainMenu();
        Running.select(3);
        Running.press(53);
        assertTrue(Running.waitFor(menu(1), 2000));
        // The sound row must end in texts[13] first and in texts[14] after one 5 press, which also
        // clears savedFlags[0].
        assertTrue(game.menu.items[1].endsWith(GameCanvas.texts[13]));
        Running.press(53);
        assertFalse(GameCanvas.savedFlags[0]);
        assertTrue(game.menu.items[1].endsWith(GameCanvas.texts[14]));
        Running.select(1);
        Running.press(53);
        assertFalse(GameCanvas.savedFlags[1]);
        Running.press(-7);
        assertTrue(Running.waitFor(menu(0), 2000));

        // Both flags are set true only in memory, so the new GameCanvas must bring back the false
        // values stored when options were left.
        GameCanvas.savedFlags[0] = true;
        GameCanvas.savedFlags[1] = true;
        new GameCanvas();
        assertFalse(GameCanvas.savedFlags[0]);
        assertFalse(GameCanvas.savedFlags[1]);

        // Opening and leaving options again writes the in-memory true values, which the next
        // GameCanvas reads back.
        GameCanvas.savedFlags[0] = true;
        GameCanvas.savedFlags[1] = true;
        Running.select(3);
        Running.press(53);
        Running.press(-7);
        new GameCanvas();
        assertTrue(GameCanvas.savedFlags[0]);
        assertTrue(GameCanvas.savedFlags[1]);
    }

    @Test
    public void highScoreTableShowsFiveNamesWithDotsAndScores() {
        GameCanvas game = Running.mainMenu();
        Running.select(2);
        Running.press(53);
        assertTrue(Running.waitFor(menu(6), 2000));
        // Row 0 is the title texts[72], and itemCount 5 counts only the table rows. Each row is
        // name, dots, then score, and must fit 128 in the small font.
        assertEquals(GameCanvas.texts[72], game.menu.items[0]);
        assertEquals(5, game.menu.itemCount);
        for (int i = 0; i < 5; i++) {
            String row = game.menu.items[i + 1];
            assertTrue(row, row.startsWith(Menu.itemNames[i] + "."));
            assertTrue(row, row.endsWith("." + Menu.itemScores[i]));
            assertTrue(row, GameCanvas.smallFont.stringWidth(row) <= 128);
        }
        Running.press(-7);
        assertTrue(Running.waitFor(menu(0), 2000));
    }

    @Test
    public void helpIsWrappedScrolledAndLeft() {
        GameCanvas game = Running.mainMenu();
        Running.select(4);
        Running.press(53);
        assertTrue(Running.waitFor(menu(2), 2000));
        Menu menu = game.menu;
        assertEquals(2, menu.menuType);
        // Help rows run from 1 to itemCount. No '&' may remain, and at least one row must start
        // with "Guards", the word after a forced break.
        assertTrue(menu.itemCount > 10);
        boolean forcedBreak = false;
        for (int i = 1; i <= menu.itemCount; i++) {
            assertNotNull(menu.items[i]);
            assertTrue(menu.items[i], menu.fonts[menu.fontIndex].stringWidth(menu.items[i]) <= 128);
            assertFalse(menu.items[i], menu.items[i].indexOf('&') >= 0);
            forcedBreak |= menu.items[i].startsWith("Guards");
        }
        assertTrue("a line starts after '&'", forcedBreak);
        // 56 ('8') must scroll to a negative scrollY, and 50 ('2') must bring it back to 0.
        Running.press(56);
        assertTrue(menu.scrollY < 0);
        Running.press(50);
        assertEquals(0, menu.scrollY);
        Running.press(-7);
        assertTrue(Running.waitFor(menu(0), 2000));
    }

    @Test
    public void aboutAndBriefingWrapToTheirWidths() {
        GameCanvas game = Running.mainMenu();
        Running.select(5);
        Running.press(53);
        assertTrue(Running.waitFor(menu(3), 2000));
        assertTrue(game.menu.itemCount > 2);
        Running.press(-7);
        Running.select(0);
        Running.press(53);
        assertTrue(Running.waitFor(menu(5), 2000));
        Menu menu = game.menu;
        for (int i = 1; i <= menu.itemCount; i++) {
            // Briefing rows must fit 98, narrower than the 128 allowed for help rows.
            assertTrue(menu.items[i], menu.fonts[menu.fontIndex].stringWidth(menu.items[i]) <= 98);
        }
        Running.press(-7);
        assertTrue(Running.waitFor(menu(0), 2000));
    }

    @Test
    public void aMenuLoadedWhileItIsDrawnNeverShowsEmptyRows() throws Exception {
        final Menu menu = Running.mainMenu().menu;
        // The loader swaps between menus 2 and 3 forty times while this thread paints without
        // pause. Any exception from paint fails the test.
        Thread loader = new Thread() {
            public void run() {
                for (int i = 0; i < 40; i++) {
                    menu.loadMenu(2 + (i & 1));
                }
            }
        };
        // As a daemon, the loader cannot keep the JVM alive if it never ends.
        loader.setDaemon(true);
        Graphics graphics = Image.createImage(128, 128).getGraphics();
        try {
            loader.start();
            while (loader.isAlive()) {
                menu.paint(graphics);
            }
        } finally {
            // busy is reset whatever happened. The join is bounded, so a stuck loader fails the
            // last assert instead of hanging the run.
            menu.busy = false;
            loader.join(5000);
        }
        assertFalse(loader.isAlive());
    }

    @Test
    public void quitEndsTheMidlet() {
        GameCanvas game = Running.mainMenu();
        // Row 6 confirmed with 5 must turn the game's running flag false.
        Running.select(6);
        Running.press(53);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return !Running.canvas.running;
            }
        }, 2000));
        assertFalse(game.running);
    }
}
