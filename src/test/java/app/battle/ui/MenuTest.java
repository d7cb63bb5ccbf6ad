/*
 * Exercises the list menus through Play's key helpers. The highlight stops at both ends of a list,
 * FIRE opens the entry under it, and SOFT_LEFT returns to the parent with the highlight restored.
 * The help submenu gains a third entry once a game is loaded, and taps on the canvas's bottom
 * strip act as keys. Before each test the main menu is reopened with index 0 on menu -1.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.MenuScreen;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private MenuScreen m;

    @Before
    public void toMainMenu() {
        Play.quiet();
        Play.toMainMenu();
        m = Play.menu();
    }

    @Test
    public void upAndDownMoveTheHighlightSelectOpensBackReturns() {
        // UP at the top stays at 0, and one DOWN more than needed still stops on the last entry,
        // so the highlight stops at the ends instead of wrapping.
        Play.press(Play.UP);
        assertEquals(0, m.selectedIndex);
        int last = m.menuItems.length - 1;
        for (int i = 0; i <= last; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(last, m.selectedIndex);
        // From the last entry, last - 1 presses of UP land on index 1, whose entry opens menu 12,
        // the same list SaveLoadTest's load entry opens.
        for (int i = 1; i < last; i++) {
            Play.press(Play.UP);
        }
        Play.press(Play.FIRE);
        assertEquals(12, m.currentMenu);
        Play.press(Play.SOFT_LEFT);
        assertEquals(-1, m.currentMenu);
        // Back restores the highlight the parent had when the submenu was opened.
        assertEquals(1, m.selectedIndex);
    }

    @Test
    public void helpOpensAboutInstructionsAndTheBriefingOfTheLoadedGame() {
        Play.choose("\u6e38\u620f\u5e2e\u52a9");
        assertEquals(13, m.currentMenu);
        assertEquals(2, m.menuItems.length);
        Play.choose("\u5173\u4e8e");
        assertEquals(3, m.currentMenu);
        assertSame(Main.CONTACT_INFO, m.menuItems);
        Play.press(Play.FIRE);
        assertEquals(13, m.currentMenu);
        Play.choose("\u8bf4\u660e");
        assertEquals(1, m.currentMenu);
        assertSame(Main.HELP_TEXT, m.menuItems);
        Play.press(Play.DOWN);
        // On a long text DOWN scrolls by three rows instead of moving a highlight, and UP scrolls
        // back.
        assertEquals("long texts page by three rows", 3, m.scrollOffset);
        Play.press(Play.UP);
        assertEquals(0, m.scrollOffset);

        // With a map loaded, help gains a third entry that shows the current mission's briefing as
        // menu 14, and FIRE returns to help.
        Play.newGame("\u7b80\u5355");
        Play.press(Play.SOFT_LEFT);
        Play.choose("\u6e38\u620f\u5e2e\u52a9");
        assertEquals(3, m.menuItems.length);
        Play.choose("\u7b80\u62a5");
        assertEquals(14, m.currentMenu);
        assertSame(Main.MISSION1_BRIEF, m.menuItems);
        Play.press(Play.FIRE);
        assertEquals(13, m.currentMenu);
    }

    @Test
    public void pressesOnTheKeypadStripActAsKeys() {
        // Taps at y 287 act as keys chosen by x: 190 moved the highlight down and 70 up, and after
        // 20, a tap at 130 opens menu 18. A tap at (16,250) works as back.
        touch(190, 287);
        assertEquals(1, m.selectedIndex);
        touch(70, 287);
        assertEquals(0, m.selectedIndex);
        touch(20, 287);
        touch(130, 287);
        assertEquals(18, m.currentMenu);
        touch(16, 250);
        assertEquals(-1, m.currentMenu);
    }

    private static void touch(int x, int y) {
        // Uses the same 110 ms spacing and the same lock on MenuScreen.instance as Play.press, so
        // press and release reach the canvas together between two frames.
        Play.sleep(110);
        synchronized (MenuScreen.instance) {
            Play.canvas().pointerPressed(x, y);
            Play.canvas().pointerReleased(x, y);
        }
    }
}
