// Stand-in for the Nokia UI API's Sound, which no registry serves. There is no audio device here:
// it keeps the tone data and prints one line per play, and a play is over when that line is
// printed, so the sound is stopped again once play returns.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;

    //------------------------------------------------------------------------------------------
    // create a sound from tone data
    //------------------------------------------------------------------------------------------
    public Sound(byte[] data, int type) {
        init(data, type);
    }

    //------------------------------------------------------------------------------------------
    // replace the tone data
    //------------------------------------------------------------------------------------------
    public void init(byte[] data, int type) {
        this.data = data;
    }

    //------------------------------------------------------------------------------------------
    // play loop times, 0 = forever
    //------------------------------------------------------------------------------------------
    public void play(int loop) {
        System.out.println("Sound: play " + data.length + " bytes, loop " + loop);
    }

    //------------------------------------------------------------------------------------------
    // a play is over once play returns, so there is nothing to stop
    //------------------------------------------------------------------------------------------
    public void stop() {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
