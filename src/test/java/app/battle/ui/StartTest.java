/*
 * Checks the MIDlet's lifecycle as the host drives it. After start-up the splash gives way to the
 * five-entry main menu. Pausing during play stops the music and opens the main menu with a way
 * back, and resuming starts the music again.
 */
package app.battle.ui;

import static org.junit.Assert.*;

import Main.Main;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void splashGivesWayToTheMainMenu() {
        GameCanvas c = Play.canvas();
        assertTrue(c.initialized);
        assertEquals(0, Play.menu().action);
        assertEquals(-1, Play.menu().currentMenu);
        assertArrayEquals(new String[] { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9",
                "\u6e38\u620f\u9009\u9879", "\u9000\u51fa\u6e38\u620f" }, Play.menu().menuItems);
    }

    @Test
    public void pausingOnTheMapOpensTheMenuAndStopsTheMusicResumingRestartsIt() throws Exception {
        Play.newGame("\u7b80\u5355");
        final Vector calls = new Vector();
        // A proxy Player records each method name called on it and returns 0 for int or long
        // results and null otherwise, so the exact calls made by pause and resume can be compared.
        Main.currentPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                (proxy, method, args) -> {
                    calls.addElement(method.getName());
                    return method.getReturnType() == int.class ? Integer.valueOf(0)
                            : method.getReturnType() == long.class ? Long.valueOf(0) : null;
                });
        // Pausing through the host calls stop once and opens main menu -1 with returnToGame set.
        MIDletBridge.getMIDletAccess(Main.midlet).pauseApp();
        assertEquals("[stop]", calls.toString());
        assertEquals(0, Play.menu().action);
        assertEquals(-1, Play.menu().currentMenu);
        assertTrue(Play.menu().returnToGame);

        MIDletBridge.getMIDletAccess(Main.midlet).startApp();
        // Resuming calls start, and SOFT_LEFT on the menu then goes back into play.
        assertEquals("[stop, start]", calls.toString());
        Play.press(Play.SOFT_LEFT);
        assertEquals(1, Play.menu().action);
    }
}
