/*
 * Checks the MIDlet's start: the game canvas shows first, and the splash screens lead to the main
 * menu with fixed title and items. The menu must still select the item last chosen after returning
 * from Help. A second test calls playSound directly and catches System.out to find the emulator's
 * play line.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: splash screens, then the main menu, which keeps the item last chosen.
 */
public class StartTest {

    @Test
    public void splashScreensLeadToTheMenuWhichKeepsItsChoice() throws Exception {
        Phone phone = new Phone();
        assertTrue(phone.current() instanceof GameCanvas);
        phone.awaitScreen(2, 5000);
        phone.key(53);
        // A key that comes before the splash thread waits is lost; the 3 s timeout then leads on.
        phone.awaitScreen(4, 4000);
        List menu = phone.await(List.class, 1000);
        assertEquals("Strategy", menu.getTitle());
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getString(i);
        }
        assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Exit"}, items);
        phone.choose(2);
        phone.awaitScreen(7, 1000);
        phone.command(28);
        phone.awaitScreen(4, 1000);
        // Back from Help, the menu's selection is still index 2, the Help item.
        assertEquals(2, phone.await(List.class, 1000).getSelectedIndex());
    }

    @Test
    public void theStartUpSoundPlaysAgainAfterItsFirstPlay() throws Exception {
        Phone phone = new Phone();
        phone.awaitScreen(2, 5000);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            // playSound(0) must still print a play line after the start has already played the
            // sound once.
            phone.game.player.playSound(0);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("Sound: play"));
    }
}
