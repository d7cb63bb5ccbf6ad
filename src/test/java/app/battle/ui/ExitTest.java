/*
 * Tests exit: choosing the exit item shows menu 9 with EXIT_TEXT; the left soft key returns to -1
 * without destroying anything; choosing exit again and pressing FIRE sets Play.destroyed.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.MenuScreen;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstCancelReturnsOkDestroysTheMidlet() {
        Play.quiet();
        Play.toMainMenu();
        MenuScreen m = Play.menu();
        Play.choose("\u9000\u51fa\u6e38\u620f");
        assertEquals(9, m.currentMenu);
        assertSame(Main.EXIT_TEXT, m.menuItems);
        Play.press(Play.SOFT_LEFT);
        assertEquals(-1, m.currentMenu);
        assertFalse(Play.destroyed);

        Play.choose("\u9000\u51fa\u6e38\u620f");
        Play.press(Play.FIRE);
        assertTrue(Play.destroyed);
    }
}
