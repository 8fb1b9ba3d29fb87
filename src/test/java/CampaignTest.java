/*
 * Plays the campaign against the computer through the MIDlet, as a user would. Tests press keys
 * and choose list items on a Phone, then wait for screen ids and play states to change. The static
 * helpers are shared with the other test classes: board walks from the menu to a playable board,
 * level writes a save first so that Continue starts at a chosen level, endTurn confirms the end of
 * a turn, and saved looks for a record store by name. The tests cover the intro and its wrapping,
 * moving and attacking, the computer's turn and its save, wins, defeats, Continue, pause and a
 * hidden canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The campaign against the computer, played through the MIDlet as the phone runs it.
 */
public class CampaignTest {

    /** Play, Campaign, then the first item (New game, or Continue with a save), to the board. */
    static Phone board(Phone phone) throws Exception {
        // Each wait lets the game reach the state the next key press is meant for. Key 53 is the 5
        // key, which Phone.move also uses to select and to send.
        phone.play(0);
        phone.awaitScreen(17, 1000);
        phone.choose(0);
        phone.awaitScreen(12, 1000);
        // State 1 shows the intro text. One press of 5 leads to state 4, and a second press leads
        // to state 5, where the tests make their moves.
        phone.awaitState(1, 3000);
        phone.key(53);
        phone.awaitState(4, 3000);
        phone.key(53);
        phone.awaitState(5, 1000);
        return phone;
    }

    static Phone campaign() throws Exception {
        return board(new Phone());
    }

    /** Continue from a clean save of the level at index. */
    static Phone level(int index) throws Exception {
        // saveLevel runs after the Phone has started, so the record is written to the running
        // emulator's store. board then finds it and shows Continue.
        Phone phone = new Phone();
        saveLevel(index);
        return board(phone);
    }

    /** Ends the turn with the left soft key, confirmed; after is the state the computer's turn leads to. */
    static void endTurn(Phone phone, int after) throws InterruptedException {
        // The left soft key is pressed twice: once to reach the prompt in state 7, then to
        // confirm. The wide last wait leaves room for the whole computer turn.
        phone.key(-6);
        phone.awaitState(7, 1000);
        phone.key(-6);
        phone.awaitState(after, 60000);
    }

    /** A clean save record: the level to start at. */
    static void saveLevel(int index) throws Exception {
        // The record holds two bytes, with the level index first. Passing true creates
        // ByteStorage1 if it does not exist yet.
        RecordStore store = RecordStore.openRecordStore("ByteStorage1", true);
        store.addRecord(new byte[] {(byte) index, 1}, 0, 2);
        store.closeRecordStore();
    }

    static boolean saved(int storeId) {
        // listRecordStores returns null when there are no stores, and the loop condition allows
        // for that.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals("ByteStorage" + storeId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameTypesTheWholeIntroThenShowsTheBoard() throws Exception {
        Phone phone = new Phone();
        phone.play(0);
        phone.awaitScreen(17, 1000);
        // Without a save the campaign list holds a single item, so choose(0) is New game.
        assertEquals(1, phone.await(List.class, 1000).size());
        phone.choose(0);
        phone.awaitScreen(12, 1000);
        phone.awaitState(1, 3000);
        String intro = (String) phone.field("introText");
        assertTrue(intro, intro.startsWith("Border Hills\n\n"));
        assertTrue(intro, intro.replace('\n', ' ').endsWith("Destroy every one of their pieces."));
        // A line after a newline that overflows before a space of its own is cut at the overflow.
        String wrapped = Strategy.wrapText("Hold on\nReinforcementsarecoming", Font.getFont(0, 0, 8), 76);
        // Removing every newline gives back the input with its own break dropped, which shows that
        // wrapText only adds newlines. A newline found after index 8 shows the long word was split
        // to fit width 76.
        assertEquals("Hold onReinforcementsarecoming", wrapped.replace("\n", ""));
        assertTrue(wrapped, wrapped.indexOf('\n', 8) > 8);
        phone.key(53);
        phone.awaitState(4, 3000);
        phone.key(53);
        phone.awaitState(5, 1000);
        // Each side starts with three pieces: mapPieces holds side 0's and extraPieces holds side
        // 1's, which is how Phone.piece reads them.
        assertEquals(3, phone.game.mapPieces.size());
        assertEquals(3, phone.game.extraPieces.size());
        assertNotNull(phone.game.getImage(9));
    }

    @Test
    public void yourTurnSelectsMovesAndAttacks() throws Exception {
        Phone phone = campaign();
        Unit walker = phone.piece(0, 0);
        // Key 2 moves the cursor up onto the walker, which makes it hovered, and 5 then selects
        // it.
        phone.key(50);
        assertSame(walker, phone.game.hovered);
        phone.key(53);
        assertSame(walker, phone.game.selected);
        // A water cell leaves no move pending. (3,3) costs 1, and after the move the walker has 3
        // energy left.
        phone.cursorTo(5, 2);
        assertFalse("water cannot be entered", (Boolean) phone.field("pendingMove"));
        phone.cursorTo(3, 3);
        assertTrue((Boolean) phone.field("pendingMove"));
        assertEquals(1, phone.game.pathCost);
        phone.key(53);
        phone.awaitState(5, 5000);
        assertEquals(3, walker.tileX);
        assertEquals(3, walker.energy);

        // An enemy at health 1 next to the walker dies from one attack, made by pressing 5 with
        // the cursor on its cell. The attack leaves the walker with no energy.
        Unit enemy = phone.piece(1, 0);
        phone.place(enemy, 4, 3);
        enemy.health = 1;
        phone.cursorTo(4, 3);
        phone.key(53);
        phone.awaitState(5, 5000);
        assertFalse(enemy.active);
        assertEquals(1, phone.game.extraLostCount);
        assertEquals(0, walker.energy);

        // The # key hovers another side-0 piece, not the walker, and the * key leaves showMinimap
        // false.
        phone.key(35);
        assertNotSame(walker, phone.game.hovered);
        assertEquals(0, phone.game.hovered.side);
        phone.key(42);
        assertFalse((Boolean) phone.field("showMinimap"));
        // Moving the cursor to (11,7) scrolls the view until its corner is at (3,3).
        phone.cursorTo(11, 7);
        assertEquals(3, phone.game.viewX);
        assertEquals(3, phone.game.viewY);
    }

    @Test
    public void endOfTurnRunsTheComputerThenStatsAndSaves() throws Exception {
        Phone phone = campaign();
        // Key 0 opens the same end-turn prompt in state 7, and the right soft key backs out to
        // state 5.
        phone.key(48);
        phone.awaitState(7, 1000);
        phone.key(-7);
        phone.awaitState(5, 1000);
        Unit enemy = phone.piece(1, 1);
        int x = enemy.tileX;
        int y = enemy.tileY;
        phone.key(-6);
        phone.awaitState(7, 1000);
        phone.key(-6);
        // After confirming, state 8 comes first with its image loaded. State 9 follows the
        // computer's turn: by then the enemy has moved, the turn number is 2 and ByteStorage1
        // exists.
        phone.awaitState(8, 1000);
        assertNotNull(phone.game.getImage(5));
        phone.awaitState(9, 60000);
        assertTrue(enemy.tileX != x || enemy.tileY != y);
        assertEquals(2, phone.intField("turnNumber"));
        assertTrue(saved(1));
        phone.key(53);
        phone.awaitState(4, 1000);
    }

    @Test
    public void aWinShowsResultStatsThenTheNextLevel() throws Exception {
        Phone phone = campaign();
        phone.piece(1, 1).die();
        phone.piece(1, 2).die();
        Unit enemy = phone.piece(1, 0);
        // With two enemies dead and the last one on (2,2) at health 1, the keys 2, 5, 2 and 5
        // hover the walker, select it, move the cursor onto the enemy and attack.
        phone.place(enemy, 2, 2);
        enemy.health = 1;
        phone.key(50);
        phone.key(53);
        phone.key(50);
        phone.key(53);
        // The win is state 10 with resultCode 0. Two presses of 5 lead through state 11 to the
        // next level's intro, with levelIndex 1.
        phone.awaitState(10, 5000);
        assertEquals(0, phone.intField("resultCode"));
        phone.key(53);
        phone.awaitState(11, 1000);
        phone.key(53);
        phone.awaitState(1, 3000);
        assertTrue(((String) phone.field("introText")).startsWith("Captain's Ford"));
        assertEquals(1, phone.intField("levelIndex"));
    }

    @Test
    public void winningTheLastLevelEndsTheCampaign() throws Exception {
        Phone phone = level(2);
        assertEquals(2, phone.intField("levelIndex"));
        // Even with every enemy removed, level index 2 passes through two computer turns that end
        // in state 9. Only the third turn reaches state 10, with lastLevel set.
        for (int i = 0; i < 4; i++) {
            phone.piece(1, i).die();
        }
        for (int turn = 1; turn < 3; turn++) {
            endTurn(phone, 9);
            phone.key(53);
            phone.awaitState(4, 1000);
            phone.key(53);
            phone.awaitState(5, 1000);
        }
        endTurn(phone, 10);
        assertTrue((Boolean) phone.field("lastLevel"));
        // Finishing the last level leaves no ByteStorage1 store, and the result screens lead back
        // to the main menu.
        assertFalse(saved(1));
        phone.key(53);
        phone.awaitState(11, 1000);
        phone.key(53);
        phone.awaitScreen(4, 2000);
    }

    @Test
    public void aDefeatReturnsToTheMenuAndContinueRetriesTheLevel() throws Exception {
        Phone phone = level(1);
        // Losing every side-0 piece on level index 1 gives resultCode 1. Continue then offers the
        // same level again, whose intro opens with Captain's Ford.
        for (int i = 0; i < 4; i++) {
            phone.piece(0, i).die();
        }
        endTurn(phone, 10);
        assertEquals(1, phone.intField("resultCode"));
        phone.key(53);
        phone.awaitState(11, 1000);
        phone.key(53);
        phone.awaitScreen(4, 2000);
        phone.play(0);
        phone.awaitScreen(17, 1000);
        assertEquals("Continue", phone.await(List.class, 1000).getString(0));
        phone.choose(0);
        phone.awaitScreen(12, 1000);
        phone.awaitState(1, 3000);
        assertTrue(((String) phone.field("introText")).startsWith("Captain's Ford"));
    }

    @Test
    public void continueBringsBackTheSavedPosition() throws Exception {
        Phone phone = campaign();
        // Keys 2, 5, 6 and 5 hover the walker, select it, move the cursor one cell right and send
        // the walker there.
        phone.key(50);
        phone.key(53);
        phone.key(54);
        phone.key(53);
        phone.awaitState(5, 5000);
        endTurn(phone, 9);
        // at keeps each of the six pieces' tileX and health as a pair at indexes 2i and 2i+1, with
        // side i/3 and piece i%3.
        int[] at = new int[12];
        for (int i = 0; i < 6; i++) {
            Unit unit = phone.piece(i / 3, i % 3);
            at[2 * i] = unit.tileX;
            at[2 * i + 1] = unit.health;
        }
        phone.key(53);
        phone.awaitState(4, 1000);
        // From the menu board now picks Continue, so every piece must come back with the same
        // place and health as after the computer's turn, on turn 2.
        board(phone);
        for (int i = 0; i < 6; i++) {
            Unit unit = phone.piece(i / 3, i % 3);
            assertEquals(at[2 * i], unit.tileX);
            assertEquals(at[2 * i + 1], unit.health);
        }
        assertEquals(2, phone.intField("turnNumber"));

        phone.play(0);
        phone.awaitScreen(17, 1000);
        phone.choose(1);
        phone.awaitScreen(19, 1000);
        phone.command(47);
        phone.awaitScreen(17, 1000);
    }

    @Test
    public void pauseAndHiddenCanvas() throws Exception {
        Phone phone = campaign();
        // Key 6 moves the cursor to x 3 before the right soft key pauses the game. Resuming from
        // the pause screen must keep the cursor there.
        phone.key(54);
        phone.key(-7);
        phone.awaitScreen(13, 1000);
        phone.command(47);
        phone.awaitScreen(12, 1000);
        phone.awaitState(5, 1000);
        assertEquals(3, phone.intField("cursorX"));

        // Another screen taking the display, as a call would, hides the canvas.
        Display display = Display.getDisplay(phone.game);
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent((GameCanvas) phone.field("gameScreen"));
        Thread.sleep(300);
        // Once the canvas is shown again, the game stays in message mode until 5 is pressed.
        assertTrue(phone.game.messageMode);
        phone.key(53);
        assertFalse(phone.game.messageMode);

        phone.key(-7);
        phone.awaitScreen(13, 1000);
        // Leaving from the pause screen goes to the main menu and sets gameScreen to null.
        phone.command(67);
        phone.awaitScreen(4, 2000);
        assertNull(phone.field("gameScreen"));
    }
}
