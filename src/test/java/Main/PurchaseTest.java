/*
 * Tests the purchase screen reached from the game. Each test starts a new game and takes the
 * midlet's gameCanvas as the SmsSenderCanvas under test. It then drives that canvas through
 * commandAction and keyPressed, and checks the current display, the canvas state and board and
 * menu fields. The helper pays() sets STATE_DONE and presses OK, so the paid branch runs without
 * any message being sent. The helper backOnTheMap() waits for a GameCanvas to be shown again.
 */
package Main;

import static org.junit.Assert.*;

import app.battle.ui.GameCanvas;
import app.battle.ui.Play;
import app.board.grid.Board;
import app.board.grid.MenuScreen;
import app.board.grid.Unit;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest {
    private Main midlet;
    private SmsSenderCanvas sms;

    @Before
    public void newGame() {
        Play.newGame("\u7b80\u5355");
        midlet = Play.midlet();
        sms = midlet.gameCanvas;
    }

    @Test
    public void reachingTheTargetRoomOpensTheScreenAFailedSendAndLeavingUnpaidReturnToMission1() {
        // Units 10 and 11 are zeroed inside a block synchronized on MenuScreen.instance, so the
        // writes cannot interleave with other code holding that monitor.
        synchronized (MenuScreen.instance) {
            Play.unit(10).health = 0;
            Play.unit(11).health = 0;
        }
        // The screen appears asynchronously once the target room is reached, so the test polls for
        // up to 20 seconds before it checks map 1, the busy flag and the confirm state.
        Play.waitFor(() -> Main.display.getCurrent() == sms, 20000);
        assertEquals(1, Play.board().mapId);
        assertTrue(midlet.busy);
        assertEquals(SmsSenderCanvas.STATE_CONFIRM, sms.state);

        // OK on the confirm state starts a send, which the test expects to end in STATE_FAILED.
        // The first cancel goes from failed back to confirm, and the second cancel leaves the
        // screen unpaid.
        sms.commandAction(sms.okCommand, sms);
        Play.waitFor(() -> sms.state == SmsSenderCanvas.STATE_FAILED, 10000);
        sms.commandAction(sms.cancelCommand, sms);
        assertEquals(SmsSenderCanvas.STATE_CONFIRM, sms.state);
        sms.commandAction(sms.cancelCommand, sms);

        // Leaving unpaid is expected to clear busy, return to map 0 and show menu 15 with
        // MISSION1_BRIEF. TARGET_ROOM should stay at 155.
        backOnTheMap();
        assertFalse(midlet.busy);
        Board b = Play.board();
        assertEquals(0, b.mapId);
        assertEquals(15, Play.menu().currentMenu);
        assertSame(Main.MISSION1_BRIEF, Play.menu().menuItems);
        assertEquals(155, GameCanvas.TARGET_ROOM);
    }

    @Test
    public void thePaidBranchUnlocksTheNextChapterAndRefillsHealth() {
        // Paying after enterGame(1) raises TARGET_ROOM from 155 to 161.
        midlet.enterGame(1);
        pays();
        assertEquals(161, GameCanvas.TARGET_ROOM);
        // Overwriting the static field and then reloading shows that 161 was stored, not just held
        // in memory.
        GameCanvas.TARGET_ROOM = 155;
        Main.loadUserInfo();
        assertEquals("kept in SHUserInfo", 161, GameCanvas.TARGET_ROOM);

        // A second purchase opens from the game with HASH twice and then key 0. Health stays at 10
        // while the screen waits and only refills to maxHealth after paying.
        Unit u = Play.board().currentLevel;
        u.health = 10;
        Play.press(Play.HASH, Play.HASH);
        Play.press(Canvas.KEY_NUM0);
        Play.waitFor(() -> Main.display.getCurrent() == sms, 5000);
        assertEquals(0, midlet.mode);
        assertEquals(10, u.health);
        pays();
        assertEquals(u.maxHealth, u.health);
        backOnTheMap();
    }

    @Test
    public void theTextWrapsToTheScreenAndScrollsWith2And8() throws Exception {
        Font font = Font.getDefaultFont();
        String text = "one two three four five six seven eight nine ten\neleven twelve";
        // The text is wrapped to 60 pixels, breaking on space, comma, question mark or exclamation
        // mark. Every line must fit the width, and joining the lines must give back the text
        // without its newline, so wrapping drops only the newline character.
        Vector lines = SmsSenderCanvas.wrapText(text, font, 60, " ,?!");
        assertTrue(lines.size() > 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(lines.elementAt(i) + " fits", font.stringWidth((String) lines.elementAt(i)) <= 60);
            joined.append(lines.elementAt(i));
        }
        assertEquals(text.replace("\n", ""), joined.toString());

        // textY is private, so reflection reads it. Key 8 moves it up by 10 and key 2 moves it
        // down by 10: two presses of 8 give top minus 20, then one press of 2 gives top minus 10.
        Field y = SmsSenderCanvas.class.getDeclaredField("textY");
        y.setAccessible(true);
        int top = y.getInt(sms);
        sms.keyPressed(Canvas.KEY_NUM8);
        sms.keyPressed(Canvas.KEY_NUM8);
        assertEquals(top - 20, y.getInt(sms));
        sms.keyPressed(Canvas.KEY_NUM2);
        assertEquals(top - 10, y.getInt(sms));
    }

    private static void backOnTheMap() {
        Play.waitFor(() -> Main.display.getCurrent() instanceof GameCanvas, 5000);
    }

    /** What a successful send does; only a test gets here, the host's sms: connection sends nothing. */
    private void pays() {
        sms.setState(SmsSenderCanvas.STATE_DONE);
        sms.commandAction(sms.okCommand, sms);
    }
}
