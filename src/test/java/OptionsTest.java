/*
 * Changes the three option flags, exits, and starts the MIDlet again with record stores kept on
 * disk, to check that the flags come back. Deleting the emulator's home folder first removes
 * stores from earlier runs, so the first list shows all three flags set. During the second start,
 * output is caught from System.out. With the first two flags off, it must contain no start-up
 * sound line and no light level of 100.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

/**
 * Options: the three flags, saved in the record store and shown again on the next start.
 */
public class OptionsTest {

    @Test
    public void optionsAreKeptForTheNextStart() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = new Phone("file");
        phone.awaitScreen(2, 5000);
        phone.key(53);
        phone.choose(1);
        phone.awaitScreen(6, 1000);
        List options = phone.await(List.class, 1000);
        boolean[] flags = new boolean[3];
        assertEquals(3, options.getSelectedFlags(flags));
        // After the command the static Strategy.options already holds the new flags, before any
        // restart.
        options.setSelectedFlags(new boolean[] {false, false, true});
        phone.command(28);
        phone.awaitScreen(4, 1000);
        assertFalse(Strategy.options[0]);
        assertFalse(Strategy.options[1]);
        // Item 4 exits, and the pause gives the emulator time to finish before the next start.
        phone.choose(4);
        Thread.sleep(300);

        // The next start reads the flags back; with sound and backlight off it plays no start-up
        // sound and leaves the light at 0.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        Phone next;
        try {
            next = new Phone("file");
            next.awaitScreen(2, 5000);
        } finally {
            System.setOut(out);
        }
        // The second start must be a new Strategy instance, yet read the same flags back, both
        // into options and into the list.
        assertNotSame(phone.game, next.game);
        assertArrayEquals(new boolean[] {false, false, true}, Strategy.options);
        assertFalse(printed.toString(), printed.toString().contains("Sound: play"));
        assertFalse(printed.toString(), printed.toString().contains("at 100"));
        next.key(53);
        next.choose(1);
        next.awaitScreen(6, 1000);
        next.await(List.class, 1000).getSelectedFlags(flags);
        assertArrayEquals(new boolean[] {false, false, true}, flags);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            // Children are removed first, because File.delete does not remove a folder that still
            // has entries.
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
