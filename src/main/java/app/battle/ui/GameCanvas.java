/*
 * Runs the battle screen on a MIDP Canvas. It turns key and touch input into actions on the shared
 * MenuScreen and its board (game.game), plays out the unit steps of action 6, and hands drawing to
 * BattleView. The constructor reads screen settings, loads the splash images and starts a loop in
 * which run() throttles to about 100 ms, repeats held keys, repaints and requeues itself with
 * Display.callSerially. After two splash images, paint() calls initGame once, then advances turns,
 * triggers and tutorial hints under a lock on MenuScreen.instance before the renderer paints.
 * keyPressed dispatches on game.action, and the static inputLocked and confirmBlocked flags gate
 * input on all these paths.
 */
package app.battle.ui;

import Main.LogUtil;
import Main.Main;

import game.data.io.DataReader;
import game.data.io.DataWriter;
import app.board.grid.Board;
import app.board.grid.MapObject;
import app.board.grid.MenuScreen;
import app.board.grid.Position;
import app.board.grid.Unit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas
  implements Runnable
{
  public static final int MODE_THREE = 3;
  public static final int MODE_TWO = 2;
  public static final int MODE_ONE = 1;
  public static final int MODE_FIVE = 5;
  public static final int MODE_ZERO = 0;
  private static final int PHASE_TWO = 2;
  private static final int PHASE_ONE = 1;
  private static final int PHASE_ZERO = 0;
  public static final int MODE_FOUR = 4;
  /**
   * Four-digit codes that handleCheatKey compares with the number formed by the last four digits
   * typed on the menu. keyPressed passes that method only the keys 1, 3, 7 and 9, so every code
   * here is made of those digits. Each CHEAT_LEVEL_n code loads map n through loadLevel.
   */
  private static final int CHEAT_MAX_ACTION_POINTS = 1719;
  private static final int CHEAT_LIGHT = 1977;
  private static final int CHEAT_FOG = 9177;
  private static final int CHEAT_DELETE_SAVES = 1331;
  private static final int CHEAT_CLEAR_ITEMS = 9137;
  private static final int CHEAT_TOGGLE_TRACE = 1973;
  private static final int CHEAT_TOGGLE_CURSOR = 1317;
  private static final int CHEAT_LEVEL_0 = 3111;
  private static final int CHEAT_LEVEL_1 = 3113;
  private static final int CHEAT_LEVEL_10 = 3177;
  private static final int CHEAT_LEVEL_11 = 3179;
  private static final int CHEAT_LEVEL_12 = 3191;
  private static final int CHEAT_LEVEL_2 = 3117;
  private static final int CHEAT_LEVEL_3 = 3119;
  private static final int CHEAT_LEVEL_4 = 3131;
  private static final int CHEAT_LEVEL_5 = 3133;
  private static final int CHEAT_LEVEL_6 = 3137;
  private static final int CHEAT_LEVEL_7 = 3139;
  private static final int CHEAT_LEVEL_8 = 3171;
  private static final int CHEAT_LEVEL_9 = 3173;
  private static final int CHEAT_SIX_ACTION_POINTS = 1311;
  private static final int CHEAT_MAX_XP = 9133;
  private static final int CHEAT_TOGGLE_MEMORY = 1971;
  /**
   * Internal key codes returned by translateKey and compared throughout keyPressed. A NUMn name
   * gives the keypad key the code comes from: KEY_NUM7 is 8 because the raw code 55 ('7')
   * translates to 8, and KEY_NUM1 is 6 because 49 ('1') translates to 6.
   */
  public static final int KEY_FIRE = 9;
  public static final int KEY_SOFT_LEFT = 10;
  public static final int KEY_SOFT_RIGHT = 11;
  public static final int KEY_NUM7 = 8;
  public static final int KEY_NUM9 = 7;
  public static final int KEY_NUM1 = 6;
  public static final int KEY_NUM3 = 5;
  public static final int KEY_DOWN = 2;
  public static final int KEY_NUM0 = 12;
  public static final int KEY_STAR = 13;
  public static final int KEY_HASH = 14;
  public static final int KEY_LEFT = 3;
  public static final int KEY_RIGHT = 4;
  public static final int KEY_UP = 1;
  public static final boolean FAST_MODE = true;
  public static final int PHASE_NONE = 0;
  public static final int DIFF_ONE = 1;
  private static final int SPLASH_MS = 5000;
  public static final int STEP_FAST = 3;
  public static final int STEP_SLOW = 1;
  public static final int STEP_MEDIUM = 2;
  private static final long KEY_REPEAT_MS = 100L;
  public static final int MODE_TWO2 = 2;
  public static final int PHASE_FOUR = 4;
  public static final int MODE_ONE2 = 1;
  public static final int MODE_ZERO2 = 0;
  public static final int MODE_THREE2 = 3;
  public static final int PHASE_FIVE = 5;
  private static final int ANIM_STEP = 20;
  private static final int HOLD_ACTION_8 = 8;
  private static final int HOLD_ACTION_7 = 7;
  private static final int HOLD_ACTION_2 = 2;

  /**
   * Raw key codes of the two soft keys, parsed in the constructor. translateKey tests them before
   * anything else and maps them to 10 and 11. They stay 0 if parsing fails.
   */
  private static int softLeftKey = 0;
  private static int softRightKey = 0;
  /**
   * Set by beginPathAnimation and cleared by advanceAnimation, loadLevel, loadGame, resetLevel and
   * the end of a turn. While it is true, keyPressed drops keys in every action except 0, 8, and 6
   * with continueMode 0.
   */
  public static boolean inputLocked = false;

  /**
   * When true, processTurn plays each action-6 step through the timed stepTowards states and
   * centres the camera. When false, updateDialog resolves each step at once. startAutoMove sets
   * it, and soft-right or # clears it in action 6 while continueMode is 0.
   */
  public boolean autoWalk;

  /**
   * run() calls midlet.enterGame(1) when the board's totalPieces equals this value and the midlet
   * is not busy. checkTriggers sets totalPieces from trigger data, and menu 15 sets it from
   * startingPieces.
   */
  public static int TARGET_ROOM = 155;

  public boolean introDone = false;

  /**
   * Counts painted frames after each BattleView paint; startAutoMove resets it to 0. Because paint
   * needs frameCount > 1, processTurn first runs on the third paint after the reset. Its
   * same-frame recursion needs frameCount > 2.
   */
  private int frameCount;

  /**
   * Damage figure and capped value that updateHighlight computes for the unit under the cursor.
   * Both are -1 when there is no target.
   */
  public int targetCost;
  public int targetValue;

  public int moveSpeed = STEP_FAST;

  public boolean changed;

  public int cursorStep = STEP_FAST;

  /**
   * Total change of cursor (pathStart) and of view offset (pathEnd) that the camera glide spreads
   * over its steps. beginPathAnimation sets them and advanceAnimation reads them.
   */
  private Position pathStart;
  private Position pathEnd;

  public boolean ready;

  public MenuScreen game;

  public BattleView renderer;

  /**
   * While true, confirm does nothing in map mode, and paint skips processTurn and trigger checks.
   * paint clears it once 3000 ms have passed since confirmTime.
   */
  public static boolean confirmBlocked;

  public boolean paused = false;

  public boolean exiting = false;

  public boolean initialized;

  private int lastKey;
  /**
   * Raw key code currently held through a touch zone, or 0 when none. keyPressed ignores a press
   * with the same code, so keys held by touch never auto-repeat from run().
   */
  private int heldKey = 0;

  public Main midlet;

  private MIDlet midletRef;

  public int selectedIndex;

  public Unit selectedCreature;

  public Position cursorTile;

  /**
   * Splash phase. Phase 0 shows the first image and phase 1 the second; paint advances it after
   * 2000 ms.
   */
  public int startPhase = 0;

  /**
   * Cursor and view offset at the start of the camera glide. advanceAnimation adds a percentage of
   * pathStart and pathEnd to these.
   */
  private Position startCursor;
  private Position startOffset;

  /**
   * Glide progress in percent, rising from 0 to 100 by 20 per call.
   */
  private int animStep;
  /**
   * Value holdTicks had before the last paint incremented it. run() repeats a held key only while
   * holdTicks is ahead of this, so there is at most one repeat per painted frame.
   */
  private int lastRepeat;

  /**
   * Last four digits typed on the menu, oldest first. The length is taken from a four-character
   * string, so the buffer matches the four-digit cheat codes.
   */
  private int[] keyBuffer = new int["1977".length()];

  /**
   * holdTicks counts painted frames since a key went down in action 1 or 2, keyHeld marks that key
   * as still down, and holdStartTime records when it went down. run() uses all three for
   * auto-repeat.
   */
  private int holdTicks;
  private boolean keyHeld;
  private long holdStartTime;

  /**
   * True while paint should call advanceAnimation in map actions 1 and 2.
   */
  private boolean cameraMoving;

  public boolean splashShown;

  /**
   * Start time of the 3000 ms confirmBlocked lockout.
   */
  public static long confirmTime;

  /**
   * Time of the last stepTowards state change, used for its 500 ms and moveDelay waits.
   */
  public long lastMoveTime;
  /**
   * Time the last run() throttle ended. Each run waits until 100 ms have passed since then.
   */
  private long lastRunTime;

  /**
   * State of the stepTowards machine. 5 waits before facing a target, 2 waits moveDelay and then
   * attacks, 0 waits for the blink effect, and 1 runs attack ticks. 3 means the step is finished
   * and processTurn may begin the next one.
   */
  public int state;

  private long splashStartTime;

  public long elapsedTime = 0L;

  public long lastKeyTime;

  /**
   * Milliseconds stepTowards waits in state 2 between facing the target and attacking.
   */
  public long moveDelay = 500L;

  /**
   * updateHighlight sets this to 1 when the tile under the cursor is a valid placement or target
   * for the current piece, and to 0 otherwise.
   */
  public int pathStateValue;

  public  GameCanvas(Main midlet)
  {
    // The settings come from Main.identity as strings. The first parse failure skips the rest of
    // this block silently, so the remaining fields keep whatever values they already hold.
    try
    {
      softLeftKey =  Integer.parseInt(Main.identity("-6"));

      softRightKey = Integer.parseInt(Main.identity("-7"));

      BattleView.screenWidth = java.lang.Integer.parseInt(Main.identity("240"));

      BattleView.screenHeight = Integer.parseInt(Main.identity("260"));

      BattleView.showMenuImage = Main.identity("true").toLowerCase().equals("true");

      BattleView.showResultText =  Main.identity("true").toLowerCase().equals("true");
    } catch (java.lang.Exception e) {
    }
    setFullScreenMode( true);
    this.midlet = midlet;
    // Slot tables must exist before any load or save menu opens. The delete-saves cheat calls
    // initSlots again.
    MenuScreen.initSlots();

    // Starts the 2000 ms timer for the first splash image in paint. ready and initialized stay
    // false until the second image has shown and initGame has run.
    this.splashStartTime = System.currentTimeMillis();
    this.splashShown = true;
    this.ready = false;
    this.initialized = false;

    this.pathStateValue = 0;

    // Layout comes from the small plain monospace system font (getFont(32, 0, 8)). 90% of its
    // height is the line unit, and the help box is 4.1 units tall, 10 px above the bottom, with 10
    // px side margins. The height line reads screenLeft, so this order matters. With a 20 px font
    // on a 240x260 screen the values are 18, height 73, y 177 and width 220.
    BattleView.screenLeft =  Font.getFont(32, 0, 8).getHeight() * 90 / 100;

    BattleView.helpBoxX = 10;

    BattleView.helpBoxHeight = BattleView.screenLeft * 410 / 100;

    BattleView.helpBoxY = BattleView.screenHeight - BattleView.helpBoxHeight - 10;

    BattleView.helpBoxWidth = BattleView.screenWidth - BattleView.helpBoxX * 2;

    BattleView.frameCount = Font.getFont(32, 0, 8).stringWidth("W");

    // Characters per help-box line: the box width divided by the width of "W". For example, 220 /
    // 10 gives 22.
    BattleView. gameTick = BattleView.helpBoxWidth / BattleView.frameCount;

    this.midletRef = midlet;
    Main.display =  Display.getDisplay(midlet);

    // The splash images are loaded before the canvas is shown. paint draws flagImage2 first, then
    // flagImage, and sets both to null afterwards.
    BattleView.flagImage = Main.loadImage("HSLogo176x208_en.png");
    BattleView. flagImage2 = Main.loadImage("logoMET.png");
  BattleView.  buildingImage = Main.loadImage("dir.png");

    // Making the canvas current and queuing run() starts the frame loop, and each run() requeues
    // itself.
    Main.display.setCurrent(this);

    this.lastRunTime = System.currentTimeMillis();
    Main.display.callSerially(this);
  }

  public void selectAction(boolean flag)
  {
    Main.playSound("PointerSelect.midi", 1, false);
    int i = this.game.game.viewX;
    int j = this.game.game.viewY;
    // Only even cursor coordinates sit on a tile. On a half step the press does nothing beyond the
    // sound.
    if (((i | j) & 0x1) != 0) {
      return;
    }

    // Halving turns the half-tile cursor into a tile; for example, cursor (6, 10) is tile (3, 5).
    Position position = new Position(i >> 1, j >> 1);
    Unit unit = this.game.game.unitAt(position);

    // The current unit's selected piece is used only when its type is 4. Otherwise piece stays
    // null and the next branch cannot fire.
    MapObject piece = null;
    if (this.game.game.currentLevel.pieces.size() > 0)
    {
      piece = (MapObject)this.game.game.currentLevel.pieces
        .elementAt(this.game.game.currentLevel.pieceIndex);
      if (piece.type != 4)
      {
        piece = null;
      }
    }

    // A type-4 piece with index 0 acts on the tile directly if the tile is empty, holds a dead
    // unit, or holds a unit whose moved flag is false. This path makes no line-of-sight check.
    if ((piece != null) && (piece.index == 0) && ((unit == null) || (unit.health <= 0) || (!unit.moved)))
    {
      attackTarget(this.game.game.currentLevel, position);
      return;
    }
    // A live unit with moved set is handled here. If it is the current unit its item screen opens;
    // any other such unit becomes the current one.
    if ((unit != null) && (unit.health > 0))
    {
      if ((unit.moved) && (unit.health > 0))
      {
        // Pressing fire on the current unit saves the view offset with storeCursor and switches to
        // item action 4, the same as the # key.
        if (unit == this.game.game.currentLevel) {
          storeCursor();

          this.game.selectedSprite = this.game.game.currentLevel;

          this.game.onActionSelected(4);

          if (Main.optionFlags[Main.hintsOption]) {
            this.game.game.showHints(new String[] {
              Main.identity("5 -使用"), 
              Main.identity("1 -地面道具"), 
              Main.identity("0 -丢弃道具") }, null, false);
          }

          this.renderer.releaseOffscreen();
          this.renderer.sideMenu.refresh();
        } else {
          // The unit becomes current, and tutorial 1 shows once while hints are on.
          this.game.game.startLevel(unit);
          if (Main.optionFlags[Main.hintsOption]) {
            if (!MenuScreen.consumedFlags[1]) this.game.loadItemMenu((byte) 1);
          }
        }
        return;
      }

      // A live unit of a kind other than KIND_SQUAD is attacked only when a type-4 piece is
      // selected. lineOfSight from the current unit must also reach the tile; otherwise the
      // OUT_OF_SIGHT hint appears at the target's position.
      if ((unit.kind != Board.KIND_SQUAD) && ((this.game.game.currentLevel.pieces.size() > 0) && (((MapObject)this.game.game.currentLevel.pieces.elementAt(this.game.game.currentLevel.pieceIndex)).type == 4)))
      {
        if (!this.game.game.lineOfSight(this.game.game.currentLevel.header.row, this.game.game.currentLevel.header.column, position.row, position.column))
        {
          this.game.game.showHints(Main.identityLines(Main.OUT_OF_SIGHT), unit.header, true);
          return;
        }
        attackTarget(this.game.game.currentLevel, position);
      }
    } else {
      // For an empty or dead tile that already lies on the current unit's queued path, the path is
      // cut to start there and runs at once.
      int queueIndex = this.game.game.currentLevel.indexInQueue(position);
      if (queueIndex != -1)
      {
        // Drops the first queueIndex entries so the chosen tile becomes entry 0. For example, an
        // index of 3 removes three steps.
        for (int k = 0; k < queueIndex; k++) this.game.game.currentLevel.queues[0].removeElementAt(0);
        this.game.game.clearAllFlags();
        this.game.game.currentLevel.fireQueued( 0, false, true);
        this.game.game.pending = this.game.game.currentLevel;
        this.game.game.busy = false;
        return;
      }

      // Otherwise a new path is searched from the unit to the tile. If advancePath fails, the
      // queue is emptied so no partial path runs, and clearAllFlags then clears the search marks.
      this.game.game.floodFill(this.game.game.currentLevel.header.row, this.game.game.currentLevel.header.column, -1, position.row, position.column);

      if (!this.game.game.advancePath(this.game.game.currentLevel, position, 0)) {
        this.game.game.currentLevel.queues[0].removeAllElements();
      }

      this.game.game.clearAllFlags();
      if (Main.optionFlags[Main.hintsOption]) {
        if (!MenuScreen.consumedFlags[2]) this.game.loadItemMenu((byte) 2);
      }
    }
  }

  // Advances one step of a unit's move/attack sequence; returns true when the step is finished.
  public  boolean stepTowards(Unit unit, Position dst, int i)
  {
    // State 0 waits until tickAltBlink returns false. Then the step is finished: state becomes 3
    // and the method returns true.
    if ((this.state == 0) && (!this.game.game.tickAltBlink())) {
      this.state = 3;
      return true;
    }if ((this.state == 2) && (this.lastMoveTime + this.moveDelay < System.currentTimeMillis())) {
      // State 2 waits moveDelay ms and for tickGreenBlink to return false, then selects piece i
      // and attacks dst. A refused attack ends the step. An accepted attack moves to state 0 with
      // a new timestamp.
      if (!this.game.game.tickGreenBlink()) {
        unit.pieceIndex = i;
        if (!unit.attackAt(dst, this.game.game)) {
          this.state = 3;
          return true;
        }

        this.state = 0;
        this.lastMoveTime = System.currentTimeMillis();
      }
    } else if (this.state == 5) {
      // In state 5, a step whose piece index equals unit.stock skips facing and attacking and goes
      // straight to state 1. Other steps wait 500 ms, face dst and move to state 2. processTurn
      // passes a null dst only for the stock case, so faceTowards and attackAt never receive it.
      if (i == unit.stock) {
        if (MenuScreen.continueMode == 1)
          this.game.game.pending = null;
        this.game.game.tickAttack(unit);
        this.state = 1;
      } else if (this.lastMoveTime + 500L < System.currentTimeMillis())
      {
        unit.faceTowards(dst);
        this.lastMoveTime = System.currentTimeMillis();
        this.state = 2;
      }
    } else if (this.state == 1) {
      // In continueMode 0, state 1 runs tickAttack until it returns false and then ends the step.
      // In continueMode 1 it instead paths to dst and runs every queued move, refocusing the
      // camera after each. It then unlocks input and reports the step finished without setting
      // state 3.
      if ((MenuScreen.continueMode == 0) && (!this.game.game.tickAttack(unit))) {
        this.state = 3;
        return true;
      }

      if (MenuScreen.continueMode == 1)
      {
        this.game.game.floodFill(unit.header.row, unit.header.column, -1, dst.row, dst.column);
        this.game.game.advancePath(unit, dst, 0);

        while (unit.fireQueued( 0, true, false))
        {
          this.game.game.focusUnit(unit, !Board.isLocked(this.game.game.tiles[unit.header.row][unit.header.column]));
          this.game.game.clearSearchArea(true);
        }
        this.game.game.clearAllFlags();
        inputLocked = false;
        this.selectedCreature = null;
        return true;
      }
    }
    return false;
  }

  private  void menuAction(boolean flag, boolean flag1)
  {
    switch (this.game.currentMenu) {
    // The main menu matches entries by label text, so their order does not matter. flag is true
    // for confirm keys (fire, soft-right, #) and false for back keys (soft-left, *).
    case -1:
      String label = this.game.menuItems[this.game.selectedIndex];
      if (flag) {
        if (label.equals(Main.identity("开始游戏"))) {
          this.game.openMenu(18, null);
        } else if (label.equals(Main.identity("读取存档"))) {
          this.game.openMenu(12, null);
        } else if (label.equals(Main.identity("保存进度"))) {
          this.game.openMenu(11, null);
        } else if (label.equals(Main.identity("游戏选项"))) {
          this.game.openMenu(2, null);
        } else if (label.equals(Main.identity("游戏帮助"))) {
          this.game.openMenu(13, null);
        } else if (label.equals(Main.identity("重玩本回合"))) {
          // the restart entry has no action here
        }
        else if (label.equals(Main.identity("退出游戏"))) {
          this.game.openList(10, this.game.currentMenu, Main.identityLines(Main.EXIT_TEXT));
        } 

      } 
        else if (this.game.returnToGame) {
          // Back resumes a game only when returnToGame is set. Tile sprites are reloaded when the
          // saved action is 1 or 2.
          Main.stopMusic("Menu.midi");
          if ((this.game.savedAction == 1) || (this.game.savedAction == 2)) this.renderer.loadTileSprites();
          this.game.onActionSelected(this.game.savedAction);
        }

      break;
    case 1:
      this.game.openMenu(this.game.lastScreen, Main.identity("说明"));
      break;
    case 2:
      if (flag) {
        // Options menu 2. Confirm toggles the option on the cursor row and saves. The music row
        // starts or stops menu music. Turning hints on clears every consumed tutorial flag, so all
        // tutorials can show again.
        Main.optionFlags[this.game.selectedIndex] = (!Main.optionFlags[this.game.selectedIndex]);
        if (this.game.selectedIndex == Main.musicOption) {
          if (Main.optionFlags[Main.musicOption])
            Main.playMusic("Menu.midi");
          else {
            Main.stopMusic("Menu.midi");
          }
        }
        if ((this.game.selectedIndex == Main.hintsOption) && (Main.optionFlags[Main.hintsOption])) {
          for (int i = 0; i < MenuScreen.consumedFlags.length; i++) {
            MenuScreen.consumedFlags[i] = false;
          }
        }
        Main.saveOptions();
      } else {
        this.game.openMenu(-1, null);
      }break;
    case 3:
      this.game.openMenu(this.game.lastScreen, Main.identity("关于"));
      break;
    case 9:
      // Menu 9. Confirm opens menu anchorX, or ends the MIDlet when anchorX is 10; back returns to
      // menu anchorY.
      if (flag) {
        if (this.game.anchorX != 10)
          this.game.openMenu(this.game.anchorX, null);
        else
          this.midletRef.notifyDestroyed();
      }
      else
      {
        this.game.openMenu(this.game.anchorY, null);
      }break;
    case 12:
    case 11:
      // Load menu 12 and save menu 11 map the cursor row to a record through slotIndices. Loading
      // happens only when slotAvailable is false for the row. Saving needs a loaded game: it
      // writes the timestamp name, resets slotUsed, stores the record and updates the row's label.
      if (flag) {
        if (this.game.currentMenu == 12) {
          if (!MenuScreen.slotAvailable[this.game.selectedIndex]) {
            loadGame(MenuScreen.slotIndices[this.game.selectedIndex]);
          }
        } else if (this.game.game.loaded) {
          MenuScreen.slotNames[MenuScreen.slotIndices[this.game.selectedIndex]] = Main.currentTimestamp();

          MenuScreen.slotUsed[MenuScreen.slotIndices[this.game.selectedIndex]] = 0;

          saveGame(MenuScreen.slotIndices[this.game.selectedIndex]);

          this.game.menuItems[this.game.selectedIndex] = MenuScreen.slotNames[MenuScreen.slotIndices[this.game.selectedIndex]];
        }
      }
      else
      {
        this.game.openMenu(-1, null);
      }break;
    case 13:
      if (flag) {
        if (this.game.selectedIndex == 1)
          this.game.openMenu(1, null);
        else if (this.game.selectedIndex == 0)
          this.game.openMenu(3, null);
        else if (this.game.selectedIndex == 2) {
          this.game.openMenu(14, null);
        }
      }
      else
      {
        this.game.openMenu(-1, null);
      }break;
    case 14:
      this.game.openMenu(this.game.lastScreen, Main.identity("简报"));
      break;
    case 15:
      // Menu 15 first restores totalPieces from startingPieces. In continueMode 1 it then chooses
      // action 1 or 6 by the compact flag. Otherwise an unloaded board gets action 8 and a loaded
      // one action 1.
      this.game.game.totalPieces = this.game.game.startingPieces;
      
      if (MenuScreen.continueMode == 1) {
	        if ( this.game.compact)
	        this.game.onActionSelected(1);
	        else
	        this.game.onActionSelected(6);

	      } else if (!this.game.game.loaded) {
        this.game.onActionSelected(8);
	      }
	      else
	        this.game.onActionSelected(1);

      break;
    case 16:
      this.game.openMenu(-1, null);
      break;
    case 17:
      // In menu 17, back turns hints off and saves the options. Either key returns to
      // previousAction and refreshes the side menu unless that action is 1 or 2.
      if (!flag) {
        Main.optionFlags[Main.hintsOption] = false;
        Main.saveOptions();
      }
      this.game.onActionSelected(this.game.previousAction);
      if ((this.game.action != 1) && (this.game.action != 2)) this.renderer.sideMenu.refresh();

      break;
    case 18:
      // Menu 18 matches the row label without regard to case and stores 0, 1 or 2 in savedSlot; an
      // unmatched label keeps the old value. resetLevel then starts a new game and menu 15 opens.
      String difficulty = this.game.menuItems[this.game.selectedIndex].toLowerCase();
      if (flag) {
        if (difficulty.equals(Main.identity("简单").toLowerCase()))
        {
          MenuScreen.savedSlot = 0;
        }
        else if (difficulty.equals( Main.identity("普通").toLowerCase()))
        {
          MenuScreen.savedSlot = 1;
        }
        else if (difficulty.equals(Main.identity("困难").toLowerCase()))
        {
          MenuScreen.savedSlot = 2;
        }

        resetLevel();
        this.game.openMenu(15, null);
      }
      else {
        this.game.openMenu(-1, null);
      }break;
    case 19:
      this.game.openMenu(-1, null);
      break;
    default:
      break;
    }
  }

  /**
   * Turns the current unit toward dst and then lets attacker act. Both calls in this class pass
   * the current unit as attacker.
   */
  public  void attackTarget(Unit attacker, Position dst)
  {
    this.game.game.currentLevel.faceTowards(dst);
    attacker.attackAt(dst, this.game.game);
    if (Main.optionFlags[Main.hintsOption]) {
      if (!MenuScreen.consumedFlags[7]) {
        // Tutorial 7 shows once when any enemy unit has health exactly 0 after the attack.
        for (int i = 0; i < this.game.game.levels.length; i++) {
          Unit unit = this.game.game.levels[i];
          if ((unit.kind == Board.KIND_ENEMY) && (unit.health == 0))
          {
            this.game.loadItemMenu((byte) 7);
            return;
          }
        }
      }
    }
  }

  /**
   * Converts the cursor, taken relative to the view offset, into pixel coordinates in focus,
   * keeping focus in step with viewX and viewY.
   */
  private  void updateCursor()
  {
    BattleView.toScreenCoords(new Position(this.game.game.viewX - this.game.game.offsetX, this.game.game.viewY - this.game.game.offsetY), this.game.game.focus);
  }

  /**
   * The reverse of updateCursor: converts focus from pixels to grid, doubles the result into
   * half-tile units and adds the view offset. baseX, baseY and scale leave the numbers unchanged
   * as set.
   */
  private  void moveCursorToTarget()
  {
    Position pos = new Position();
    int baseX = 0;
    int baseY = 0;
    int scale = 1;

    BattleView.toGridCoords(new Position(this.game.game.focus.row * scale, this.game.game.focus.column * scale), pos);

    int tileX = baseX + pos.row;
    int j = (baseY + pos.column) * 2 + this.game.game.offsetY;
    int k = tileX * 2 + this.game.game.offsetX;

    // The cursor moves only when the result lies inside 0..width*2-1 and 0..height*2-1. Otherwise
    // it stays where it was.
    if ((k >= 0) && (j >= 0) && (j < this.game.game.height * 2) && (k < this.game.game.width * 2))
    {
      this.game.game.viewX = k;
      this.game.game.viewY = j;
    }
  }

  // Keeps the last digits typed on the menu and applies the matching cheat code.
  private  void handleCheatKey(int i)
  {
    // Codes take effect only while the board is loaded and continueMode is not 1.
    if (this.game.game.loaded) {
      if (MenuScreen.continueMode != 1) {
        int k = 0;

        // Shifts the buffer one place left, building k from the three digits kept, then appends
        // the new digit. For example, [9,1,3,1] plus 7 becomes [1,3,1,7] with k = 1317, which
        // toggles the cursor. After clearKeyBuffer the zeros keep k small until four new digits
        // have been typed.
        for (int l = 0; l < this.keyBuffer.length - 1; l++) {
          k = k * 10 + this.keyBuffer[(l + 1)]; this.keyBuffer[l] = this.keyBuffer[(l + 1)];
        }

        this.keyBuffer[(this.keyBuffer.length - 1)] = i;
        k = k * 10 + this.keyBuffer[(this.keyBuffer.length - 1)];

        // Each match clears the buffer first, so the next key cannot trigger the same code again.
        if (k == CHEAT_TOGGLE_CURSOR) {
          clearKeyBuffer();
          BattleView.showCursor = (!BattleView.showCursor);
        } else if (k == CHEAT_MAX_ACTION_POINTS) {
          // Exceptions in this branch and the next two are swallowed, which leaves the code
          // without effect.
          try {
            clearKeyBuffer();
            for (int m = 0; m < this.game.game.activeLevels.size(); m++)
            {
              Unit unit = (Unit)this.game.game.activeLevels.elementAt(m);
              unit.actionPoints = 200;

              unit.maxActionPoints = 200;
            }
            return;
          } catch (Exception _ex) {
          }
        } else if (k == CHEAT_SIX_ACTION_POINTS) {
          try {
            clearKeyBuffer();
            this.game.game.currentLevel.actionPoints = 6;

            this.game.game.currentLevel.maxActionPoints = 6;
          } catch (Exception _ex) {
          }
        } else if (k == CHEAT_DELETE_SAVES) {
          try
          {
            clearKeyBuffer();
            Main.deleteSaveGame();

            MenuScreen.initSlots();
          } catch (Exception _ex) {
          }
        } else if (k == CHEAT_TOGGLE_MEMORY) {
          clearKeyBuffer();
          BattleView. debugMemory = (!BattleView.debugMemory);
        } else if (k == CHEAT_TOGGLE_TRACE) {
          clearKeyBuffer();
          BattleView.showTrace = (!BattleView.showTrace);
        } else if (k == CHEAT_LIGHT) {
          clearKeyBuffer();
          // Turning offscreen drawing on allocates a new full-screen image and its Graphics each
          // time.
          BattleView.useOffscreen = (!BattleView.useOffscreen);
          if (BattleView.useOffscreen) {
            this.renderer.offscreenImage = Image.createImage(BattleView.screenWidth, BattleView.screenHeight);

            this.renderer.offscreenGraphics = this.renderer.offscreenImage.getGraphics();
          }
        } else if (k == CHEAT_FOG) {
          clearKeyBuffer();
          BattleView.useOffscreen = (!BattleView.useOffscreen);
        } else if (k == CHEAT_LEVEL_0) {
          // The level codes jump to map n through loadLevel, which carries the squad units over.
          clearKeyBuffer();
          loadLevel(0);
        } else if (k == CHEAT_LEVEL_1) {
          clearKeyBuffer();
          loadLevel(1);
        } else if (k == CHEAT_LEVEL_2) {
          clearKeyBuffer();
          loadLevel(2);
        } else if (k == CHEAT_LEVEL_3) {
          clearKeyBuffer();
          loadLevel(3);
        } else if (k == CHEAT_LEVEL_4) {
          clearKeyBuffer();
          loadLevel(4);
        } else if (k == CHEAT_LEVEL_5) {
          clearKeyBuffer();
          loadLevel(5);
        } else if (k == CHEAT_LEVEL_6) {
          clearKeyBuffer();
          loadLevel(6);
        } else if (k == CHEAT_LEVEL_7) {
          clearKeyBuffer();
          loadLevel(7);
        } else if (k == CHEAT_LEVEL_8) {
          clearKeyBuffer();
          loadLevel(8);
        } else if (k == CHEAT_LEVEL_9) {
          clearKeyBuffer();
          loadLevel(9);
        } else if (k == CHEAT_LEVEL_10) {
          clearKeyBuffer();
          loadLevel(10);
        } else if (k == CHEAT_LEVEL_11) {
          clearKeyBuffer();
          loadLevel(11);
        } else if (k == CHEAT_LEVEL_12) {
          clearKeyBuffer();
          loadLevel(12);
        } else if (k == CHEAT_MAX_XP) {
          clearKeyBuffer();
          for (int m = 0; m < this.game.game.activeLevels.size(); m++)
            ((Unit)this.game.game.activeLevels.elementAt(m)).experience = 50000;
          return;
        }
        else if (k == CHEAT_CLEAR_ITEMS) {
          clearKeyBuffer();
          removeConsumedItems();
        }
      }
    }
  }

  // Checks the level triggers and switches room or level when one fires.
  public void checkTriggers()
  {
    boolean flag = false;

    // Triggers are evaluated only when score is positive or continueMode is not 0; otherwise
    // totalPieces becomes 217. resetLevel sets score to 10 so this gate opens.
    if ((this.game.game.score > 0) || (MenuScreen.continueMode != 0))
    {
      // First pass. The first trigger whose ruleValue is not -1 and whose applyMove(ruleId, false)
      // returns true copies ruleValue into totalPieces and ends the pass. Kind 2 defers to the
      // block below; any other kind opens menu 15 at once.
      for (int i = 0; i < this.game.game.triggers.length; i++) {
        if ((this.game.game.triggers[i].ruleValue == -1) || (!this.game.game.applyMove(this.game.game.triggers[i].ruleId, false)))
          continue;
        this.game.game.totalPieces = this.game.game.triggers[i].ruleValue;

        if (this.game.game.triggers[i].ruleKind == 2)
          flag = true; else {
          this.game.openMenu(15, null);
        }break;
      }

      // A kind-2 trigger in continueMode 0 opens menu 15, marks the board unloaded, sets
      // pendingCount to 2 and skips the second pass.
      if ((flag) && (MenuScreen.continueMode == 0))
      {
        this.game.openMenu(15, null);
        this.game.game.loaded = false;
        this.game.pendingCount = 2;
        return;
      }

      // Second pass. Every kind-1 trigger whose applyMove returns true acts. nextMap -1 does
      // nothing, and any value other than 127 loads that map. 127 marks the board unloaded, sets
      // pendingCount to 1, then sets action 8 in continueMode 1, or otherwise sets totalPieces to
      // 186 and opens menu 15.
      for (int j = 0; j < this.game.game.triggers.length; j++) {
        if ((this.game.game.triggers[j].ruleKind == 1) && (this.game.game.applyMove(this.game.game.triggers[j].ruleId, false)))
         {
          if ((this.game.game.triggers[j].nextMap != -1) && (this.game.game.triggers[j].nextMap != 127)) {
            loadLevel(this.game.game.triggers[j].nextMap);
            this.game.game.pending = null;
          } else if (this.game.game.triggers[j].nextMap == 127) {
            this.game.game.loaded = false;
            this.game.pendingCount = 1;

            if (MenuScreen.continueMode == 1) this.game.action = 8; else {
              this.game.game.totalPieces = 186;
              this.game.openMenu(15, null);
            }
          }
        }
      }
      return;
    }
    this.game.game.totalPieces = 217;
  }

  /**
   * Counts calls in board.timer and flips board.changed every 15 calls in continueMode 0, or every
   * 30 otherwise; in mode 0 the 15th, 30th and 45th calls flip it. The NIGHTFALL hint shows when
   * changed turns true and DAWN when it turns false. updateHighlight passes changed to
   * computeDelay as 1 or 0.
   */
  public void blinkIndicator()
  {
    this.game.game.timer += 1;
    int i = MenuScreen.continueMode == 0 ? 15 : 30;

    if (this.game.game.timer % i == 0) {
      this.game.game.changed = (!this.game.game.changed);
      if (this.game.game.changed) {
        this.game.game.showHints(Main.identityLines(Main.NIGHTFALL), null, false);
      } else {
        this.game.game.showHints(Main.identityLines(Main.DAWN), null, false);
      }
    }
  }

  private void clearKeyBuffer()
  {
    for (int i = 0; i < this.keyBuffer.length; i++)
      this.keyBuffer[i] = 0;
  }

  /**
   * Runs one slice of action 6 for board.activeLevel. Its unitIndex walks the columns of
   * statusGrid, where row 0 holds each step's piece index and row 1 an index into targets.
   */
  private  void processTurn()
  {
    boolean flag = false;
    // State 3 means the previous step is over. If advanceLevels returns true, the phase ends:
    // action 1, the saved view is restored, the highlight refreshed and input unlocked.
    if (this.state == 3)
    {
      if (!this.game.game.advanceLevels()) {
        if (this.game.game.activeLevel != null) {
          // With autoWalk on and the unit's tile not locked, the camera centres on the unit and
          // the step plays through the timed states from 5. Otherwise the view is restored and
          // flag requests another pass in this frame.
          if ((this.autoWalk) && (!Board.isLocked(this.game.game.tiles[this.game.game.activeLevel.header.row][this.game.game.activeLevel.header.column])))
          {
            this.game.game.centerOn(this.game.game.activeLevel.header, false); }
          if ((!this.autoWalk) || (Board.isLocked(this.game.game.tiles[this.game.game.activeLevel.header.row][this.game.game.activeLevel.header.column])))
          {
            this.game.game.playHint(); restorePosition();
            flag = true;
          } else if (this.autoWalk) {
            this.state = 5;
            this.lastMoveTime = System.currentTimeMillis();
          }
          // updateDialog repeats the same autoWalk and locked-tile test. An instant step is
          // applied there, state returns to 3 and unitIndex advances.
          updateDialog(false);
        }
      } else {
        this.game.onActionSelected( 1);
        this.game.game.playHint(); restorePosition();
        updateHighlight(); inputLocked = false;
      }
    } else if (this.game.game.activeLevel != null) if (this.game.game.activeLevel.statusGrid[0][this.game.game.activeLevel.unitIndex] == this.game.game.activeLevel.stock) {
        // A step whose piece index equals stock has no target, so stepTowards receives a null
        // destination. In continueMode 0, a finished step moves unitIndex on.
        if ((stepTowards(this.game.game.activeLevel, null, this.game.game.activeLevel.statusGrid[0][this.game.game.activeLevel.unitIndex])) && (MenuScreen.continueMode == 0))
        {
          this.game.game.activeLevel.unitIndex += 1;
        }
      } else if (this.game.game.activeLevel.targets[this.game.game.activeLevel.statusGrid[1][this.game.game.activeLevel.unitIndex]] != null) {
        // Otherwise the step aims at the header position of its target unit. A null target ends
        // the phase the same way advanceLevels returning true does.
        if ((stepTowards(this.game.game.activeLevel, this.game.game.activeLevel.targets[this.game.game.activeLevel.statusGrid[1][this.game.game.activeLevel.unitIndex]].header, this.game.game.activeLevel.statusGrid[0][this.game.game.activeLevel.unitIndex])) && (MenuScreen.continueMode == 0))
        {
          this.game.game.activeLevel.unitIndex += 1;
        }
      } else
      {
        this.game.onActionSelected( 1);
        this.game.game.playHint(); restorePosition();
        updateHighlight(); inputLocked = false;
      }
    // Triggers are checked after each step.
    if (!confirmBlocked) {
      checkTriggers();
      // If this call resolved a step instantly, the board is still loaded and in action 6, and at
      // least three frames have been painted, the next step runs in the same frame by recursion.
      if ((!flag) || (!this.game.game.loaded) || (this.game.action != 6) || (this.frameCount <= 2))
        return;
      processTurn();
    }
  }

  /**
   * For units whose flags is 0, 1 or 2, rebuilds the piece list without index-2 pieces and keeps
   * the rest in order.
   */
  private  void removeConsumedItems() {
    for (int i = 0; i < this.game.game.levels.length; i++) {
      Unit unit = this.game.game.levels[i];
      if ((unit.flags == 0) || (unit.flags == 1) || (unit.flags == 2))
      {
        Vector vector = new Vector();
        for (int j = 0; j < unit.pieces.size(); j++) {
          MapObject piece = (MapObject)unit.pieces
            .elementAt(j);
          if (piece.index != 2)
            vector.addElement(piece);
        }
        unit.pieces = vector;
        // Resetting the selection to 0 stops pieceIndex from pointing past the shorter list.
        unit.pieceIndex = 0;
      }
    }    
  }

  /**
   * Starts action 6 from the 0 key in map mode, clearing pending first.
   */
  private  void startAutoMove() {
    this.game.game.pending = null;
    this.game.onActionSelected( 6);
    if (MenuScreen.continueMode == 0) {
      // In continueMode 0 it autosaves to slot 0 before anything changes and counts
      // blinkIndicator. It sets state to 3 so processTurn begins a new step, and saves the view.
      // It turns autoWalk on, resets the levels and zeroes frameCount so processTurn waits for two
      // painted frames.
      MenuScreen.slotUsed[0] = 0;
      saveGame(0);
      blinkIndicator();
      this.lastMoveTime = System.currentTimeMillis();
      this.state = 3;
      storeCursor();
      this.autoWalk = true;
      this.game.game.resetLevels();
      this.frameCount = 0;

      if (Main.optionFlags[Main.hintsOption]) {
        if (!MenuScreen.consumedFlags[6])
          this.game.loadItemMenu((byte) 6);
      }
    }
    else if (MenuScreen.continueMode == 1)
    {
      // continueMode 1 only counts blinkIndicator, saves the view and resets counters; the step
      // machine is not restarted.
      blinkIndicator();
      storeCursor();
      this.game.game.resetCounters();
    }
  }

  /**
   * Maps a raw key code to an internal code from 1 to 14, or -1 when the code is unknown.
   */
  public  int translateKey(int i)
  {
    if (i == softLeftKey) return 10;
    if (i == softRightKey) return 11;

    // getGameAction is tried first, so the device's own direction and fire mapping wins. MIDP
    // throws IllegalArgumentException for invalid key codes; that exception is swallowed so the
    // digit table below still applies.
    try
    {
      switch ( getGameAction(i))
      {
      case 1:
        return 1;

      case 6:
        return 2;

      case 2:
        return 3;

      case 5:
        return 4;

      case 8: return 9;
      }
    } catch (java.lang.Exception _ex) {
    }
    // Fallback on the ASCII codes of the keypad. 2, 4, 6 and 8 give directions and 5 gives fire.
    // 1, 3, 7 and 9 give 6, 5, 8 and 7; 0 gives 12, * gives 13 and # gives 14.
    switch (i) {
    case 50:
      return 1;
    case 54:
      return 4;
    case 52:
      return 3;
    case 56:
      return 2;
    case 55:
      return 8;
    case 57:
      return 7;
    case 49:
      return 6;
    case 51:
      return 5;
    case 53:
      return 9;
    case 42:
      return 13;
    case 48:
      return 12;
    case 35:
      return 14;
    }
    return -1;
  }

  /**
   * Switches to map i and carries the squad's progress over.
   */
  public void loadLevel(int i)
  {
    Vector vector = new Vector();
    // Collects the KIND_SQUAD units of the old map before loadMap replaces levels.
    for (int j = 0; j < this.game.game.levels.length; j++) {
      if (this.game.game.levels[j].kind == Board.KIND_SQUAD)
        vector.addElement(this.game.game.levels[j]);
    }
    this.game.game.loadMap(this.game.game.openMapStream(i), false, null);
    for (int k = 0; k < this.game.game.levels.length; k++)
      if (this.game.game.levels[k].kind == Board.KIND_SQUAD) {
        for (int l = 0; l < vector.size(); l++) {
          Unit unit = (Unit)vector.elementAt(l);
          // Units are matched by flags. For each match, experience, age, the same pieces Vector,
          // vitality and moveRange are copied over, and stats are recalculated and restored. A new
          // squad unit with no match keeps the values the map gave it.
          if (unit.flags != this.game.game.levels[k].flags) continue;
          this.game.game.levels[k].experience = unit.experience;
          this.game.game.levels[k].age = unit.age;

          this.game.game.levels[k].pieces = unit.pieces;
          this.game.game.levels[k].vitality = unit.vitality;
          this.game.game.levels[k].moveRange = unit.moveRange;

          this.game.game.levels[k].recalculateStats();
          this.game.game.levels[k].restoreStats();
        }
      }
    this.game.game.refreshActiveLevels();
    // Then menu 15 opens, input unlocks, index-2 items are stripped and the camera centres on the
    // first active unit, if there is one.
    this.game.openMenu(15, null);
    inputLocked = false;
    removeConsumedItems();
    if (this.game.game.activeLevels.size() > 0)
      this.game.game.centerOn(((Unit)this.game.game.activeLevels.firstElement()).header, true);
  }

  /**
   * Runs once from paint after the splash. It loads user data and options, starts menu music, and
   * builds the MenuScreen in action 0 and then the renderer. It then places focus at the screen
   * centre.
   */
  public  void initGame()
  {
    Main.doNothing();
    Main.loadUserInfo();
    Main.loadOptions();
    Main.playMusic("Menu.midi");
    this.game = new MenuScreen(this);
    this.game.onActionSelected(0);
    this.renderer = new BattleView(this);
    this.renderer.loadResources();
    this.initialized = true;
    this.game.game.focus = new Position(BattleView.screenWidth / 2, BattleView.screenHeight / 2);
  }

  /**
   * True when the cursor's pixel position is on or past any screen edge: x <= 0, y <= 0, x >=
   * screenWidth or y >= screenHeight.
   */
  private  boolean isOffScreen()
  {
    int i =0;
    int j =0;
    int k = BattleView.screenWidth;
  int l = BattleView. screenHeight;

    Position pos = new Position(this.game.game.viewX - this.game.game.offsetX, this.game.game.viewY - this.game.game.offsetY);

    Position position = new Position();

    BattleView.toScreenCoords(pos, position);
    if ((position.row <= i) || (position.column <= j) || (position.row >= k) || (position.column >= l))
    {
      return true;
    }
    return false;
  }

  public void keyPressed(int i) {
    // In action 3, the raw 0 key calls midlet.enterGame(0) before any other check. The press is
    // still handled further below.
    if ((this.game != null) && (this.game.action == 3) && (i == 48)) {
      this.midlet.enterGame(0);
    }
    // A press with the same code as a key held by touch is ignored.
    if (this.heldKey == i) {
      return;
    }
    System.out.println(" key = " + i);
    // Keys that arrive before initGame has run are dropped.
    if (!this.initialized) return;

    this.lastKey = i;
    int j = translateKey(this.lastKey);

    // Fire while a move is pending in map mode only sets busy.
    if ((this.game.game.pending != null) && (j == 9) && ((this.game.action == 1) || (this.game.action == 2)))
    {
      this.game.game.busy = true;
      return;
    }if ((this.game.action != 0) && (this.game.action != 8) && (inputLocked) && ((this.game.action != 6) || (MenuScreen.continueMode != 0)))
    {
      // While inputLocked is set, keys are dropped here except in actions 0 and 8 and in action 6
      // with continueMode 0. That last case is where soft-right or # stops autoWalk.
      return;
    }
    // Any key first dismisses an open hint and forces a full redraw.
    if (Board.hintShown) {
      Board.hintShown = false;

      this.game.game.redraw = true;
      this.game.game.dirty = true;
    }
    // Hold tracking for auto-repeat starts only in map actions 1 and 2.
    if ((!this.keyHeld) && ((this.game.action == 1) || (this.game.action == 2))) {
      this.holdTicks = 0;
      this.holdStartTime = System.currentTimeMillis();
      this.keyHeld = true;
    }
    // Cheat digits are recorded before the 100 ms debounce below, so fast typing still reaches the
    // buffer.
    if (this.game.action == 0) {
      if (this.lastKey == 49) {
        handleCheatKey( 1);
      } else if (this.lastKey == 55) {
        handleCheatKey( 7);
      } else if (this.lastKey == 51) {
        handleCheatKey( 3);
      } else if (this.lastKey == 57) {
        handleCheatKey( 9);
      }
    }

    // Presses within 100 ms of the last accepted one stop here.
    if (lastKeyTime + 100L > System.currentTimeMillis()) {
      return;
    }
    lastKeyTime = System.currentTimeMillis();
    try
    {
      // In action 8, any key returns to the menu through openFromGame(false) in continueMode 0. In
      // mode 1 keys are ignored.
      if (this.game.action == 8) {
        if (MenuScreen.continueMode == 0) {
          this.game.openFromGame(false);
        }
        return;
      }if (((j == 10) || (j == 13)) && ((this.game.action == 1) || (this.game.action == 2)))
      {
        // Soft-left or * in map mode opens the in-game menu.
        this.game.openFromGame(true);
        return;
      }if ((this.game.action == 3) || (this.game.action == 4) || (this.game.action == 5))
      {
        // Actions 3 to 5 all scroll the side menu with up and down.
        if (j == 1) {
          this.renderer.sideMenu.scrollUp();
          return;
        }if (j == 2) {
          this.renderer.sideMenu.scrollDown();
          return;
        }if ((this.game.action != 3) && ((j == 14) || (j == 11)))
        {
          // In the item screens, # or soft-right jumps to status action 3. spriteIndex is set to
          // the current unit's position in activeLevels, found by matching flags, or 0 when
          // nothing matches.
          this.game.spriteIndex = 0;
          for (int k = 0; k < this.game.game.activeLevels.size(); k++) {
            if (this.game.game.currentLevel.flags != ((Unit)this.game.game.activeLevels.elementAt(k)).flags) continue;
            this.game.spriteIndex = k;
            break;
          }
          Main.playSound("PointerSelect.midi", 1, false);

          this.game.onActionSelected( 3);
          if (Main.optionFlags[Main.hintsOption]) {
            this.game.game.showHints(Main.identityLines(Main.STATUS_KEYS), null, false);
          }
          this.renderer.sideMenu.refresh();
          return;
        }
      }

      // In action 0, up and down move the menu except in menu 9. Confirm keys call
      // menuAction(true) and back keys clear the cheat buffer and call menuAction(false). Menus
      // numbered 21 and above get no action.
      switch (this.game.action) {
      case 0:
        if (j == 1) {
          if (this.game.currentMenu != 9) {
            this.game.moveUp();
          }
        } else if (j == 2) {
          if (this.game.currentMenu != 9) {
            this.game.moveDown();
          }
        } else if (j == 9) {
          Main.playSound("PointerSelect.midi", 1, true);

          if (this.game.currentMenu < 21)
            menuAction(true, false);
        }
        else if ((j == 14) || (j == 11)) {
          Main.playSound("PointerSelect.midi", 1, true);

          if (this.game.currentMenu < 21)
            menuAction(true, false);
        }
        else if ((j == 13) || (j == 10)) {
          for (int l = 0; l < this.keyBuffer.length; l++) this.keyBuffer[l] = 0;
          Main.playSound("PointerSelect.midi", 1, true);

          if (this.game.currentMenu < 21)
            menuAction(false, false);
        }
        return;
      case 1:
      case 2:
        // Map actions 1 and 2 translate the key again from the raw code i.
        switch ( translateKey(i)) {
        case 9:
          if (!confirmBlocked) {
            selectAction(this.game.action == 2);
          }
          return;
        case 11:
          // Soft-right cycles to the next active unit. It finds the current unit's index by flags
          // and adds one with wrap-around; with three units, index 2 goes to 0. The camera then
          // glides to that unit.
          for (int i1 = 0; i1 < this.game.game.activeLevels.size(); i1++) {
            if (((Unit)this.game.game.activeLevels.elementAt(i1)).flags != this.game.game.currentLevel.flags)
              continue;
            this.game.spriteIndex = i1;
            break;
          }
          if (this.game.spriteIndex < this.game.game.activeLevels.size() - 1)
            this.game.spriteIndex += 1;
          else {
            this.game.spriteIndex = 0;
          }
          this.game.selectedSprite = ((Unit)this.game.game.activeLevels.elementAt(this.game.spriteIndex));
          this.game.game.startLevel(this.game.selectedSprite);
          ensureSelection();

          this.game.game.playHint();

          beginPathAnimation(this.game.game.currentLevel.header);

          if (Main.optionFlags[Main.hintsOption]) {
            if (!MenuScreen.consumedFlags[1])
              this.game.loadItemMenu((byte) 1);
          }
          return;
        // The 0 key starts action 6 through startAutoMove.
        case 12:
          Main.playSound("PointerMove.midi", 1, false);
          startAutoMove();
          return;
        // # opens item action 4 with the view saved, the same as pressing fire on the current
        // unit.
        case 14:
          Main.playSound("Fire.midi", 1, false);
          storeCursor();
          this.game.selectedSprite = this.game.game.currentLevel;
          this.game.onActionSelected( 4);

          if (Main.optionFlags[Main.hintsOption]) {
            this.game.game.showHints(new String[] { 
              Main.identity("5 -使用"), 
              Main.identity("1 -地面道具"), 
              Main.identity("0 -丢弃道具") }, null, false);
          }
          this.renderer.releaseOffscreen();
          this.renderer.sideMenu.refresh();
          return;
        // Any other key moves the cursor; moveByKey leaves the cursor unchanged for codes outside
        // 1 to 8.
        default:
          moveByKey(translateKey(this.lastKey));
          return;
        }
      // Status action 3 stops at once when there are no active units.
      case 3:
        if (!ensureSelection()) {
          return;
        }

        j = translateKey(i);
        // Left and right step through the active units without wrap-around. Left reselects the
        // unit even when the index is already 0.
        if (j == 3) {
          if (this.game.spriteIndex > 0) {
            this.game.spriteIndex -= 1;
            Main.playSound("PointerMove.midi", 1, false);
          }
          this.game.selectedSprite = ((Unit)this.game.game.activeLevels.elementAt(this.game.spriteIndex));
          this.game.game.startLevel(this.game.selectedSprite);
          this.renderer.sideMenu.refresh();

          this.game.onActionSelected( 3);
        } else if (j == 4) {
          if (this.game.spriteIndex < this.game.game.activeLevels.size() - 1) {
            this.game.spriteIndex += 1;
            Main.playSound("PointerMove.midi", 1, false);
            this.game.selectedSprite = ((Unit)this.game.game.activeLevels.elementAt(this.game.spriteIndex));
            this.game.game.startLevel(this.game.selectedSprite);
          }
          ensureSelection();
          this.renderer.sideMenu.refresh();

          this.game.onActionSelected( 3);
        } else if (j == 5) {
          // Key 3 (code 5) calls growUp and key 1 (code 6) calls levelUp, each only while age is
          // below getLevel().
          if (this.game.selectedSprite.age < this.game.selectedSprite.getLevel()) {
            this.game.selectedSprite.growUp();
            Main.playSound("PointerSelect.midi", 1, false);
          }
          this.renderer.sideMenu.refresh();
        } else if (j == 6) {
          if (this.game.selectedSprite.age < this.game.selectedSprite.getLevel()) {
            this.game.selectedSprite.levelUp();
            Main.playSound("PointerSelect.midi", 1, false);
          }
          this.renderer.sideMenu.refresh();

        }
        else if ((j == 10) || (j == 13) || (j == 9)) {
          // Fire, soft-left or * leave with a camera glide to the current unit.
          Main.playSound("PointerSelect.midi", 1, false);

          beginPathAnimation(this.game.game.currentLevel.header);

          this.renderer.loadTileSprites();

          this.game.game.playHint();
          updateHighlight();
          this.game.onActionSelected( 1);
        } else {
          // Soft-right or # restore the saved view without a glide; other keys do nothing.
          if ((j != 11) && (j != 14)) break;
          Main.playSound("PointerSelect.midi", 1, false);

          restorePosition();
          this.renderer.loadTileSprites();

          this.game.game.playHint();
          updateHighlight();

          this.game.onActionSelected( 1);
        }

        break;
      case 4:
      case 5:
        // In item action 4, fire acts on the chosen item of selectedSprite. Type 2 with index 1
        // heals by the item's damage value and stays on this screen. Type 2 with index 2 removes
        // the current piece. Anything else restores the view and enters action 2 to aim the item.
        if ((j == 9) && (this.game.action == 4))
        {
          if (this.game.game.currentLevel.pieces.size() > 0) {
            Main.playSound("PointerSelect.midi", 1, false);

           MapObject piece = (MapObject)this.game.selectedSprite.pieces
              .elementAt(this.game.selectedSprite.pieceIndex);
            if (piece.type == 2) {
              if (piece.index == 1) {
                this.game.selectedSprite.heal(piece.damage);

                this.renderer.sideMenu.refresh();

                return;
              }if (piece.index == 2) {
                if (this.game.game.currentLevel.pieces.size() > 0)
                  this.game.game.currentLevel.removeCurrentPiece(this.game.game);
                this.renderer.sideMenu.refresh();

                break;
              }

            }

            restorePosition();
            this.renderer.loadTileSprites();

            this.game.onActionSelected( 2);
            if (Main.optionFlags[Main.hintsOption]) {
              if (!MenuScreen.consumedFlags[4])
                this.game.loadItemMenu((byte) 4);
              return;
            }
          }
          return;
        }
        else if (((j == 10) || (j == 13) || (j == 9)) && (this.game.action == 5))
        {
          // In pickup action 5, confirm picks up targetObject. It then gathers the items on the
          // unit's tile into history again and selects the first one, or none when the list is
          // empty.
          Main.playSound("PointerSelect.midi", 1, false);
          if (this.game.targetObject != null) {
            this.game.game.currentLevel.addPiece(this.game.game, this.game.targetObject);

            this.game.game.collectPieces(this.game.history, this.game.game.currentLevel.header, true, true);

            this.game.maxSlots = 0;
            if (this.game.history.size() == 0)
              this.game.targetObject = null;
            else {
              this.game.targetObject = ((MapObject)this.game.history.elementAt(this.game.maxSlots));
            }
          }
          this.game.onActionSelected( 5);
          this.renderer.sideMenu.refresh();

          return;
        }
        // Key 1 toggles between inventory (4) and pickup (5). Entering 5 first gathers the items
        // on the unit's tile.
        if (j == 6) {
          Main.playSound("PointerSelect.midi", 1, false);
          if (this.game.action == 4) {
            this.game.game.collectPieces(this.game.history, this.game.game.currentLevel.header, true, true);

            this.game.maxSlots = 0;
            if (this.game.history.size() == 0)
              this.game.targetObject = null;
            else {
              this.game.targetObject = ((MapObject)this.game.history.elementAt(this.game.maxSlots));
            }
            this.game.onActionSelected( 5);
            if (Main.optionFlags[Main.hintsOption])
              this.game.game.showHints(new String[] { 
                Main.identity("5 -捡起"), 
                Main.identity("1 -清单") }, null, false);
          }
          else {
            this.game.onActionSelected( 4);
            if (Main.optionFlags[Main.hintsOption]) {
              this.game.game.showHints(new String[] { 
                Main.identity("5 -使用"), 
                Main.identity("1 -地面道具"), 
                Main.identity("0 -丢弃道具") }, null, false);
            }
          }

          this.renderer.sideMenu.refresh();
          return;
        }if (j == 3)
        {
          // Left and right move within the list of the current screen, stopping at both ends:
          // pieceIndex in action 4, maxSlots into history in action 5.
          if (this.game.action == 4) {
            if (this.game.game.currentLevel.pieceIndex > 0) {
              this.game.game.currentLevel.pieceIndex -= 1;
              Main.playSound("PointerMove.midi", 1, false);
              this.renderer.sideMenu.refresh();

            }

          }
          else if (this.game.maxSlots > 0) {
            this.game.maxSlots -= 1;
            this.game.targetObject = ((MapObject)this.game.history.elementAt(this.game.maxSlots));
            Main.playSound("PointerMove.midi", 1, false);
            this.renderer.sideMenu.refresh();

          }

          return;
        }
        if (j == 4) {
          if (this.game.action == 4) {
            if (this.game.game.currentLevel.pieceIndex < this.game.game.currentLevel.pieces.size() - 1) {
              this.game.game.currentLevel.pieceIndex += 1;
              Main.playSound("PointerMove.midi", 1, false);
              this.renderer.sideMenu.refresh();

            }

          }
          else if (this.game.maxSlots < this.game.history.size() - 1) {
            this.game.maxSlots += 1;
            this.game.targetObject = ((MapObject)this.game.history.elementAt(this.game.maxSlots));
            Main.playSound("PointerMove.midi", 1, false);
            this. renderer.sideMenu.refresh();

          }

          return;
        }
        // In action 4, soft-left, * or 0 drops the current piece; other keys do nothing.
        if ((this.game.action != 4) || ((j != 10) && (j != 13) && (j != 12)))
        {
          break;
        }
        Main.playSound("PointerSelect.midi", 1, false);
        if (this.game.game.currentLevel.pieces.size() > 0) {
          this.game.game.currentLevel.removeCurrentPiece(this.game.game);
        }
        this.game.onActionSelected( 4);          this.renderer. sideMenu.refresh();

        break;
      // In action 6, soft-right or # turns autoWalk off in continueMode 0, so the remaining steps
      // resolve instantly.
      case 6:
        switch (translateKey(i)) {
        case 11:
        case 14:
          if (MenuScreen.continueMode == 0) {
            this.autoWalk = false;
          }
          return;
        default:
          return;
        }
      default:
        return;
      }
    }
    catch (java.lang.Exception e) {
    }
  }

  /**
   * Any release ends auto-repeat, whatever the key code.
   */
  public  void keyReleased(int i) {
    if (!this.initialized) return;

    this.keyHeld = false;
  }

  /**
   * Reads record i and does nothing when Main.loadSaveRecord returns null. Board state is read
   * before menu state, the same order saveGame writes them.
   */
  public void loadGame(int i)
  {
    byte[] abyte = Main.loadSaveRecord(i);
    if (abyte != null) {
      DataReader datareader = new DataReader(new ByteArrayInputStream(abyte));

      this.game.game.restoreState(datareader);
      this.game.readState(datareader);
      // The game then enters map action 1, menu music stops and input unlocks.
      this.game.onActionSelected(1);
      Main.stopMusic("Menu.midi");
      inputLocked = false;
    }
  }

  /**
   * Restores the view offset that storeCursor kept in solutionLength and nullCount, and forces a
   * full redraw.
   */
  public  void restorePosition()
  {
    this.game.game.offsetX = this.game.game.solutionLength;
    this.game.game.offsetY = this.game.game.nullCount;

    this.game.game.dirty = true;
    this.game.game.redraw = true;
  }

  /**
   * Applies the current step of activeLevel instantly when autoWalk is off or its tile is locked,
   * then sets state 3 and advances unitIndex.
   */
  private  void updateDialog(boolean flag)
  {
    try {
      // In the stock case, fireQueued(turnsIdle, true, false) runs even on the animated path. The
      // focus and advance happen only on the instant path.
      if (this.game.game.activeLevel.statusGrid[0][this.game.game.activeLevel.unitIndex] == this.game.game.activeLevel.stock) {
        this.game.game.activeLevel.fireQueued(this.game.game.activeLevel.turnsIdle, true, false);

        if ((!this.autoWalk) || (Board.isLocked(this.game.game.tiles[this.game.game.activeLevel.header.row][this.game.game.activeLevel.header.column])))
        {
          this.game.game.focusUnit(this.game.game.activeLevel, false);
          this.state = 3;
          this.game.game.activeLevel.unitIndex += 1;
        }
      }
      else if ((!this.autoWalk) || (Board.isLocked(this.game.game.tiles[this.game.game.activeLevel.header.row][this.game.game.activeLevel.header.column])))
      {
        // A non-stock step selects the piece from row 0 and attacks the target from row 1
        // directly, skipping the timed states.
        this.game.game.activeLevel.pieceIndex = this.game.game.activeLevel.statusGrid[0][this.game.game.activeLevel.unitIndex];

        this.game.game.activeLevel.attackAt(this.game.game.activeLevel.targets[this.game.game.activeLevel.statusGrid[1][this.game.game.activeLevel.unitIndex]].header, this.game.game);

        this.state = 3;
        this.game.game.activeLevel.unitIndex += 1;
      }
    } catch (java.lang.Exception exception) {
      // Any exception, such as an index past statusGrid, is logged, and the step is not retried.
      LogUtil.logException(exception);
    }
  }

  protected  void paint(Graphics graphics) {
    // initGame runs on the first paint after the second splash image has set ready.
    if ((this.ready) && (!this.initialized)) {
      initGame();
    }

    // Splash screen. While not ready and the images are loaded, phase 0 draws flagImage2 on white,
    // and phase 1 draws flagImage on black, drops both images and sets ready. (w - img) >> 1
    // centres an image with anchor 20 (TOP | LEFT) because - binds tighter than >>; for example,
    // (240 - 176) >> 1 = 32.
    if ((!this.ready) && (BattleView.flagImage != null)) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, BattleView.screenWidth, BattleView.loseBaseY);
      if (this.startPhase == 0) {
        graphics.drawImage(BattleView.flagImage2, BattleView.screenWidth - BattleView.flagImage2.getWidth() >> 1, BattleView.loseBaseY - BattleView.flagImage2.getHeight() >> 1, 20);

        this.splashShown = true;
      } else {
        graphics.setColor( 0);
        graphics.fillRect(0, 0, BattleView.screenWidth, BattleView.loseBaseY);

        graphics.drawImage(BattleView.flagImage, BattleView.screenWidth - BattleView.flagImage.getWidth() >> 1, BattleView.loseBaseY - BattleView.flagImage.getHeight() >> 1, 20);

        // Restarting the timer gives the second image its own 2000 ms.
        this.splashStartTime = System.currentTimeMillis();
        this.splashShown = true;
        BattleView.flagImage = null;
        BattleView.flagImage2 = null;
        this.ready = true;
      }
    }
    Unit unit;
    // After 2000 ms on a splash image, phase 0 moves to phase 1. Later the splash ends and the
    // menu opens through openFromGame(false).
    if ((this.splashShown) && (this.splashStartTime + 2000L < System.currentTimeMillis()))
    {
      if (this.startPhase == 0) {
        this.startPhase += 1;

      }
      else
      {
        this.splashShown = false;
        if (this.game != null) {
          this.game.openFromGame(false);
        }
      }
    }
    // Game logic runs under the MenuScreen.instance lock, the same object the renderer's paint is
    // locked on below.
    if (this.game != null)
      synchronized (MenuScreen.instance) {
        // processTurn runs once per frame in action 6 with continueMode 0, confirm not blocked,
        // and after the first two frames.
        if ((this.game.action == 6) && (MenuScreen.continueMode == 0) && (!confirmBlocked) && 
          (this.frameCount > 1)) {
          processTurn();
        }

        this.game.tick();

        if ((this.game.action == 1) || (this.game.action == 2)) {
          if (this.cameraMoving) advanceAnimation();

          updateHighlight();
        }

        // Tutorials are checked in the order 5, 3, 8, with at most one shown per frame, each only
        // until its consumedFlags entry is set. 5 shows when the current unit's maxActionPoints is
        // below 2. 3 shows when a live enemy is within attackRange. 8 shows when a dead enemy
        // shares the current unit's tile.
        if ((!inputLocked) && (this.game.game.loaded) && (Main.optionFlags[Main.hintsOption]) && (this.game.action != 0))
        {
          if ((!MenuScreen.consumedFlags[5]) && (this.game.game.currentLevel.maxActionPoints < 2)) {
            this.game.loadItemMenu((byte) 5);
          }
          else if (!MenuScreen.consumedFlags[3]) {
            // Compares squared distances, so no square root is needed: attackRange 3 allows
            // distanceSquared up to 9.
            int i = this.game.game.currentLevel.attackRange * this.game.game.currentLevel.attackRange;
            for (int j = 0; j < this.game.game.levels.length; j++) {
              unit = this.game.game.levels[j];
              if ((unit.kind != Board.KIND_ENEMY) || (this.game.game.currentLevel.header.distanceSquared(unit.header) > i) || (unit.health <= 0))
                continue;
              this.game.loadItemMenu((byte) 3);
              break;
            }
          }
          else if (!MenuScreen.consumedFlags[8]) {
            for (int k = 0; k < this.game.game.levels.length; k++) {
              unit = this.game.game.levels[k];
              if ((unit.kind != Board.KIND_ENEMY) || (unit.health > 0) || (!this.game.game.currentLevel.header.equals(unit.header)))
                continue;
              this.game.loadItemMenu((byte) 8);
              break;
            }
          }
        }
      }
    if ((!this.splashShown) && (this.renderer != null))
      synchronized (MenuScreen.instance) {
        this.renderer.paint(graphics);
        this.frameCount += 1;
        // Triggers are checked every painted frame in actions 1, 2 and 6 unless confirm is
        // blocked.
        if ((((this.game.action == 1) || (this.game.action == 2) || (this.game.action == 6)) && (!confirmBlocked)))
        {
          checkTriggers();

        }

        // In action 6 with continueMode 0 and autoWalk off, the waiting screen is drawn over the
        // map.
        if ((this.game.action == 6) && (MenuScreen.continueMode == 0) && (!this.autoWalk)) {
          this.renderer.drawWaitingScreen(graphics);
        }
      }
    // holdTicks counts painted frames while a key is held, and lastRepeat keeps the previous count
    // for run().
    if (this.keyHeld) {
      this.lastRepeat = this.holdTicks;
      this.holdTicks += 1;
    }

    // confirmBlocked clears itself 3000 ms after confirmTime.
    if ((confirmBlocked) && (confirmTime + 3000L < System.currentTimeMillis())) {
      confirmBlocked = false;
    }

    // Draws a yellow (0xFFFF00) prompt at bottom centre (HCENTER | BOTTOM) of status screen 3 for
    // the 0 key that keyPressed handles there.
    graphics.setColor(16776960);
    if ((this.game != null) && (this.game.action == 3))
      graphics.drawString("点击0键恢复血量", getWidth() / 2, getHeight(), 1 | 0x20);
  }

  /**
   * Moves the half-tile cursor by (dx, j) and keeps it inside 0..width*2-2 and 0..height*2-2.
   */
  private  void moveCursorBy(int dx, int j)
  {
    Position pos = new Position(this.game.game.viewX + dx, this.game.game.viewY + j);

    // k and l are the signs of the two deltas: -1, 0 or 1.
    int k = dx < 0 ? -1 : dx == 0 ? 0 : 1;
    int l = j < 0 ? -1 : j == 0 ? 0 : 1;

    int i1 = this.game.game.width * 2 - 2;
    int j1 = this.game.game.height * 2 - 2;
    int k1 = 0;
    int l1 = 0;

    // When one axis passes an edge, it is pinned there and the other axis loses the same overshoot
    // in the direction of its own step. For example, with width 10 (limit 18), cursor (18, 6) and
    // a move of (2, 2), row 20 overshoots by 2, so x stays 18 and y = 6 + 2 - 2 = 6.
    if (pos.row > i1)
    {
      this.game.game.viewX = i1;
      this.game.game.viewY += j;
      this.game.game.viewY -= (pos.row - i1) * l;
    } else if (pos.column > j1)
    {
      this.game.game.viewX += dx;
      this.game.game.viewX -= (pos.column - j1) * k;
      this.game.game.viewY = j1;
    } else if (pos.row < k1)
    {
      this.game.game.viewX = k1;
      this.game.game.viewY += j;
      this.game.game.viewY -= (k1 - pos.row) * l;
    } else if (pos.column < l1)
    {
      this.game.game.viewX += dx;
      this.game.game.viewX -= (l1 - pos.column) * k;
      this.game.game.viewY = k1;
    } else {
      this.game.game.viewX = pos.row;
      this.game.game.viewY = pos.column;
    }
  }

  /**
   * Clamps the pixel focus the same way moveCursorBy clamps the cursor, inside 10..screenWidth-16
   * and 10..screenHeight-16. Returns false when the move fits without clamping and true when an
   * edge was hit.
   */
  private boolean scrollCamera(int dx, int j)
  {
    Position pos = new Position(this.game.game.focus.row + dx, this.game.game.focus.column + j);

    int k = dx < 0 ? -1 : dx == 0 ? 0 : 1;
    int l = j < 0 ? -1 : j == 0 ? 0 : 1;

    int i1 = BattleView.screenWidth - 16;
    int j1 = BattleView.screenHeight - 16;
    int k1 = 10;
    int l1 = 10;

    if (pos.row > i1)
    {
      this.game.game.focus.row = i1;
      this.game.game.focus.column += j;
      this.game.game.focus.column -= (pos.row - i1) * l;
    } else if (pos.column > j1)
    {
      this.game.game.focus.row += dx;
      this.game.game.focus.row -= (pos.column - j1) * k;
      this.game.game.focus.column = j1;
    } else if (pos.row < k1)
    {
      this.game.game.focus.row = k1;
      this.game.game.focus.column += j;
      this.game.game.focus.column -= (k1 - pos.row) * l;
    } else { if (pos.column < l1) {
        this.game.game.focus.row += dx;
        this.game.game.focus.row -= (l1 - pos.column) * k;
        this.game.game.focus.column = k1;
      }
      else
      {
        this.game.game.focus.row = pos.row;
        this.game.game.focus.column = pos.column;
        return false;
      }
    }

    // If the shortened axis fell below 10, one more zero-length call clamps it; that call's return
    // value is not used.
    if ((this.game.game.focus.row < k1) || (this.game.game.focus.column < l1))
    {
      scrollCamera(0, 0);
    }
    return true;
  }

  // Maps touches on the on-screen soft keys and keypad strip to key presses.
  public void pointerPressed(int i, int j)
  {
    // A touch while no key is recorded presses the key of its zone and records it. A touch while a
    // key is still recorded releases that key instead of pressing another.
    if (this.heldKey == 0) {
      // The bottom bar at y 241 to 259 sends raw code -6 from the left corner (x 1 to 31) and -7
      // from the right corner (x 209 to 239).
      if ((i > 0) && (i < 32) && (j > 240) && (j < 260)) {
        keyPressed(-6);
        this.heldKey = -6;
      }
      else if ((i > 208) && (i < 240) && (j > 240) && (j < 260)) {
        keyPressed(-7);
        this.heldKey = -7;
      }
      else if ((i > 0) && (i < 20) && (j > 275) && (j < 300)) {
        keyPressed( 42);
        this.heldKey = 42;
      }
      else if ((i > 20) && (i < 40) && (j > 275) && (j < 300)) {
        keyPressed( 48);
        this.heldKey = 48;
      }
      else if ((i > 40) && (i < 60) && (j > 275) && (j < 300)) {
        keyPressed( 49);
        this.heldKey = 49;
      }
      else if ((i > 60) && (i < 80) && (j > 275) && (j < 300)) {
        keyPressed( 50);
        this.heldKey = 50;
      }
      else if ((i > 80) && (i < 100) && (j > 275) && (j < 300)) {
        keyPressed( 51);
        this.heldKey = 51;
      }
      else if ((i > 100) && (i < 120) && (j > 275) && (j < 300)) {
        keyPressed( 52);
        this.heldKey = 52;
      }
      else if ((i > 120) && (i < 140) && (j > 275) && (j < 300)) {
        keyPressed( 53);
        this.heldKey = 53;
      }
      else if ((i > 140) && (i < 160) && (j > 275) && (j < 300)) {
        keyPressed( 54);
        this.heldKey = 54;
      }
      else if ((i > 160) && (i < 180) && (j > 275) && (j < 300)) {
        keyPressed( 55);
        this.heldKey = 55;
      }
      else if ((i > 180) && (i < 200) && (j > 275) && (j < 300)) {
        keyPressed( 56);
        this.heldKey = 56;
      }
      else if ((i > 200) && (i < 220) && (j > 275) && (j < 300)) {
        keyPressed( 57);
        this.heldKey = 57;
      }
      else if ((i > 220) && (i < 240) && (j > 275) && (j < 300)) {
        keyPressed( 35);
        this.heldKey = 35;
      }

    }
    else
    {
      // A second touch releases the recorded key.
      keyReleased(this.heldKey);
      this.heldKey = 0;
    }
  }

  /**
   * Releases whatever key the touch held. With none held, heldKey 0 is passed and keyReleased
   * still clears keyHeld.
   */
  public void pointerReleased(int i, int j)
  {
    keyReleased(this.heldKey);
    this.heldKey = 0;
  }

  public void run()
  {
    long l = System.currentTimeMillis();
    // Throttles to one step per 100 ms by sleeping the remainder; 30 ms after the last step it
    // sleeps 70 ms.
    if (l - this.lastRunTime < 100L) {
      try {
        Thread.sleep(100L - (l - this.lastRunTime));
      } catch (java.lang.Exception exception) {
        exception.printStackTrace();
      }
    }

    this.lastRunTime = System.currentTimeMillis();
    // Auto-repeat: a key held for more than three painted frames and longer than 500 ms is pressed
    // again, at most once per new painted frame.
    if ((this.keyHeld) && (this.holdTicks > 3) && (this.holdStartTime + 500L < System.currentTimeMillis()) && 
      (this.holdTicks - this.lastRepeat > 0)) {
      keyPressed(this.lastKey);
    }
    // Hands over to midlet.enterGame(1) when totalPieces equals TARGET_ROOM and the midlet is not
    // busy. The check repeats on every step.
    if ((!this.midlet.busy) && (this.game != null) && (this.game.game != null) && (this.game.game.totalPieces == TARGET_ROOM)) {
        this.midlet.enterGame(1);
    }
    repaint();
    // Requeueing keeps the loop going. Display.callSerially runs this again, serialised with the
    // event stream after the repaint.
    Main.display.callSerially(this);
  }

  /**
   * Writes board state and then menu state into one byte array and stores it as record i. loadGame
   * reads them back in the same order.
   */
  public void saveGame(int i)
  {
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataWriter datawriter = new DataWriter(bytearrayoutputstream);

    this.game.game.saveState(datawriter);
    this.game.writeState(datawriter);

    Main.saveGame(i, bytearrayoutputstream.toByteArray());
  }

  /**
   * Saves the view offset into solutionLength and nullCount for restorePosition.
   */
  public  void storeCursor() {
    this.game.game.solutionLength = this.game.game.offsetX;
    this.game.game.nullCount = this.game.game.offsetY;
  }

  /**
   * Pixel-focus counterpart of moveByKey. It moves focus by up to 8 px, and when scrollCamera
   * reports an edge, the view offset shifts by 4 half tiles and focus is pulled back by 32 px
   * vertically or 64 px horizontally.
   */
  private void moveByDirection(int direction)
  {
    int j = this.game.game.offsetX;
    int k = this.game.game.offsetY;

    BattleView.toScreenCoords(new Position(
      this.game.game.viewX - this.game.game.offsetX, this.game.game.viewY - this.game.game.offsetY), 
      new Position());

    if (direction == 1) {
      if (scrollCamera(0, -7)) {
        this.game.game.offsetX -= 4;
        this.game.game.offsetY -= 4;
        scrollCamera(0, 32);
      }
    } else if (direction == 3) {
      if (scrollCamera(-8, 0)) {
        this.game.game.offsetX -= 4;
        this.game.game.offsetY += 4;
        scrollCamera(64, 0);
      }
    } else if (direction == 4) {
      if (scrollCamera(8, 0)) {
        this.game.game.offsetX += 4;
        this.game.game.offsetY -= 4;
        scrollCamera(-64, 0);
      }
    } else if (direction == 2) {
      if (scrollCamera(0, 7)) {
        this.game.game.offsetY += 4;
        this.game.game.offsetX += 4;
        scrollCamera(0, -32);
      }
    } else if (direction == 5) {
      if (scrollCamera(8, -7)) {
        this.game.game.offsetY -= 4;
        scrollCamera(-64, 32);
      }
    } else if (direction == 6) {
      if (scrollCamera(-8, -7)) {
        this.game.game.offsetX -= 4;
        scrollCamera(64, 32);
      }
    } else if (direction == 7) {
      if (scrollCamera(8, 7)) {
        this.game.game.offsetX += 4;
        scrollCamera(-64, -32);
      }
    } else if ((direction == 8) && 
      (scrollCamera(-8, 7))) {
      this.game.game.offsetY += 4;
      this.game.game.focus.column -= 32;
      this.game.game.focus.row += 64;
      scrollCamera(64, -32);
    }

    // updateCursor recomputes focus from the cursor and the new offset.
    updateCursor();

    if ((j != this.game.game.offsetX) || (k != this.game.game.offsetY))
    {
      this.game.game.dirty = true;
      this.game.game.redraw = true;
    }
    Main.playSound("PointerMove.midi", 1, false);
    updateHighlight();
  }

  /**
   * Moves the cursor one tile (2 half units) for internal codes 1 to 8. Up, down, left and right
   * change both coordinates, and codes 5 to 8 change one. Other codes only refresh the highlight.
   */
  private  void moveByKey(int direction)
  {
    int j = this.game.game.offsetX;
    int k = this.game.game.offsetY;

    int delta = 2;
    int offset = 2;

    if (direction == 1) {
      moveCursorBy(-delta, -delta);
      // If the cursor leaves the screen, the offset moves 4 half units the same way and the cursor
      // 2 more. Cursor minus offset then ends where it was before the key, so the map scrolls
      // beneath a still cursor. For example, up from (10, 10) with offset (4, 4) gives (8, 8),
      // then (6, 6) with offset (0, 0).
      if (isOffScreen()) {
        this.game.game.offsetX -= 4;
        this.game.game.offsetY -= 4;

        moveCursorBy(-(4 - offset), -(4 - offset));
      }
    } else if (direction == 3) {
      moveCursorBy(-delta, delta);
      if (isOffScreen()) {
        this.game.game.offsetX -= 4;
        this.game.game.offsetY += 4;

        moveCursorBy(-(4 - offset), 4 - offset);
      }
    } else if (direction == 4) {
      moveCursorBy(delta, -delta);
      if (isOffScreen()) {
        this.game.game.offsetX += 4;
        this.game.game.offsetY -= 4;

        moveCursorBy(4 - offset, -(4 - offset));
      }
    } else if (direction == 2) {
      moveCursorBy(delta, delta);
      if (isOffScreen()) {
        this.game.game.offsetY += 4;
        this.game.game.offsetX += 4;

        moveCursorBy(4 - offset, 4 - offset);
      }
    } else if (direction == 5) {
      moveCursorBy(0, -delta);
      if (isOffScreen()) {
        this.game.game.offsetY -= 4;

        moveCursorBy(0, -2);
      }
    } else if (direction == 6) {
      moveCursorBy(-delta, 0);
      if (isOffScreen()) {
        this.game.game.offsetX -= 4;

        moveCursorBy(-2, 0);
      }
    } else if (direction == 7) {
      moveCursorBy(delta, 0);
      if (isOffScreen()) {
        this.game.game.offsetX += 4;

        moveCursorBy(2, 0);
      }
    } else if (direction == 8) {
      moveCursorBy(0, delta);
      if (isOffScreen()) {
        this.game.game.offsetY += 4;

        moveCursorBy(0, 2);
      }
    }

    // Only an offset change forces a full redraw; a plain cursor move just refreshes the
    // highlight.
    if ((j != this.game.game.offsetX) || (k != this.game.game.offsetY))
    {
      this.game.game.dirty = true;
      this.game.game.redraw = true;
    }
    updateHighlight();
  }

  /**
   * Starts a camera glide that moves the view so tile dst lies near the screen centre and the
   * cursor onto dst. Input stays locked until advanceAnimation finishes.
   */
  private  void beginPathAnimation(Position dst)
  {
    Position pos = new Position(dst.row * 2 - this.game.game.offsetX, dst.column * 2 - this.game.game.offsetY);

    Position pos2 = new Position();
    pos2.setCoords(BattleView.screenWidth / 2, BattleView.screenHeight / 2);

    // The screen centre converted to grid coordinates gives the offset change: pathEnd = dst*2 -
    // centre*2 - current offset.
    BattleView.toGridCoords(pos2, pos);
    this.startOffset = new Position(this.game.game.offsetX, this.game.game.offsetY);

    this.pathEnd = new Position((dst.row << 1) - pos.row * 2 - this.startOffset.row, (dst.column << 1) - pos.column * 2 - this.startOffset.column);

    this.startCursor = new Position(this.game.game.viewX, this.game.game.viewY);

    // pathStart is the cursor's distance to dst in half-tile units.
    this.pathStart = new Position(dst.row * 2 - this.startCursor.row, dst.column * 2 - this.startCursor.column);

    this.cameraMoving = true;
    inputLocked = true;
    this.animStep = 0;
    this.game.game.redraw = true;
    this.game.game.dirty = true;
  }

  /**
   * Starts a new game on map 0. It clears and saves the tutorial flags, sets continueMode to 0 and
   * centres the first active unit.
   */
  public  void resetLevel()
  {
    Main.stopMusic("Menu.midi");
    for (int i = 0; i < MenuScreen.consumedFlags.length; i++) {
      MenuScreen.consumedFlags[i] = false;
    }
    Main.saveOptions();

    // Requests garbage collection before loading the map.
    Runtime.getRuntime().gc();
    MenuScreen.continueMode = 0;
    this.game.game.loadMap(this.game.game.openMapStream(0), false, null);

    this.game.selectedSprite = this.game.game.currentLevel;

    this.game.compact = true;
    this.game.game.focus = new Position(BattleView.screenWidth / 2, BattleView.screenHeight / 2);
    if (this.game.game.activeLevels.size() > 0) {
      this.game.game.centerOn(((Unit)this.game.game.activeLevels.firstElement()).header, true);
    }

    updateCursor();
    this.game.canResume = false;
    inputLocked = false;
    // A positive score lets checkTriggers evaluate triggers.
    this.game.game.score = 10;
  }

  /**
   * Returns false only when there are no active units. Otherwise it clamps spriteIndex to the last
   * unit and reselects it; index 5 with three units becomes 2.
   */
  private boolean ensureSelection()
  {
    if (this.game.game.activeLevels.size() > 0)
    {
      if (this.game.spriteIndex > this.game.game.activeLevels.size() - 1) {
        this.game.spriteIndex = (this.game.game.activeLevels.size() - 1);
        this.game.selectedSprite = ((Unit)this.game.game.activeLevels.elementAt(this.game.spriteIndex));
        this.game.game.startLevel(this.game.selectedSprite);
        return true;
      }
    }
    else return false;
    return true;
  }

  /**
   * Called on each map-mode paint while cameraMoving, so five calls finish the glide. Steps 20 to
   * 80 set offset and cursor to the start plus that percentage of the total change. At 100,
   * centerOn snaps to the current unit and input unlocks. pathEnd.row 10 gives offsets +2, +4, +6,
   * +8; integer division rounds toward zero.
   */
  private void advanceAnimation()
  {
    this.animStep += 20;
    if (this.animStep >= 100) {
      this.animStep = 100;
      this.cameraMoving = false;
      inputLocked = false;

      this.game.game.centerOn(this.game.game.currentLevel.header, true);
    } else {
      this.game.game.offsetX = (this.startOffset.row + this.pathEnd.row * this.animStep / 100);

      this.game.game.offsetY = (this.startOffset.column + this.pathEnd.column * this.animStep / 100);

      this.game.game.viewX = (this.startCursor.row + this.pathStart.row * this.animStep / 100);

      this.game.game.viewY = (this.startCursor.column + this.pathStart.column * this.animStep / 100);
    }

    this.game.game.redraw = true;
    this.game.game.dirty = true;
  }

  /**
   * Recomputes target information for the tile under the cursor on each map frame and after each
   * move, then syncs focus.
   */
  public void updateHighlight()
  {
    int j = this.game.game.viewX;
    int k = this.game.game.viewY;

    this.pathStateValue = 0;
    this.targetValue = -1;
    this.targetCost = -1;

    // On a half step between tiles the values stay reset.
    if (((j | k) & 0x1) != 0) {
      return;
    }

    Position pos = new Position(j >> 1, k >> 1);

    if ((this.game.game.currentLevel.pieces.size() > 0) && (this.game.game.currentLevel.canCapture(pos)))
    {
     MapObject piece = (MapObject)this.game.game.currentLevel.pieces
        .elementAt(this.game.game.currentLevel.pieceIndex);
      Unit unit = this.game.game.unitAt(pos);
      // Placement is valid for an index-0 piece on an empty tile or on one whose unit is dead and
      // not moved.
      if ((piece.index == 0) && ((unit == null) || ((unit.health <= 0) && 
        (!unit.moved))))
      {
        this.pathStateValue = 1;
      }

      // A non-squad unit is a target if lineOfSight reaches it or the piece has index 0.
      // targetCost is scaleDamage of Position.integerSqrt of the squared distance. targetValue is
      // the smaller of that and computeDelay, given both moveRange values and changed as 1 or 0.
      if ((unit != null) && (unit.kind != Board.KIND_SQUAD) && (
        (this.game.game.lineOfSight(this.game.game.currentLevel.header.row, this.game.game.currentLevel.header.column, pos.row, pos.column)) || 
        (piece.index == 0)))
      {
        this.targetCost = piece.scaleDamage(Position.integerSqrt(pos
          .distanceSquared(this.game.game.currentLevel.header)));

        this.targetValue = Math.min(this.targetCost, piece.computeDelay(this.game.game.currentLevel.moveRange, unit.moveRange, this.game.game.changed ? 1 : 0));

        this.pathStateValue = 1;
      }
    }
    updateCursor();
  }
}
