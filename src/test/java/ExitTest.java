import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;

/**
 * Exit ends the MIDlet.
 */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.awaitScreen(2, 5000);
        phone.key(53);
        phone.choose(4);
        Thread.sleep(300);
        // MicroEmulator goes back to its launcher once the MIDlet has called notifyDestroyed.
        assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
    }
}
