/*
 * Runs the menu screens: openMenu picks the items, title, text or list mode and soft-key labels
 * for a menu id, then sizes the visible window from screen and font heights. moveUp and moveDown
 * then move the selection, or page text three rows at a time, inside that window. The static slot
 * tables built by initSlots feed the save and load menus. onActionSelected sets labels for board
 * actions and shows one-time hint pages through loadItemMenu. writeState and readState store and
 * restore selection and level state. The constructor publishes itself in instance and owns the
 * Board it creates.
 */
package app.board.grid;

import Main.LogUtil;
import Main.Main;

import java.util.Vector;

import app.battle.ui.GameCanvas;
import app.battle.ui.BattleView;
import game.data.io.DataReader;
import game.data.io.DataWriter;

import javax.microedition.lcdui.Font;

public class MenuScreen {
    /**
     * Integer arithmetic on the MIDP font height of a monospace, plain, medium font: a height of
     * 16 gives 20.
     */
    public static final int LINE_HEIGHT = Font.getFont(32, 0, 0).getHeight() * 5 / 4;
    public int topMargin;
    public static final int ACTION_SHOW = 1;
    public static final int ACTION_NONE = 0;
    public static MenuScreen instance;
    public static final int MODE_NONE = 0;
    public static final int MODE_LIST = 2;
    public static final int MODE_INFO = 1;
    public static final int MODE_PAIR = 2;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_TRIPLE = 3;
    public static final int MENU_HELP = 14;
    public static final int MENU_BRIEF = 15;
    public static final int MENU_DEMO_VERSION = 19;
    public static final int MENU_DIFFICULTY = 18;
    public static final int MENU_ERROR = 16;
    public static final int KEY_NONE = 0;
    public static final int MENU_GAME_HELP = 13;
    public static final int KEY_UP = 1;
    public static final int MENU_LOAD_SAVE = 12;
    /**
     * The 20 is only the initial Vector capacity; the Vector grows past it.
     */
    public Vector history = new Vector(20);
    public static final int SLOT_LIMIT = 32;
    public static final int SLOT_FIRST = 31;
    public static final int SLOT_LAST = 26;
    public static final int MENU_SLOT_BASE = 25;
    public static final int MENU_CONFIRM = 28;
    public static final int MENU_ITEM_SET = 21;
    public static final int MENU_ITEM_HOVER = 22;
    public static final int MENU_ITEM_MAX = 30;
    public static final int MENU_ITEM_MIN = 29;
    public static final int KEY_DOWN = 2;
    public static final int MENU_OPTIONS = 9;
    public static final int MENU_EXIT = 10;
    public static final int NO_SELECTION = -1;
    public static final int MENU_DELETE = 11;
    public static final int MENU_GUIDE = 17;
    public String leftLabel;
    public String rightLabel;
    public String confirmLabel;
    public String[] menuItems;
    public int action;
    /**
     * tick moves blinkCounter along 0, 1, 2, 1, 0, reversing blinkStep at either end.
     */
    public static int blinkCounter = 0;
    public static int blinkStep = 1;
    public static final boolean DEBUG_MODE = false;
    public static final int MENU_ABOUT = 4;
    public static final int MENU_NEW_GAME = 5;
    public static final int MENU_LOAD_GAME = 6;
    public static final int MENU_SAVE_GAME = 8;
    public static int savedSlot = 0;
    public static final int ROW_FIRST = 0;
    public static final int ROW_SECOND = 1;
    public static final int ROW_THIRD = 2;
    public static final int ROW_FOURTH = 7;
    public static final int ROW_FIFTH = 3;
    public static final byte ICON_SOUND = 5;
    public static final byte ICON_MUSIC = 8;
    public static final byte ICON_VIBRATE = 7;
    public static final byte SOUND_OFF = 0;
    public static final byte SOUND_ON = 1;
    public static final byte PALETTE_A = 4;
    public static final byte PALETTE_B = 9;
    public static final byte PALETTE_C = 10;
    public static final byte PALETTE_D = 12;
    public static final byte PALETTE_E = 11;
    public static final byte PALETTE_F = 2;
    public static final byte PALETTE_G = 6;
    public static final byte PALETTE_H = 3;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    public boolean sceneChanged;
    public boolean mapLoaded;
    public boolean menuReady;
    public int cursor;
    public int visibleRows;
    public boolean listMode;
    public static final String[] MAIN_ITEMS = new String[]{Main.identity("\u6392\u540d"),
            Main.identity("\u767b\u9646"), Main.identity("\u6ce8\u518c"),
            Main.identity("\u4e3b\u83dc\u5355")};
    public static final String[] LINK_MODES = new String[]{Main.identity("\u4efb\u52a1\u6a21\u5f0f"),
            Main.identity("\u8054\u7ebf\u6e38\u620f")};
    public static final String[] OPTION_ITEMS = new String[]{Main.identity("\u97f3\u6548"),
            Main.identity("\u9707\u52a8"), Main.identity("\u97f3\u4e50"),
            Main.identity("\u6e38\u620f\u5e2e\u52a9")};
    public static final String[] HELP_TOPICS = new String[]{Main.identity("\u5173\u4e8e"),
            Main.identity("\u8bf4\u660e"), Main.identity("\u7b80\u62a5")};
    public static final String[] SLOT_LABELS = Main.identityLines(Main.CONTACT_INFO);
    public static final String[] ABOUT_TEXT = Main.identityLines(Main.HELP_TEXT);
    public static String[] slotNames;
    public static byte[] slotUsed;
    public static boolean[] slotAvailable;
    public static boolean skipFirstSlot = false;
    public static byte[] slotOrder;
    public static byte[] slotIndices;
    public Board game;
    public int screenType;
    public String titleText;
    public static int slotCount = 2;
    public boolean busy;
    public static String EMPTY_TEXT = "";
    public String title;
    public int[] itemWidths;
    public String[] optionLabels;
    public int[] itemIds;
    public short[] itemCounts;
    public short[] itemLevels;
    public String[] itemNames;
    public short[] itemValues;
    public short[] itemCosts;
    public int[] itemPositions;
    public String statusText;
    public int selectionIndex;
    public int pendingState;
    public int fadeLevel;
    public int selectedIndex;
    public int visibleCount;
    public Position nextScene = new Position();
    public Position bufferScene = new Position();
    public Position previewScene = new Position();
    public Position actionScene = new Position();
    public Position effectScene = new Position();
    public int scrollOffset;
    public int savedAction;
    public int savedIndex;
    public int lastScreen = -10;
    public int previousAction;
    public int frameDelay;
    public int scrollStep;
    public String subtitle;
    public int cellWidth;
    public boolean returnToGame = false;
    public boolean canResume = false;
    public int slotPage;
    public MapObject targetObject;
    public int maxSlots;
    public Unit selectedSprite;
    public int spriteIndex;
    public int listHeight;
    public int headerHeight = Font.getFont(32, 0, 16).getHeight() * 5 / 4;
    public int rowHeight;
    public int itemCount;
    public boolean compact;
    public int currentMenu;
    public int maxVisibleRows;
    public int lastRow;
    /**
     * One flag per hint index used by loadItemMenu, set once that hint has been shown. Because the
     * field is static, each hint appears only once while the class stays loaded.
     */
    public static boolean[] consumedFlags = new boolean[14];
    public int pendingCount;
    public static int continueMode;
    public static int lastSelected = -1;
    public static int lastSlotA = -1;
    public static int pendingSlot = -1;
    public static String lastText = null;
    public int anchorX;
    public int anchorY;
    /**
     * The item arrays hold a fixed 20 entries. rowHeight uses the small monospace font, while
     * headerHeight uses the large one.
     */
    public MenuScreen(GameCanvas graphics) {
        compact = false;
        itemWidths = new int[20];
        itemPositions = new int[20];
        itemIds = new int[20];
        itemValues = new short[20];
        itemNames = new String[20];
        optionLabels = new String[20];
        itemLevels = new short[20];
        itemCounts = new short[20];
        itemCosts = new short[20];
        confirmLabel = "";
        rightLabel = "";
        leftLabel = "";
        busy = false;
        topMargin = 0;
        rowHeight = Font.getFont(32, 0, 8).getHeight();
        listMode = true;
        selectedIndex = 0;
        savedIndex = 0;
        instance = this;
        game = new Board(graphics);
    }
    /**
     * When loadSaveSlots reports fewer than 3, the slot count comes from Main.freeSpace at 7000
     * per slot, clamped to 2..10. For example, 50000 gives 7, 100000 gives 10 and 10000 gives 2.
     * Slot 0 is always the auto-save entry.
     */
    public static void initSlots() {
        skipFirstSlot = false;
        int freeSpace = Main.loadSaveSlots();
        int maxSlotsValue = 10;
        if (freeSpace < 3) {
            int freeSlots = Main.freeSpace / 7000;
            if (freeSlots > maxSlotsValue) {
                slotCount = maxSlotsValue;
            } else {
                slotCount = freeSlots;
            }
            if (slotCount < 2) {
                slotCount = 2;
            }
        } else {
            slotCount = freeSpace;
        }
        slotNames = new String[slotCount];
        slotUsed = new byte[slotCount];
        slotOrder = new byte[slotCount];
        slotNames[0] = Main.identity("\u81ea\u52a8\u4fdd\u5b58");
        // Every slot starts with slotUsed 1 and slotOrder equal to its own index. Slot 0 gets its
        // own fixed name, and the others share a single name.
        slotUsed[0] = 1;
        slotOrder[0] = 0;
        int idx = 1;
        while (idx < slotCount) {
            slotNames[idx] = Main.identity("\u672a\u4f7f\u7528");
            slotUsed[idx] = 1;
            slotOrder[idx] = (byte) idx;
            idx++;
        }
        // A negative result from loadSaveSlots goes past this return, and each slot from 0 to
        // slotCount - 1 is written with the bytes of "1".
        if (freeSpace >= 0) {
            return;
        }
        int loop = 0;
        while (loop < slotCount) {
            Main.saveGame(loop, "1".getBytes());
            loop++;
        }
    }
    /**
     * selectedIndex, scrollOffset and visibleCount work together: the window shows items
     * scrollOffset up to visibleCount - 1, and visibleCount serves as its exclusive end.
     */
    public void moveDown() {
        if (busy) {
            return;
        }
        if (listMode) {
            // The selection moves within the window; the window does not scroll.
            if (selectedIndex < visibleCount - 1) {
                selectedIndex++;
                Main.playSound("PointerMove.midi", 1, true);
            } else if (selectedIndex < itemCount - 1) {
                selectedIndex++;
                visibleCount++;
                scrollOffset++;
                Main.playSound("PointerMove.midi", 1, true);
            }
        } else {
            // In text mode there is no selection; the text pages by three rows, and text shorter
            // than three rows never scrolls.
            if (itemCount < 3) {
                return;
            }
            if (visibleCount < itemCount - 2) {
                visibleCount += 3;
                scrollOffset += 3;
                Main.playSound("PointerMove.midi", 1, true);
            } else {
                visibleCount = itemCount;
                scrollOffset = maxVisibleRows < itemCount ? visibleCount
                        - maxVisibleRows : 0;
            }
        }
        // The right label follows the selected slot: it is blank when that slot's slotUsed entry
        // is 1. slotAvailable must already have been built by openMenu for this menu.
        if (currentMenu == MENU_LOAD_SAVE) {
            String left = Main.identity("\u8fd4\u56de");
            String confirm = "";
            String right = slotAvailable[selectedIndex] ? ""
                    : Main.identity("\u8bfb\u53d6");
            setLabels(left, confirm, right);
        }
    }
    /**
     * startItem, when it matches an entry, moves the selection onto that entry. Ids without a
     * case, such as MENU_OPTIONS, change only the selection state and the layout below.
     */
    public void openMenu(int menuId, String startItem) {
        action = ACTION_NONE;
        busy = false;
        // When leaving the main menu, its selection is kept in savedIndex so that the main-menu
        // case can restore it later.
        if (currentMenu == NO_SELECTION) {
            savedIndex = selectedIndex;
        }
        selectedIndex = 0;
        // level stays 0 and becomes the starting scrollOffset.
        short level = 0;
        int idx2;
        switch (menuId) {
        case 1:
            setMenu(menuId);
            menuItems = ABOUT_TEXT;
            title = Main.identity("\u8bf4\u660e");
            listMode = false;
            setLabels("", "", Main.identity("\u786e\u5b9a"));
            break;
        case 3:
            setMenu(menuId);
            menuItems = SLOT_LABELS;
            title = Main.identity("\u5173\u4e8e");
            listMode = false;
            setLabels("", "", Main.identity("\u786e\u5b9a"));
            break;
        case 2:
            setMenu(menuId);
            menuItems = OPTION_ITEMS;
            title = Main.identity("\u6e38\u620f\u9009\u9879");
            listMode = true;
            setLabels(Main.identity("\u8fd4\u56de"), "", Main.identity("\u786e\u5b9a"));
            break;
        // Lists slots 1 to slotCount - 1 and skips the auto-save slot 0. For example, with
        // slotCount 5 there are 4 entries, and entry i maps to slot i + 1 through slotIndices.
        case 11:
            setMenu(menuId);
            title = Main.identity("\u4fdd\u5b58\u8fdb\u5ea6");
            slotPage = (byte) Main.loadSaveSlots();
            menuItems = new String[slotCount - 1];
            slotAvailable = new boolean[slotCount - 1];
            slotIndices = new byte[slotCount - 1];
            idx2 = 0;
            while (idx2 < slotCount - 1) {
                menuItems[idx2] = slotNames[idx2 + 1];
                slotAvailable[idx2] = slotUsed[idx2 + 1] == 1;
                slotIndices[idx2] = slotOrder[idx2 + 1];
                idx2++;
            }
            listMode = true;
            setLabels(Main.identity("\u8fd4\u56de"), "", Main.identity("\u4fdd\u5b58"));
            break;
        case MENU_LOAD_SAVE: {
            setMenu(menuId);
            title = Main.identity("\u8bfb\u53d6\u5b58\u6863");
            slotPage = (byte) Main.loadSaveSlots();
            // the auto-save slot is only listed when it may be loaded
            int slotOffset = skipFirstSlot ? 0 : 1;
            menuItems = new String[slotCount - slotOffset];
            slotAvailable = new boolean[slotCount - slotOffset];
            slotIndices = new byte[slotCount - slotOffset];
            idx2 = 0;
            while (idx2 < slotCount - slotOffset) {
                menuItems[idx2] = slotNames[idx2 + slotOffset];
                slotAvailable[idx2] = slotUsed[idx2 + slotOffset] == 1;
                slotIndices[idx2] = slotOrder[idx2 + slotOffset];
                idx2++;
            }
            listMode = true;
            setLabels(Main.identity("\u8fd4\u56de"), "", "");
            break;
        }
        case MENU_GAME_HELP:
            setMenu(menuId);
            // Only the first two help topics are offered until game.loaded is true.
            itemCount = game.loaded ? 3
                    : 2;
            menuItems = new String[itemCount];
            idx2 = 0;
            while (idx2 < itemCount) {
                menuItems[idx2] = HELP_TOPICS[idx2];
                idx2++;
            }
            title = Main.identity("\u6e38\u620f\u5e2e\u52a9");
            listMode = true;
            setLabels(Main.identity("\u8fd4\u56de"), "", Main.identity("\u786e\u5b9a"));
            break;
        case MENU_HELP:
        case MENU_BRIEF:
            Main.stopMusic("Menu.midi");
            setMenu(menuId);
            menuItems = Main.getHelpText(game
                    .totalPieces);
            title = Main.identity("\u7b80\u62a5");
            listMode = false;
            setLabels("", "", Main.identity("\u786e\u5b9a"));
            Main.playSound("Text.midi", 6, true);
            break;
        // setMenu is skipped here, so lastScreen keeps its old value, and menuItems must already
        // hold the message.
        case MENU_ERROR:
            title = Main.identity("\u9519\u8bef");
            currentMenu = MENU_ERROR;
            listMode = false;
            setLabels("", "", Main.identity("\u786e\u5b9a"));
            break;
        // menuItems is not set here; loadItemMenu fills it before calling.
        case MENU_GUIDE:
            setMenu(menuId);
            title = Main.identity("\u6307\u5bfc");
            listMode = false;
            setLabels(Main.identity("\u5173\u95ed"), "", Main.identity("\u786e\u5b9a"));
            break;
        case MENU_DIFFICULTY:
            setMenu(menuId);
            title = Main.identity("\u65b0\u6e38\u620f\u96be\u5ea6");
            menuItems = new String[3];
            menuItems[0] = Main.identity("\u7b80\u5355");
            menuItems[1] = Main.identity("\u666e\u901a");
            menuItems[2] = Main.identity("\u56f0\u96be");
            listMode = true;
            setLabels(Main.identity("\u8fd4\u56de"), "", Main.identity("\u786e\u5b9a"));
            break;
        case MENU_DEMO_VERSION:
            setMenu(menuId);
            menuItems = Main.identityLines(Main.DEMO_VERSION);
            title = "";
            listMode = false;
            setLabels("", "", Main.identity("\u786e\u5b9a"));
            break;
        case NO_SELECTION: {
            setMenu(menuId);
            // The size is the first entry plus three fixed trailing entries, plus one when
            // canResume is true, plus one or two when continueMode is 0 (two when game.loaded).
            // For example, with continueMode 0, a loaded game and canResume true, there are 7
            // entries.
            menuItems = new String[4
                    + (canResume ? 1 : 0)
                    + (continueMode == 0 ? game.loaded
                            ? 2 : 1
                            : 0)];
            int j = 0;
            menuItems[j++] = Main
                    .identity("\u5f00\u59cb\u6e38\u620f");
            if (continueMode == 0) {
                menuItems[j++] = Main
                        .identity("\u8bfb\u53d6\u5b58\u6863");
                if (game.loaded) {
                    menuItems[j++] = Main
                            .identity("\u4fdd\u5b58\u8fdb\u5ea6");
                }
            }
            if (canResume) {
                menuItems[j++] = Main
                        .identity("\u91cd\u73a9\u672c\u56de\u5408");
            }
            menuItems[j++] = Main
                    .identity("\u6e38\u620f\u5e2e\u52a9");
            menuItems[j++] = Main
                    .identity("\u6e38\u620f\u9009\u9879");
            menuItems[j++] = Main
                    .identity("\u9000\u51fa\u6e38\u620f");
            title = Main.identity("\u4e3b\u83dc\u5355");
            listMode = true;
            setLabels(
                    returnToGame ? Main.identity("\u5207\u56de")
                            : "",
                    "",
                    Main.identity("\u786e\u5b9a"));
            // Restores the earlier selection by its text, so savedIndex must still fall within the
            // rebuilt list.
            if (savedAction != -10) {
                startItem = menuItems[savedIndex];
            }
            break;
        }
        default:
            break;
        }
        // The byte cast keeps the count exact only for lists of up to 127 entries.
        itemCount = (byte) menuItems.length;
        // The list area is the screen height minus the label bar, topMargin and header. For
        // example, 320 - 20 - 0 - 25 = 275, and with rowHeight 14 that gives 19 rows; a compact
        // menu 26 gets one row fewer.
        listHeight = BattleView.screenHeight - LINE_HEIGHT - topMargin - headerHeight;
        scrollOffset = level;
        maxVisibleRows = listHeight / rowHeight
                - (compact && currentMenu == 26 ? 1 : 0);
        visibleCount = itemCount >= maxVisibleRows ? maxVisibleRows
                : itemCount;
        // The case-insensitive match replays moveDown once per step, so the window scrolls the
        // same way it would under key presses. busy was already cleared above, so no step is
        // refused. With no match, the selection stays at 0.
        if (startItem != null) {
            idx2 = 0;
            while (idx2 < itemCount) {
                if (menuItems[idx2].toLowerCase().equals(
                        startItem.toLowerCase())) {
                    int k = 0;
                    while (k < idx2) {
                        moveDown();
                        k++;
                    }
                    break;
                }
                idx2++;
            }
        }
        // The right label is set again for the final selection, because the load menu's case had
        // left it blank.
        if (menuId == MENU_LOAD_SAVE) {
            String left = Main.identity("\u8fd4\u56de");
            String confirm = "";
            String right = slotAvailable[selectedIndex] ? ""
                    : Main.identity("\u8bfb\u53d6");
            setLabels(left, confirm, right);
        }
    }
    /**
     * Opens a text-mode menu of the given items and records the anchor coordinates. The selection
     * index is left as it was.
     */
    public void openList(int l, int t, String[] items) {
        anchorY = t;
        anchorX = l;
        menuItems = items;
        currentMenu = MENU_OPTIONS;
        listHeight = BattleView.screenHeight - LINE_HEIGHT - topMargin - headerHeight;
        scrollOffset = 0;
        listMode = false;
        itemCount = menuItems.length;
        maxVisibleRows = listHeight / rowHeight;
        visibleCount = itemCount >= maxVisibleRows ? maxVisibleRows
                : itemCount;
        setLabels(Main.identity("\u53d6\u6d88"), "",
                Main.identity("\u786e\u5b9a"));
    }
    /**
     * Sizes the window for a list filled elsewhere and resets the selection to the top. This
     * calculation has no compact adjustment.
     */
    public void setItemCount(int count) {
        listHeight = BattleView.screenHeight - LINE_HEIGHT - topMargin - headerHeight;
        selectedIndex = 0;
        scrollOffset = 0;
        itemCount = count;
        maxVisibleRows = listHeight / rowHeight;
        visibleCount = itemCount >= maxVisibleRows ? maxVisibleRows
                : itemCount;
    }
    /**
     * Fields are read in the order writeState writes them. spriteIndex must index
     * game.activeLevels, and that element must be a Unit. The short is passed to unitById.
     */
    public void readState(DataReader in) {
        try {
            savedSlot = in.readByte();
            action = in.readByte();
            spriteIndex = in.readByte();
            short level = in.readShort();
            selectedSprite = (Unit) game.activeLevels
                    .elementAt(spriteIndex);
            game.startLevel(game.unitById(level));
        } catch (Exception e) {
            // an unreadable save leaves the state as far as it was read
        }
    }
    public void tick() {
        blinkCounter += blinkStep;
        if (blinkCounter >= 2 || blinkCounter <= 0) {
            blinkStep = -blinkStep;
        }
        // The board's blink timers and pending work advance only while a board action is active,
        // so a hint page that cleared action also freezes them.
        if (action != ACTION_NONE) {
            game.tickFlashes();
            game.tickAltBlink();
            game.tickGreenBlink();
            game.tickRedBlink();
            if (game.pending != null) {
                game.tickPending();
            }
        }
    }
    /**
     * savedAction is later checked against -10 by the main-menu case of openMenu.
     */
    public void openFromGame(boolean returnSoon) {
        savedAction = action;
        returnToGame = returnSoon;
        // lastScreen keeps its initial -10 until setMenu first runs, so the menu music starts only
        // after a menu has already been opened once.
        if (lastScreen != -10) {
            Main.playMusic("Menu.midi");
        }
        openMenu(NO_SELECTION, null);
    }
    /**
     * The level is stored as its flags short, which readState resolves with unitById.
     */
    public void writeState(DataWriter out) {
        try {
            out.writeByte(savedSlot);
            out.writeByte(action);
            out.writeByte(spriteIndex);
            // A null currentLevel throws inside the try; the exception is caught and logged, and
            // the level short is never written.
            out.writeShort(game.currentLevel.flags);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }
    /**
     * The parameter mapping is not positional: right goes to confirmLabel, and center goes to
     * rightLabel.
     */
    public void setLabels(String left, String center, String right) {
        confirmLabel = right;
        rightLabel = center;
        leftLabel = left;
    }
    /**
     * sceneChanged flags the new scene, and the selection restarts at 0.
     */
    public void setScene(Position scene) {
        nextScene = scene;
        selectionIndex = 0;
        sceneChanged = true;
    }
    /**
     * Only which values 0 and 1 do anything; any other value changes nothing.
     */
    public void startSpriteAction(Unit sprite, int which) {
        if (which == 0) {
            fadeLevel = 0;
            actionScene.copyFrom(sprite.header);
            int dx = 0;
            int dy = 0;
            // The effect offset follows facingX: 0 gives (-10, 0), 1 gives (10, 0), 2 gives (10,
            // 5), 3 gives (-10, 5), and any other value gives (0, 0).
            if (sprite.facingX == 0) {
                dx -= 10;
            } else if (sprite.facingX == 1) {
                dx += 10;
            } else if (sprite.facingX == 2) {
                dx += 10;
                dy += 5;
            } else if (sprite.facingX == 3) {
                dx -= 10;
                dy += 5;
            }
            effectScene.setCoords(dx, dy);
            menuReady = true;
        } else if (which == 1) {
            pendingState = 0;
            GameCanvas.inputLocked = true;
            bufferScene.copyFrom(sprite.header);
            previewScene.setCoords(0, 5);
            mapLoaded = true;
        }
    }
    /**
     * When a hint page opens, loadItemMenu moves this action into previousAction and resets action
     * to ACTION_NONE. Each hint opens only while the hints option is on and its consumedFlags
     * entry is false. Action values other than 1 to 6 change only action and the board's redraw
     * flags.
     */
    public void onActionSelected(int which) {
        action = which;
        game.redraw = true;
        game.dirty = true;
        if (which != 1 && which != 2) {
            if (which == 5) {
                if (Main.optionFlags[Main.hintsOption]
                        && !consumedFlags[10]) {
                    loadItemMenu((byte) 10);
                } else {
                    setLabels(targetObject != null ? Main.identity("\u62fe\u53d6")
                            : "", "",
                            Main.identity("\u4eba\u7269"));
                }
            } else if (which == 4) {
                String n;
                if (Main.optionFlags[Main.hintsOption]
                        && !consumedFlags[9]) {
                    loadItemMenu((byte) 9);
                } else {
                    // selectedSprite must be set whenever activeLevels is non-empty, because the
                    // check reads its pieces right after.
                    if (game.activeLevels.size() > 0
                            && selectedSprite.pieces.size() > 0) {
                        n = Main.identity("\u4e22\u5f03");
                    } else {
                        n = "";
                    }
                    setLabels(n, "", Main.identity("\u4eba\u7269"));
                }
            } else if (which == 3) {
                String n;
                if (Main.optionFlags[Main.hintsOption]
                        && !consumedFlags[12]) {
                    loadItemMenu((byte) 12);
                } else if (Main.optionFlags[Main.hintsOption]
                        && !consumedFlags[11]
                        && selectedSprite.age < selectedSprite
                                .getLevel()) {
                    loadItemMenu((byte) 11);
                } else {
                    if (game.activeLevels.size() > 0) {
                        n = Main.identity("\u9009\u62e9");
                    } else {
                        n = "";
                    }
                    setLabels(n, "", Main.identity("\u5730\u56fe"));
                }
            } else if (which == 6) {
                // Action 6 shows a right label only when continueMode is 0.
                if (continueMode == 0) {
                    setLabels("", "",
                            Main.identity("\u8df3\u8fc7"));
                } else {
                    setLabels("", "", "");
                }
            }
        } else if (Main.optionFlags[Main.hintsOption]
                && !consumedFlags[0]) {
            loadItemMenu((byte) 0);
        } else {
            setLabels(Main.identity("\u83dc\u5355"), "",
                    Main.identity("\u5207\u6362"));
        }
    }
    /**
     * lastScreen takes the outgoing menu id before the new id is stored.
     */
    private void setMenu(int id) {
        lastScreen = currentMenu;
        currentMenu = id;
    }
    /**
     * The list is loaded before openMenu, whose MENU_GUIDE case leaves menuItems untouched.
     * action is copied to previousAction first because openMenu clears it. An index outside 0..12
     * keeps the current items.
     */
    public void loadItemMenu(byte index) {
        switch (index) {
        case 0:
            menuItems = Main.identityLines(Main.HINT_SELECT_SOLDIER);
            break;
        case 1:
            menuItems = Main.identityLines(Main.HINT_DEPLOY);
            break;
        case 2:
            menuItems = Main.identityLines(Main.HINT_ROUTE);
            break;
        case 3:
            menuItems = Main.identityLines(Main.HINT_ENEMY_SPOTTED);
            break;
        case 4:
            menuItems = Main.identityLines(Main.HINT_ATTACK);
            break;
        case 5:
            menuItems = Main.identityLines(Main.HINT_END_TURN);
            break;
        case 6:
            menuItems = Main.identityLines(Main.HINT_SKIP_ENEMY_TURN);
            break;
        case 7:
            menuItems = Main.identityLines(Main.HINT_SEARCH_BODY);
            break;
        case 8:
            menuItems = Main.identityLines(Main.HINT_INVENTORY);
            break;
        case 9:
            menuItems = Main.identityLines(Main.HINT_BACKPACK);
            break;
        case 10:
            menuItems = Main.identityLines(Main.HINT_GROUND);
            break;
        case 11:
            menuItems = Main.identityLines(Main.HINT_RAISE_STATS);
            break;
        case 12:
            menuItems = Main.identityLines(Main.HINT_STATUS);
            break;
        default:
            break;
        }
        previousAction = action;
        openMenu(MENU_GUIDE, null);
        // This index is used after openMenu has run, and consumedFlags has 14 entries, so indexes
        // 14 and above, or negative ones, throw ArrayIndexOutOfBoundsException at this point.
        consumedFlags[index] = true;
        action = ACTION_NONE;
    }
    public void moveUp() {
        if (busy) {
            return;
        }
        if (listMode) {
            // The selection moves up within the window while it is still below the window's first
            // row.
            if (selectedIndex > scrollOffset) {
                selectedIndex--;
                Main.playSound("PointerMove.midi", 1, true);
            } else if (selectedIndex > 0) {
                selectedIndex--;
                visibleCount--;
                scrollOffset--;
                Main.playSound("PointerMove.midi", 1, true);
            }
        } else {
            if (itemCount < 3) {
                return;
            }
            // The text pages back by three rows. For example, offset 6 and visibleCount 10 become
            // 3 and 7; near the top, the window resets to its first full page with no sound.
            if (scrollOffset > 2) {
                Main.playSound("PointerMove.midi", 1, true);
                visibleCount -= 3;
                scrollOffset -= 3;
            } else {
                visibleCount = maxVisibleRows < itemCount ? maxVisibleRows
                        : itemCount;
                scrollOffset = 0;
            }
        }
        if (currentMenu == MENU_LOAD_SAVE) {
            String left = Main.identity("\u8fd4\u56de");
            String confirm = "";
            String right = slotAvailable[selectedIndex] ? ""
                    : Main.identity("\u8bfb\u53d6");
            setLabels(left, confirm, right);
        }
    }
}
