/*
 * Drives a fresh game through the headless MIDlet and checks behaviour on the map. Choosing a
 * difficulty stores a save slot, loads map 0, shows the briefing and scales enemy health and
 * action points by that difficulty. Arrow keys move the view in steps of two, a first FIRE traces
 * a queued path, and a second FIRE walks that path and opens fogged tiles. The game keeps running
 * between tests, so each test first returns to the main menu through Play.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.Board;
import app.board.grid.MenuScreen;
import app.board.grid.Position;
import app.board.grid.Unit;

import org.junit.Test;

public class MapTest {
    @Test
    public void aDifficultyLoadsMap0OpensTheBriefingAndScalesTheEnemies() {
        Play.quiet();
        Play.toMainMenu();
        MenuScreen m = Play.menu();
        Play.choose("\u5f00\u59cb\u6e38\u620f");
        // The first label opens menu 18, the difficulty list, and the first difficulty there
        // stores slot 0 before the briefing shows as menu 15.
        assertEquals(18, m.currentMenu);
        Play.choose("\u7b80\u5355");
        assertEquals(0, MenuScreen.savedSlot);
        assertEquals(15, m.currentMenu);
        assertSame(Main.MISSION1_BRIEF, m.menuItems);
        Board b = Play.board();
        assertTrue(b.loaded);
        assertEquals(0, b.mapId);
        Unit enemy = Play.unit(10);
        // With the first difficulty, enemy 10 gets 70 health per vitality point and twice its move
        // range in action points. The harder choice below raises these to 120 and 4 times, and
        // squad unit 0 gets 100 per vitality point.
        assertEquals(70 * enemy.vitality, enemy.maxHealth);
        assertEquals(2 * enemy.moveRange, enemy.maxActionPoints);
        Play.press(Play.FIRE);
        // FIRE leaves the briefing and puts the menu in action 1, which newGame also waits for
        // before play starts.
        assertEquals(1, m.action);

        Play.newGame("\u56f0\u96be");
        assertEquals(2, MenuScreen.savedSlot);
        enemy = Play.unit(10);
        assertEquals(120 * enemy.vitality, enemy.maxHealth);
        assertEquals(4 * enemy.moveRange, enemy.maxActionPoints);
        assertEquals(100 * Play.unit(0).vitality, Play.unit(0).maxHealth);
    }

    @Test
    public void theCursorMovesATracedPathIsWalkedAndTheFogOpens() {
        Play.newGame("\u7b80\u5355");
        Board b = Play.board();
        Unit u = b.currentLevel;
        // The unit starts on (2,2), so the view is at (4,4). RIGHT takes it to (6,2) and DOWN to
        // (8,4), so each arrow moves one tile along both axes at once.
        assertEquals(new Position(2, 2), u.header);
        assertEquals(4, b.viewX);
        Play.press(Play.RIGHT);
        assertEquals(6, b.viewX);
        assertEquals(2, b.viewY);
        Play.press(Play.DOWN);
        assertEquals(8, b.viewX);
        assertEquals(4, b.viewY);

        // (8,8) is fogged before the walk, and ending on (6,6) must open it.
        assertTrue(Board.isLocked(b.tiles[8][8]));
        Play.cursorTo(6, 6);
        Play.press(Play.FIRE);
        // FIRE on (6,6) only traces the path: four queued steps from (2,2), each marked on its
        // tile, while the unit stays where it is.
        assertEquals(4, u.queues[0].size());
        assertTrue(Board.isQueued(b.tiles[6][6]));
        assertTrue(Board.isQueued(b.tiles[3][3]));
        assertEquals(new Position(2, 2), u.header);

        Play.press(Play.FIRE);
        // The walk runs in the game loop, so the test waits until the unit stands on the target
        // with no move pending. The walk leaves the unit no action points and clears the queued
        // marks.
        Play.until(() -> u.header.equals(new Position(6, 6)) && b.pending == null);
        assertEquals(0, u.actionPoints);
        assertFalse(Board.isLocked(b.tiles[8][8]));
        assertFalse(Board.isQueued(b.tiles[6][6]));
    }
}
