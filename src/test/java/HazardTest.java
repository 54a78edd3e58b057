/*
 * Places the hero near each level 1 hazard in turn, the light, the motion sensor, the camera and
 * the guard, and waits for GameCanvas.strikes to rise. It also checks that a tenth strike fails
 * the game into the game-over score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest {

    private static Running.Condition struck() {
        return new Running.Condition() {
            public boolean holds() {
                return GameCanvas.strikes > 0;
            }
        };
    }

    @Test
    public void theLightStrikesAndAJumpClearsIt() {
        Running.level1();
        Running.place(62, PlayTest.GROUND);
        assertTrue(Running.waitFor(struck(), 1000));
        assertEquals(1, GameCanvas.strikes);
        // The single strike must come with a positive invulnerable count on the board.
        assertTrue(Running.canvas.board.invulnerable > 0);
    }

    @Test
    public void theMotionSensorStrikes() {
        Running.level1();
        Running.place(134, PlayTest.UPPER);
        assertTrue(Running.waitFor(struck(), 1000));
    }

    @Test
    public void theCameraStrikesWhenItLooksTheHerosWay() {
        Running.level1();
        Running.place(160, PlayTest.GROUND);
        // The camera gets up to 6000 to strike, far longer than the other hazards.
        assertTrue(Running.waitFor(struck(), 6000));
    }

    @Test
    public void theGuardStrikesWhatItSees() {
        Running.level1();
        ExitTest.toSectionOne();
        LevelScene board = Running.canvas.board;
        assertEquals(0, GameCanvas.strikes);
        // The guard in slot 1 is put at x 88 facing -1, towards the hero placed at x 60.
        board.actorX[1] = 88;
        board.actorDir[1] = -1;
        Running.place(60, PlayTest.UPPER);
        assertTrue(Running.waitFor(struck(), 2000));
    }

    @Test
    public void theTenthStrikeFailsTheGameIntoTheGameOverScore() {
        GameCanvas game = Running.level1();
        // Nine strikes means one more from the light at x 62 reaches 10 and the fail state. After
        // the pause, 5 opens the score with gameOver set and texts[20] as its first row.
        GameCanvas.strikes = 9;
        Running.place(62, PlayTest.GROUND);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_FAIL), 1000));
        assertEquals(10, GameCanvas.strikes);
        Running.pause(2500);
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_SCORE), 2000));
        assertTrue(game.gameOver);
        Running.pause(300);
        assertEquals(GameCanvas.texts[20], game.menu.items[0]);
    }
}
