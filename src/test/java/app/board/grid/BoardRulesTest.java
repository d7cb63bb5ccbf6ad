/*
 * Tests the board's rules directly instead of through key presses. It covers line of sight, paths
 * built with floodFill and advancePath, hit chance, rule conditions and one-shot rule chains
 * through applyMove, levels, target picking and healing, and the byte format of rules, map objects
 * and routes. The running MIDlet only hosts the Board. Each test reloads map 0 into a new Board,
 * so edits to tiles, units and triggers stay within that test.
 */
package app.board.grid;

import static org.junit.Assert.*;

import app.battle.ui.Play;
import game.data.io.DataReader;
import game.data.io.DataWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on a board of its own loaded from Map0 beside the running MIDlet. */
public class BoardRulesTest {
    /**
     * Tile value that the tests use to block both sight and movement.
     */
    private static final short FENCE = 36;
    private Board b;

    @BeforeClass
    public static void host() {
        Play.canvas();
    }

    @Before
    public void map0() {
        // Slot 0, the slot the first difficulty stores in MapTest, is set before loading so that
        // map 0 gets the same values every time.
        MenuScreen.savedSlot = 0;
        b = new Board(Play.canvas());
        b.loadMap(b.openMapStream(0), false, null);
    }

    @Test
    public void sightIsBlockedByFencesAndStandingUnitsBothWays() {
        // A clear diagonal runs from (2,2) to (6,6), and a fence on (4,4) cuts it in both
        // directions.
        assertTrue(b.lineOfSight(2, 2, 6, 6));
        b.tiles[4][4] = FENCE;
        assertFalse(b.lineOfSight(2, 2, 6, 6));
        assertFalse(b.lineOfSight(6, 6, 2, 2));
        // A living unit blocks the line, and setting its health to 0 opens it again.
        assertFalse("squad member 1 stands at (2,3)", b.lineOfSight(2, 2, 2, 6));
        b.unitById(1).health = 0;
        assertTrue(b.lineOfSight(2, 2, 2, 6));
    }

    @Test
    public void pathsGoAroundFencesAndStopBesideAnOccupiedTarget() {
        // Column 5 is fenced on rows 0 to 10 only, which leaves row 11 as the one gap.
        for (int row = 0; row < 11; row++) {
            b.tiles[row][5] = FENCE;
        }
        Unit u = b.unitById(0);
        // floodFill from the unit's tile runs before advancePath, which writes the path into
        // queues[0] with the target first. Read from the end, each step is at most one tile from
        // the last (squared distance at most 2) and crosses column 5 only on row 11.
        b.floodFill(2, 2, -1, 2, 8);
        assertTrue(b.advancePath(u, new Position(2, 8), 0));
        Vector path = u.queues[0];
        assertEquals(new Position(2, 8), path.firstElement());
        Position previous = u.header;
        for (int i = path.size() - 1; i >= 0; i--) {
            Position step = (Position) path.elementAt(i);
            assertTrue(step.row + "," + step.column + " after " + previous.row + "," + previous.column, step.distanceSquared(previous) <= 2);
            assertTrue(step.column != 5 || step.row == 11);
            previous = step;
        }

        // (9,9) is occupied, so the path ends on a neighbour one straight step away.
        b.floodFill(2, 2, -1, 9, 9);
        assertTrue(b.advancePath(u, new Position(9, 9), 0));
        assertTrue("an enemy stands on (9,9)", ((Position) u.queues[0].firstElement()).distanceSquared(new Position(9, 9)) == 1);

        // Fencing row 11 closes the gap, and advancePath returns false.
        b.tiles[11][5] = FENCE;
        b.floodFill(2, 2, -1, 2, 8);
        assertFalse("walled off", b.advancePath(u, new Position(2, 8), 0));
    }

    @Test
    public void theHitChanceRisesFromTheLowerBoundToTheUpper() {
        Unit u = b.unitById(0);
        u.health = 11;
        // Pins the result for health 11 with bounds 10 and 50.
        assertEquals(2, u.computeHitChance(10, 50));
    }

    @Test
    public void ruleConditionsHoldWhenTheMapSaysSo() {
        // Condition 1 holds when the whole squad stands around the rule's position, 4 when a squad
        // member carries a piece with the item id, and 8 when enough kind-2 units are dead.
        Rule gather = rule(20, 1, null);
        gather.position = new Position(2, 2);
        Rule carry = rule(21, 4, null);
        carry.itemId = 77;
        Rule bodies = rule(22, 8, null);
        bodies.amount = 1;
        b.triggers = new Rule[] { gather, carry, bodies };
        assertTrue("the whole squad stands around (2,2)", b.applyMove(20, false));
        Unit last = b.unitById(2);
        // Moving unit 2 to (6,6) breaks the gather condition.
        last.cursor.setCoords(6, 6);
        b.focusUnit(last, false);
        assertFalse(b.applyMove(20, false));
        assertFalse(b.applyMove(21, false));
        ((MapObject) b.unitById(0).pieces.elementAt(1)).flags = 77;
        assertTrue(b.applyMove(21, false));
        assertFalse(b.applyMove(22, false));
        b.unitById(10).kind = 2;
        b.unitById(10).health = 0;
        assertTrue(b.applyMove(22, false));
        // An unknown rule id yields false.
        assertFalse("no such rule", b.applyMove(99, false));
    }

    @Test
    public void oneShotRulesFireOnceAfterTheirPrerequisiteAndRunTheirFollowUp() {
        // arrive chains to reward through nextRuleId, and take requires arrive. The argList values
        // are used as they stand.
        Rule arrive = rule(30, 5, new short[] { 1 });
        arrive.position = new Position(2, 3);
        Rule reward = rule(31, 9, new short[] { 0 });
        reward.amount = 100;
        reward.rewardType = 2;
        arrive.nextRuleId = 31;
        Rule take = rule(32, 11, new short[] { 0 });
        take.requiredRuleId = 30;
        b.triggers = new Rule[] { arrive, reward, take };
        MapObject medkit = (MapObject) b.pieces.firstElement();

        // Applying take fires the chain: unit 0 gains 100 experience and the board's first piece
        // is gone. After that, arrive and reward each return false, and the experience stays at
        // 100.
        assertTrue(b.applyMove(32, true));
        assertEquals(100, b.unitById(0).experience);
        assertFalse(b.pieces.contains(medkit));
        assertFalse("arrival fires once", b.applyMove(30, true));
        assertFalse("the reward is paid once", b.applyMove(31, true));
        assertEquals(100, b.unitById(0).experience);
    }

    @Test
    public void unitsLevelEveryFifteenHundredTakeTheThreeNearestTargetsAndHealUpToTheirMaximum() {
        Unit u = b.unitById(0);
        // Level 1 starts at 1150 experience; 1149 is still level 0.
        u.experience = 1149;
        assertEquals(0, u.getLevel());
        u.experience = 1150;
        assertEquals(1, u.getLevel());

        Unit enemy = b.unitById(10);
        // Range 20 puts every unit in reach of enemy 10, and enemy 11 gets attack power 1.
        // readObject then keeps the three nearest of the four candidates, nearest first.
        enemy.attackRange = 20;
        b.unitById(11).attackPower = 1;
        assertTrue(enemy.readObject(b));
        assertEquals(3, enemy.targetCount);
        assertSame(b.unitById(1), enemy.targets[0]);
        assertSame(b.unitById(2), enemy.targets[1]);
        assertSame("the farthest of four is dropped", b.unitById(11), enemy.targets[2]);

        // Healing from 20 short with the medkit selected fills health to maxHealth, uses up the
        // kit and resets pieceIndex to 0.
        u.health = u.maxHealth - 20;
        MapObject medkit = (MapObject) u.pieces.elementAt(1);
        u.pieceIndex = 1;
        u.heal(medkit.damage);
        assertEquals(u.maxHealth, u.health);
        assertFalse(u.pieces.contains(medkit));
        assertEquals(0, u.pieceIndex);
    }

    @Test
    public void rulesPiecesAndRoutesReadBackAsWritten() throws IOException {
        // One record of each kind is written to a single stream and read back in the same order,
        // and the reader must end with nothing left.
        Rule objective = rule(1, 2, new short[] { 10, 11 });
        objective.ruleKind = 1;
        objective.nextMap = 4;
        objective.requiredRuleId = 3;
        objective.enabled = true;
        MapObject flagged = new MapObject(3);
        flagged.header.setCoords(3, 4);
        flagged.visible = true;
        Route route = new Route();
        route.kind = 1;
        route.waypoints = new Position[] { new Position(1, 1), new Position(5, 5) };
        route.ticks = -7;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(bytes);
        objective.writeTo(out);
        Vector pieces = new Vector();
        // The piece list mixes a null entry, a plain object, a weapon taken from unit 0 and a
        // whole unit, so every form of piece in the format is written.
        pieces.addElement(null);
        pieces.addElement(flagged);
        pieces.addElement(b.unitById(0).pieces.elementAt(0));
        pieces.addElement(b.unitById(11));
        MapObject.writeObjects(out, pieces);
        route.writeTo(out);
        DataReader in = new DataReader(new ByteArrayInputStream(bytes.toByteArray()));

        Rule rule = new Rule();
        rule.readFrom(in);
        assertEquals(4, rule.nextMap);
        assertEquals(3, rule.requiredRuleId);
        assertTrue(rule.enabled);
        assertArrayEquals(new short[] { 10, 11 }, rule.argList);
        Vector read = MapObject.readObjects(in);
        assertNull(read.elementAt(0));
        assertEquals(new Position(3, 4), ((MapObject) read.elementAt(1)).header);
        assertTrue(((MapObject) read.elementAt(1)).visible);
        MapObject weapon = (MapObject) read.elementAt(2);
        assertEquals(4, weapon.type);
        // These are map 0's values for unit 0's first piece.
        assertEquals(142, weapon.delay);
        assertEquals(5, weapon.range);
        Unit enemy = (Unit) read.elementAt(3);
        // Enemy 11 reads back with flags 11, kind 1 and its single piece.
        assertEquals(11, enemy.flags);
        assertEquals(1, enemy.kind);
        assertEquals(1, enemy.pieces.size());
        Route back = new Route();
        back.readFrom(in);
        assertEquals(-7, back.ticks);
        assertEquals(0, in.available());
        // nextWaypoint returns the waypoint after the given one and wraps from the last back to
        // the first.
        assertEquals(new Position(5, 5), back.nextWaypoint(new Position(1, 1)));
        assertEquals("the path loops", new Position(1, 1), back.nextWaypoint(new Position(5, 5)));

        try {
            // These three bytes are not a valid piece list, so readObjects must throw IOException.
            MapObject.readObjects(new DataReader(new ByteArrayInputStream(new byte[] { 0, 1, 9 })));
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Builds a rule with kind 2 from the given id, condition and id list. Its position is (-1,-1)
     * unless the test sets one.
     */
    private static Rule rule(int id, int condition, short[] ids) {
        Rule r = new Rule();
        r.ruleId = (short) id;
        r.ruleKind = 2;
        r.conditionType = (byte) condition;
        r.position = new Position(-1, -1);
        r.argList = ids;
        return r;
    }
}
