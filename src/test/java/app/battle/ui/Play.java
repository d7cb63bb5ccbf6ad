/*
 * Test harness shared by every UI test. It exposes the running GameCanvas, MenuScreen and Board
 * and drives them with spaced key presses. Every press, and every state read made through until,
 * holds the MenuScreen.instance lock, so the tests and the game loop take turns. Static game state
 * lives as long as the JVM, so quiet, toMainMenu and newGame reset the game to a known point
 * instead of restarting it.
 */
package app.battle.ui;

import Main.Main;
import app.board.grid.Board;
import app.board.grid.MenuScreen;
import app.board.grid.Unit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host (the same set-up as
 * org.microemu.app.Headless: default device, J2SEDevice, records kept in memory) and drives it
 * the way a player does, by key presses on its canvas.
 */
public final class Play {
    /**
     * The numeric keypad stands in for the arrows and fire. -6 and -7 are the soft keys; in these
     * tests SOFT_LEFT acts as back.
     */
    public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, HASH = Canvas.KEY_POUND,
            SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by the first canvas() call; every later test reuses the same MIDlet.
     */
    private static GameCanvas canvas;

    /** Set once the host has been told that the MIDlet destroyed itself. */
    public static boolean destroyed;

    /** The default J2SE device, remembering the last vibration asked of it. */
    public static class Device extends J2SEDevice {
        public static int lastVibration;

        /**
         * Replaces the emulator's vibration so that tests can read back the duration, and always
         * reports success.
         */
        public boolean vibrate(int duration) {
            lastVibration = duration;
            return true;
        }
    }

    private Play() {
    }

    /**
     * Synchronized so that only one caller boots the host. The first call blocks for up to 15 s,
     * until the splash is gone and main menu -1 is showing.
     */
    public static synchronized GameCanvas canvas() {
        if (canvas == null) {
            // A minimal emulator context: a display component with no window, plus J2SE input,
            // device display and fonts.
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    // Resources are looked up through the MIDlet's own class, so map files on the
                    // test classpath are found.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    // Platform requests are refused, so no browser is started.
                    return false;
                }
            };
            Common host = new Common(context) {
                // Records that the MIDlet destroyed itself, then passes the call on to the host.
                public void notifyDestroyed(MIDletContext midletContext) {
                    destroyed = true;
                    super.notifyDestroyed(midletContext);
                }
            };
            // Records are kept in memory, the MIDlet is loaded by the system class loader from
            // Main.Main, and Device.class makes the host build Play.Device.
            host.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Main.Main")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    Device.class);
            // The canvas and menu appear later on the MIDlet's own threads, which is why the wait
            // follows.
            host.initMIDlet(true);
            waitFor(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return Main.display != null && Main.display.getCurrent() instanceof GameCanvas
                            && MenuScreen.instance != null && MenuScreen.instance.currentMenu == -1
                            && !((GameCanvas) Main.display.getCurrent()).splashShown;
                }
            }, 15000);
            canvas = (GameCanvas) Main.display.getCurrent();
        }
        return canvas;
    }

    public static MenuScreen menu() {
        return canvas().game;
    }

    public static Board board() {
        return menu().game;
    }

    public static Main midlet() {
        return (Main) Main.midlet;
    }

    /**
     * One key press and release, 110 ms after the last so that the canvas's debounce lets it
     * through, once the last animation has let go of the input lock, as a player waits for it.
     */
    public static void press(int... keys) {
        GameCanvas c = canvas();
        for (int i = 0; i < keys.length; i++) {
            sleep(110);
            // Input is allowed when the lock is off, or in action 0 or 8 whatever the lock's
            // state. A lock that outlasts 5 s fails the test.
            waitFor(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return !GameCanvas.inputLocked || menu().action == 0 || menu().action == 8;
                }
            }, 5000);
            // Press and release are sent together under the game's lock, so the loop sees a whole
            // keystroke.
            synchronized (MenuScreen.instance) {
                c.keyPressed(keys[i]);
                c.keyReleased(keys[i]);
            }
        }
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        // Polls every 20 ms and times out with an AssertionError, so a hung game fails the test
        // instead of blocking it.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so that callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    /** Sound, music, vibration and hints off, unless a test turns one on again. */
    public static void quiet() {
        for (int i = 0; i < Main.optionFlags.length; i++) {
            Main.optionFlags[i] = false;
        }
    }

    /** Back to the main menu from wherever the last test left the game. */
    public static void toMainMenu() {
        // Boots the host on first use. Then, under the lock, it clears action, busy, the input
        // lock and the hint state, resets both highlight indexes and reopens menu -1, so a test
        // that stopped mid-animation or mid-map leaves nothing behind.
        canvas();
        synchronized (MenuScreen.instance) {
            Main.stopMusic("Menu.midi");
            menu().action = 0;
            menu().busy = false;
            GameCanvas.inputLocked = false;
            Board.hintShown = false;
            menu().selectedIndex = 0;
            menu().savedIndex = 0;
            menu().openMenu(-1, null);
        }
    }

    /** Highlights the entry with this label on the open list menu and selects it. */
    public static void choose(String label) {
        toEntry(label);
        press(FIRE);
    }

    public static void toEntry(String label) {
        // Goes back to the top with UP, then presses DOWN at most once per entry until the label
        // is highlighted. A missing label fails with the menu id.
        MenuScreen m = menu();
        while (m.selectedIndex > 0) {
            press(UP);
        }
        for (int i = 0; i < m.menuItems.length && !label.equals(m.menuItems[m.selectedIndex]); i++) {
            press(DOWN);
        }
        if (!label.equals(m.menuItems[m.selectedIndex])) {
            throw new AssertionError(label + " is not on menu " + m.currentMenu);
        }
    }

    /** Main menu, 开始游戏, a difficulty, through the briefing to the map of mission 1. */
    public static void newGame(String difficulty) {
        quiet();
        toMainMenu();
        choose("\u5f00\u59cb\u6e38\u620f");
        choose(difficulty);
        // FIRE leaves the briefing. The wait ends once play (action 1) has begun and input is free
        // again.
        press(FIRE);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return menu().action == 1 && !GameCanvas.inputLocked;
            }
        }, 3000);
    }

    /** Moves the map cursor onto a tile with the arrow keys, as the player does. */
    public static void cursorTo(int row, int column) {
        Board b = board();
        // The view holds doubled coordinates: viewX is 2 × row and viewY is 2 × column. Arrows
        // move along both axes: DOWN (+1,+1), UP (-1,-1), RIGHT (+1,-1), LEFT (-1,+1). 9 and 1
        // change only the row, and 7 and 3 only the column. For example, (2,2) to (6,6) is four
        // DOWN presses.
        while (b.viewX != row * 2 || b.viewY != column * 2) {
            int dr = row * 2 - b.viewX, dc = column * 2 - b.viewY;
            if (dr > 0 && dc > 0) press(DOWN);
            else if (dr < 0 && dc < 0) press(UP);
            else if (dr > 0 && dc < 0) press(RIGHT);
            else if (dr < 0 && dc > 0) press(LEFT);
            else if (dr > 0) press(Canvas.KEY_NUM9);
            else if (dr < 0) press(Canvas.KEY_NUM1);
            else if (dc > 0) press(Canvas.KEY_NUM7);
            else press(Canvas.KEY_NUM3);
        }
    }

    /** Media players the host holds open: each sound started adds one, closing one removes it. */
    public static int openPlayers() {
        return players().size();
    }

    public static boolean isOpen(Object player) {
        return players().contains(player);
    }

    private static ArrayList players() {
        // Reads MIDletBridge's private players list by reflection. The field's own list is
        // returned, so counts follow the players the game opens and closes.
        try {
            java.lang.reflect.Field f = MIDletBridge.class.getDeclaredField("players");
            f.setAccessible(true);
            return (ArrayList) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves a unit onto a tile the way the board moves it at the end of a step. */
    public static void place(Unit u, int row, int column) {
        // Both calls run under the lock, so the loop never sees the new coordinates before
        // focusUnit has taken them in.
        synchronized (MenuScreen.instance) {
            u.cursor.setCoords(row, column);
            board().focusUnit(u, false);
        }
    }

    /** Waits for what the game's own loop does, reading its state between two of its frames. */
    public static void until(final BooleanSupplier condition) {
        // The condition runs under MenuScreen.instance, so it reads state between frames. The 20 s
        // limit leaves room for whole enemy turns and map loads.
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                synchronized (MenuScreen.instance) {
                    return condition.getAsBoolean();
                }
            }
        }, 20000);
    }

    public static void squadTurnEnds() {
        // KEY_NUM0 ends the turn. Returning in action 1 with input free means the enemy turn has
        // finished.
        press(Canvas.KEY_NUM0);
        until(() -> menu().action == 1 && !GameCanvas.inputLocked);
    }

    public static Unit squad(int i) {
        // Index into the board's activeLevels vector, which holds the squad.
        return (Unit) board().activeLevels.elementAt(i);
    }

    public static Unit unit(int id) {
        // In these tests ids 0 to 2 are the squad and 10 and 11 the enemies on map 0.
        return board().unitById(id);
    }
}
