/*
 * Checks level 1 movement in section 0 through keys sent to the running canvas: the route from the
 * main menu into the level, walking, jumping, crouching, the ladder, a ledge pull-up, the wire and
 * the use action. GROUND and UPPER are the hero's y on the two floors, and the other test classes
 * pass them to Running.place as well. The waits tie playerState to what the hero does: 0 standing,
 * 1 crouching (also seen at the ladder top and after a hard landing), 2 dropping from the wire, 3
 * on the ladder, 4 hanging, 5 pulling up and 6 the use action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1, section 0: the ground floor stands at y 209, the upper floor at y 137. */
public class PlayTest {

    static final int GROUND = 209;
    static final int UPPER = 137;

    private static Running.Condition hero(final int playerState) {
        return new Running.Condition() {
            public boolean holds() {
                return Running.canvas.board.playerState == playerState;
            }
        };
    }

    @Test
    public void newGameOpensTheBriefingThenTheIntroThenLevelOne() {
        GameCanvas game = Running.mainMenu();
        // The first 5 on the main menu opens the briefing, menu 5. The second starts the intro and
        // then play.
        Running.press(53);
        assertEquals(5, game.menu.menuId);
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_INTRO), 1000));
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_PLAY), 4000));
        assertEquals(1, GameCanvas.level);
        assertEquals(0, GameCanvas.specIndex);
        // Section 0 holds 9 actors. Slot 0 is the hero, which settles at x 9 on the ground.
        assertEquals(9, game.board.actorCount);
        Running.pause(500);
        assertEquals(9, game.board.actorX[0]);
        assertEquals(GROUND, game.board.actorY[0]);
        assertEquals(0, game.board.playerState);
    }

    @Test
    public void heroWalksBothWaysStopsAtTheWallAndTheViewFollows() {
        GameCanvas game = Running.level1();
        game.board.actorDir[2] = 1; // the light, switched off
        LevelScene board = Running.place(40, GROUND);
        int scroll = GameCanvas.scroller.scrollX;
        // Holding -4 moves right with actorFlags 0 and makes scrollX grow. Holding 52 ('4') runs
        // into the wall at x 3, where actorFlags reads 8192, and the sprite must have run through
        // more than 30 frames.
        Running.hold(-4, 1500);
        assertTrue(board.actorX[0] > 60);
        assertEquals(0, board.actorFlags[0]);
        assertTrue(GameCanvas.scroller.scrollX > scroll);
        Running.hold(52, 4000);
        assertEquals(3, board.actorX[0]);
        assertEquals(8192, board.actorFlags[0]);
        assertEquals(GROUND, board.actorY[0]);
        assertTrue(game.board.sprites[0].frameCount > 30);
    }

    @Test
    public void heroJumpsAndCrouches() {
        Running.level1();
        final LevelScene board = Running.place(40, GROUND);
        // 50 is held while the lowest y is sampled 30 times. The top must be more than 8 above the
        // ground, and the hero then stands on the ground again.
        Running.canvas.keyPressed(50);
        int top = GROUND;
        for (int i = 0; i < 30; i++) {
            top = Math.min(top, board.actorY[0]);
            Running.pause(20);
        }
        Running.canvas.keyReleased(50);
        assertTrue("rose to " + top, top < GROUND - 8);
        assertTrue(Running.waitFor(hero(0), 2000));
        Running.pause(300);
        assertEquals(GROUND, board.actorY[0]);
        // 56 must give playerState 1 with actorState 20, and releasing it must return the hero to
        // standing.
        Running.canvas.keyPressed(56);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return board.playerState == 1 && board.actorState[0] == 20;
            }
        }, 1000));
        Running.canvas.keyReleased(56);
        assertTrue(Running.waitFor(hero(0), 1000));
    }

    @Test
    public void heroClimbsTheLadderUpAndDown() {
        Running.level1();
        LevelScene board = Running.place(95, GROUND);
        // At x 95, 50 gives state 3 on the ladder and 1 at its top, then 0 on the upper floor. 56
        // climbs back down to the ground.
        Running.canvas.keyPressed(50);
        assertTrue(Running.waitFor(hero(3), 1000));
        assertTrue(Running.waitFor(hero(1), 6000));
        Running.canvas.keyReleased(50);
        assertTrue(Running.waitFor(hero(0), 1000));
        assertEquals(UPPER, board.actorY[0]);
        Running.canvas.keyPressed(56);
        assertTrue(Running.waitFor(hero(3), 2000));
        assertTrue(Running.waitFor(hero(0), 6000));
        Running.canvas.keyReleased(56);
        assertEquals(GROUND, board.actorY[0]);
    }

    @Test
    public void heroPullsUpOntoALedge() {
        Running.level1();
        Running.canvas.board.actorDir[7] = 127; // the motion sensor, silenced
        LevelScene board = Running.place(130, UPPER);
        // Walking right from x 130 stops at 146. 50 then pulls up through state 5 to 16 above the
        // upper floor at x 151.
        Running.hold(54, 1500);
        assertEquals(146, board.actorX[0]);
        Running.canvas.keyPressed(50);
        assertTrue(Running.waitFor(hero(5), 1000));
        assertTrue(Running.waitFor(hero(0), 3000));
        Running.canvas.keyReleased(50);
        assertEquals(UPPER - 16, board.actorY[0]);
        assertEquals(151, board.actorX[0]);
    }

    @Test
    public void heroHangsFromTheWireMovesAlongAndDrops() {
        Running.level1();
        LevelScene board = Running.place(172, UPPER);
        // From x 172, 50 grabs the wire at y 124. Holding '6' moves along past x 200 while still
        // hanging, and 56 drops through state 2 onto the upper floor.
        Running.canvas.keyPressed(50);
        assertTrue(Running.waitFor(hero(4), 2000));
        Running.canvas.keyReleased(50);
        assertEquals(124, board.actorY[0]);
        Running.hold(54, 7000);
        assertTrue("along to " + board.actorX[0], board.actorX[0] > 200);
        assertEquals(4, board.playerState);
        Running.canvas.keyPressed(56);
        assertTrue(Running.waitFor(hero(2), 1000));
        Running.canvas.keyReleased(56);
        assertTrue(Running.waitFor(hero(0), 2000));
        assertEquals(UPPER, board.actorY[0]);
    }

    @Test
    public void useKeyPlaysTheActionAndReturns() {
        Running.level1();
        Running.place(20, GROUND);
        // 53 must start the use action, state 6, and the hero must be standing again within the
        // wait after release.
        Running.canvas.keyPressed(53);
        assertTrue(Running.waitFor(hero(6), 1000));
        Running.canvas.keyReleased(53);
        assertTrue(Running.waitFor(hero(0), 2000));
    }
}
