package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the phone's Nokia tone player, which no registry serves. It makes no sound: a clip
 * that plays lasts 10 ms for each byte of its data, then reports SOUND_STOPPED to the listener;
 * stop() of a playing clip reports it at once.
 */
public class Sound {

    public static final int SOUND_STOPPED = 1;

    private static final Timer clock = new Timer();

    private byte[] data;
    private SoundListener listener;
    private TimerTask ending;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public synchronized void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public synchronized void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public synchronized void play(int loop) {
        if (ending != null) {
            ending.cancel();
        }
        ending = new TimerTask() {
            public void run() {
                stop();
            }
        };
        clock.schedule(ending, 10L * data.length);
    }

    public void stop() {
        SoundListener told;
        synchronized (this) {
            if (ending == null) {
                return;
            }
            ending.cancel();
            ending = null;
            told = listener;
        }
        if (told != null) {
            told.soundStateChanged(this, SOUND_STOPPED);
        }
    }
}
