/*
 * Opens Help and then About from the main menu and checks their forms' text through Phone.text,
 * which joins the items with a newline after each.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Help and About show their texts, About with the suite's version.
 */
public class HelpAboutTest {

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Phone phone = new Phone();
        phone.awaitScreen(2, 5000);
        phone.key(53);
        phone.choose(2);
        phone.awaitScreen(7, 1000);
        assertTrue(Phone.text(phone.await(Form.class, 1000)).contains("# jumps to your next piece"));
        // The command with string 28 leaves Help for the main menu, where item 3 opens About.
        phone.command(28);
        phone.choose(3);
        phone.awaitScreen(8, 1000);
        Form about = phone.await(Form.class, 1000);
        assertEquals("About", about.getTitle());
        // The version comes from the jad that Phone writes, and it must be About's last line.
        assertTrue(Phone.text(about).endsWith("\n" + System.getProperty("midlet.version") + "\n"));
    }
}
