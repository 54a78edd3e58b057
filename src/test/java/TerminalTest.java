/*
 * Exercises the terminals of level 1, section 0, through the headless game. Each test begins a new
 * game, places the hero before a terminal, presses the key and checks both message lines against
 * the text table. It then returns to play before checking the board's actor arrays and
 * GameCanvas's static tallies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The terminals of level 1, section 0, and the messages they show. */
public class TerminalTest {

    /** Uses the terminal in front of x, y and returns to play from its message. */
    static void use(int x, int y, int first, int second) {
        // Running.place parks the loop while moving the hero, then waits until the hero shows
        // again.
        Running.place(x, y);
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_MESSAGE), 2000));
        assertEquals(GameCanvas.texts[first], GameCanvas.messageLines[0]);
        assertEquals(GameCanvas.texts[second], GameCanvas.messageLines[1]);
        Running.pause(600);
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_PLAY), 1000));
    }

    @Test
    public void switchingOffTheLightStopsItsStrikes() {
        // After the light terminal, actor 2 reads 1 in both direction and state, and actor 1's
        // direction is 0; standing at x 62 for a second then adds no strike.
        LevelScene board = Running.level1().board;
        use(36, PlayTest.GROUND, 1, 0);
        assertEquals(1, board.actorDir[2]);
        assertEquals(1, board.actorState[2]);
        assertEquals(0, board.actorDir[1]);
        assertEquals(1, GameCanvas.switchCount);
        Running.place(62, PlayTest.GROUND);
        Running.pause(1000);
        assertEquals(0, GameCanvas.strikes);
    }

    @Test
    public void silencingTheSensorAndSwitchingOffTheCamera() {
        LevelScene board = Running.level1().board;
        use(116, PlayTest.UPPER, 3, 2);
        // The sensor terminal leaves actor 7's direction above 20; the camera terminal sets actor
        // 5's to 1.
        assertTrue(board.actorDir[7] > 20);
        assertEquals(1, board.actorState[7]);
        use(124, PlayTest.GROUND, 4, 0);
        assertEquals(1, board.actorDir[5]);
        assertEquals(2, GameCanvas.switchCount);
        Running.place(160, PlayTest.GROUND);
        Running.pause(3000);
        assertEquals(0, GameCanvas.strikes);
    }

    @Test
    public void armingTheAlarmDarkensSectionOneAndFreezesItsGuard() {
        LevelScene board = Running.level1().board;
        use(172, PlayTest.GROUND, 5, 6);
        assertTrue(GameCanvas.alarmArmed[1]);
        assertEquals(1, GameCanvas.alarmCount);
        assertFalse(GameCanvas.flashing);
        // Before section one is entered the alarm is armed but nothing flashes; afterwards, the
        // guard, actor 1, keeps its x for a full second.
        ExitTest.toSectionOne();
        assertTrue(GameCanvas.flashing);
        assertTrue(board.frozen);
        short guardX = board.actorX[1];
        Running.pause(1000);
        assertEquals(guardX, board.actorX[1]);
    }

    @Test
    public void takingAPrizeMarksItsStage() {
        LevelScene board = Running.level1().board;
        // Actor 7's direction is set to 127, above the 20 the sensor test checks, before the prize
        // terminal at x 220 is used.
        board.actorDir[7] = 127;
        use(220, PlayTest.UPPER, 7, 8);
        assertTrue(GameCanvas.stageDone[0]);
        assertEquals(1, GameCanvas.prizeCount);
        assertEquals(0, board.actorDir[8]);
    }
}
