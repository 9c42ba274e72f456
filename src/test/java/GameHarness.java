import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts HostGame once per JVM in MicroEmulator's headless host and feeds it keys through the
 * canvas. The system class loader lets the tests read the game's static state, and the memory
 * record store makes every start a first run, unless records are handed to the start.
 */
class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	private static boolean started;

	/** Starts the game once, with these records already in its save store. */
	static synchronized void start(byte[]... records) {
		if (!started) {
			started = true;
			Thread host = new Thread(() -> launch(records));
			host.setDaemon(true);
			host.start();
		}
		waitFor("the MIDlet to start", () -> HostGame.gameCanvas != null && HostGame.running);
	}

	/** Headless.main's steps, with the records stored between the set-up and the MIDlet's start. */
	private static void launch(byte[][] records) {
		try {
			java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common emulator = (Common) field.get(new Headless());
			emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "HostGame")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			for (byte[] record : records) {
				RecordStore.openRecordStore("SYY2_Score", true).addRecord(record, 0, record.length);
			}
			emulator.initMIDlet(true);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/**
	 * The first run as a player makes it: English, sound on, the title screen, then the main menu.
	 */
	static void toMainMenu() {
		start();
		waitForScreen(24);
		resumeIfPaused();
		press(FIRE);
		waitForScreen(26);
		resumeIfPaused();
		press(FIRE);
		waitForScreen(4);
		press(FIRE);
		waitForScreen(5);
	}

	/**
	 * The host may show the canvas once more after the start, late on a busy machine; showNotify
	 * then pauses the game, and fire resumes it.
	 */
	static void resumeIfPaused() {
		while (GameCanvas.paused) {
			press(FIRE);
		}
	}

	private static final int[] DIRECTIONS = { UP, RIGHT, DOWN, LEFT };

	/** Turns the player to a direction: 0 up, 1 right, 2 down, 3 left. */
	static void face(int dir) {
		if (GameCanvas.pieceDir[0] != dir) {
			press(DIRECTIONS[dir]);
			idle();
		}
	}

	/**
	 * Steps the player one cell a letter (U, R, D, L), turning first where it faces elsewhere,
	 * and pages through the hints it meets.
	 */
	static void walk(String steps) {
		for (char step : steps.toCharArray()) {
			int dir = "URDL".indexOf(step);
			face(dir);
			press(DIRECTIONS[dir]);
			idle();
			closeTextPanel();
		}
	}

	/** Pages through an open text panel until it has left. */
	static void closeTextPanel() {
		while ((GameCanvas.screenState == 1 || GameCanvas.screenState == 9) && panel("panelType") == 6) {
			press(FIRE);
			sleep(100);
		}
	}

	/** Types digits on the keypad. */
	static void type(int... digits) {
		for (int digit : digits) {
			press('0' + digit);
		}
	}

	/** Jumps ahead and waits until the player and the chain are still again. */
	static void jump() {
		press(FIRE);
		idle();
	}

	/** Waits until no piece slides or jumps and the chain has caught up. */
	static void idle() {
		waitFor("the pieces to settle", () -> {
			for (int i = 0; i < 4; i++) {
				if (GameCanvas.pieceMoving[i] != 0 || (i == 0 || GameCanvas.pieceState[i] != -1) && (GameCanvas.pieceCol[i] != GameCanvas.targetCol[i] || GameCanvas.pieceRow[i] != GameCanvas.targetRow[i])) {
					return false;
				}
			}
			return GameCanvas.chainState == 0 && GameCanvas.pieceState[0] != 3 || GameCanvas.screenState != 1 && GameCanvas.screenState != 9;
		});
		sleep(200);
	}

	/** Reads panel slot 0 of one of the game's private panel arrays. */
	static int panel(String name) {
		return ((int[]) field(name))[0];
	}

	/** Reads one of the game's private statics. */
	static Object field(String name) {
		try {
			java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void waitForScreen(int screen) {
		waitFor("screen " + screen + " (now " + GameCanvas.screenState + ")", () -> GameCanvas.screenState == screen);
		// changeScreen clears the keys after it sets the screen, and sets frameCounter to 0: two
		// changes of the counter make sure a frame began after it was done.
		for (int i = 0; i < 2; i++) {
			int frame = GameCanvas.frameCounter;
			waitFor("a frame on screen " + screen, () -> GameCanvas.frameCounter != frame);
		}
	}

	/**
	 * Holds the key until the game's next frame has read it: every release clears all pending
	 * presses, so a press released before that frame would be lost.
	 */
	static void press(int keyCode) {
		int frame = GameCanvas.frameCounter;
		HostGame.gameCanvas.keyPressed(keyCode);
		waitFor("key " + keyCode + " to be read", () -> GameCanvas.frameCounter != frame && !pending());
		if (keyCode >= '0' && keyCode <= '9') {
			// The key sequences read the digit after the key update, outside its lock, so a digit
			// is held until that frame is over.
			int read = GameCanvas.frameCounter;
			waitFor("the digit's frame to end", () -> GameCanvas.frameCounter != read);
		}
		HostGame.gameCanvas.keyReleased(keyCode);
		waitFor("the release to be read", () -> !GameCanvasBase.keyUpFlag[0]);
		// The frame that read the release ends once the next one begins.
		int released = GameCanvas.frameCounter;
		waitFor("the frame to end", () -> GameCanvas.frameCounter != released);
	}

	private static boolean pending() {
		synchronized (HostGame.gameCanvas) {
			for (boolean flag : GameCanvasBase.keyPressedFlag) {
				if (flag) {
					return true;
				}
			}
			return false;
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}
}
