/*
 * Plays the enemy turn that follows KEY_NUM0 on a fresh map 0. Enemies move along their routes or
 * fire, and squad action points are refilled. A route kind with nothing left holds an enemy in
 * place. With the timer at 14 the next end of turn brings night, and at 29 day.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.Board;
import app.board.grid.Unit;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class TurnTest {
    private Board b;

    @Before
    public void newGame() {
        Play.newGame("\u7b80\u5355");
        b = Play.board();
    }

    @Test
    public void enemiesActAndActionPointsComeBack() {
        Unit near = Play.unit(10), far = Play.unit(11);
        // Enemy 10 is put on (5,2), close enough to fire on the squad. Enemy 11 stays far away and
        // must move closer.
        Play.place(near, 5, 2);
        int farDistance = nearestSquad(far);
        int squadHealth = squadHealth();
        Unit u = b.currentLevel;
        // Points are emptied first so that the refill shows.
        u.actionPoints = 0;

        // The first KEY_NUM0 moves to action 6. The second press, inside squadTurnEnds, carries
        // out the end of the turn.
        Play.press(Canvas.KEY_NUM0);
        assertEquals(6, Play.menu().action);
        Play.squadTurnEnds();
        assertEquals(u.maxActionPoints, u.actionPoints);
        assertTrue("the far enemy follows its route", nearestSquad(far) < farDistance);
        assertTrue("the near enemy shoots", squadHealth() < squadHealth);
    }

    @Test
    public void anEnemyWhoseRouteKindIsAllGoneStaysPut() {
        Unit far = Play.unit(11);
        // With route kind 2, enemy 11 stays on its start tile (10,8).
        far.route.byteValue = 2;
        Play.squadTurnEnds();
        assertEquals(new app.board.grid.Position(10, 8), far.header);
    }

    @Test
    public void nightFallsAfterFifteenTurnsAndDayComesBack() {
        b.timer = 14;
        Play.press(Canvas.KEY_NUM0);
        assertTrue(b.changed);
        assertSame(Main.NIGHTFALL, Board.hints);
        Play.squadTurnEnds();
        b.timer = 29;
        Play.press(Canvas.KEY_NUM0);
        assertFalse(b.changed);
        assertSame(Main.DAWN, Board.hints);
        Play.squadTurnEnds();
    }

    /**
     * Squared distance to the closest squad member, used only to compare before and after.
     */
    private int nearestSquad(Unit enemy) {
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < b.activeLevels.size(); i++) {
            best = Math.min(best, enemy.header.distanceSquared(Play.squad(i).header));
        }
        return best;
    }

    private int squadHealth() {
        int sum = 0;
        for (int i = 0; i < b.activeLevels.size(); i++) {
            sum += Play.squad(i).health;
        }
        return sum;
    }
}
