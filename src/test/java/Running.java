import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Olga in MicroEmulator, headless, and drives its canvas with key presses.
 */
final class Running {

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas;

    static synchronized GameCanvas game() {
        if (canvas == null || !canvas.running) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Olga" });
            shown(null);
        }
        return canvas;
    }

    /** Stops the running game and starts Olga's screen anew, as the MIDlet's next start. */
    static GameCanvas restart() {
        GameCanvas old = game();
        old.running = false;
        pause(300);
        ((Olga) MIDletBridge.getCurrentMIDlet()).startApp();
        return shown(old);
    }

    /** Waits for a canvas other than old on the display, and for its splash to load the game. */
    private static GameCanvas shown(final GameCanvas old) {
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != old;
            }
        }, 5000);
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.splashDone;
            }
        }, 20000);
        return canvas;
    }

    /** The main menu, opened by a key on the splash screen as at the start. */
    static GameCanvas mainMenu() {
        GameCanvas game = game();
        GameCanvas.state = GameCanvas.STATE_SPLASH;
        pause(200);
        game.menu.menuId = 10;
        press(-6);
        return game;
    }

    /** A new game from the main menu, through the briefing and the intro, into level 1. */
    static GameCanvas level1() {
        GameCanvas game = mainMenu();
        select(0);
        press(53);
        press(53);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.level == 1;
            }
        }, 5000);
        pause(300);
        return game;
    }

    /** Holds the game loop in a state that neither updates nor draws the level. */
    static void park() {
        GameCanvas.state = GameCanvas.STATE_SPLASH;
        pause(150);
    }

    /** Puts the hero, standing and unhurt, at x, y and lets the level run. */
    static LevelScene place(int x, int y) {
        LevelScene board = canvas.board;
        park();
        board.actorX[0] = (short) x;
        board.actorY[0] = (short) y;
        board.playerX = x;
        board.playerState = 0;
        board.actorState[0] = 0;
        board.invulnerable = 0;
        board.respawnTimer = 0;
        board.cooldown = 0;
        board.actorVisible[0] = false;
        GameCanvas.state = GameCanvas.STATE_PLAY;
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.board.actorVisible[0];
            }
        }, 2000);
        pause(400);
        return board;
    }

    static Condition state(final int state) {
        return new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        };
    }

    /** Moves the menu selection to the row, with the down and up keys. */
    static void select(int row) {
        while (canvas.menu.selected < row) {
            press(56);
        }
        while (canvas.menu.selected > row) {
            press(50);
        }
    }

    /** Waits until the condition holds; false if it did not within the time. */
    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key for a few frames, releases it, and lets the cooldowns run out. */
    static void press(int key) {
        hold(key, 210);
        pause(800);
    }

    static void hold(int key, long millis) {
        canvas.keyPressed(key);
        pause(millis);
        canvas.keyReleased(key);
    }
}
