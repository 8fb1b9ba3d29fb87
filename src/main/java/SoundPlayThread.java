//*** SOUND THREAD CLASS
class SoundPlayThread extends Thread {

    private final SoundManager sm;

    //------------------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------------------
    SoundPlayThread(SoundManager sm) {
        this.sm = sm;
    }

    //------------------------------------------------------------------------------------------
    // run
    //------------------------------------------------------------------------------------------
    public void run() {
        // Column 2 of the sound row tells whether the sample was loaded at start; lazy sounds, and
        // sounds released after an earlier play, are loaded here, off the caller's thread, before
        // playing.
        if (sm.soundTable[sm.current][2] == 1 && sm.sounds[sm.current] != null) {
            sm.playSample(sm.current);
        } else {
            sm.loadSample(sm.current);
            sm.playSample(sm.current);
        }
    }
}
