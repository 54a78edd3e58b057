/*
 * Plays levels 2 to 10 and the end of the game by writing GameCanvas's static level and state
 * fields and then pressing keys. It checks four things: each level starts on a floor and its
 * prizes open its exit; level 10 leads through the download and ending screens to the score;
 * progress is stored in the record store named Olga and read back by a new GameCanvas; and a high
 * score takes a name in the table. Three helpers support the tests. start enters a level through
 * its intro, use walks the hero up to an actor and presses 5, and gameOverWith forces the score
 * screen with a chosen score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Levels 2 to 10, the ending, saved progress and the high-score table. */
public class EndTest {

    /** Starts the level through its intro, as the score screen does. */
    static LevelScene start(int level) {
        GameCanvas game = Running.game();
        Running.park();
        GameCanvas.level = level;
        // frameTimer2 is zeroed before the state becomes STATE_INTRO, so the intro starts from its
        // beginning.
        game.frameTimer2 = 0;
        GameCanvas.state = GameCanvas.STATE_INTRO;
        // Both the play state and the wanted level are required, because the play state alone
        // could still belong to the level that was running before.
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.level == level;
            }
        }, 5000));
        Running.pause(1000);
        return game.board;
    }

    /** Puts the hero in front of the actor in the slot and presses 5. */
    static void use(LevelScene board, int slot, int state) {
        // The spot comes from the sprite height. For an actor at (100, 150) with a sprite 30 high,
        // the hero goes to (104, 150 + 30 - 23) = (104, 157).
        int height = board.spriteHeights[board.actorType[slot]];
        Running.place(board.actorX[slot] + 4, board.actorY[slot] + height - 23);
        // 53 is the char value of '5'. The caller names the state that the actor must open within
        // the wait.
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(state), 2000));
    }

    @Test
    public void everyLevelStartsOnAFloorAndItsPrizesOpenItsExit() {
        for (int level = 2; level <= 10; level++) {
            LevelScene board = start(level);
            assertEquals("level " + level, 0, board.playerState);
            // y is read before and after a pause. An equal value means the hero stands on a floor
            // instead of falling.
            int floor = board.actorY[0];
            Running.pause(300);
            assertEquals("level " + level, floor, board.actorY[0]);
            int exit = 0;
            // Guards are moved to x 0, and every actor other than terminals and the exit gets
            // actorDir 127, the value level 1 tests use to silence its motion sensor. This keeps
            // hazards quiet while the terminals are used.
            for (int slot = 1; slot < board.actorCount; slot++) {
                int type = board.actorType[slot];
                if (type == board.typeGuard) {
                    board.actorX[slot] = 0;
                } else if (type != board.typeTerminal && type != board.typeExit) {
                    board.actorDir[slot] = 127;
                } else if (type == board.typeExit) {
                    // If a level had more than one exit, only the last slot would be kept.
                    exit = slot;
                }
            }
            assertTrue("level " + level, exit > 0);
            int prizes = 0;
            for (int slot = 1; slot < board.actorCount; slot++) {
                // A terminal with actorDir of 100 or more counts as a prize. Using it opens a
                // message, which a second 5 press closes after the pause.
                if (board.actorType[slot] == board.typeTerminal && board.actorDir[slot] >= 100) {
                    use(board, slot, GameCanvas.STATE_MESSAGE);
                    prizes++;
                    Running.pause(600);
                    Running.press(53);
                }
            }
            // The exit's actorDir must equal the number of prize terminals found. Using the exit
            // then opens the code screen, which 48 ('0') leaves before the next level starts.
            assertEquals("level " + level, board.actorDir[exit], prizes);
            use(board, exit, GameCanvas.STATE_CODE);
            Running.press(48);
        }
    }

    @Test
    public void afterLevelTenTheEndingPlaysThenTheScore() {
        GameCanvas game = Running.game();
        LevelScene board = start(10);
        // With all ten stages marked done, level 10's exit passes through the code screen without
        // play, on to the download and then the ending.
        for (int i = 0; i < 10; i++) {
            GameCanvas.stageDone[i] = true;
        }
        for (int slot = 1; slot < board.actorCount; slot++) {
            if (board.actorType[slot] == board.typeExit) {
                use(board, slot, GameCanvas.STATE_CODE);
            }
        }
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_DOWNLOAD), 10000));
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_ENDING), 12000));
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return Running.canvas.particleCount > 0;
            }
        }, 2000));
        // The ending must reach phaseStep 80, 83 and 86 in that order, each within its own wait.
        for (final int page : new int[] { 80, 83, 86 }) {
            assertTrue("page " + page, Running.waitFor(new Running.Condition() {
                public boolean holds() {
                    return Running.canvas.phaseStep == page;
                }
            }, 8000));
        }
        // At step 86 the text shown is texts[86 - 48], which is texts[38].
        assertEquals(GameCanvas.texts[38], GameCanvas.texts[game.phaseStep - 48]);
        // One second later the state is still the ending, so the ending waits for a key. 5 then
        // opens the score, whose first row is texts[21], then 10, then texts[70].
        Running.pause(1000);
        assertEquals(GameCanvas.STATE_ENDING, GameCanvas.state);
        Running.press(53);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_SCORE), 1000));
        assertEquals(GameCanvas.texts[21] + 10 + GameCanvas.texts[70], game.menu.items[0]);
    }

    @Test
    public void fromLevelTwoOnProgressIsSavedAndContinueResumesIt() throws Exception {
        GameCanvas game = Running.game();
        // The cheat is switched on so that '#' can end level 3 at the end of this test.
        GameCanvas.cheatEnabled = true;
        game.score = 4321;
        start(3);
        // Record 1 must be 62 bytes long. Byte 2 holds the level, bytes 3 to 5 the score low byte
        // first, bytes 7 to 9 the first table score in the same order, and bytes 11 to 16 the
        // first table name. For example, 4321 is 0x0010E1 and is stored as E1, 10, 00.
        RecordStore store = RecordStore.openRecordStore("Olga", true);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(62, record.length);
        assertEquals(3, record[2]);
        assertEquals(4321, (record[3] & 0xFF) | (record[4] & 0xFF) << 8 | (record[5] & 0xFF) << 16);
        assertEquals(Menu.itemScores[0], (record[7] & 0xFF) | (record[8] & 0xFF) << 8 | (record[9] & 0xFF) << 16);
        assertEquals(Menu.itemNames[0], new String(record, 11, 6));

        // A new GameCanvas reads the record into savedLevel and savedScore as it is built.
        GameCanvas next = new GameCanvas();
        assertEquals(3, next.savedLevel);
        assertEquals(4321, next.savedScore);

        // restart must give score 0. Row 1 of the main menu with 5 must then resume level 3 with
        // the saved 4321.
        game = Running.restart();
        assertEquals(0, game.score);
        Running.mainMenu();
        Running.select(1);
        Running.press(53);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.level == 3;
            }
        }, 5000));
        assertEquals(4321, game.score);
        // '#' ends the level under the cheat. Score row 5 shows texts[26] followed by a total
        // above 4321.
        Running.press('#');
        Running.pause(300);
        assertEquals(GameCanvas.texts[26] + game.score, game.menu.items[5]);
        assertTrue(game.score > 4321);
    }

    @Test
    public void aNewGameStartsFromZeroAfterAFinishedOne() {
        GameCanvas game = Running.game();
        game.score = 5000;
        Running.level1();
        // A score of 5000 left from a finished game must be back to 0 once level 1 starts.
        assertEquals(0, game.score);
    }

    /** Ends the game with the score and leaves the score screen with a key. */
    static void gameOverWith(int score) {
        GameCanvas game = Running.game();
        Running.park();
        game.score = score;
        // gameOver and 10 strikes mark a failed game, and the level counters are zeroed before
        // STATE_SCORE is forced. The key after the pause then decides where the score screen goes.
        game.gameOver = true;
        GameCanvas.strikes = 10;
        GameCanvas.switchCount = 0;
        GameCanvas.alarmCount = 0;
        GameCanvas.prizeCount = 0;
        GameCanvas.phaseTimer = 0;
        GameCanvas.state = GameCanvas.STATE_SCORE;
        Running.pause(2500);
        Running.press(53);
    }

    @Test
    public void aHighScoreAsksForANameAndTakesItsPlaceInTheTable() {
        GameCanvas game = Running.game();
        gameOverWith(26000);
        assertEquals(GameCanvas.STATE_NAME, GameCanvas.state);
        String[] names = Menu.itemNames.clone();
        int[] scores = Menu.itemScores.clone();
        // Holding '7' cycles the first letter through p, q, r, s and back to p, so this key's
        // letters wrap after four.
        char[] cycle = { 'p', 'q', 'r', 's', 'p' };
        for (char letter : cycle) {
            Running.hold('7', 100);
            Running.pause(300);
            assertEquals(letter, game.nameChars[0]);
        }
        // With no key pressed, the cursor must move on to the second place by itself within the
        // wait.
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return Running.canvas.nameCursor == 1;
            }
        }, 4000));
        Running.hold('9', 100);
        Running.pause(300);
        assertEquals('w', game.nameChars[1]);
        // -3 moves the cursor back to place 0, where '2' must leave 'A', since the saved name is
        // "Aw....", with dots for the places never entered.
        Running.hold(-3, 100);
        Running.pause(300);
        assertEquals(0, game.nameCursor);
        Running.hold('2', 100);
        Running.pause(300);
        // -6 confirms the name and opens table menu 6. The new entry sits at index 1, entry 0 is
        // kept, and old entries 1 to 4 each move one place down.
        Running.press(-6);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(6, game.menu.menuId);
        assertEquals("Aw....", Menu.itemNames[1]);
        assertEquals(26000, Menu.itemScores[1]);
        assertEquals(names[0], Menu.itemNames[0]);
        for (int i = 1; i < 5; i++) {
            assertEquals(names[i], Menu.itemNames[i + 1]);
            assertEquals(scores[i], Menu.itemScores[i + 1]);
        }
        assertTrue(game.menu.items[2].startsWith("Aw...."));

        // The in-memory name is overwritten before a new GameCanvas is built, so the stored table
        // must restore it.
        Menu.itemNames[1] = "xxxxxx";
        new GameCanvas();
        assertEquals("Aw....", Menu.itemNames[1]);
    }

    @Test
    public void aLowScoreReturnsToTheMainMenu() {
        GameCanvas game = Running.game();
        gameOverWith(0);
        // A score of 0 does not enter the table, so the key leads straight to main menu 0.
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(0, game.menu.menuId);
    }
}
