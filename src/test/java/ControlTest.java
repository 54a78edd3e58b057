/*
 * Drives a running game with Running's key and wait helpers to check the cheat code on the splash
 * screen, the pause menu, the way the two savedFlags options gate sound and vibration, and where a
 * short fall lands. All tests share GameCanvas's static fields, so each test resets what it relies
 * on before it asserts. The option tests restore the flags, and the original device, in finally
 * blocks so that later tests start with both options on. Sound is observed by reading
 * SoundPlayer's private priority field through reflection. Vibration is observed by wrapping the
 * emulator Device in a proxy that counts calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Cheats, the pause menu, and sound and vibration following the options. */
public class ControlTest {

    @Test
    public void cheatCodeOnTheSplashThenHashEndsTheLevelAndStarTakesBackAStrike() {
        GameCanvas game = Running.game();
        Running.park();
        // cheatEnabled is static and may still be on from an earlier test, so it is cleared first.
        // codeProgress is zeroed so the code is matched from its first key.
        GameCanvas.cheatEnabled = false;
        game.codeProgress = 0;
        // 48, 48 and 55 are the char values of '0', '0' and '7', held one after another with
        // pauses between them.
        Running.hold(48, 100);
        Running.pause(100);
        Running.hold(48, 100);
        Running.pause(100);
        Running.hold(55, 100);
        assertTrue(GameCanvas.cheatEnabled);
        Running.level1();
        // Five strikes gives '*' a strike to take back, so the drop shows with a plain less-than.
        GameCanvas.strikes = 5;
        Running.hold('*', 100);
        assertTrue(GameCanvas.strikes < 5);
        Running.press('#');
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_SCORE), 1000));
    }

    @Test
    public void aSoftKeyPausesAndBackResumes() {
        GameCanvas game = Running.level1();
        Running.place(20, PlayTest.GROUND);
        // Key -6 must open menu 4 with seven rows. Key -7 returns to play on the same level 1, so
        // the pause neither restarts nor advances the level.
        Running.press(-6);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(4, game.menu.menuId);
        assertEquals(7, game.menu.itemCount);
        Running.press(-7);
        assertTrue(Running.waitFor(Running.state(GameCanvas.STATE_PLAY), 1000));
        assertEquals(1, GameCanvas.level);
    }

    /**
     * Reads the private priority field of the shared GameCanvas.sound instance by reflection. The
     * tests expect 0 while the sound option is off and 4 once a strike sounds with it on.
     */
    private static int priority() throws Exception {
        Field field = SoundPlayer.class.getDeclaredField("priority");
        field.setAccessible(true);
        return field.getInt(GameCanvas.sound);
    }

    @Test
    public void aStrikeSoundsOnlyWithTheSoundOption() throws Exception {
        Running.level1();
        try {
            // With sound off, the light at x 62 must strike once while priority reads 0 at each of
            // 50 checks.
            GameCanvas.savedFlags[0] = false;
            Running.place(62, PlayTest.GROUND);
            for (int i = 0; i < 50; i++) {
                assertEquals(0, priority());
                Running.pause(20);
            }
            assertEquals(1, GameCanvas.strikes);
            GameCanvas.savedFlags[0] = true;
            // The hero is placed at x 40 and then actor 0 and playerX are both set straight back
            // to 62, so it meets the light again, this time with sound on.
            LevelScene board = Running.place(40, PlayTest.GROUND);
            board.actorX[0] = 62;
            board.playerX = 62;
            assertTrue(Running.waitFor(new Running.Condition() {
                public boolean holds() {
                    try {
                        return priority() == 4;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }, 1000));
        } finally {
            // The flag is static and shared by every test, so it is set back on even when an
            // assert fails.
            GameCanvas.savedFlags[0] = true;
        }
    }

    @Test
    public void aHardLandingVibratesOnlyWithTheVibrationOption() {
        Running.game();
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = new int[1];
        // The proxy forwards every Device call to the original device and counts the calls named
        // vibrate. The count lives in a one-element final array so the anonymous handler can
        // change it.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations[0]++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            LevelScene board = Running.level1().board;
            // With vibration off, a drop from y 124 at x 190 must end on the ground with
            // playerState 1 and no vibrate call.
            GameCanvas.savedFlags[1] = false;
            Running.place(190, 124);
            assertTrue(Running.waitFor(new Running.Condition() {
                public boolean holds() {
                    return Running.canvas.board.actorY[0] == PlayTest.GROUND;
                }
            }, 3000));
            Running.pause(100);
            assertEquals(1, board.playerState);
            assertEquals(0, vibrations[0]);
            GameCanvas.savedFlags[1] = true;
            // The same drop with the option on must make exactly one vibrate call.
            Running.place(190, 124);
            Running.pause(2000);
            assertEquals(1, vibrations[0]);
        } finally {
            GameCanvas.savedFlags[1] = true;
            // Putting the original device back keeps the counting proxy out of later tests.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void aShortFallLandsStandingOnTheTileTop() {
        LevelScene board = Running.level1().board;
        // From y 180 the fall is short: the hero must end standing, playerState 0, with velocity
        // at most 54, unlike the drop from y 124 above.
        Running.place(40, 180);
        assertTrue(Running.waitFor(new Running.Condition() {
            public boolean holds() {
                return Running.canvas.board.actorY[0] == PlayTest.GROUND;
            }
        }, 3000));
        Running.pause(100);
        assertEquals(0, board.playerState);
        assertFalse(board.velocity > 54);
    }
}
