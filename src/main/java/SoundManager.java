import com.nokia.mid.sound.Sound;

import java.io.InputStream;

//*** SOUND MANAGER CLASS
//*** sound table columns:
//*** 0: sound id
//*** 1: file number, loaded from /sounds/<number>.ott
//*** 2: 1 = loaded at start, 0 = lazy (loaded on first play)
//*** 3: 1 = hold, 0 = release after playing
//*** 4: 0 = ott
//*** 5: -1 = infinitely looped, 0 = no loop, (1 = loop once, 2 = loop twice)
//*** 6: not used
//*** 7: 1 = played from a separate thread
//*** 8: priority, sounds with a lower priority are stopped
public class SoundManager {

    //------------------------------------------------------------------------------------------
    // table with sound options
    //------------------------------------------------------------------------------------------
    byte[][] soundTable = {
        {0, 0, 1, 0, 0, 0, 0, 0, 0},
        {1, 1, 0, 0, 0, 0, 0, 0, 3},
        {2, 2, 0, 0, 0, 0, 0, 0, 3},
        {3, 3, 0, 0, 0, 0, 0, 0, 2},
        {4, 4, 0, 0, 0, 0, 0, 0, 2},
        {5, 5, 0, 0, 0, 0, 0, 0, 1},};

    //------------------------------------------------------------------------------------------
    // arrays containing sounds
    //------------------------------------------------------------------------------------------
    Object[] sounds = new Object[soundTable.length];

    //------------------------------------------------------------------------------------------
    // sound requested last, and sound started last
    //------------------------------------------------------------------------------------------
    int current;
    private int playing;

    //------------------------------------------------------------------------------------------
    // init variables
    //------------------------------------------------------------------------------------------
    public SoundManager() {
        // Rows with column 2 set are loaded once here; the others load on first play.
        for (int si = 0; si < soundTable.length; si++) {
            if (soundTable[si][2] == 1) {
                loadSample(si);
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // play sound
    //------------------------------------------------------------------------------------------
    public void playSound(int id) {
        // Option 0 turns sound on; when off, nothing is looked up or stopped.
        if (!Strategy.options[0]) {
            return;
        }

        // find the table row of the sound
        if ((current = findSound(id)) < 0) {
            return;
        }

        for (int i = 0; i < sounds.length; i++) {
            // Stops each sound of lower priority than the requested one; stopSound takes an id
            // while i is a row index, which match only because each row's id equals its index.
            if (soundTable[i][8] < soundTable[current][8]) {
                stopSound(i);
            }
        }
        // Column 7 selects playing from a separate thread; otherwise lazy sounds, and sounds
        // released after an earlier play, are loaded and played on the calling thread.
        if (soundTable[current][7] == 1) {
            new SoundPlayThread(this).start();
        } else if (soundTable[current][2] == 1 && sounds[current] != null) {
            playSample(current);
        } else {
            loadSample(current);
            playSample(current);
        }
    }

    //------------------------------------------------------------------------------------------
    // stop sound
    //------------------------------------------------------------------------------------------
    public void stopSound(int id) {
        int soundLoc = findSound(id);
        if (soundLoc < 0) {
            return;
        }
        stopSample(soundLoc);
    }

    /**
     * Only column 4 value 0 (ott) is handled; other formats do nothing.
     */
    private void stopSample(int loc) {
        switch (soundTable[loc][4]) {
            case 0:
                if (sounds[loc] != null) {
                    ((Sound) sounds[loc]).stop();
                }
                break;
        }
    }

    //------------------------------------------------------------------------------------------
    // load sound
    //------------------------------------------------------------------------------------------
    void loadSample(int loc) {
        // A sample already in memory is not reloaded.
        if (sounds[loc] != null) {
            return;
        }

        switch (soundTable[loc][4]) {
            case 0:
                InputStream stream = getClass().getResourceAsStream("/sounds/" + soundTable[loc][1] + ".ott");

                if (stream != null) {
                    try {
                        // The buffer holds at most 1000 bytes and a single read may return fewer;
                        // unused bytes stay zero.
                        byte[] soundBuffer = new byte[1000];
                        stream.read(soundBuffer);

                        stream.close();
                        Sound tempSound = new Sound(soundBuffer, Sound.FORMAT_TONE);
                        tempSound.init(soundBuffer, Sound.FORMAT_TONE);
                        // Any failure in reading or creating the sound leaves the slot null, so
                        // playSample later does nothing.
                        sounds[loc] = tempSound;
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    //------------------------------------------------------------------------------------------
    // play sound
    //------------------------------------------------------------------------------------------
    void playSample(int loc) {
        switch (soundTable[loc][4]) {
            case 0:
                if (sounds[loc] != null) {
                    // Starts only when this sound is stopped and the last started sound is no
                    // longer playing, so no two sounds overlap.
                    if (((Sound) sounds[loc]).getState() == Sound.SOUND_STOPPED && (sounds[playing] == null || ((Sound) sounds[playing]).getState() != Sound.SOUND_PLAYING)) {
                        // Column 5 of -1 loops forever (play(0)); otherwise n extra loops give n +
                        // 1 plays.
                        if (soundTable[loc][5] < 0) {
                            ((Sound) sounds[loc]).play(0);
                        } else {
                            ((Sound) sounds[loc]).play(soundTable[loc][5] + 1);
                        }
                        playing = loc;
                    }

                    // Column 3 of 0 drops the reference once the sample is not playing, so the
                    // sample is loaded again next time; a playing one is kept so that it can
                    // still be stopped.
                    if (soundTable[loc][3] == 0 && ((Sound) sounds[loc]).getState() != Sound.SOUND_PLAYING) {
                        sounds[loc] = null; // so that the garbage gets cleaned up
                    }
                }
                break;
        }
    }

    /**
     * Returns the table row whose id column matches, or -1 when no row does.
     */
    private int findSound(int id) {
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }
}
