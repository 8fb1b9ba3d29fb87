/*
 * Plays two-player battles on one phone through the MIDlet. battle brings a new battle to player
 * 1's board, and endTurn confirms the end of a turn. Each turn starts in state 1002, and pressing
 * 5 leads to 1003, where the player moves. The tests check where each player's cursor comes back,
 * which side is to play, the turn count, the ByteStorage2 save made after each round, and the
 * result codes for one side or both sides wiped out. They also cover Continue and the second entry
 * of the two-player list.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Battles for two players on one phone, played through the MIDlet as the phone runs it.
 */
public class TwoPlayerTest {

    /** Play, Two players, New game, then the battle at index, to player 1's board. */
    static Phone battle(int index) throws Exception {
        Phone phone = new Phone();
        phone.play(1);
        phone.awaitScreen(20, 1000);
        phone.choose(0);
        phone.awaitScreen(21, 1000);
        phone.choose(index);
        phone.awaitScreen(12, 1000);
        // Each player's turn starts in state 1002, and pressing 5 leads to state 1003, where moves
        // are made.
        phone.awaitState(1002, 3000);
        phone.key(53);
        phone.awaitState(1003, 1000);
        return phone;
    }

    /** Ends the player's turn with the left soft key, confirmed. */
    static void endTurn(Phone phone, int after) throws InterruptedException {
        phone.key(-6);
        phone.awaitState(1005, 1000);
        phone.key(-6);
        phone.awaitState(after, 2000);
    }

    /**
     * Asserts the cursor position without moving it, unlike Phone.cursorTo.
     */
    static void cursorAt(Phone phone, int x, int y) {
        assertEquals(x, phone.intField("cursorX"));
        assertEquals(y, phone.intField("cursorY"));
    }

    @Test
    public void newBattleStartsWithPlayerOne() throws Exception {
        Phone phone = new Phone();
        phone.play(1);
        phone.awaitScreen(20, 1000);
        assertEquals(1, phone.await(List.class, 1000).size());
        phone.choose(0);
        phone.awaitScreen(21, 1000);
        List battles = phone.await(List.class, 1000);
        assertEquals("Twin Rivers", battles.getString(0));
        assertEquals("Open Field", battles.getString(1));
        phone.choose(1);
        phone.awaitScreen(12, 1000);
        phone.awaitState(1002, 3000);
        assertEquals(0, phone.intField("turnSide"));
        phone.key(53);
        phone.awaitState(1003, 1000);
        assertEquals(3, phone.game.mapPieces.size());
        assertEquals(3, phone.game.extraPieces.size());
    }

    @Test
    public void turnsSwapTheCursorBetweenThePlayers() throws Exception {
        Phone phone = battle(0);
        // Player 1 leaves the cursor at (2,3) and must find it there on their next turn, while
        // player 2 starts at (10,3).
        phone.cursorTo(2, 3);
        endTurn(phone, 1002);
        assertEquals(1, phone.intField("turnSide"));
        cursorAt(phone, 10, 3);
        phone.key(53);
        phone.awaitState(1003, 1000);

        // # starts after player 2's own hovered piece.
        phone.key(35);
        // From the piece at (10,3) the # key goes to (10,5), and it does so again once the cursor
        // is back on side 1's piece 0.
        cursorAt(phone, 10, 5);
        phone.cursorTo(10, 3);
        assertSame(phone.piece(1, 0), phone.game.hovered);
        phone.key(35);
        cursorAt(phone, 10, 5);

        phone.cursorTo(9, 4);
        // Ending player 2's turn closes the round in state 1006. The turn number is then 2,
        // ByteStorage2 exists and player 1's cursor is back at (2,3).
        endTurn(phone, 1006);
        assertEquals(2, phone.intField("turnNumber"));
        assertTrue(CampaignTest.saved(2));
        cursorAt(phone, 2, 3);
        phone.key(53);
        phone.awaitState(1002, 1000);
        assertEquals(0, phone.intField("turnSide"));
        phone.key(53);
        phone.awaitState(1003, 1000);
        endTurn(phone, 1002);
        // Player 2's cursor comes back to (9,4), where it was left.
        cursorAt(phone, 9, 4);
    }

    @Test
    public void aSideWipedOutEndsTheBattle() throws Exception {
        Phone phone = battle(0);
        // A full round first writes a save, which must be gone after the win.
        endTurn(phone, 1002);
        phone.key(53);
        endTurn(phone, 1006);
        assertTrue(CampaignTest.saved(2));
        phone.key(53);
        phone.key(53);
        phone.awaitState(1003, 1000);

        phone.piece(1, 1).die();
        Unit enemy = phone.piece(1, 0);
        phone.place(enemy, 2, 3);
        enemy.health = 1;
        // The move sends the piece at (1,3) onto the enemy at health 1. The battle then ends in
        // state 1007 with resultCode 0.
        phone.move(1, 3, 2, 3);
        phone.awaitState(1007, 5000);
        assertEquals(0, phone.intField("resultCode"));
        assertFalse(CampaignTest.saved(2));
        phone.key(53);
        phone.awaitState(1008, 1000);
        phone.key(53);
        phone.awaitScreen(4, 2000);
    }

    @Test
    public void bothSidesWipedOutIsNobodysWin() throws Exception {
        Phone phone = battle(1);
        // Every side-1 piece and two side-0 pieces are removed, a move is made, and then the last
        // side-0 piece dies too. resultCode 2 marks that nobody wins.
        for (int i = 0; i < 3; i++) {
            phone.piece(1, i).die();
        }
        phone.piece(0, 1).die();
        phone.piece(0, 2).die();
        Unit last = phone.piece(0, 0);
        phone.move(2, 2, 5, 2);
        last.die();
        phone.awaitState(1007, 5000);
        assertEquals(2, phone.intField("resultCode"));
    }

    @Test
    public void continueBringsBackTheSavedRound() throws Exception {
        Phone phone = battle(0);
        // Moving player 1's piece from (1,3) to (3,3) before a full round means Continue must
        // bring back tileX 3 on turn 2.
        phone.move(1, 3, 3, 3);
        phone.awaitState(1003, 5000);
        endTurn(phone, 1002);
        phone.key(53);
        endTurn(phone, 1006);
        phone.key(53);
        phone.awaitState(1002, 1000);
        phone.play(1);
        phone.awaitScreen(20, 1000);
        assertEquals("Continue", phone.await(List.class, 1000).getString(0));
        phone.choose(0);
        phone.awaitScreen(12, 1000);
        phone.awaitState(1002, 3000);
        assertEquals(3, phone.piece(0, 0).tileX);
        assertEquals(2, phone.intField("turnNumber"));

        // The second entry leads to screen 22, and command 67 goes on to the battle list. After
        // that no ByteStorage2 store is left.
        phone.play(1);
        phone.awaitScreen(20, 1000);
        phone.choose(1);
        phone.awaitScreen(22, 1000);
        phone.command(67);
        phone.awaitScreen(21, 1000);
        assertFalse(CampaignTest.saved(2));
    }
}
