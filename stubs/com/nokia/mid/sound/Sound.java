// Stand-in for the Nokia UI API's Sound, which no registry serves. There is no audio device here:
// it keeps the tone data and its state (playing after play, stopped after stop) and prints one line
// per play.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    //------------------------------------------------------------------------------------------
    // create a sound from tone data
    //------------------------------------------------------------------------------------------
    public Sound(byte[] data, int type) {
        init(data, type);
    }

    //------------------------------------------------------------------------------------------
    // replace the tone data, which stops the sound
    //------------------------------------------------------------------------------------------
    public void init(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE) {
            throw new IllegalArgumentException("format " + type);
        }
        this.data = data;
        state = SOUND_STOPPED;
    }

    //------------------------------------------------------------------------------------------
    // play loop times, 0 = forever
    //------------------------------------------------------------------------------------------
    public void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException("loop " + loop);
        }
        state = SOUND_PLAYING;
        System.out.println("Sound: play " + data.length + " bytes, loop " + loop);
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
