/*
 * Runs the game as a MIDlet and holds its shared services. The first startApp builds GameCanvas,
 * pauseApp and later startApp calls stop and restart the music, and enterGame with processInput
 * shows the SmsSenderCanvas, acts on its result and then restores the prior screen. Progress lives
 * in three record stores with fixed record ids: SHUserInfo for menu and campaign fields,
 * SHSaveGame for slot names and per-level state, and SHOptions for option and consumed flags. The
 * rest is static text, file names and the id lookups getItemName and getHelpText.
 */
package Main;

import game.data.io.DataReader;
import game.data.io.DataWriter;
import app.battle.ui.GameCanvas;
import app.board.grid.MenuScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so stores, players and option flags are reached through the class.
 * Only gameCanvas, engine, busy, mode and previousDisplayable belong to the single instance, which
 * the constructor also stores in midlet.
 */
public class Main extends MIDlet {

	/**
	 * Created in the constructor and never replaced. enterGame shows it, and processInput reads
	 * its action field, where 1 and 3 lead to one outcome and 2 to another.
	 */
	public SmsSenderCanvas gameCanvas;

	/**
	 * Null until the first startApp, yet pauseApp and processInput dereference engine.game, so
	 * both rely on startApp having run first.
	 */
	private GameCanvas engine;

	/**
	 * Static handle to the running instance, assigned in the constructor before any canvas is
	 * built.
	 */
	public static MIDlet midlet;

	private static boolean soundEnabled = false;

	/**
	 * Available bytes in SHSaveGame as reported by getSizeAvailable; saveGame and loadSaveSlots
	 * both refresh it when they open the store.
	 */
	public static int freeSpace = -1;

	/**
	 * True while gameCanvas is shown by enterGame, cleared at the end of processInput.
	 */
	public boolean busy;

	private static Hashtable cache = new Hashtable();

	/**
	 * vibrate calls display.vibrate, so this must be assigned before vibrate runs with the
	 * vibration flag on.
	 */
	public static Display display;

	/**
	 * Entry count of the packed table in saveData; getRecordStream accepts ids 0 to recordCount -
	 * 1 and reads recordCount + 1 offsets.
	 */
	private static int recordCount = 0;

	/**
	 * Packed blob read by getRecordStream: a table of int offsets followed by the entry bytes,
	 * with each offset counted from the end of the table.
	 */
	private static byte[] saveData;

	/**
	 * Set by every successful getRecordStream call to the next offset minus this offset. Example:
	 * offsets 10 and 25 give 15.
	 */
	public static int recordSize;

	/**
	 * One generator shared by randomRange. seedRandom resets it, so the same seed reproduces the
	 * same sequence of results.
	 */
	private static Random random = new Random();

	// indices into optionFlags
	public static byte hintsOption=3, musicOption=2,soundOption=0,vibrateOption=1;

	/**
	 * The single looping music player. playMusic replaces it, stopMusic closes and nulls it,
	 * pauseApp stops it and startApp restarts it.
	 */
	public static Player currentPlayer = null;

	/**
	 * Screen that was current when enterGame ran. processInput makes it current again, so a second
	 * enterGame before processInput would overwrite it.
	 */
	public Displayable previousDisplayable;

	/**
	 * True until the first startApp. Because it is static, it decides whether startApp builds
	 * GameCanvas or resumes the music.
	 */
	public static boolean firstStart = true;

	/**
	 * Defaults to all on. Order is sound, vibrate, music, hints, matching the index constants
	 * above and records 1 to 4 in SHOptions.
	 */
	public static boolean[] optionFlags = new boolean[] { true, true, true, true };

	/**
	 * Set by enterGame and read by processInput: 0 refills level health and sends a key, while 1
	 * advances the campaign target or restarts at the first mission.
	 */
	public int mode = 0;

	/**
	 * Affects every later randomRange call, because the generator is shared.
	 */
	public static void seedRandom(long aSeed) {
		random.setSeed(aSeed);
	}

	/**
	 * Returns min plus a value in 0 to bound - 1, or just min when bound is 0 or negative. The
	 * remainder is taken before Math.abs, so the result stays under bound. Example: randomRange(5,
	 * 3) gives 5, 6 or 7.
	 */
	public static int randomRange(int min, int bound) {
		// nextInt can be negative, so the remainder ranges from -(bound - 1) to bound - 1 before
		// abs folds it. Example: nextInt -7 with bound 3 gives -1, abs gives 1, so the result is
		// min + 1.
		return bound > 0 ? min + Math.abs(random.nextInt() % bound) : min;

	}

	/**
	 * Accepts null and swallows close errors, so a failing close in a finally block cannot replace
	 * the outcome of the save or load.
	 */
	public static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception exception) {
			/* Suppress any error on close */
		}
	}

	/**
	 * Writes the five fields as text. It is the repair path for loadUserInfo and also runs after
	 * processInput advances TARGET_ROOM.
	 */
	public static void saveUserInfo() {
		// SHUserInfo keeps five text records in fixed order: 1 lastSelected, 2 lastText, 3
		// lastSlotA, 4 savedSlot, 5 currentIndex. loadUserInfo reads them back by these ids.
		RecordStore s = null;
		try {
			// Created when absent, which sends the first save down the addRecord branch below.
			s = RecordStore.openRecordStore("SHUserInfo", true);
			// Once any record exists, all five are assumed present and are rewritten in place by
			// id.
			if (s.getNumRecords() > 0) {
				// Post-increment gives ids 1 to 5 across the five setRecord calls; reordering them
				// would swap fields on reload.
				byte i = 1;
				// Each value is concatenated into a String and stored as its getBytes result. The
				// same String is built twice, once for the bytes and once for the length.
				s.setRecord(i++, ("" + MenuScreen.lastSelected).getBytes(), 0,
						("" + MenuScreen.lastSelected).getBytes().length);
				s.setRecord(i++, ("" + MenuScreen.lastText).getBytes(), 0,
						("" + MenuScreen.lastText).getBytes().length);
				s.setRecord(i++, ("" + MenuScreen.lastSlotA).getBytes(), 0,
						("" + MenuScreen.lastSlotA).getBytes().length);
				s.setRecord(i++, ("" + MenuScreen.savedSlot).getBytes(), 0,
						("" + MenuScreen.savedSlot).getBytes().length);
				// TARGET_ROOM belongs to GameCanvas, yet it is persisted here as record 5
				// alongside the menu fields.
				s.setRecord(i++, ("" + GameCanvas.TARGET_ROOM).getBytes(), 0,
						("" + GameCanvas.TARGET_ROOM).getBytes().length);
			} else {
				// First save into an empty store: addRecord hands out ids 1 to 5 in call order,
				// matching the setRecord ids above.
				s.addRecord(("" + MenuScreen.lastSelected).getBytes(), 0,
						("" + MenuScreen.lastSelected).getBytes().length);
				s.addRecord(("" + MenuScreen.lastText).getBytes(), 0,
						("" + MenuScreen.lastText).getBytes().length);
				s.addRecord(("" + MenuScreen.lastSlotA).getBytes(), 0,
						("" + MenuScreen.lastSlotA).getBytes().length);
				s.addRecord(("" + MenuScreen.savedSlot).getBytes(), 0,
						("" + MenuScreen.savedSlot).getBytes().length);
				s.addRecord(("" + GameCanvas.TARGET_ROOM).getBytes(), 0,
						("" + GameCanvas.TARGET_ROOM).getBytes().length);
			}
		} catch (Exception e) {
			/* ignore */
		} finally {
			// Runs even when a setRecord throws, so a store with fewer than five records still
			// gets closed; the error itself is dropped above.
			closeStore(s);
		}
	}

	/**
	 * Loads the five SHUserInfo records into MenuScreen and GameCanvas fields, in the order
	 * saveUserInfo wrote them.
	 */
	public static void loadUserInfo() {
		RecordStore store = null;
		try {
			// Opened without create, so a missing store throws, and the catch writes the current
			// values, creating the store.
			store = RecordStore.openRecordStore("SHUserInfo", false);
			// An existing store with no records throws nothing, so the fields keep their current
			// values and nothing is rewritten.
			if (store.getNumRecords() > 0) {
				// Parsed as int, so record 1 accepts any int text, while records 3 to 5 must fit a
				// short.
				MenuScreen.lastSelected = Integer
						.parseInt(new String(store.getRecord(1)));
				// An empty string is stored as a zero-length record, which getRecord returns as
				// null. The check keeps lastText unchanged in that case.
				if (store.getRecord(2) != null) {
					MenuScreen.lastText = new String(store.getRecord(2));
				}
				// Records 3 to 5 must parse as short. A non-numeric or out-of-range value throws,
				// and the catch then overwrites the whole store with the values in memory,
				// including fields already loaded above.
				MenuScreen.lastSlotA = Short.parseShort(new String(store.getRecord(3)));
				MenuScreen.savedSlot = Short.parseShort(new String(store.getRecord(4)));
				// The stored number becomes the campaign target read by the switch in
				// processInput; a value other than 155, 161 or 165 stays fixed there.
				GameCanvas.TARGET_ROOM = Short.parseShort(new String(store
						.getRecord(5)));

			}
		} catch (Exception ex) {
			// Writes the in-memory values, so fields loaded before the failure are written back
			// together with the current values of those that were not loaded.
			saveUserInfo();
		} finally {
			// Closes the handle opened above, if any, after saveUserInfo has already opened and
			// closed its own.
			closeStore(store);
		}
	}

	/**
	 * level picks the slot and gameState is stored as given. The slot names, slotUsed and
	 * slotOrder are saved on every call.
	 */
	public static void saveGame(int level, byte[] gameState) {
		// SHSaveGame layout: record 1 holds progress, 2 holds slotUsed, 3 holds slotOrder, and
		// each level's state sits from record 4 on.
		RecordStore gameStore = null;
		try {
			ByteArrayOutputStream pid = new ByteArrayOutputStream();
			// Slot names are serialised into memory before the store is opened, so a DataWriter
			// failure leaves SHSaveGame untouched.
			DataWriter stream = new DataWriter(pid);
			stream.writeStringArray(MenuScreen.slotNames);
			gameStore = RecordStore.openRecordStore("SHSaveGame", true);
			// The three shared records are created only in an empty store. After that they are
			// overwritten in place, so their ids stay 1 to 3 and level slots start at 4.
			if (gameStore.getNumRecords() == 0) {
				// pid.toByteArray() is called twice and returns a new array each time; both arrays
				// carry the same bytes.
				gameStore.addRecord(pid.toByteArray(), 0, pid.toByteArray().length);
				gameStore.addRecord(MenuScreen.slotUsed, 0, MenuScreen.slotUsed.length);
				gameStore.addRecord(MenuScreen.slotOrder, 0, MenuScreen.slotOrder.length);

			} else {
				gameStore.setRecord(1, pid.toByteArray(), 0, pid.toByteArray().length);
				gameStore.setRecord(2, MenuScreen.slotUsed, 0, MenuScreen.slotUsed.length);
				gameStore.setRecord(3, MenuScreen.slotOrder, 0, MenuScreen.slotOrder.length);
			}
			// Slot for level n is record n + 4, and it is overwritten only when that record
			// already exists. Otherwise the state is appended at the next free id, which equals n
			// + 4 only when n is the current slot count. Example: with 5 records, level 1
			// overwrites record 5, while level 2 fails the test (5 < 5) and is appended as record
			// 6 = 2 + 4.
			if (gameStore.getNumRecords() > 3 && level + 3 < gameStore.getNumRecords()) {
				gameStore.setRecord(level + 4, gameState, 0, gameState.length);
			} else {
				// Example: a store holding only the three shared records fails the test above, so
				// level 0 is appended as record 4.
				gameStore.addRecord(gameState, 0, gameState.length);
			}
			// Refreshed after each save; stays -1 until a save store has been opened.
			freeSpace = gameStore.getSizeAvailable();
		} catch (Exception ex) {
			// Any failure, including a full store, is only logged, and the caller gets no signal.
			LogUtil.logException(ex);
		} finally {
			// Closing in finally releases the store handle even when a write throws.
			closeStore(gameStore);
		}
	}

	/**
	 * Drops every slot and the shared records at once.
	 */
	public static void deleteSaveGame() {
		// A missing store throws and is ignored, so a second call in a row has no further effect.
		try {
			// Removing the whole store means the next saveGame starts again from record id 1, with
			// the shared records first.
			RecordStore.deleteRecordStore("SHSaveGame");
		} catch (Exception ex) {
			/* ignore */
		}
	}

	/**
	 * Example: three shared records plus two level states make 5 records, so it returns 2.
	 */
	public static int loadSaveSlots() {
		RecordStore store = null;
		try {
			// Opened with create, so the first call on a device creates SHSaveGame and sets
			// freeSpace from it.
			store = RecordStore.openRecordStore("SHSaveGame", true);
			freeSpace = store.getSizeAvailable();
			// A newly created store has no records and skips this block, so the count comes out as
			// -3.
			if (store.getNumRecords() > 0) {
				// Record 4 is read before the shared records. A store holding only the three
				// shared records throws here, so the method returns -1 without loading progress.
				MenuScreen.skipFirstSlot = (new DataReader(new ByteArrayInputStream(
						store.getRecord(4)))).available() > 5;
				// Read with readStringArray, the counterpart of writeStringArray in saveGame.
				MenuScreen.slotNames = (new DataReader(new ByteArrayInputStream(
						store.getRecord(1)))).readStringArray();
				// The stored arrays replace the in-memory ones as they are, so their lengths are
				// whatever was last saved.
				MenuScreen.slotUsed = store.getRecord(2);
				MenuScreen.slotOrder = store.getRecord(3);
			}
			// the first three records hold shared progress data, the rest are save slots
			return store.getNumRecords() - 3;
		} catch (Exception ex) {
		} finally {
			// Closes the store on every path, including the early return above.
			closeStore(store);
		}
		// -1 means the store could not be opened or a record could not be read.
		return -1;
	}

	/**
	 * Reads one record only and leaves freeSpace and the MenuScreen fields unchanged.
	 */
	public static byte[] loadSaveRecord(int index) {
		// Returns the state stored for a slot at record index + 4, the same layout saveGame
		// writes, or null.
		RecordStore gameStore = null;
		byte[] s = null;
		try {
			// Opened without create, so a missing store ends in the catch and null rather than
			// creating an empty store.
			gameStore = RecordStore.openRecordStore("SHSaveGame", false);
			// getRecord on an id that does not exist throws, and the catch turns that into a null
			// result.
			if (gameStore.getNumRecords() > 1 && index + 1 < gameStore.getNumRecords()) {
				s = gameStore.getRecord(index + 4);
			}
		} catch (Exception ex) {
		} finally {
			closeStore(gameStore);
		}
		// s is still null when the condition fails or anything throws.
		return s;
	}

	// Reads the offset table of the packed data and positions the stream at the requested entry.
	public static DataReader getRecordStream(int recordId) {
		// Each call parses saveData from its start with a new stream, so calls share nothing
		// except recordSize.
		ByteArrayInputStream recordData = null;
		try {
			recordData = new ByteArrayInputStream(saveData);
			if (recordData == null) {
				return null;
			}
			DataReader stream = new DataReader(recordData);
			// Entry recordId takes its end from the start of entry recordId + 1, so the last valid
			// id is recordCount - 1.
			if (recordId >= recordCount) {
				return null;
			}
			// Moves past recordId ints, so the next two reads give this entry's start and the next
			// entry's start.
			stream.skip(recordId * 4);
			int offset = stream.readInt();
			// recordSize is a shared static that holds the size from the most recent call only.
			// loadRecordBytes must use it before any other stream is requested.
			recordSize = stream.readInt() - offset;
			// After reading the start of entry recordId and the start of the next entry, the
			// stream sits at (recordId + 2) * 4. Skipping the rest of the table plus offset lands
			// at (recordCount + 1) * 4 + offset. So the table holds recordCount + 1 ints, and
			// offsets count from the first byte after it. Example: with recordCount 3 and recordId
			// 1, skip 4, read two ints, then skip 4 + offset, ending at 16 + offset.
			stream.skip((recordCount - recordId - 1) * 4 + offset);
			// The caller reads recordSize bytes from here and closes the stream.
			return stream;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns a new array holding entry recordId of saveData, or null for an id out of range or on
	 * any read error.
	 */
	public static byte[] loadRecordBytes(int recordId) {
		try {
			DataReader stream = getRecordStream(recordId);
			if (stream == null) {
				return null;
			}
			// Sized from the recordSize that getRecordStream set just above.
			byte[] valuesRef = new byte[recordSize];
			// readFully throws if the blob ends before recordSize bytes, and the catch then
			// returns null.
			stream.readFully(valuesRef);
			stream.close();
			return valuesRef;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Rewrites SHOptions in full: option flags first, then consumedFlags, each stored as the text
	 * of a boolean.
	 */
	public static void saveOptions() {
		RecordStore store = null;
		try {
			// Deleting first makes addRecord start again at id 1, so flag i lands in record i + 1
			// as loadOptions expects.
			deleteStore("SHOptions");
			store = RecordStore.openRecordStore("SHOptions", true);
			for (byte i = 0; i < optionFlags.length; i++) {
				// Example: flag index 2, musicOption, lands in record 3.
				store.addRecord(("" + optionFlags[i]).getBytes(), 0, ("" + optionFlags[i]).getBytes().length);
			}
			// consumedFlags follow directly after, from id optionFlags.length + 1 on.
			for (byte i = 0; i < MenuScreen.consumedFlags.length; i++) {
				// Example: with four option flags, consumedFlags[0] lands in record 5.
				store.addRecord(("" + MenuScreen.consumedFlags[i]).getBytes(), 0, ("" + MenuScreen.consumedFlags[i]).getBytes().length);
			}
		} catch (Exception e) {
			/* ignore */
		} finally {
			// Closes the store even when an addRecord throws partway.
			closeStore(store);
		}
	}

	/**
	 * Reads the flags back by the ids saveOptions assigns: optionFlags[i] comes from record i + 1.
	 */
	public static void loadOptions() {
		RecordStore s = null;
		try {

			// Opened without create. A missing store throws, and the catch writes a new one from
			// the current flags, which are all true by default.
			s = RecordStore.openRecordStore("SHOptions", false);

			// An existing empty store leaves every flag at its current value.
			if (s.getNumRecords() > 0) {
				for (int i = 0; i < optionFlags.length; i++) {
					// Booleans are written as "true" or "false", so any other record content reads
					// as false.
					optionFlags[i] = ("true").equals(new String(s.getRecord(i + 1)));
				}
				for (int i = 0; i < MenuScreen.consumedFlags.length; i++) {
					// If consumedFlags is longer than when the store was written, the missing
					// record throws and saveOptions rewrites the store from the values now in
					// memory.
					MenuScreen.consumedFlags[i] = ("true").equals(new String(s.getRecord(i + optionFlags.length + 1)));
				}

			}

		} catch (Exception ex) {
			// Also runs after a partial read, so flags already loaded are written back along with
			// the rest.
			saveOptions();

		} finally {
			closeStore(s);
		}

	}

	/**
	 * Used by saveOptions. A missing store throws and the error is ignored.
	 */
	private static void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception exception) {
			/* Ignore */
		}
	}

	/**
	 * Returns null on any failure. Callers rely on their own catch blocks to absorb the resulting
	 * exception.
	 */
	private static Player createSound(String sound, String mime, int loop) {
		try {
			// "".getClass() is the String class, and a path starting with / is looked up from the
			// root of the application's resources.
			Player player = Manager.createPlayer(
					"".getClass().getResourceAsStream(
							"/resSrc/sounds/" + identity(sound)), mime);
			// realize is done before returning. Any failure in creating or realizing the player
			// returns null through the catch.
			player.realize();
			return player;
		} catch (Throwable exception) {
			return null;
		}
	}

	/**
	 * Returns its argument unchanged; createSound passes every sound name through it.
	 */
	public static String identity(String name) {
		return name;
	}

	/**
	 * Example: with sound and music both on, force true is skipped and force false plays. With
	 * sound off, both are skipped.
	 */
	public static void playSound(String sound, int loop, boolean force) {
		// Needs sound effects on. A forced sound plays only while music is off; an unforced one
		// plays regardless of music.
		if (optionFlags[soundOption] && (force && !optionFlags[musicOption] || !force)) {
			try {
				// A null from createSound makes the next call on player throw, and the catch drops
				// the sound silently.
				Player player = createSound(sound, "audio/midi", loop);
				// Only single-play sounds get a listener that frees the player when it ends or
				// stops. Players with other loop counts are not released here.
				if (loop == 1) {
					player.addPlayerListener(new PlayerListener() {
						public void playerUpdate(Player player, String event,
								Object data) {
							// Any of the three events frees and closes the player, so a finished
							// one-shot sound holds no resources.
							if (event == PlayerListener.END_OF_MEDIA
									|| event == PlayerListener.STOPPED
									|| "stoppedAtTime".equals(event)) {
								player.deallocate();
								player.close();
							}
						}
					});
				}
				// The listener is attached before start, so it sees the end event of this play.
				player.setLoopCount(loop);
				player.start();
			} catch (Throwable exception) {
				/* Suppress music exceptions */
			}
		}
	}

	/**
	 * Does nothing while the music flag is off, and any track already playing is left as it is.
	 */
	public static void playMusic(String sound) {
		try {
			if (optionFlags[musicOption]) {
				// Stops and releases any running track first, so currentPlayer holds at most one
				// looping player.
				stopMusic("0");
				// Uses the same resource path and MIDI type as playSound.
				currentPlayer = createSound(sound, "audio/midi", -1);
				// prefetch acquires the track's resources before start.
				currentPlayer.prefetch();
				// A loop count of -1 repeats the track until it is stopped.
				currentPlayer.setLoopCount(-1);
				currentPlayer.start();
			}
		} catch (Throwable exception) {
			/* Suppress music exceptions */
		}
	}

	/**
	 * duration is passed straight to Display.vibrate.
	 */
	public static void vibrate(int duration) {
		// Does nothing when the vibration option is off.
		if (optionFlags[vibrateOption]) {
			display.vibrate(duration);
		}
	}

	/**
	 * Returns at once when no track is held.
	 */
	public static void stopMusic(String sound) {
		if (currentPlayer == null) {
			return;
		}
		try {
			// Only a STARTED player is deallocated and stopped; in any other state it is just
			// closed.
			if (currentPlayer.getState() == Player.STARTED) {
				currentPlayer.deallocate();
				currentPlayer.stop();
			}
			// If close throws, the catch skips the next line, and currentPlayer keeps the old
			// player.
			currentPlayer.close();
			// Cleared so later stopMusic calls return early and startApp's resume call falls into
			// its catch.
			currentPlayer = null;
		} catch (Throwable exception) {
			/* Suppress music exceptions */
		}
	}

	/**
	 * Formats as DD.MM HH:MM:SS in the default time zone. Calendar months start at 0, hence the +
	 * 1. Example: hour 9, minute 5, second 7 give "09:05:07".
	 */
	public static String currentTimestamp() {
		// Reads the clock once into one Calendar, so all five fields come from the same moment.
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Example: 5 March gives day 5 and month 2 + 1, so the date part is "05.03".
		int month = cal.get(Calendar.MONTH) + 1;
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		return new StringBuffer().append(twoDigits(day)).append(".")
				.append(twoDigits(month)).append(" ")
				.append(twoDigits(hour)).append(":")
				.append(twoDigits(minute)).append(":")
				.append(twoDigits(second)).toString();
	}

	private static String twoDigits(int value) {
		// Pads 0 to 9 to two digits; larger values are used as they are.
		return value < 10 ? "0" + value : "" + value;
	}

	/**
	 * Names such as the IMG_ constants are resolved under /resSrc/images/ in the application
	 * resources.
	 */
	public static Image loadImage(String name) {
		try {
			// Returns null when the image is missing or cannot be decoded, so callers must check
			// for it.
			return Image.createImage("/resSrc/images/" + name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Like the labels below, written as Unicode escape sequences, which Java turns into characters
	 * while reading the source, so any edit must change the escape codes.
	 */
	public static final String CANCEL = "\u53d6\u6d88";

	/**
	 * CMD_OK and OK_2 hold the same escape sequence as this label.
	 */
	public static final String OK = "\u786e\u5b9a";

	/**
	 * Case label in getHelpText that returns TOO_MANY_DEAD; the two must change together.
	 */
	public static final int TOO_MANY_DEAD_ID = 217;

	/**
	 * Help texts are arrays with one element per line. This one has a single line and is returned
	 * for id 217.
	 */
	public static final String[] TOO_MANY_DEAD = { "\u592a\u591a\u4e0d\u8be5\u6b7b\u7684\u4eba\u6b7b\u4e86\u3002" };

	/**
	 * Returned by getHelpText for id 215, as two elements.
	 */
	public static final String[] KEY_UNIT_LOST = { "\u8be5\u5355\u4f4d\u88ab\u6d88\u706d\u540e\uff0c\u6e38\u620f",
			"\u65e0\u6cd5\u7ee7\u7eed\u3002" };

	/**
	 * Returned by getHelpText for id 216.
	 */
	public static final String[] TIME_OUT = { "\u4f60\u672a\u80fd\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\u5b8c", "\u6e38\u620f\u4efb\u52a1\u3002" };

	/**
	 * Returned by getHelpText for id 194.
	 */
	public static final String[] RAISE_LIFE = { "\u63d0\u5347", "\u751f\u547d" };

	/**
	 * Returned by getHelpText for id 218.
	 */
	public static final String[] ARSENAL_REACHED = { "\u4f60\u6210\u529f\u5230\u8fbe\u519b\u706b\u5e93\u3002" };

	/**
	 * Returned by getHelpText for id 188.
	 */
	public static final String[] NEAR_TANK_OR_AIRFIELD = { "\u9760\u8fd1\u5766\u514b\u6216\u8005\u98de", "\u673a\u573a\u7684\u5730\u65b9\u3002" };

	/**
	 * Returned for id 193. MISSION_GOAL_A and MISSION_GOAL_C hold the same escape sequence and are
	 * returned for ids 192 and 195.
	 */
	public static final String[] MISSION_GOAL_B = { "\u4efb\u52a1\u76ee\u6807" };

	/**
	 * Returned by getHelpText for id 189.
	 */
	public static final String[] PLANT_ON_BRIDGE = { "\u5728\u5927\u6865\u4e0a\u67b6\u8bbe\u3002" };

	/**
	 * Returned by getHelpText for id 190.
	 */
	public static final String[] PLANT_IN_LAB = { "\u5728\u5b9e\u9a8c\u5ba4\u5185\u90e8\u6709", "\u6807\u8bb0\u7684\u5730\u65b9\u67b6\u8bbe\u3002" };

	/**
	 * Returned by getHelpText for id 191.
	 */
	public static final String[] PLANT_NEAR_AIRFIELD = { "\u5728\u98de\u673a\u573a\u9644\u8fd1\u67b6", "\u8bbe\u3002" };

	public static final String[] MISSION_GOAL_A = { "\u4efb\u52a1\u76ee\u6807" };

	public static final String[] MISSION_GOAL_C = { "\u4efb\u52a1\u76ee\u6807" };

	public static final String NAME_LABEL = "\u540d\u79f0";

	public static final String ENTER_NAME = "\u8f93\u5165\u540d\u79f0";

	public static final String DATA = "\u6570\u636e";

	public static final String PLEASE = "\u8bf7";

	public static final String WAIT = "\u7b49\u5f85";

	public static final String[] BACKPACK_FULL = { "\u4f60\u7684\u80cc\u5305\u88c5\u6ee1\u4e1c\u897f\u4e86\u3002" };

	public static final String[] STATUS_KEYS = { "5 -\u786e\u5b9a\u9009\u62e9", "1 -\u63d0\u5347\u529b\u91cf", "3 -\u63d0\u5347\u7075\u5de7", "# -\u5730\u56fe\u6a21\u5f0f" };

	public static final String KEY = "\u94a5\u5319";

	public static final String MEDICINE = "\u836f\u7269";

	public static final String SOFT_LEFT_CODE = "-6";

	public static final String MAP_8 = "Map8.bin";

	public static final String MAP_3 = "Map3.bin";

	public static final String MAP_5 = "Map5.bin";

	public static final String MAP_4 = "Map4.bin";

	public static final String MAP_1 = "Map1.bin";

	public static final String MAP_11 = "Map11.bin";

	public static final String MAP_10 = "Map10.bin";

	/**
	 * Index n holds Map plus n plus .bin, the same text as the matching MAP_n constant, so index
	 * and name agree for 0 to 12.
	 */
	public static final String[] MAP_FILES = { "Map0.bin",
		"Map1.bin", "Map2.bin", "Map3.bin", "Map4.bin", "Map5.bin",
		"Map6.bin", "Map7.bin", "Map8.bin", "Map9.bin", "Map10.bin",
		"Map11.bin", "Map12.bin" };

	public static final String MAP_12 = "Map12.bin";

	public static final String MAP_6 = "Map6.bin";

	public static final String MAP_2 = "Map2.bin";

	public static final String MAP_9 = "Map9.bin";

	public static final String MAP_7 = "Map7.bin";

	public static final String MAP_0 = "Map0.bin";

	public static final String[] CONTACT_INFO = { "\u793a\u4f8b\u516c\u53f8", "www.game.example", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
			"\u5ba2\u670d\u90ae\u7bb1:", "support@", "mail.example" };

	/**
	 * Already split into short elements, with empty strings between groups; getHelpText does not
	 * return it.
	 */
	public static final String[] HELP_TEXT = { "\u672c\u6e38\u620f\u662f\u4e00\u6b3e\u56de", "\u5408\u7b56\u7565\u6e38\u620f\u3002", "\u5728\u6218\u5f79\u6a21\u5f0f\u4e2d\uff0c", "\u4f60\u5c06\u63a7\u5236\u7531\u4e09\u540d",
			"\u961f\u5458\u7ec4\u6210\u7684\u884c\u52a8", "\u5c0f\u7ec4\u3002", "\u76ee\u6807\u662f\u5b8c\u6210\u6240\u6709", "\u7684\u6e38\u620f\u5173\u5361\u3002", "\u6e38\u620f\u5173\u5361\u6709\u65f6\u95f4",
			"\u9650\u5236\uff0c\u6e38\u620f\u65f6\u95f4", "\u5c06\u663e\u793a\u5728\u5c4f\u5e55\u7684", "\u4e0a\u65b9\u3002", "\u4e3a\u4e86\u5b8c\u6210\u6e38\u620f\u5173",
			"\u5361\uff0c\u4f60\u9700\u8981\u5b8c\u6210", "\u6bcf\u5173\u4ea4\u7ed9\u4f60\u7684\u6e38", "\u620f\u4efb\u52a1\u3002", "\u653b\u51fb\u654c\u4eba\u540e\u4f60\u4f1a",
			"\u5f97\u5230\u4e00\u5b9a\u7684\u7ecf\u9a8c", "\u503c\uff0c\u7ecf\u9a8c\u503c\u53ef\u5e2e", "\u52a9\u4f60\u63d0\u5347\u89d2\u8272\u7684",
			"\u57fa\u672c\u5c5e\u6027\uff0c\u5305\u62ec", "\u529b\u91cf\u548c\u7075\u5de7\u3002", "\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709\u5c5e",
			"\u4e8e\u4ed6\u4eec\u81ea\u5df1\u7684\u80cc", "\u5305\uff0c\u8fd9\u4e9b\u80cc\u5305\u53ef", "\u5b58\u653e\u6b66\u5668\u548c\u9053\u5177",
			"\u3002\u80cc\u5305\u7684\u5bb9\u91cf\u53d6", "\u51b3\u4e8e\u89d2\u8272\u7684\u529b\u91cf", "\u3002", "\u4f60\u53ef\u4ee5\u7528\u6b66\u529b\u7834",
			"\u574f\u53d7\u635f\u7684\u56f4\u680f\u3002", "", "", "\u6e38\u620f\u64cd\u4f5c\uff1a", "* -\u4e3b\u83dc\u5355", "# - \u5207\u6362\u663e\u793a",
			"\u6a21\u5f0f\uff08\u6e05\u5355\uff0c\u72b6", "\u6001\u5730\u56fe\uff09", "5 -\u786e\u5b9a\u9009\u62e9", "2/8 -\u4e0a/\u4e0b", "4/6 -\u5de6/\u53f3",
			"1 -\u5de6\u4e0a", "3 -\u53f3\u4e0a", "7 -\u5de6\u4e0b", "9 -\u53f3\u4e0b", "", "", "\u663e\u793a\u6a21\u5f0f\uff1a", "",
			"\u5730\u56fe\uff1a", "5 -\u786e\u5b9a\u9009\u62e9", "0 -\u56de\u5408\u7ed3\u675f", "# -\u6e05\u5355", "", "\u6e05\u5355:",
			"5 -\u4f7f\u7528", "1 -\u663e\u793a\u5730\u9762\u9053\u5177", "0 -\u4e22\u5f03\u9053\u5177", "# -\u72b6\u6001", "", "\u5730\u9762\uff1a",
			"5 -\u6361\u8d77", "1 -\u6e05\u5355", "", "\u72b6\u6001\uff1a", "5 -\u786e\u5b9a\u9009\u62e9", "1 -\u63d0\u5347\u529b\u91cf", "3 -\u63d0\u5347\u7075\u5de7",
			"# -\u5730\u56fe\u6a21\u5f0f", "", "\u83dc\u5355:", "5 -\u786e\u5b9a\u9009\u62e9" };

	public static final String ABOUT = "\u5173\u4e8e";

	public static final String BRIEFING = "\u7b80\u62a5";

	public static final String NEW_GAME = "\u65b0\u6e38\u620f";

	public static final String GAME_HELP = "\u6e38\u620f\u5e2e\u52a9";

	public static final String INSTRUCTIONS = "\u8bf4\u660e";

	public static final String LOAD_SAVE = "\u8bfb\u53d6\u5b58\u6863";

	public static final String ONLINE_GAME = "\u8054\u7ebf\u6e38\u620f";

	public static final String ERROR = "\u9519\u8bef";

	public static final String DETAILS = "\u8be6\u7ec6\u8d44\u6599";

	public static final String REGISTERED = "\u5df2\u6ce8\u518c";

	public static final String LOGIN = "\u767b\u9646";

	public static final String MAP_LIST = "\u5730\u56fe\u5217\u8868";

	public static final String REGISTER = "\u6ce8\u518c";

	public static final String RANKING = "\u6392\u540d";

	public static final String PLEASE_WAIT_ALT = "\u8bf7\u7a0d\u4faf";

	public static final String PLEASE_WAIT = "\u8bf7\u7a0d\u5019";

	public static final String START_GAME = "\u5f00\u59cb\u6e38\u620f";

	public static final String GAME_OPTIONS = "\u6e38\u620f\u9009\u9879";

	public static final String EXIT_GAME = "\u9000\u51fa\u6e38\u620f";

	public static final String MAIN_MENU = "\u4e3b\u83dc\u5355";

	public static final String SAVE_PROGRESS = "\u4fdd\u5b58\u8fdb\u5ea6";

	/**
	 * Returned for id 153, which processInput also stores in totalPieces when it restarts the
	 * campaign.
	 */
	public static final String[] MISSION1_BRIEF = { "\u6545\u4e8b\u53d1\u751f\u57281949\u5e74\u6625\u5929", "\u4e8c\u6218\u540e\u7684\u5fb7\u56fd\uff0c\u4e00\u4e2a\u88ab", "\u82f1\u7f8e\u5360\u9886\u7684\u533a\u57df\u4e2d\u3002", "",
			"\u4e16\u754c\u4e3b\u8981\u5927\u56fd\u95f4\u5173\u4e8e\u52bf", "\u529b\u8303\u56f4\u7684\u51b2\u7a81\u6108\u6f14\u6108\u70c8", "\u3002\u5728\u5b98\u65b9\u5916\u4ea4\u8c08\u5224\u5916\uff0c",
			"\u5404\u653f\u5e9c\u5f00\u59cb\u4e86\u79d8\u5bc6\u884c\u52a8", "\uff0c\u7528\u5730\u4e0b\u6050\u6016\u7ec4\u7ec7\u8fdb\u884c", "\u5404\u79cd\u7834\u574f\u884c\u52a8\uff0c\u867d\u7136\u4ed6",
			"\u4eec\u4ece\u6ca1\u6709\u627f\u8ba4\u8fc7\u6709\u8fd9\u6837", "\u7684\u7ec4\u7ec7\u5b58\u5728\u3002", "", "\u76ee\u7684\uff1a", "1.\u5c3d\u5feb\u5230\u8fbe\u4f4d\u4e8e\u5730\u56fe\u5357",
			"\u65b9\u7684\u6307\u5b9a\u5730\u70b9\u3002", "", "2.\u6d88\u706d\u6240\u6709\u654c\u4eba", "", "3.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	/**
	 * Returned for id 152; each mission title is a one-element array.
	 */
	public static final String[] MISSION1_TITLE = { "\u63a5\u8fd1\u76ee\u6807" };

	/**
	 * Returned for id 173, with MISSION11_TITLE at 172.
	 */
	public static final String[] MISSION11_BRIEF = { "\u4ece\u83b7\u6551\u7684\u5b98\u5458\u53e3\u4e2d\uff0c\u4f60",
			"\u5f97\u5230\u4e86\u4e00\u4e2a\u91cd\u8981\u60c5\u62a5\uff1a",
			"\u5728\u68ee\u6797\u6df1\u5904\u6709\u4e00\u4e2a\u79d8\u5bc6",
			"\u7684\u6218\u4fd8\u96c6\u4e2d\u8425\u3002", "", "\u76ee\u7684\uff1a",
			"1.\u6551\u51fa\u6240\u6709\u6218\u4fd8\u3002", "",
			"2.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION11_TITLE = { "\u8ff7\u5931\u7684\u7a7a\u519b" };

	/**
	 * Returned for id 175, with its title at 174.
	 */
	public static final String[] MISSION12_BRIEF = { "\u8212\u74e6\u8d6b\u5c06\u519b\u9003\u8dd1\u4e86\uff0c\u4f60",
			"\u5fc5\u987b\u6210\u529f\u5c06\u4ed6\u62d8\u6355\uff0c\u5e76",
			"\u5b8c\u6210\u4f60\u672a\u5b8c\u7684\u5de5\u4f5c\u3002", "", "\u76ee\u7684\uff1a",
			"1.\u62d8\u6355\u5c06\u519b", "", "2.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION12_TITLE = { "\u8212\u74e6\u8d6b\u4e4b\u6b7b" };

	/**
	 * Returned for id 177, with its title at 176.
	 */
	public static final String[] MISSION13_BRIEF = { "\u4f60\u53d1\u73b0\u4e86\u79d8\u5bc6\u7684\u4e00\u9875\u3002", "", "\u76ee\u7684\uff1a", "", "1.\u627e\u5230\u8d22\u5b9d", "", "2.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION13_TITLE = { "\u56fd\u5bb6\u8d22\u5b9d" };

	/**
	 * Returned for id 155, the first target in processInput's TARGET_ROOM chain; its title is at
	 * 154.
	 */
	public static final String[] MISSION2_BRIEF = { "\u76ee\u7684: ", "1.\u627e\u5230\u654c\u65b9\u57fa\u5730\u5185\u90e8\u7684", "\u70b8\u836f\u5e93", "", "2.\u70b8\u6bc1\u654c\u65b9\u4f4d\u4e8e\u5730\u56fe\u4e2d",
			"\u592e\u7684\u4ea4\u901a\u5de5\u5177\uff08\u8fd9\u4e9b\u4ea4", "\u901a\u5de5\u5177\u4f1a\u6807\u6709\u7279\u6b8a\u7684\u6807", "\u8bb0)", "", "3.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION2_TITLE = { "\u626b\u8361" };

	/**
	 * Returned for id 157, with its title at 156.
	 */
	public static final String[] MISSION3_BRIEF = { "\u76ee\u7684\uff1a", "1.\u627e\u5230\u53ef\u4ee5\u7a7f\u8d8a\u6cb3\u6d41\u7684", "\u65b9\u6cd5\u3002", "", "2.\u641e\u5b9a\u6865\u4e0a\u7684\u5b88\u536b\u3002",
			"", "3.\u70b8\u6bc1\u6865\u6881\u3002", "", "4.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION3_TITLE = { "\u7a7f\u8d8aN\u53f7\u6cb3\u6d41" };

	/**
	 * Returned for id 159, with its title at 158.
	 */
	public static final String[] MISSION4_BRIEF = { "\u76ee\u7684\uff1a", "1.\u627e\u5230\u5bc6\u5ba4", "", "2.\u62ef\u6551\u79d1\u5b66\u5bb6\u3002", "",
			"3.\u70b8\u6bc1\u79d8\u5bc6\u5b9e\u9a8c\u5ba4\u3002", "", "4.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION4_TITLE = { "\u5bc6\u5ba4" };

	/**
	 * Returned for id 161, which processInput sets after 155.
	 */
	public static final String[] MISSION5_BRIEF = { "\u70b8\u6bc1\u8bd5\u9a8c\u5ba4\u540e\uff0c\u5728\u961f\u5458", "\u64a4\u9000\u7684\u9014\u4e2d\u906d\u5230\u4e86\u654c\u4eba",
			"\u7684\u57cb\u4f0f\uff0c\u961f\u5458\u7ef4\u7ea6\u514b\u4e0d", "\u5e78\u88ab\u4fd8\u3002", "", "\u76ee\u7684\uff1a", "1.\u627e\u5230\u5e76\u6551\u51fa\u7ef4\u7ea6\u514b\u3002", "",
			"2.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION5_TITLE = { "\u56da\u7981" };

	/**
	 * Returned for id 163, with its title at 162.
	 */
	public static final String[] MISSION6_BRIEF = { "\u6765\u81ea\u57fa\u5730\u7684\u6d88\u606f\u4e0d\u4ec5\u6307",
			"\u793a\u4e86\u4e0b\u4e00\u6b65\u8fdb\u653b\u7684\u5177\u4f53",
			"\u65b9\u4f4d\uff0c\u540c\u65f6\u8fd8\u5e26\u6765\u4e86\u65b0",
			"\u7684\u6307\u793a\uff1a\u963b\u51fb\u5fb7\u519b\u5c06\u519b",
			"\u8212\u74e6\u8d6b\uff0c\u548c\u4ed6\u7b97\u603b\u5e10\u3002", "", "\u76ee\u7684\uff1a",
			"1.\u6740\u4e86\u5c06\u519b ", "", "2.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION6_TITLE = { "\u8ffd\u8e2a\u51f6\u8ff9" };

	/**
	 * Returned for id 165, the last brief in processInput's chain before 999.
	 */
	public static final String[] MISSION7_BRIEF = { "\u5f53\u4f60\u5728\u5fb7\u519b\u5c06\u519b\u7684\u5b98\u90b8", "\u7ed3\u675f\u4e86\u4ed6\u7684\u751f\u547d\u4e4b\u540e\uff0c", "\u4f60\u53d1\u73b0\u4e86\u79d8\u5bc6\u5730\u4e0b\u7ec4\u7ec7",
			"\u7684\u8d44\u6599\u548c\u4ed6\u4eec\u80cc\u4fe1\u5f03\u4e49", "\u7684\u8ba1\u5212\u2026\u2026", "", "\u76ee\u7684\uff1a", "1.\u6740\u4e86\u5730\u4e0b\u7ec4\u7ec7\u7684\u5934\u76ee",
			"\u3002", "2.\u5230\u8fbe\u4f4d\u4e8e\u897f\u9762\u7684\u6307\u5b9a", "\u5730\u70b9\u3002", "", "3.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION7_TITLE = { "\u5730\u4e0b\u7ec4\u7ec7" };

	/**
	 * Returned for id 167, with its title at 166.
	 */
	public static final String[] MISSION8_BRIEF = { "\u5f53\u4f60\u6210\u529f\u6d88\u706d\u7684\u8fd9\u4e2a\u5730",
			"\u4e0b\u6050\u6016\u7ec4\u7ec7\u540e\uff0c\u4f60\u53d1\u73b0",
			"\u4ed6\u4eec\u7684\u7edd\u5bc6\u8d44\u6599\uff0c\u4e0a\u9762",
			"\u663e\u793a\u4ed6\u4eec\u5df2\u7ecf\u62e5\u6709\u4e86\u4e00",
			"\u9879\u6050\u6016\u7684\u6b66\u5668\uff1a\u65b0\u7814\u5236", "\u7684\u539f\u5b50\u5f39\u3002", "",
			"\u76ee\u7684\uff1a", "1.\u627e\u5230\u654c\u65b9\u7684\u519b\u706b\u5e93\u3002", "",
			"2.\u6293\u7d27\u65f6\u95f4\u8d76\u4e0a\u8f6c\u79fb\u539f",
			"\u5b50\u5f39\u7684\u98de\u673a\u5e76\u6467\u6bc1\u5b83", "",
			"3.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION8_TITLE = { "\u5206\u79d2\u5fc5\u4e89" };

	/**
	 * Returned for id 169, with its title at 168.
	 */
	public static final String[] MISSION9_BRIEF = { "\u4ece\u83b7\u6551\u5973\u5b69\u53e3\u4e2d\u83b7\u5f97\u7684",
			"\u4fe1\u606f\u6709\u52a9\u4e8e\u4f60\u627e\u5230\u98de\u673a",
			"\u573a\u7684\u786e\u5207\u4f4d\u7f6e\u3002\u5e26\u4e0a\u8fd9",
			"\u4e2a\u5973\u5b69\u5e76\u4fdd\u62a4\u597d\u5979\u624d\u80fd",
			"\u8ba9\u4f60\u987a\u5229\u627e\u5230\u98de\u673a\u573a\u3002", "", "\u76ee\u7684\uff1a",
			"1.\u627e\u5230\u98de\u673a\u573a\u3002", "",
			"2.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION9_TITLE = { "\u5bfb\u627e\u98de\u673a\u573a" };

	/**
	 * Returned for id 171, with its title at 170.
	 */
	public static final String[] MISSION10_BRIEF = { "\u4f60\u627e\u5230\u4e86\u98de\u673a\u573a\uff0c\u73b0\u5728",
			"\u4f60\u8981\u5c55\u5f00\u641c\u7d22\uff0c\u5e0c\u671b\u4f60",
			"\u80fd\u627e\u5230\u4ec0\u4e48\u7ebf\u7d22\u3002\u73b0\u5728",
			"\u4f60\u53ea\u80fd\u5355\u72ec\u884c\u52a8\u3002", "", "\u76ee\u7684\uff1a",
			"1.\u627e\u5230\u91cd\u8981\u7684\u84dd\u56fe\u3002", "",
			"2.\u6240\u6709\u961f\u5458\u5fc5\u987b\u5b58\u6d3b\u3002" };

	public static final String[] MISSION10_TITLE = { "\u673a\u5bc6\u84dd\u56fe" };

	/**
	 * Returned for id 179, with its title at 178.
	 */
	public static final String[] MISSION14_BRIEF = { "\u7b2c\u4e00\u4f4d\u73a9\u5bb6\u5fc5\u987b\u89e3\u6551\u51fa",
			"\u6240\u6709\u88ab\u56f0\u7684\u961f\u5458\u3002\u7b2c\u4e8c",
			"\u4f4d\u73a9\u5bb6\u4e0d\u8bb8\u4ed6\u4eec\u8fd9\u4e48\u505a",
			"\u3002\u540c\u65f6\u8981\u6d88\u706d\u6240\u6709\u654c\u65b9", "\u5355\u4f4d\u3002" };

	public static final String[] MISSION14_TITLE = { "\u4fd8\u864f" };

	/**
	 * Returned for id 181, with its title at 180.
	 */
	public static final String[] MISSION15_BRIEF = { "\u76ee\u7684\uff1a", "\u6d88\u706d\u6240\u6709\u654c\u65b9\u5355\u4f4d\u3002" };

	public static final String[] MISSION15_TITLE = { "\u7a81\u51fb" };

	/**
	 * A single empty line, returned for id 183 after its title at 182.
	 */
	public static final String[] MISSION16_BRIEF = { "" };

	public static final String[] MISSION16_TITLE = { "X\u5730\u5e26" };

	/**
	 * Returned by getItemName for id 202.
	 */
	public static final String MEDKIT = "\u533b\u7597\u5305";

	public static final String EXPLOSIVES = "\u70b8\u836f";

	public static final String EQUIPMENT = "\u88c5\u5907";

	/**
	 * EXPLOSIVES through EXPLOSIVES_4 hold the same escape sequence and are returned for ids 196
	 * to 199.
	 */
	public static final String EXPLOSIVES_2 = "\u70b8\u836f";

	public static final String EXPLOSIVES_3 = "\u70b8\u836f";

	public static final String EXPLOSIVES_4 = "\u70b8\u836f";

	/**
	 * SKETCH is getItemName id 200, and BOMB is id 203.
	 */
	public static final String SKETCH = "\u8349\u56fe";

	public static final String BOMB = "\u70b8\u5f39";

	/**
	 * Unit names are getItemName ids 204 to 214, in an order that differs from the order they are
	 * declared in here.
	 */
	public static final String UNIT_WOLF = "\u7ef4\u5c14\u592b";

	public static final String UNIT_VIYOK = "\u7ef4\u7ea6\u514b";

	public static final String UNIT_KALININ = "\u52a0\u91cc\u5b81";

	public static final String UNIT_KABASKIY = "\u5361\u5df4\u65af\u57fa";

	public static final String UNIT_MIULAN = "\u7f2a\u5170";

	public static final String UNIT_POPAI = "\u6ce2\u6d3e";

	public static final String UNIT_MANTIK = "\u66fc\u8482\u514b";

	public static final String UNIT_SANS = "\u6851\u65af";

	/**
	 * Spelled in Latin letters, unlike the escaped unit names; it is id 208.
	 */
	public static final String UNIT_MENSCHIKOV = "Menschikov";

	public static final String UNIT_KOROLYOV = "Korolyov";

	public static final String UNIT_PHILIP = "\u83f2\u529b\u666e";

	/**
	 * Image names are relative to /resSrc/images/, where loadImage looks them up.
	 */
	public static final String IMG_ARROWS = "Arrows.png";

	public static final String IMG_ASPHALT = "Asphalt.png";

	public static final String IMG_BACKGROUND = "Background_176x208.png";

	public static final String IMG_WINDOW_BG = "bgWindow.png";

	public static final String IMG_DAY_NIGHT = "day_night.png";

	public static final String IMG_DECOR = "Decor.png";

	public static final String IMG_DIRT = "Dirt.png";

	public static final String IMG_EXPLODE = "Explode.png";

	public static final String IMG_FACES = "faces.png";

	public static final String IMG_FENCE = "Fence.png";

	public static final String IMG_FENCE_BREAK = "Fence_break.png";

	public static final String IMG_FLOOR = "Floor.png";

	public static final String IMG_FOG = "Fog.png";

	public static final String IMG_GRASS = "Grass.png";

	public static final String IMG_SPLASH_LOGO = "HSLogo176x208_en.png";

	public static final String IMG_ITEMS = "Items.png";

	public static final String IMG_LOSE = "lose_176x208_en.png";

	public static final String IMG_MARKERS = "Markers.png";

	public static final String IMG_MENU = "Menu_en.png";

	public static final String IMG_NIGHT = "Night.png";

	public static final String IMG_PUBLISHER_LOGO = "logoMET.png";

	public static final String IMG_OBJECTS = "Objects.png";

	public static final String IMG_POINTER = "Pointer.png";

	public static final String IMG_POINTER_TILE = "PointerTile.png";

	public static final String IMG_RIVER = "River.png";

	public static final String IMG_ROAD = "Road.png";

	public static final String IMG_ROOF = "Roof.png";

	public static final String IMG_SHOOT_ANIM = "ShootAnim.png";

	public static final String IMG_TECHNICS = "Technics.png";

	public static final String IMG_UNIT_BOTTOM = "UnitBottom.png";

	public static final String IMG_UNIT_TOP = "UnitTop.png";

	public static final String IMG_WALL = "Wall.png";

	public static final String IMG_WEAPON = "Weapon.png";

	public static final String IMG_WIN = "win_176x208_en.png";

	public static final String IMG_WINDOW = "window.png";

	public static final String SOFT_RIGHT_CODE = "-7";

	public static final String SCREEN_HEIGHT_TEXT = "260";

	public static final String GROUND_ITEMS = "\u5730\u9762\u7269\u54c1";

	public static final String NOTHING = "\u4ec0\u4e48\u4e5f\u6ca1\u6709";

	public static final String INVENTORY = "\u6e05\u5355";

	public static final String KEY_MISSION = "\u91cd\u8981\u4efb\u52a1";

	public static final String SCREEN_WIDTH_TEXT = "240";

	public static final String SERVER_URL = "socket://203.0.113.10:8091";

	/**
	 * Sound names are relative to /resSrc/sounds/, and playSound and playMusic always play them
	 * with the audio/midi type.
	 */
	public static final String SND_ATTACK = "Attac.midi";

	public static final String SND_DEATH = "Death.midi";

	public static final String SND_DESTROY = "Destroy.midi";

	public static final String SND_FIRE = "Fire.midi";

	public static final String SND_GRENADE = "Granade.midi";

	public static final String SND_MENU = "Menu.midi";

	public static final String SND_POINTER_MOVE = "PointerMove.midi";

	public static final String SND_POINTER_SELECT = "PointerSelect.midi";

	public static final String SND_TEXT = "Text.midi";

	/**
	 * Returned by getHelpText for id 184.
	 */
	public static final String[] EMPTY_TEXT = { "" };

	/**
	 * Several CMD_ labels repeat the escape sequences of plain labels, such as CMD_ABOUT and
	 * ABOUT.
	 */
	public static final String CMD_ABOUT = "\u5173\u4e8e";

	public static final String CMD_AUTOSAVE = "\u81ea\u52a8\u4fdd\u5b58";

	public static final String AUTOSAVE = "\u81ea\u52a8\u4fdd\u5b58";

	public static final String CMD_BRIEFING = "\u7b80\u62a5";

	public static final String CMD_ACCEPT = "\u540c\u610f";

	public static final String CMD_BACK = "\u8fd4\u56de";

	public static final String CMD_CANCEL = "\u53d6\u6d88";

	public static final String CMD_CANCEL_2 = "\u53d6\u6d88";

	public static final String CMD_CREATE = "\u65b0\u5efa";

	public static final String CMD_DECLINE = "\u62d2\u7edd";

	public static final String CMD_JOIN = "\u53c2\u52a0";

	public static final String CMD_DROP = "\u4e22\u5f03";

	public static final String CMD_LAUNCH = "\u63a8\u51fa";

	public static final String CMD_SWITCH = "\u5207\u6362";

	public static final String CMD_JOIN_2 = "\u53c2\u52a0";

	public static final String CMD_LOAD = "\u8bfb\u53d6";

	public static final String CMD_LEAVE = "\u79bb\u5f00";

	public static final String CMD_MAP = "\u5730\u56fe";

	public static final String CMD_MENU = "\u83dc\u5355";

	public static final String CMD_CLOSE = "\u5173\u95ed";

	public static final String CMD_OK = "\u786e\u5b9a";

	public static final String CMD_SWITCH_BACK = "\u5207\u56de";

	public static final String CMD_SAVE = "\u4fdd\u5b58";

	public static final String CMD_SELECT = "\u9009\u62e9";

	public static final String CMD_START = "\u5f00\u59cb";

	public static final String CMD_PICK_UP = "\u62fe\u53d6";

	public static final String CMD_CHARACTER = "\u4eba\u7269";

	public static final String MISSION_MODE = "\u4efb\u52a1\u6a21\u5f0f";

	/**
	 * Returned for id 221; NIGHTFALL is returned for 222.
	 */
	public static final String[] DAWN = { "\u9ece\u660e" };

	public static final String[] DEMO_VERSION = { "\u6f14\u793a\u7248\u672c\u3002\u9700\u8981\u8db3\u591f\u5185", "\u5b58\u5b89\u88c5\u5b8c\u6574\u7248\u672c\u3002" };

	public static final String NEW_GAME_DIFFICULTY = "\u65b0\u6e38\u620f\u96be\u5ea6";

	public static final String EASY = "\u7b80\u5355";

	public static final String HARD = "\u56f0\u96be";

	public static final String NORMAL = "\u666e\u901a";

	/**
	 * Case label in getHelpText that returns VICTORY_TEXT; the two must change together.
	 */
	public static final int VICTORY_TEXT_ID = 186;

	/**
	 * Returned for id 186. Id 187 has no case, so it gets the fallback line.
	 */
	public static final String[] VICTORY_TEXT = { "\u53ef\u6015\u7684\u79d8\u5bc6\u6b66\u5668\u88ab\u6467\u6bc1",
			"\u4e86\uff0c\u654c\u4eba\u53d7\u5230\u4e86\u72e0\u72e0\u5730", "\u6253\u51fb\u3002", "\u4f60\u6210\u529f\u5730\u5b8c\u6210\u4e86\u4f7f\u547d\u3002",
			"\u5f53\u4f60\u56de\u5230\u7956\u56fd\u540e\uff0c\u4f60\u5c06", "\u6210\u4e3a\u5927\u5bb6\u5fc3\u4e2d\u7684\u82f1\u96c4\u3002", "\u80dc\u5229!" };

	public static final String ENEMY_TURN = "\u654c\u65b9\u56de\u5408";

	public static final String CANNOT_CREATE_GAME = "\u65e0\u6cd5\u521b\u5efa\u6e38\u620f";

	public static final String CANNOT_REGISTER = "\u65e0\u6cd5\u6ce8\u518c";

	public static final String WRONG_ACCOUNT = "\u9519\u8bef\u5e10\u53f7";

	/**
	 * Returned for id 223, the highest id getHelpText handles.
	 */
	public static final String[] NETWORK_ERROR = { "\u7f51\u7edc\u9519\u8bef", "\u8bf7\u68c0\u67e5\u60a8\u624b\u673a\u7684\u8bbe\u7f6e\u3002" };

	public static final String ACCOUNT_NOT_FOUND = "\u5e10\u53f7\u4e0d\u5b58\u5728";

	public static final String ILLEGAL_ARGUMENT = "\u975e\u6cd5\u53c2\u6570";

	public static final String[] ONLY_ALPHANUMERIC = { "\u4f60\u53ea\u80fd\u4f7f\u7528\u6570\u5b57\u6216\u8005\u82f1", "\u6587\u5b57\u6bcd\u3002" };

	public static final String GAME_OVER = "\u6e38\u620f\u7ed3\u675f";

	public static final String GAME_HELP_2 = "\u6e38\u620f\u5e2e\u52a9";

	public static final String[] OUT_OF_ACTION_POINTS = { "\u5df2\u8017\u5c3d", "\u884c\u52a8\u70b9\u6570" };

	public static final String KEY_HINT_DROP = "0 -\u4e22\u5f03\u9053\u5177";

	public static final String KEY_HINT_GROUND = "1 -\u5730\u9762\u9053\u5177";

	public static final String KEY_HINT_USE = "5 -\u4f7f\u7528";

	public static final String KEY_HINT_INVENTORY = "1 -\u6e05\u5355";

	public static final String KEY_HINT_PICK_UP = "5 -\u6361\u8d77";

	public static final String[] OUT_OF_SIGHT = { "\u4e0d\u5728\u653b\u51fb", "\u89c6\u91ce" };

	public static final String[] OUT_OF_RANGE = { "\u8d85\u51fa", "\u6b66\u5668\u5c04\u7a0b" };

	public static final String INSTRUCTIONS_2 = "\u8bf4\u660e";

	public static final String LOAD_SAVE_2 = "\u8bfb\u53d6\u5b58\u6863";

	public static final String LOGIN_2 = "\u767b\u9646";

	public static final String FAILED = "\u5931\u8d25";

	public static final String MAIN_MENU_2 = "\u4e3b\u83dc\u5355";

	public static final String MAP_HEIGHT = "\u5730\u56fe\u9ad8\u5ea6";

	public static final String MAP_NAME = "\u5730\u56fe\u540d\u79f0";

	public static final String MAP_WIDTH = "\u5730\u56fe\u5bbd\u5ea6";

	public static final String EXIT_GAME_2 = "\u9000\u51fa\u6e38\u620f";

	public static final String MUSIC = "\u97f3\u4e50";

	public static final String OK_2 = "\u786e\u5b9a";

	public static final String OBJECTIVE = "\u76ee\u7684";

	public static final String ONLINE_GAME_2 = "\u8054\u7ebf\u6e38\u620f";

	public static final String NAME_LABEL_2 = "\u540d\u79f0";

	public static final String LEVEL = "\u7b49\u7ea7";

	public static final String PLEASE_WAIT_2 = "\u8bf7\u7a0d\u5019";

	public static final String START_GAME_2 = "\u5f00\u59cb\u6e38\u620f";

	public static final String UNUSED = "\u672a\u4f7f\u7528";

	public static final String[] NIGHTFALL = { "\u591c\u5e55\u964d\u4e34" };

	public static final String OFF = "\u5173\u95ed";

	public static final String ON = "\u5f00\u542f";

	public static final String GAME_OPTIONS_2 = "\u6e38\u620f\u9009\u9879";

	public static final String CREATOR = "\u521b\u5efa\u8005";

	public static final String EXIT = "\u9000\u51fa";

	public static final String[] EXIT_TEXT = { "\u9000\u51fa" };

	public static final String LEVEL_2 = "\u7b49\u7ea7";

	public static final String REGISTER_2 = "\u6ce8\u518c";

	public static final String REPLAY_TURN = "\u91cd\u73a9\u672c\u56de\u5408";

	public static final String SAVE_PROGRESS_2 = "\u4fdd\u5b58\u8fdb\u5ea6";

	public static final String SUB_ID = "\u526fID";

	public static final String SKIP = "\u8df3\u8fc7";

	public static final String SOUND_EFFECTS = "\u97f3\u6548";

	public static final String RANKING_2 = "\u6392\u540d";

	public static final String TUTORIAL = "\u6307\u5bfc";

	/**
	 * Hint arrays are split into short elements in advance; getHelpText does not return them.
	 */
	public static final String[] HINT_END_TURN = { "\u4f60\u53ef\u4ee5\u9009\u62e9\u5176\u4ed6\u89d2\u8272\u8fdb",
			"\u884c\u6218\u6597\uff0c\u6216\u63090 \u6765\u7ed3\u675f", "\u672c\u56de\u5408\u3002" };

	public static final String[] HINT_INVENTORY = { "\u6309\uff03\u67e5\u770b\u6e05\u5355\u3002" };

	public static final String[] HINT_SEARCH_BODY = { "\u5f53\u4f60\u79fb\u52a8\u5230\u8eba\u7740\u7684\u4eba\u8eab", "\u8fb9\u65f6\u53ef\u4ee5\u8fdb\u884c\u641c\u7d22\u3002" };

	public static final String[] HINT_SELECT_SOLDIER = { "\u4f60\u53ef\u4ee5\u5728\u9009\u9879\uff0d\u5e2e\u52a9\u4e2d",
			"\u9009\u62e9\u662f\u5426\u5f00", "\u542f\u63d0\u793a\u3002",
			"\u9009\u62e9\u5173\u95ed\uff0c\u63d0\u793a\u4e0d\u51fa\u73b0",
			"\u5728\u4f60\u9762\u524d\u7684\u662f\u82f1\u52c7\u5584\u6218",
			"\u7684\u52c7\u58eb\u3002\u4f60\u60f3\u9009\u8c01\uff0c\u53ea",
			"\u8981\u5c06\u6307\u9488\u79fb\u5230\u4ed6\u9762\u524d\u6309", "5\u5c31\u884c\u4e86\u3002" };

	public static final String[] HINT_DEPLOY = { "\u88ab\u6311\u9009\u7684\u89d2\u5c06\u88ab\u9001\u5f80\u76ee",
			"\u7684\u5730\uff0c\u9009\u62e9\u4e00\u4e2a\u7a7a\u70b9\u6309",
			"5 \u6216\u8005\uff03\uff0c\u53ef\u4ee5\u663e\u793a\u6e05", "\u5355\u3002" };

	public static final String[] HINT_ATTACK = { "\u5c06\u6307\u9488\u79fb\u52a8\u5230\u88ab\u654c\u4eba\u5360",
			"\u9886\u7684\u70b9\u4e0a\uff0c\u5e76\u63095 \u53d1\u52a8", "\u653b\u51fb\u3002" };

	public static final String[] HINT_BACKPACK = { "\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709\u5c5e\u4e8e\u4ed6\u4eec", "\u81ea\u5df1\u7684\u80cc\u5305\uff0c\u8fd9\u4e9b\u80cc\u5305",
			"\u53ef\u5b58\u653e\u6b66\u5668\u548c\u9053\u5177\u3002\u80cc", "\u5305\u7684\u5bb9\u91cf\u53d6\u51b3\u4e8e\u89d2\u8272\u7684", "\u529b\u91cf\u3002",
			"\u63090 \u4e22\u5f03\u9053\u5177\uff0c\u63091 \u663e", "\u793a\u6563\u843d\u5728\u5730\u4e0a\u7684\u9053\u5177\u3002", "\u63095 \u53ef\u4ee5\u9009\u62e9\u9053\u5177\u3002" };

	public static final String[] HINT_GROUND = { "\u63095 \u6361\u8d77\u5730\u4e0a\u7684\u9053\u5177\u3002",
			"\u63091 \u8fd4\u56de\u80cc\u5305\u3002" };

	public static final String[] HINT_STATUS = { "\u63095 \u67e5\u770b\u4eba\u7269\u72b6\u6001\u3002",
			"\u6309\uff03\u67e5\u770b\u5730\u56fe\u754c\u9762\u3002" };

	public static final String[] HINT_RAISE_STATS = { "\u63091 \u63d0\u5347\u529b\u91cf\u3002", "\u63093 \u63d0\u5347\u7075\u5de7\u3002" };

	public static final String[] HINT_ROUTE = { "\u53c2\u8003\u8def\u7ebf\u5c06\u663e\u793a\u5728\u6e38\u620f", "\u5c4f\u5e55\u4e0a\u3002",
			"\u63095 \u9009\u53d6\u8def\u7ebf\u3002", "\u6216\u8005",
			"\u5c06\u6307\u9488\u79fb\u52a8\u5230\u88ab\u654c\u4eba\u5360",
			"\u9886\u7684\u70b9\u4e0a\uff0c\u5e76\u63095 \u53d1\u52a8", "\u653b\u51fb\u3002" };

	public static final String[] HINT_SKIP_ENEMY_TURN = { "\u5982\u679c\u4f60\u4e0d\u60f3\u7b49\u654c\u4eba\u5168\u90e8",
			"\u884c\u52a8\u5b8c\u6bd5\uff0c\u53ef\u4ee5\u6309\uff03\u8df3",
			"\u8fc7\u654c\u4eba\u7684\u884c\u52a8\u56de\u5408\u3002" };

	public static final String[] HINT_ENEMY_SPOTTED = { "\u4f60\u53d1\u73b0\u4e86\u654c\u4eba\u3002",
			"\u6309\uff03\u53ef\u4ee5\u9009\u62e9\u6b66\u5668\u3002" };

	public static final String VIBRATION = "\u9707\u52a8";

	public static final String WAITING_FOR_RESULT = "\u7b49\u5f85\u7ed3\u679c";

	public static final String VICTORY = "\u80dc\u5229";

	public static final String ACTION_POINTS = "\u884c\u52a8\u70b9\u6570";

	public static final String AGILITY = "\u654f\u6377";

	public static final String EXPERIENCE = "\u7ecf\u9a8c";

	public static final String HEALTH = "\u751f\u547d";

	public static final String RANGE = "\u5c04\u7a0b";

	public static final String STRENGTH = "\u529b\u91cf";

	/**
	 * Same text that saveOptions writes for a set flag and that loadOptions compares against,
	 * though both use their own literal rather than this constant.
	 */
	public static final String TRUE_TEXT = "true";

	public static final String TRUE_TEXT_2 = "true";

	public static final String ACCURACY = "\u547d\u4e2d\u7387";

	/**
	 * Weapon names are getItemName ids 141 to 151; GBT-40 is 148 and FG-42 is 149.
	 */
	public static final String WEAPON_GBT40 = "GBT-40";

	public static final String DAMAGE = "\u4f24\u5bb3";

	public static final String WEAPON_FG42 = "FG-42";

	public static final String ACTION_POINTS_2 = "\u884c\u52a8\u70b9\u6570";

	public static final String WEAPON_GRENADE = "\u624b\u96f7";

	public static final String WEAPON_KNIFE = "\u5315\u9996";

	public static final String WEAPON_SNIPER_RIFLE = "\u72d9\u51fb\u6b65\u67aa";

	public static final String WEAPON_MP43 = "MP-43";

	public static final String WEAPON_PARABELLUM = "\u5e15\u6c0f\u624b\u67aa";

	public static final String WEAPON_PPD34 = "PPD-34";

	public static final String RANGE_2 = "\u5c04\u7a0b";

	public static final String WEAPON_BAZOOKA = "\u706b\u7bad\u7b52";

	public static final String WEAPON_REVOLVER = "\u5de6\u8f6e\u624b\u67aa";

	public static final String WEAPON_PISTOL = "\u624b\u67aa";

	protected void startApp()
			throws MIDletStateChangeException {
		// firstStart is static, so GameCanvas is built only once. Later startApp calls are resumes
		// after pauseApp.
		if (firstStart) {
			// The canvas receives this MIDlet, and its game object is what pauseApp and
			// processInput later reach through engine.game.
			engine = new GameCanvas(this);
			// Set after construction, so if the GameCanvas constructor throws, firstStart stays
			// true.
			firstStart = false;
		} else {
			try {
				// Restarts the music stopped in pauseApp. A null or closed player just lands in
				// the catch.
				currentPlayer.start();
			} catch (Exception ex) {
				/*ignore*/
				}
			}
	}

	protected void pauseApp() {
		try {
			// currentPlayer may be null here; the resulting exception is ignored.
			currentPlayer.stop();
		} catch (Exception e1) {
			/*ignore*/
		}
		// Only for action values 6, 1 and 2 is openFromGame(true) called on pause; other states
		// are left as they are.
		if (engine.game.action == 6 || engine.game.action == 1
				|| engine.game.action == 2) {
			// Example: with action 1, openFromGame(true) runs; with action 0, nothing is opened.
			engine.game.openFromGame(true);
		}
	}

	/**
	 * Empty, so destroying the MIDlet neither saves anything nor stops the music here.
	 */
	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public Main() {
		// Assigned before the canvas is built.
		midlet = this;
		// Built in the constructor, so it exists before startApp; engine is created only in the
		// first startApp.
		gameCanvas = new SmsSenderCanvas(this, "SMS_PAY_CODE_PLACEHOLDER", "555010");
	}

	public void enterGame(int mode) {
		Display d = Display.getDisplay(this);
		// Remembered so processInput can put this screen back after gameCanvas finishes.
		previousDisplayable = d.getCurrent();
		this.mode = mode;
		// busy stays true from here until processInput completes.
		busy = true;
		// The state is reset to 0 and the animation started before the canvas becomes current, so
		// it appears in that state.
		gameCanvas.setState((byte) 0);
		gameCanvas.startAnimation();

		// Switched last, so the canvas is already animating when it appears.
		d.setCurrent(gameCanvas);
	}

	public void processInput() {
		// Actions 1 and 3 take the same path, and action 2 acts only in mode 1. Any other action
		// only stops the animation and restores the screen.
		if (gameCanvas.action == 3 || gameCanvas.action == 1) {
			if (mode == 0) {
				// Refills the current level's health to its maximum before the key press.
				engine.game.game.currentLevel.health = engine.game.game.currentLevel.maxHealth;
				// 42 is Canvas.KEY_STAR, passed to the engine as a key press after the pointer is
				// restored.
				engine.keyPressed(42);
				}
			else if (mode == 1) {
				// move the unlocked campaign point on to the next chapter
				switch (GameCanvas.TARGET_ROOM) {
				// 155, 161 and 165 are brief ids in getHelpText. 999 has no case there, so it maps
				// to the fallback text. Any other value is left unchanged before being saved.
				case 155:
					GameCanvas.TARGET_ROOM = 161; break;
				case 161:
					GameCanvas.TARGET_ROOM = 165; break;
				case 165:
					GameCanvas.TARGET_ROOM = 999; break;
				}
				// Example: TARGET_ROOM 155 becomes 161 and is written as record 5 of SHUserInfo.
				saveUserInfo();
			}
		} else if (gameCanvas.action == 2 && mode == 1) {
			// 153 is the id getHelpText maps to MISSION1_BRIEF.
			engine.game.game.totalPieces = 153;
			// resetLevel runs after totalPieces is set, and then menu 15 is opened with a null
			// argument.
			engine.resetLevel();
			engine.game.openMenu(15, null);
		}

		// Reached whatever the action, so the animation always stops before the screen changes
		// back.
		gameCanvas.stopAnimation();

		busy = false;
		// Puts back the screen that enterGame saved, after busy is cleared.
		Display.getDisplay(this).setCurrent(previousDisplayable);
	}

	/**
	 * Empty body; a call has no effect.
	 */
	public static void doNothing() {
	}

	/**
	 * Ids 141 to 151 are weapons, 196 to 203 are items, and 204 to 214 are unit names.
	 */
	public static String getItemName(int id) {
		// Ids outside 141 to 151 and 196 to 214, such as 152 to 195, fall through to the label
		// after the switch.
		switch (id) {
			case 141:
				return WEAPON_KNIFE;
			case 142:
				return WEAPON_PISTOL;
			case 143:
				return WEAPON_PARABELLUM;
			case 144:
				return WEAPON_REVOLVER;
			case 145:
				return WEAPON_PPD34;
			case 146:
				return WEAPON_BAZOOKA;
			case 147:
				return WEAPON_SNIPER_RIFLE;
			case 148:
				return WEAPON_GBT40;
			case 149:
				return WEAPON_FG42;
			case 150:
				return WEAPON_GRENADE;
			case 151:
				return WEAPON_MP43;
			// Ids 196 to 199 return four constants with the same text, so callers get equal names
			// for these ids.
			case 196:
				return EXPLOSIVES;
			case 197:
				return EXPLOSIVES_2;
			case 198:
				return EXPLOSIVES_3;
			case 199:
				return EXPLOSIVES_4;
			case 200:
				return SKETCH;
			case 201:
				return EQUIPMENT;
			case 202:
				return MEDKIT;
			case 203:
				return BOMB;
			case 204:
				return UNIT_WOLF;
			case 205:
				return UNIT_VIYOK;
			case 206:
				return UNIT_KALININ;
			case 207:
				return UNIT_SANS;
			case 208:
				return UNIT_MENSCHIKOV;
			case 209:
				return UNIT_KOROLYOV;
			case 210:
				return UNIT_PHILIP;
			case 211:
				return UNIT_KABASKIY;
			case 212:
				return UNIT_MIULAN;
			case 213:
				return UNIT_POPAI;
			case 214:
				return UNIT_MANTIK;
		}
		// Unknown ids give a label containing the id instead of null, so callers always get a
		// string.
		return "没" + id;
	}

	public static String[] getHelpText(int id) {

		// Built for every call but returned only for ids with no case, such as 187. The caller
		// always gets a non-null array.
		String fallback[] = { "第" + id + "行没有" };
		// Each case returns the shared static array, so a caller that changes an element changes
		// it for every later call.
		switch (id) {
				// From 152 to 183, even ids return a mission title and the following odd id
				// returns its brief.
				case 152:
					return MISSION1_TITLE;
				case 153:
					return MISSION1_BRIEF;
				case 154:
				return MISSION2_TITLE;
				case 155: 
					return MISSION2_BRIEF;
				case 156: 
					return MISSION3_TITLE;
				case 157: 
					return MISSION3_BRIEF;
				case 158:
					return MISSION4_TITLE;
				case 159: 
					return MISSION4_BRIEF;
				case 160: 
					return MISSION5_TITLE;
				case 161: 
					return MISSION5_BRIEF;
				case 162: 
					return MISSION6_TITLE;
				case 163: 
					return MISSION6_BRIEF;
				case 164:
					return MISSION7_TITLE;
				case 165: 
					return MISSION7_BRIEF;
				case 166: 
					return MISSION8_TITLE;
				case 167: 
					return MISSION8_BRIEF;
				case 168: 
					return MISSION9_TITLE;
				case 169: 
					return MISSION9_BRIEF;
				case 170: 
					return MISSION10_TITLE;
				case 171: 
					return MISSION10_BRIEF;
				case 172: 
					return MISSION11_TITLE;
				case 173: 
					return MISSION11_BRIEF;
				case 174: 
					return MISSION12_TITLE;
				case 175: 
					return MISSION12_BRIEF;
				case 176:
					return MISSION13_TITLE;
				case 177:
					return MISSION13_BRIEF;
				case 178:
					return MISSION14_TITLE;
				case 179:
					return MISSION14_BRIEF;
				case 180:
					return MISSION15_TITLE;
				case 181:
					return MISSION15_BRIEF;
				case 182:
					return MISSION16_TITLE;
				case 183:
					return MISSION16_BRIEF;
				// Ids 184 and 185 are single-element texts between the mission briefs and
				// VICTORY_TEXT.
				case 184:
					return EMPTY_TEXT;
				case 185:
					return EXIT_TEXT;
				// Must stay equal to VICTORY_TEXT_ID.
				case 186: {
					return VICTORY_TEXT;
				}
				case 188: {
					return NEAR_TANK_OR_AIRFIELD;
				}
				case 189: {
					return PLANT_ON_BRIDGE;
				}
				case 190: {
					return PLANT_IN_LAB;
				}
				case 191: {
					return PLANT_NEAR_AIRFIELD;
				}
				case 192: {
					return MISSION_GOAL_A;
				}
				case 193: {
					return MISSION_GOAL_B;
				}
				case 194: {
					return RAISE_LIFE;
				}
				case 195: {
					return MISSION_GOAL_C;
				}
				// Ids 196 to 214 belong to getItemName and have no case here, so they get the
				// fallback.
				case 215: {
					return KEY_UNIT_LOST;
				}
				case 216: {
					return TIME_OUT;
				}
				// Must stay equal to TOO_MANY_DEAD_ID.
				case 217: {
					return TOO_MANY_DEAD;
				}
				case 218: {
					return ARSENAL_REACHED;
				}
				case 219: {
					return STATUS_KEYS;
				}
				case 220: {
					return BACKPACK_FULL;
				}
				case 221: {
					return DAWN;
				}
				case 222: {
					return NIGHTFALL;
				}
				case 223: {
					return NETWORK_ERROR;
				}
				// Example: id 10 returns a one-element array whose line is built from 10.
				default: {
					return fallback;
				}
			}
	}

	/**
	 * Returns the same array it is given, not a copy.
	 */
	public static String[] identityLines(String[] lines) {
		return lines;
	}

}
