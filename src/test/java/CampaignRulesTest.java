/*
 * Checks the campaign's rules directly on a running game: which enemy pieces decide a level, the
 * piece limit when holding out, whether a first-level defeat leaves a save, how terrain shapes
 * paths and their cost, and how an attack and its counter strike play out. Each test gets a Phone
 * from CampaignTest, either a new campaign or one continued from a written save of a given level.
 * It then sets the board up by hand with Phone.place, health values and die() before pressing keys
 * or calling the game's methods. Results are read back from Strategy and Unit fields, and from
 * resultCode and turnNumber through reflection.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the campaign rests on: win conditions, terrain and path cost, combat, saves.
 */
public class CampaignRulesTest {

    @Test
    public void onlyTheSpecialEnemyPiecesDecideLevelTwo() throws Exception {
        Phone phone = CampaignTest.level(1);
        Unit captain = phone.piece(1, 0);
        // Level index 1 marks its captain with a positive objective, while the guard beside it has
        // none.
        assertTrue(captain.objective > 0);
        Unit guard = phone.piece(1, 1);
        assertEquals(0, guard.objective);
        phone.place(guard, 2, 2);
        guard.health = 1;
        // Sending the piece at (1,2) onto the guard's cell attacks it, and at health 1 the guard
        // dies. The game still goes back to state 5 because that guard carries no objective.
        phone.move(1, 2, 2, 2);
        phone.awaitState(5, 5000);
        assertFalse(guard.active);

        phone.place(captain, 2, 3);
        captain.health = 1;
        // Felling the captain the same way ends the level in state 10 with resultCode 0, the code
        // the win tests also check.
        phone.move(2, 4, 2, 3);
        phone.awaitState(10, 5000);
        assertEquals(0, phone.intField("resultCode"));
    }

    @Test
    public void holdingOutFailsBelowThePieceLimit() throws Exception {
        Phone phone = CampaignTest.level(2);
        phone.piece(0, 0).die();
        phone.piece(0, 1).die();
        // With two of side 0's pieces gone, the computer's turn ends the level with resultCode 1.
        // The turnNumber check shows this result comes within the first turns.
        CampaignTest.endTurn(phone, 10);
        assertEquals(1, phone.intField("resultCode"));
        assertTrue(phone.intField("turnNumber") < 3);
    }

    @Test
    public void aDefeatOnTheFirstLevelLeavesNoSave() throws Exception {
        Phone phone = CampaignTest.campaign();
        // All three of side 0's pieces die on the first level, and saved(1) must then find no
        // ByteStorage1 store.
        for (int i = 0; i < 3; i++) {
            phone.piece(0, i).die();
        }
        CampaignTest.endTurn(phone, 10);
        assertEquals(1, phone.intField("resultCode"));
        assertFalse(CampaignTest.saved(1));
    }

    @Test
    public void terrainDecidesWhereAPieceGoesAndWhatItCosts() throws Exception {
        Phone phone = CampaignTest.campaign();
        Strategy game = phone.game;
        Unit walker = phone.piece(0, 0);
        Unit ranged = phone.piece(0, 2);
        // The piece at index 0 cannot step onto (5,2) but the one at index 2 can, paying 2 there.
        // pathResult 2 is what the finder gives for an unreachable goal, and 1 for a found path.
        assertFalse(game.canStep(walker, 5, 2));
        game.findPath(walker, 5, 2);
        assertEquals(2, game.pathResult);
        assertTrue(game.canStep(ranged, 5, 2));
        assertEquals(2, game.tileCost(ranged, 5, 2));

        game.findPath(walker, 3, 0);
        assertEquals(1, game.pathResult);
        // pathPoints holds x,y pairs, so cell i sits at indexes 2i and 2i+1. The tileCost of every
        // cell on the path must add up to pathCost. The last pair starts with x 3, the goal, whose
        // own cost is 2.
        int sum = 0;
        for (int i = 0; i < game.pathLength; i++) {
            sum += game.tileCost(walker, game.pathPoints[2 * i], game.pathPoints[2 * i + 1]);
        }
        assertEquals(sum, game.pathCost);
        assertEquals(2, game.tileCost(walker, 3, 0));
        assertEquals(3, game.pathPoints[2 * game.pathLength - 2]);

        // A friendly piece blocks its cell; an enemy one is a goal whose terrain is not paid.
        game.findPath(walker, 2, 5);
        assertEquals(2, game.pathResult);
        phone.place(phone.piece(1, 0), 3, 3);
        game.findPath(walker, 3, 3);
        assertEquals(1, game.pathResult);
        assertEquals(1, game.pathLength);
        // The enemy on (3,3) gives a one-cell path that costs 0.
        assertEquals(0, game.pathCost);
    }

    @Test
    public void anAttackDrawsACounterStrikeUnlessRangedFromAfar() throws Exception {
        Phone phone = CampaignTest.campaign();
        Unit walker = phone.piece(0, 0);
        Unit ranged = phone.piece(0, 2);
        Unit enemy = phone.piece(1, 0);
        Unit other = phone.piece(1, 1);
        phone.place(enemy, 3, 3);
        phone.place(other, 4, 4);
        // Zero defence on the walker lets the counter strike's damage show in its health, and 20
        // health keeps the enemy alive to strike back.
        walker.defenceMin = 0;
        walker.defenceMax = 0;
        enemy.health = 20;
        walker.attack(enemy);
        assertTrue(enemy.health < 20);
        assertTrue(enemy.hit);
        // Health at 6 or less shows that a counter strike landed, and energy 0 shows that the
        // attack used all of the walker's energy.
        assertTrue("counter strike", walker.health <= 6);
        assertEquals(0, walker.energy);

        ranged.defenceMin = 0;
        ranged.defenceMax = 0;
        other.defenceMin = 0;
        other.defenceMax = 0;
        ranged.attack(other);
        assertTrue(other.health < 10);
        // From a distance the ranged piece takes no counter strike, so it keeps its health of 8.
        assertEquals("no counter from afar", 8, ranged.health);

        // A killing blow at health 1 makes the enemy inactive, counts one in extraLostCount and
        // empties its cell, so pieceAt gives null for (3,3).
        enemy.health = 1;
        phone.piece(0, 1).attack(enemy);
        assertFalse(enemy.active);
        assertEquals(1, phone.game.extraLostCount);
        assertTrue(phone.game.pieceAt(3, 3, 1) == null);
    }
}
