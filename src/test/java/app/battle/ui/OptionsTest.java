/*
 * Checks the options list, menu 2, and the side effects of its four flags. FIRE flips the
 * highlighted flag and stores it, and turning hints on clears MenuScreen.consumedFlags. The sound,
 * music and vibration flags gate what the MIDlet asks of the host, and in play each hint appears
 * once. Play.quiet clears every flag first, so any flag found on was turned on by the test.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.MenuScreen;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest {
    private MenuScreen m;

    @Before
    public void toOptions() {
        Play.quiet();
        Play.toMainMenu();
        m = Play.menu();
        Play.choose("\u6e38\u620f\u9009\u9879");
        assertEquals(2, m.currentMenu);
    }

    @Test
    public void eachToggleFlipsItsFlagAndIsReadBackFromTheStore() {
        boolean[] before = Main.optionFlags.clone();
        // Rows 0 to 3 match optionFlags one to one, so FIRE then DOWN walks every toggle in order.
        for (int row = 0; row < 4; row++) {
            Play.press(Play.FIRE);
            assertEquals(!before[row], Main.optionFlags[row]);
            Play.press(Play.DOWN);
        }
        boolean[] saved = Main.optionFlags.clone();
        // The opposite values are written into memory before loading, so the assert proves the
        // flags come back from the record store and not from the array.
        for (int i = 0; i < 4; i++) {
            Main.optionFlags[i] = !saved[i];
        }
        Main.loadOptions();
        assertArrayEquals(saved, Main.optionFlags);
        Play.press(Play.SOFT_LEFT);
        assertEquals(-1, m.currentMenu);
    }

    @Test
    public void turningHintsBackOnClearsTheUsedHints() {
        // Turning hints on clears consumed hint flags, checked here on slot 3. Turning hints off
        // again leaves a consumed flag as it is.
        MenuScreen.consumedFlags[3] = true;
        Play.toEntry(MenuScreen.OPTION_ITEMS[Main.hintsOption]);
        Play.press(Play.FIRE);
        assertTrue(Main.optionFlags[Main.hintsOption]);
        assertFalse(MenuScreen.consumedFlags[3]);
        MenuScreen.consumedFlags[3] = true;
        Play.press(Play.FIRE);
        assertTrue(MenuScreen.consumedFlags[3]);
    }

    @Test
    public void soundMusicAndVibrationFollowTheirFlags() {
        // Open players are counted on the host. Moving the highlight adds a player only while the
        // sound flag is on.
        int players = Play.openPlayers();
        Play.press(Play.DOWN);
        assertEquals("no sound while sound is off", players, Play.openPlayers());
        Main.optionFlags[Main.soundOption] = true;
        Play.press(Play.UP);
        assertEquals(players + 1, Play.openPlayers());

        Object track = Main.currentPlayer;
        // Turning music on starts a new current player, and turning it off closes that player.
        Play.toEntry(MenuScreen.OPTION_ITEMS[Main.musicOption]);
        Play.press(Play.FIRE);
        assertTrue(Main.optionFlags[Main.musicOption]);
        assertNotSame(track, Main.currentPlayer);
        assertTrue(Play.isOpen(Main.currentPlayer));
        track = Main.currentPlayer;
        Play.press(Play.FIRE);
        assertFalse(Play.isOpen(track));

        // Main.vibrate reaches the device only with the vibration flag set, and Play.Device
        // records the duration.
        Play.Device.lastVibration = 0;
        Main.vibrate(300);
        assertEquals(0, Play.Device.lastVibration);
        Main.optionFlags[Main.vibrateOption] = true;
        Main.vibrate(300);
        assertEquals(300, Play.Device.lastVibration);
    }

    @Test
    public void eachHintShowsOnceAndClosingOneTurnsHintsOff() {
        // The first FIRE on the map shows the select-soldier hint as menu 17 and marks consumed
        // flag 0. FIRE closes it, and two back presses show that it does not come back.
        Main.optionFlags[Main.hintsOption] = true;
        Play.toMainMenu();
        Play.choose("\u5f00\u59cb\u6e38\u620f");
        Play.choose("\u7b80\u5355");
        Play.press(Play.FIRE);
        assertEquals(17, m.currentMenu);
        assertSame(Main.HINT_SELECT_SOLDIER, m.menuItems);
        assertTrue(MenuScreen.consumedFlags[0]);
        Play.press(Play.FIRE);
        assertEquals(1, m.action);
        Play.press(Play.SOFT_LEFT, Play.SOFT_LEFT);
        assertEquals("the same hint does not come back", 1, m.action);

        // SOFT_RIGHT brings the deploy hint. Closing a hint with SOFT_LEFT switches hints off, so
        // HASH then goes straight to action 4.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(17, m.currentMenu);
        assertSame(Main.HINT_DEPLOY, m.menuItems);
        Play.press(Play.SOFT_LEFT);
        assertFalse(Main.optionFlags[Main.hintsOption]);
        assertEquals(1, m.action);
        Play.press(Play.HASH);
        assertEquals("no hint once hints are off", 4, m.action);
    }
}
