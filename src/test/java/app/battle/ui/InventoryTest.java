/*
 * Tests the backpack and the unit screen by key presses: using and dropping pieces, picking them
 * up against pieceLimit, browsing the squad and spending a pending level.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.Board;
import app.board.grid.MapObject;
import app.board.grid.MenuScreen;
import app.board.grid.Unit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InventoryTest {
    @Test
    public void browseUseTheMedkitDropAndPickUpUntilTheBackpackIsFull() {
        Play.newGame("\u666e\u901a");
        MenuScreen m = Play.menu();
        Board b = Play.board();
        Unit u = b.currentLevel;
        MapObject weapon = (MapObject) u.pieces.elementAt(0);
        // The message gives the arithmetic: 50 at 175% is 87.5, truncated to 87, so 100 becomes
        // 187.
        u.health = 100;
        // HASH opens action 4 and RIGHT selects piece 1. FIRE uses that piece, removes it and
        // resets pieceIndex to 0.
        Play.press(Play.HASH);
        assertEquals(4, m.action);
        Play.press(Play.RIGHT);
        assertEquals(1, u.pieceIndex);
        Play.press(Play.FIRE);
        assertEquals("50 healed at 175%", 187, u.health);
        assertEquals(1, u.pieces.size());
        assertEquals(0, u.pieceIndex);

        // Key 0 drops the remaining piece onto the board at the unit's header and sets stock to 0.
        Play.press(Canvas.KEY_NUM0);
        assertEquals(0, u.pieces.size());
        assertEquals(0, u.stock);
        assertTrue(b.pieces.contains(weapon));
        assertEquals(u.header, weapon.header);

        // Key 1 enters action 5 aimed at the dropped piece. With pieceLimit 0 the pickup fails
        // with BACKPACK_FULL. With pieceLimit 1 it succeeds, sets stock to 1, removes the piece
        // from the board and clears targetObject.
        Play.press(Canvas.KEY_NUM1);
        assertEquals(5, m.action);
        assertSame(weapon, m.targetObject);
        u.pieceLimit = 0;
        Play.press(Play.FIRE);
        assertSame(Main.BACKPACK_FULL, Board.hints);
        assertEquals(0, u.pieces.size());
        u.pieceLimit = 1;
        Play.press(Play.FIRE);
        assertSame(weapon, u.pieces.elementAt(0));
        assertEquals(1, u.stock);
        assertFalse(b.pieces.contains(weapon));
        assertNull(m.targetObject);
    }

    @Test
    public void theUnitScreenBrowsesTheSquadAndAPendingLevelRaisesStrengthOrAgility() {
        Play.newGame("\u7b80\u5355");
        MenuScreen m = Play.menu();
        // HASH twice opens action 3. LEFT and RIGHT move both selectedSprite and the board's
        // currentLevel through the squad.
        Play.press(Play.HASH, Play.HASH);
        assertEquals(3, m.action);
        assertSame(Play.squad(0), m.selectedSprite);
        Play.press(Play.RIGHT);
        assertSame(Play.squad(1), m.selectedSprite);
        assertSame(Play.squad(1), Play.board().currentLevel);
        Play.press(Play.LEFT);
        Unit u = m.selectedSprite;
        assertSame(Play.squad(0), u);
        assertEquals(Main.getItemName(204), Play.canvas().renderer.sideMenu.title);

        // In this setup, 3000 experience leaves exactly two raises. Key 1 adds vitality, sets
        // maxHealth to 100 times vitality and refills health. Key 3 adds moveRange, and age
        // becomes 2. A third press changes nothing, and rows[0][1] shows the vitality.
        u.experience = 3000;
        int strength = u.vitality, agility = u.moveRange;
        Play.press(Canvas.KEY_NUM1);
        assertEquals(strength + 1, u.vitality);
        assertEquals(u.maxHealth, u.health);
        assertEquals(100 * u.vitality, u.maxHealth);
        Play.press(Canvas.KEY_NUM3);
        assertEquals(agility + 1, u.moveRange);
        assertEquals(2, u.age);
        Play.press(Canvas.KEY_NUM1);
        assertEquals("no level left to spend", strength + 1, u.vitality);
        assertEquals("" + u.vitality, ActionPanel.rows[0][1]);

        Play.press(Play.HASH);
        assertEquals(1, m.action);
    }
}
