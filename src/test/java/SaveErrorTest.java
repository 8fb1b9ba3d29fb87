/*
 * Replaces the emulator's record store manager with one that either reports only four bytes free
 * or throws on every save. The test then checks that each failing write shows the save-error form,
 * whose command leads back to the main menu. First the options save fails for lack of room, while
 * the campaign save written just before survives. Then, with writes refused, ending player 2's
 * turn in a two-player battle fails to save and shows a different error text.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertTrue;

/**
 * A record-store write that fails shows the save-error screen, whose command returns to the menu.
 */
public class SaveErrorTest {

    /** A record store with little room (full) or one that refuses every write. */
    static class FailingStore extends MemoryRecordStoreManager {
        boolean full;

        public int getSizeAvailable(RecordStoreImpl store) {
            // While full is set, only four bytes are reported free and saveChanges does nothing.
            // Otherwise every saveChanges throws.
            return full ? 4 : super.getSizeAvailable(store);
        }

        // MemoryRecordStoreManager declares no checked exception here, so the refusal is unchecked.
        public void saveChanges(RecordStoreImpl store) {
            if (!full) {
                throw new IllegalStateException("refused");
            }
        }
    }

    @Test
    public void aFailedSaveShowsTheErrorScreen() throws Exception {
        Phone phone = new Phone();
        FailingStore store = new FailingStore();
        store.full = true;
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        CampaignTest.saveLevel(1);
        phone.awaitScreen(2, 5000);
        phone.key(53);
        phone.choose(1);
        phone.awaitScreen(6, 1000);
        phone.command(28);
        phone.awaitScreen(16, 1000);
        assertTrue(Phone.text(phone.await(Form.class, 1000)).startsWith(Strategy.getString(38)));
        phone.command(28);
        phone.awaitScreen(4, 2000);
        assertTrue("the failed options save keeps the campaign save", CampaignTest.saved(1));

        store.full = false;
        phone.choose(0);
        phone.awaitScreen(10, 1000);
        phone.choose(1);
        phone.awaitScreen(20, 1000);
        phone.choose(0);
        phone.awaitScreen(21, 1000);
        phone.choose(0);
        phone.awaitScreen(12, 1000);
        // Player 1 ends a turn in this state after pressing 5. Player 2 then presses 5 and ends a
        // turn too, and that end of turn is where the refused save shows.
        phone.awaitState(1002, 3000);
        phone.key(53);
        TwoPlayerTest.endTurn(phone, 1002);
        phone.key(53);
        phone.awaitState(1003, 1000);
        phone.key(-6);
        phone.awaitState(1005, 1000);
        phone.key(-6);
        phone.awaitScreen(16, 2000);
        assertTrue(Phone.text(phone.await(Form.class, 1000)).startsWith(Strategy.getString(39)));
        phone.command(28);
        phone.awaitScreen(4, 2000);
    }
}
