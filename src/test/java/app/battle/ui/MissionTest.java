/*
 * Covers how a mission ends and the typed codes that jump between maps. Each test starts a fresh
 * game on the first difficulty. It then types a level code on the in-game menu or edits unit and
 * rule state directly, and waits with Play.until for the game loop to react. An ended map is read
 * off MenuScreen: action 0 with menu 15 showing the ending text, and pendingCount for the screens
 * that FIRE still steps through.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.Board;
import app.board.grid.MenuScreen;
import app.board.grid.Rule;
import app.board.grid.Unit;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MissionTest {
    private MenuScreen m;
    private Board b;

    @Before
    public void newGame() {
        Play.newGame("\u7b80\u5355");
        m = Play.menu();
        b = Play.board();
    }

    @Test
    public void theObjectiveLoadsTheNextMapWithTheSquadCarriedOver() {
        // SOFT_LEFT followed by the digits 3, 1, 1, 7 jumps to map 2. toLevel checks the
        // confirmation screen and confirms it.
        toLevel('3', '1', '1', '7');
        assertEquals(2, b.mapId);
        Unit u = Play.unit(0);
        // These marked values must survive the carry-over. The Vector is kept so it can be
        // compared by equality, because the carried unit is a new object.
        u.experience = 777;
        u.vitality = 5;
        Vector pieces = u.pieces;
        killEnemies();
        // Killing both enemies completes map 2, so the loop loads map 3 and opens its intro, help
        // text 159.
        Play.until(() -> b.mapId == 3 && m.action == 0);
        assertSame(Main.getHelpText(159), m.menuItems);
        Unit carried = Play.unit(0);
        assertNotSame(u, carried);
        assertEquals(777, carried.experience);
        assertEquals(5, carried.vitality);
        assertEquals(pieces, carried.pieces);
        // Health is not carried over: it comes back as 500 for the forced vitality of 5.
        assertEquals(500, carried.health);
    }

    @Test
    public void clearingTheLastMapGivesVictory() {
        // Code 3, 1, 9, 1 goes to map 12. Clearing that map unloads the board instead of loading
        // another one.
        toLevel('3', '1', '9', '1');
        assertEquals(12, b.mapId);
        killEnemies();
        Play.until(() -> m.action == 0 && !b.loaded);
        assertEquals(15, m.currentMenu);
        assertSame(Main.VICTORY_TEXT, m.menuItems);
        // After victory one more screen is pending: the first FIRE moves to action 8 and the
        // second returns to main menu -1.
        assertEquals(1, m.pendingCount);
        Play.press(Play.FIRE);
        assertEquals(8, m.action);
        Play.press(Play.FIRE);
        assertEquals(0, m.action);
        assertEquals(-1, m.currentMenu);
    }

    @Test
    public void aSquadMembersDeathEndsTheGame() {
        // Setting squad member 1's health to 0 is enough. The loop notices it on its own, unloads
        // the map and shows the unit-lost text with two screens pending.
        Play.unit(1).health = 0;
        Play.until(() -> m.action == 0);
        assertEquals(15, m.currentMenu);
        assertSame(Main.KEY_UNIT_LOST, m.menuItems);
        assertFalse(b.loaded);
        assertEquals(2, m.pendingCount);
        Play.press(Play.FIRE);
        assertEquals(8, m.action);
    }

    @Test
    public void aTimeLimitEndsTheGameOnceItsTurnsHavePassed() {
        // A hand-built rule replaces the map's triggers; its field values are taken as they stand.
        // The test first waits for moveCount to reach 2.
        Rule limit = new Rule();
        limit.ruleId = 9;
        limit.ruleKind = 2;
        limit.ruleValue = 216;
        limit.conditionType = 7;
        limit.amount = 2;
        b.triggers = new Rule[] { limit };
        Play.until(() -> b.moveCount == 2);
        // After a pause the game is still in play (action 1). Raising the timer to 3 then lets the
        // limit end the game and show the time-out text.
        Play.sleep(300);
        assertEquals(1, m.action);
        b.timer = 3;
        Play.until(() -> m.action == 0);
        assertEquals(15, m.currentMenu);
        assertSame(Main.TIME_OUT, m.menuItems);
        assertEquals(2, m.pendingCount);
    }

    @Test
    public void tooManyDeadOthersSetsTheScoreBriefing() {
        // Enemy 10 becomes a kind-2 unit with 1 health, the kind that condition 8 counts as dead
        // in BoardRulesTest, and is moved onto (5,5).
        Unit bystander = Play.unit(10);
        bystander.kind = 2;
        bystander.health = 1;
        Play.place(bystander, 5, 5);
        b.score = 1;
        Play.cursorTo(5, 5);
        Play.press(Play.FIRE);
        // Shooting it costs the single score point and sets a state timer of 6 on its tile. With
        // the score at 0, the board later sets totalPieces to the too-many-dead briefing id.
        assertEquals(0, b.score);
        assertEquals(6, Board.stateTimer(b.tiles[5][5]));
        Play.until(() -> b.totalPieces == Main.TOO_MANY_DEAD_ID);
        assertSame(Main.TOO_MANY_DEAD, Main.getHelpText(b.totalPieces));
    }

    @Test
    public void cheatCodesTypedOnTheMenuWhileAMapIsLoaded() {
        // Codes are digit keys typed on the in-game menu. 1719 gives every squad member 200 action
        // points, and 9133 gives unit 2 50000 experience.
        Play.press(Play.SOFT_LEFT);
        type("1719");
        for (int i = 0; i < b.activeLevels.size(); i++) {
            assertEquals(200, Play.squad(i).actionPoints);
        }
        type("9133");
        assertEquals(50000, Play.unit(2).experience);
        boolean cursor = BattleView.showCursor, memory = BattleView.debugMemory, trace = BattleView.showTrace,
                offscreen = BattleView.useOffscreen;
        // Each of these four codes flips one BattleView debug flag. 1977 flips off-screen drawing
        // back again and makes the buffer match the flag, which is why the buffer is cleared
        // first.
        type("1317");
        type("1971");
        type("1973");
        type("9177");
        assertEquals(!cursor, BattleView.showCursor);
        assertEquals(!memory, BattleView.debugMemory);
        assertEquals(!trace, BattleView.showTrace);
        assertEquals(!offscreen, BattleView.useOffscreen);
        Play.canvas().renderer.offscreenImage = null;
        type("1977");
        assertEquals(offscreen, BattleView.useOffscreen);
        assertEquals(offscreen, Play.canvas().renderer.offscreenImage != null);

        // 3119 opens the confirmation for map 3. Once loaded is false, any code is ignored and
        // mapId stays 3.
        type("3119");
        assertEquals(3, b.mapId);
        assertEquals(15, m.currentMenu);
        b.loaded = false;
        type("3111");
        assertEquals("no codes without a loaded map", 3, b.mapId);
    }

    /**
     * Each character is sent as its own key code. This works because the MIDP keypad codes equal
     * the ASCII digits.
     */
    private static void type(String code) {
        for (int i = 0; i < code.length(); i++) {
            Play.press(code.charAt(i));
        }
    }

    private void toLevel(char... code) {
        Play.press(Play.SOFT_LEFT);
        for (int i = 0; i < code.length; i++) {
            Play.press(code[i]);
        }
        // A level code opens confirmation menu 15, and FIRE enters the map in action 1.
        assertEquals(15, m.currentMenu);
        Play.press(Play.FIRE);
        assertEquals(1, m.action);
    }

    private void killEnemies() {
        // Both deaths are set while holding MenuScreen.instance, so they take effect together
        // between two of the loop's frames.
        synchronized (MenuScreen.instance) {
            Play.unit(10).health = 0;
            Play.unit(11).health = 0;
        }
    }
}
