/*
 * Plays short Nokia sound clips by priority and triggers vibration, each gated by a saved option
 * flag. The constructor loads all clips before creating one Sound object. playSound reinitialises
 * that object with the chosen clip, and soundStateChanged resets idle and priority on stop, so a
 * lower-priority clip cannot cut off one still playing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

public class SoundPlayer implements SoundListener {

    /**
     * 1 while no clip plays, 0 while one does.
     */
    private volatile int idle = 1;

    private Sound sound = null;

    private volatile int priority = 0;

    static int SOUND_COUNT = 4;

    static byte soundData[][] = new byte[SOUND_COUNT][];

    /**
     * Byte length of each clip in the resource, in file order.
     */
    int bufferSizes[] = { 24, 31, 240, 49 };

    byte priorities[] = { 4, 2, 1, 1 };

    public void soundStateChanged(Sound sound, int event) {
        if (sound == this.sound) {
            if (event == Sound.SOUND_STOPPED) {
                setIdle(1);
                priority = 0;
            }
        }
    }

    private synchronized void setIdle(int i) {
        idle = i;
    }

    public void stop() {
        sound.stop();
        priority = 0;
    }

    public void playSound(int i) {

        if (!GameCanvas.savedFlags[0])
            return;

        // Equal or lower priority does not interrupt: while clip 0 (priority 4) plays, clip 2
        // (priority 1) is skipped until the stop event resets priority to 0.
        if (priorities[i] > priority) {
            try {
                if (idle == 0) {
                    sound.stop();
                }

                sound.init(soundData[i], 1);
                sound.setGain(255);
                sound.setSoundListener(this);
                sound.play(1);

                setIdle(0);
                priority = priorities[i];
            } catch (Exception e) {
            }
        }
    }

    void vibrate(int amount, long duration) {
        if (!GameCanvas.savedFlags[1])
            return;

        try {
            DeviceControl.startVibra(amount, duration);
        } catch (Exception e) {

        }
    }

    public void loadSounds() {

        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream("Ott.dat");

            // Clips lie back to back, so each array takes the next bufferSizes[i] bytes.
            for (int i = 0; i < SOUND_COUNT; i++) {
                soundData[i] = new byte[bufferSizes[i]];
                stream.read(soundData[i]);
            }

            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public SoundPlayer() {
        loadSounds();
        // loadSounds must run first because the Sound is built from clip 0.
        sound = new Sound(soundData[0], 1);
        sound.setSoundListener(this);
        priority = 0;
    }
}
