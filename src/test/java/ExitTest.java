/*
 * Checks level 1's doorway between sections 0 and 1, the exit's prize check and the code screen
 * behind that exit, where a marker must be locked inside a window to win each stage. The helpers
 * reach section 1 by walking right along the upper floor, use the exit at x 212, and lock the
 * marker at a chosen position after freezing markerSpeed and zoneDrift. windowStart gives the
 * lowest position the hit tests treat as inside the window. The code-screen tests write
 * GameCanvas's static stage, strike, marker and zone fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level 1's doorways, its exit in section 1 and the code screen behind it. */
public class ExitTest {

    private static Running.Condition section(final int index) {
        return new Running.Condition() {
            public boolean holds() {
                // Requiring the play state as well means a section change still in progress does
                // not count.
                return GameCanvas.specIndex == index && GameCanvas.state == GameCanvas.STATE_PLAY;
            }
        };
    }

    static void toSectionOne() {
        Running.canvas.board.actorDir[7] = 127; // the motion sensor, silenced
        Running.place(230, PlayTest.UPPER);
        // 54 ('6') is held until section 1 is reached.
        walkUntil(54, section(1));
    }

    static void walkUntil(int key, Running.Condition condition) {
        // The key is pressed and released on the canvas itself, so the walk lasts only until the
        // condition holds instead of a fixed time.
        Running.canvas.keyPressed(key);
        assertTrue(Running.waitFor(condition, 2000));
        Running.canvas.keyReleased(key);
    }

    /** Uses the exit of section 1 and waits for the screen it opens. */
    static void useExit(int state) {
        Running.place(212, PlayTest.UPPER);
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(state), 2000));
    }

    /** Locks the stopped marker at pos on the code screen. */
    static void lockAt(int pos) {
        // Waits, without asserting, for any earlier miss or lock to clear so the new lock starts
        // from a ready screen.
        Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return !GameCanvas.missed && !GameCanvas.inputLocked;
            }
        }, 4000);
        // Zeroing speed and drift stops both the marker and the zone, so markerPos stays where it
        // is set until 5 is held.
        GameCanvas.markerSpeed = 0;
        GameCanvas.zoneDrift = 0;
        GameCanvas.markerPos = pos;
        Running.pause(200);
        Running.hold(53, 150);
        // This wait is not asserted either. Callers check missed, tooFar or stageDone afterwards.
        Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return GameCanvas.missed || GameCanvas.inputLocked;
            }
        }, 1000);
    }

    static int windowStart() {
        // As an example, with zoneHalf 10, zoneSize 20 and zoneOffset 5 this gives 35. A lock at
        // 37 is then a hit and a lock at 34 a miss.
        return GameCanvas.zoneHalf + GameCanvas.zoneSize + GameCanvas.zoneOffset;
    }

    @Test
    public void doorwaysLeadThereAndBackAndKeepSwitchedActors() {
        LevelScene board = Running.level1().board;
        // A terminal at x 36 is used first. Crossing to section 1 and back must keep actor 2 at
        // dir and state 1 and leave actor 1's dir at 0.
        TerminalTest.use(36, PlayTest.GROUND, 1, 0);
        toSectionOne();
        // Entering from section 0's right side puts the hero below x 8 in section 1, on the same
        // upper floor. Walking back left puts it above x 226.
        assertTrue("at " + board.actorX[0], board.actorX[0] < 8);
        assertEquals(PlayTest.UPPER, board.actorY[0]);
        walkUntil(52, section(0));
        assertTrue(board.actorX[0] > 226);
        assertEquals(1, board.actorDir[2]);
        assertEquals(1, board.actorState[2]);
        assertEquals(0, board.actorDir[1]);
    }

    @Test
    public void theExitWantsTwoPrizesThenOpensTheCodeScreen() {
        LevelScene board = Running.level1().board;
        toSectionOne();
        // Slot 1 of section 1 is the guard, as the hazard tests set it, moved here to x 0 out of
        // the way.
        board.actorX[1] = 0;
        useExit(GameCanvas.STATE_MESSAGE);
        // With no prize taken, the message is texts[66], followed by the 2 prizes still wanted and
        // texts[67].
        assertEquals(GameCanvas.texts[66], GameCanvas.messageLines[0]);
        assertEquals("2" + GameCanvas.texts[67], GameCanvas.messageLines[1]);
        Running.pause(600);
        Running.press(53);
        TerminalTest.use(156, PlayTest.UPPER, 7, 8);
        // stageDone[0] is set by hand after the terminal at x 156. The exit then opens the code
        // screen at phaseTimer 0, and 48 leaves it back to play.
        GameCanvas.stageDone[0] = true;
        useExit(GameCanvas.STATE_CODE);
        assertEquals(0, GameCanvas.phaseTimer);
        Running.press(48);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_PLAY), 1000));
    }

    @Test
    public void codeScreenHitsMissesAndLeadsOnToLevelTwo() {
        GameCanvas game = Running.level1();
        LevelScene board = game.board;
        toSectionOne();
        board.actorX[1] = 0;
        // With stages 0 and 1 done, the code screen goes on to stage 2, which the wait for
        // phaseTimer 2 confirms.
        GameCanvas.stageDone[0] = true;
        GameCanvas.stageDone[1] = true;
        useExit(GameCanvas.STATE_CODE);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return GameCanvas.phaseTimer == 2;
            }
        }, 3000));
        // Position 0 lies before the window. It misses with tooFar set, and once the miss clears
        // strikes read 2 while stage 2 stays unwon.
        lockAt(0);
        assertTrue(GameCanvas.missed);
        assertTrue(GameCanvas.tooFar);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return !GameCanvas.missed;
            }
        }, 3000));
        assertEquals(2, GameCanvas.strikes);
        assertFalse(GameCanvas.stageDone[2]);
        for (int stage = 2; stage < 10; stage++) {
            // Two past windowStart lies inside the window, so stages 2 to 9 are won in turn. After
            // that come the download and the score, and 5 leads through the intro into level 2 at
            // section 0 with strikes back at 0.
            lockAt(windowStart() + 2);
            assertTrue("stage " + stage, GameCanvas.stageDone[stage]);
        }
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_DOWNLOAD), 2000));
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_SCORE), 12000));
        Running.pause(500);
        assertEquals(GameCanvas.texts[21] + 1 + GameCanvas.texts[70], game.menu.items[0]);
        Running.pause(2000);
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_INTRO), 1000));
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_PLAY), 4000));
        assertEquals(2, GameCanvas.level);
        assertEquals(0, GameCanvas.specIndex);
        assertEquals(0, GameCanvas.strikes);
    }

    @Test
    public void theCodeScreenStillDrawsOnceItsLastStageIsWon() {
        GameCanvas game = Running.game();
        // The game loop is stopped and the test paints one frame itself. phaseTimer 10 is one past
        // the last stage, and painting must be false afterwards. restart brings the loop back for
        // later tests.
        game.running = false;
        Running.pause(300);
        try {
            GameCanvas.state = GameCanvas.STATE_CODE;
            GameCanvas.phaseTimer = 10;
            game.paint(Image.createImage(128, 128).getGraphics());
            assertFalse(GameCanvas.painting);
        } finally {
            Running.restart();
        }
    }

    @Test
    public void theHitWindowIsTheBrightZone() {
        Running.level1();
        toSectionOne();
        Running.canvas.board.actorX[1] = 0;
        for (int i = 0; i < 10; i++) {
            // Every stage except 5 is done, so the code screen goes to stage 5.
            GameCanvas.stageDone[i] = i != 5;
        }
        useExit(GameCanvas.STATE_CODE);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return GameCanvas.phaseTimer == 5;
            }
        }, 8000));
        // One below windowStart misses without tooFar, unlike the lock at 0. Strikes are zeroed
        // during the miss, so the strike it adds reads as 1.
        lockAt(windowStart() - 1);
        assertTrue(GameCanvas.missed);
        assertFalse(GameCanvas.tooFar);
        GameCanvas.strikes = 0;
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return !GameCanvas.missed;
            }
        }, 3000));
        assertEquals(1, GameCanvas.strikes);
        // This is the window's far end. With zoneHalf 10, zoneSize 20 and zoneOffset 5 it is 100 -
        // 10 - 20 + 5 = 75, and a lock there still wins stage 5.
        lockAt(100 - GameCanvas.zoneHalf - GameCanvas.zoneSize + GameCanvas.zoneOffset);
        assertTrue(GameCanvas.stageDone[5]);
    }
}
