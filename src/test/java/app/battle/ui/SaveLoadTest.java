/*
 * Checks save slots through the in-game menu and Main's record-store helpers. A manual save labels
 * its slot with a timestamp, and loading that slot restores the board. The end-of-turn auto-save
 * is listed first, and missing or unreadable records leave the values in memory in charge.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;
import app.board.grid.MenuScreen;
import app.board.grid.Position;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void aSlotIsWrittenWithItsTimestampListedAndLoadedBack() {
        Play.newGame("\u7b80\u5355");
        MenuScreen m = Play.menu();
        Play.cursorTo(4, 3);
        // Trace and walk to (4,3), then wait until the move is done.
        Play.press(Play.FIRE, Play.FIRE);
        Play.until(() -> Play.board().pending == null);
        assertEquals(new Position(4, 3), Play.unit(0).header);

        Play.press(Play.SOFT_LEFT);
        Play.choose("\u4fdd\u5b58\u8fdb\u5ea6");
        assertEquals(11, m.currentMenu);
        // FIRE on the first entry of the save list writes slot 1 and relabels the entry with the
        // stamp, which must match the pattern below.
        Play.press(Play.FIRE);
        String stamp = MenuScreen.slotNames[1];
        assertTrue(stamp, stamp.matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(stamp, m.menuItems[0]);

        // A new game puts unit 0 back on (2,2), so only the load can move it.
        Play.newGame("\u7b80\u5355");
        assertEquals(new Position(2, 2), Play.unit(0).header);
        Play.press(Play.SOFT_LEFT);
        Play.choose("\u8bfb\u53d6\u5b58\u6863");
        assertEquals(12, m.currentMenu);
        Play.toEntry(stamp);
        // slotAvailable is true for empty slots: the slot just written reads false and the next
        // one still reads true.
        assertFalse(MenuScreen.slotAvailable[m.selectedIndex]);
        assertTrue("the next slot is still empty", MenuScreen.slotAvailable[m.selectedIndex + 1]);
        Play.press(Play.FIRE);
        assertEquals(1, m.action);
        assertEquals(new Position(4, 3), Play.unit(0).header);
        // The action points saved after the walk, four below the maximum, are restored too.
        assertEquals(Play.unit(0).maxActionPoints - 4, Play.unit(0).actionPoints);
        assertTrue(Play.board().loaded);
    }

    @Test
    public void theAutoSaveAtTheEndOfATurnCanBeLoaded() {
        Play.newGame("\u7b80\u5355");
        MenuScreen m = Play.menu();
        Position enemyBefore = new Position(Play.unit(11).header);
        // Ending the turn moves the enemies and writes the auto-save. Enemy 11 must have moved for
        // the load to show anything.
        Play.squadTurnEnds();
        assertFalse(enemyBefore.equals(Play.unit(11).header));

        Play.press(Play.SOFT_LEFT);
        Play.choose("\u8bfb\u53d6\u5b58\u6863");
        // With an auto-save present, skipFirstSlot is set and the first entry shows slot 0's name.
        assertTrue(MenuScreen.skipFirstSlot);
        assertEquals(MenuScreen.slotNames[0], m.menuItems[0]);
        Play.press(Play.FIRE);
        assertEquals(1, m.action);
        assertEquals(enemyBefore, Play.unit(11).header);
    }

    @Test
    public void missingOrDamagedRecordsFallBackToWhatIsInMemory() throws Exception {
        Play.canvas();
        // A slot index past the store's end reads as null.
        assertNull("no slot record past the store's end", Main.loadSaveRecord(50));
        // Round trip of a user-info value: save 161, overwrite it in memory, and loading brings
        // 161 back.
        GameCanvas.TARGET_ROOM = 161;
        Main.saveUserInfo();
        GameCanvas.TARGET_ROOM = 155;
        Main.loadUserInfo();
        assertEquals(161, GameCanvas.TARGET_ROOM);

        RecordStore store = RecordStore.openRecordStore("SHUserInfo", false);
        // Record 3 is overwritten with one byte so that the next load cannot use it. That load
        // keeps 165 from memory and writes it back, which the later load with 155 in memory
        // proves.
        store.setRecord(3, "x".getBytes(), 0, 1);
        store.closeRecordStore();
        GameCanvas.TARGET_ROOM = 165;
        Main.loadUserInfo();
        assertEquals(165, GameCanvas.TARGET_ROOM);
        GameCanvas.TARGET_ROOM = 155;
        Main.loadUserInfo();
        assertEquals("the damaged store was written again from memory", 165, GameCanvas.TARGET_ROOM);
    }
}
