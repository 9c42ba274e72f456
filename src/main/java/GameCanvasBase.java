/*
 * Base canvas shared by the game's screens. It turns key events into per-frame key states, loads
 * resources out of packed files, and draws image cells and wrapped text. Key events on the event
 * thread only set keyPressedFlag and keyUpFlag under the canvas lock. updateAllKeyStates turns
 * those flags into held, just-pressed and repeat states and then clears them. Each resource is
 * located through resourceTable; loadResourcePack reads its whole pack into the one shared
 * resourceBuffer, and readResource, loadImage and readStringTable cut it out from there.
 * initResources must run before any resource is read, because it allocates that buffer.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

abstract class GameCanvasBase extends FullCanvas {

	public static int screenWidth;

	public static int screenHeight;

	private static int translateX;

	private static int translateY;

	public static Random random;

	public static boolean dirtyFlag;

	public static Vector textLines;

	public static int textLineIndex;

	public static Font textFont;

	public static int textHeight;

	/**
	 * modeZero to modeFive hold the constants 0 to 5, set in the static block.
	 */
	public static int modeZero;

	public static int modeOne;

	public static int modeTwo;

	public static int modeThree;

	public static int modeFour;

	public static int modeFive;

	/**
	 * Every key array has 17 slots. keyPressed maps the up, right, down and left directions to
	 * slots 0 to 3 and fire to slot 4. Digits 1 to 9 go to slots 7 to 15, and 0 goes to slot 16.
	 */
	public static boolean[] keyPressedFlag;

	/**
	 * clearKeyFlags sets this for every slot on any press or release; updateKeyState reads it as
	 * the end of a hold.
	 */
	public static boolean[] keyUpFlag;

	public static boolean[] keyJustPressed;

	public static boolean[] keyHeld;

	public static boolean[] keyIsDown;

	public static boolean[] keyTriggered;

	public static boolean[] keyRepeatStarted;

	public static int[] keyHoldCounter;

	/**
	 * Holds 0 to 9 while a digit key is the latest press, otherwise -1.
	 */
	public static int lastDigit;

	public static int lastKeyCode;

	public static String pendingMessage;

	public static String[] stringTable;

	public static boolean anyKeyPressed;

	public static boolean anyKeyHeld;

	public static boolean anyKeyTriggered;

	public static byte[] resourceBuffer;

	/**
	 * The number of the pack now in resourceBuffer, or -1 after initResources.
	 */
	public static int loadedPackId;

	private static RecordStore recordStore;

	public static String errorLog;

	public static boolean diagonalKey;

	private static int stage;

	// Triples of (pack number, offset in pack, length) per resource
	public static final short[] resourceTable;

	// Total byte size of each pack file
	public static final short[] resourceSizes;

	static {
		GameCanvasBase.translateX = 0;
		GameCanvasBase.translateY = 0;
		GameCanvasBase.random = new Random();
		GameCanvasBase.dirtyFlag = false;
		GameCanvasBase.modeZero = 0;
		GameCanvasBase.modeOne = 1;
		GameCanvasBase.modeTwo = 2;
		GameCanvasBase.modeThree = 3;
		GameCanvasBase.modeFour = 4;
		GameCanvasBase.modeFive = 5;
		GameCanvasBase.keyPressedFlag = new boolean[17];
		GameCanvasBase.keyUpFlag = new boolean[17];
		GameCanvasBase.keyJustPressed = new boolean[17];
		GameCanvasBase.keyHeld = new boolean[17];
		GameCanvasBase.keyIsDown = new boolean[17];
		GameCanvasBase.keyTriggered = new boolean[17];
		GameCanvasBase.keyRepeatStarted = new boolean[17];
		GameCanvasBase.keyHoldCounter = new int[17];
		GameCanvasBase.lastKeyCode = 0;
		GameCanvasBase.pendingMessage = null;
		GameCanvasBase.stringTable = null;
		GameCanvasBase.anyKeyPressed = false;
		GameCanvasBase.anyKeyHeld = false;
		GameCanvasBase.anyKeyTriggered = false;
		GameCanvasBase.recordStore = null;
		GameCanvasBase.errorLog = null;
		GameCanvasBase.diagonalKey = false;
		GameCanvasBase.stage = 0;
		resourceTable = new short[] { 0, 0, 950, 0, 950, 1088, 0, 2038, 1021, 0, 3059, 743, 1, 0, 1012, 1, 1012, 1012,
				1, 2024, 1012, 1, 3036, 1012, 1, 4048, 131, 2, 0, 815, 2, 815, 569, 2, 1384, 218, 2, 1602, 223, 2,
				1825, 182, 2, 2007, 178, 2, 2185, 163, 2, 2348, 162, 2, 2510, 220, 2, 2730, 659, 3, 0, 211, 3, 211, 178,
				4, 0, 169, 5, 0, 4780, 6, 0, 308, 6, 308, 354, 6, 662, 308, 6, 970, 834, 6, 1804, 130, 6, 1934, 114, 6,
				2048, 182, 6, 2230, 130, 6, 2360, 130, 6, 2490, 100, 6, 2590, 130, 6, 2720, 100, 6, 2820, 130, 6, 2950,
				130, 6, 3080, 178, 6, 3258, 182, 6, 3440, 100, 6, 3540, 202, 6, 3742, 130, 6, 3872, 164, 6, 4036, 130, 6,
				4166, 162, 6, 4328, 130, 6, 4458, 130, 6, 4588, 244, 6, 4832, 178, 6, 5010, 130, 6, 5140, 130, 6, 5270,
				164, 6, 5434, 130, 6, 5564, 178, 6, 5742, 114, 6, 5856, 130, 6, 5986, 130, 6, 6116, 130, 6, 6246, 202,
				6, 6448, 130, 6, 6578, 244, 6, 6822, 130, 6, 6952, 354, 7, 0, 111, 7, 111, 160, 7, 271, 54, 7, 325, 32,
				7, 357, 55, 7, 412, 23, 7, 435, 19, 7, 454, 27, 7, 481, 27, 7, 508, 27, 7, 535, 27, 8, 0, 510, 8, 510,
				1745, 8, 2255, 2044, 8, 4299, 1870, 8, 6169, 2057, 8, 8226, 1916, 8, 10142, 1961, 8, 12103, 1008, 8,
				13111, 1338, 8, 14449, 1160, 8, 15609, 1210, 8, 16819, 1202, 8, 18021, 1148 };
		resourceSizes = new short[] { 3802, 4179, 3389, 389, 169, 4780, 7306, 562, 19169 };
	}

	/**
	 * The old table is unreferenced before the new one is read from resource 75 plus the stage.
	 */
	public void setStage(final int stage) {
		GameCanvasBase.stage = stage;
		GameCanvasBase.stringTable = null;
		GameCanvasBase.stringTable = this.readStringTable(75 + GameCanvasBase.stage);
	}

	public void initResources() {
		GameCanvasBase.lastDigit = -1;
		// 19169 bytes is the largest entry in resourceSizes (pack 8), so any pack fits in this
		// buffer.
		GameCanvasBase.resourceBuffer = new byte[19169];
		GameCanvasBase.stringTable = this.readStringTable(75 + 5 * GameCanvasBase.stage);
		// -1 matches no pack, so the first loadResourcePack call always reads from file.
		GameCanvasBase.loadedPackId = -1;
		this.enableBacklight();
	}

	// Advances the per-frame state of one key, with auto-repeat after 6 frames, then every 3
	private void updateKeyState(final int slot) {
		// A release, or any press through clearKeyFlags, ends the hold. A press in the same frame
		// sets keyHeld again below, so only the newly pressed key stays held.
		if (GameCanvasBase.keyUpFlag[slot]) {
			GameCanvasBase.keyIsDown[slot] = true;
			GameCanvasBase.keyHeld[slot] = false;
		} else {
			GameCanvasBase.keyIsDown[slot] = false;
		}
		// Trace for a key pressed and then held: on the press frame it triggers at once. The
		// counter then climbs from 1 to 6 and the key triggers again, and after that every third
		// frame. Triggers therefore fall on frames 0, 6, 9, 12 and so on.
		if (GameCanvasBase.keyPressedFlag[slot]) {
			GameCanvasBase.keyJustPressed[slot] = true;
			GameCanvasBase.keyHeld[slot] = true;
			GameCanvasBase.anyKeyPressed = true;
		} else {
			GameCanvasBase.keyJustPressed[slot] = false;
		}
		if (GameCanvasBase.keyHeld[slot]) {
			++GameCanvasBase.keyHoldCounter[slot];
			GameCanvasBase.anyKeyHeld = true;
			if (!GameCanvasBase.keyRepeatStarted[slot]) {
				if (GameCanvasBase.keyHoldCounter[slot] >= 6) {
					GameCanvasBase.keyTriggered[slot] = true;
					GameCanvasBase.keyHoldCounter[slot] = 0;
					GameCanvasBase.keyRepeatStarted[slot] = true;
				} else {
					GameCanvasBase.keyTriggered[slot] = false;
				}
			} else if (GameCanvasBase.keyHoldCounter[slot] >= 3) {
				GameCanvasBase.keyTriggered[slot] = true;
				GameCanvasBase.keyHoldCounter[slot] = 0;
			} else {
				GameCanvasBase.keyTriggered[slot] = false;
			}
		} else {
			GameCanvasBase.keyTriggered[slot] = false;
			GameCanvasBase.keyHoldCounter[slot] = 0;
			GameCanvasBase.keyRepeatStarted[slot] = false;
		}
		// A fresh press overrides the repeat logic above. It always triggers and restarts the
		// six-frame wait.
		if (GameCanvasBase.keyJustPressed[slot]) {
			GameCanvasBase.keyTriggered[slot] = true;
			GameCanvasBase.keyHoldCounter[slot] = 0;
			GameCanvasBase.keyRepeatStarted[slot] = false;
		}
		// The event flags are consumed here, so each press or release is seen by one update.
		GameCanvasBase.keyPressedFlag[slot] = false;
		GameCanvasBase.keyUpFlag[slot] = false;
		if (GameCanvasBase.keyTriggered[slot]) {
			GameCanvasBase.anyKeyTriggered = true;
		}
	}

	/**
	 * Clears both the pending events and the derived state of one slot, so a held key stops
	 * repeating until it is pressed again.
	 */
	public void resetKeyState(final int slot) {
		GameCanvasBase.keyPressedFlag[slot] = false;
		GameCanvasBase.keyUpFlag[slot] = false;
		GameCanvasBase.keyJustPressed[slot] = false;
		GameCanvasBase.keyHeld[slot] = false;
		GameCanvasBase.keyIsDown[slot] = false;
		GameCanvasBase.keyTriggered[slot] = false;
		GameCanvasBase.keyRepeatStarted[slot] = false;
		GameCanvasBase.keyHoldCounter[slot] = 0;
	}

	public void resetAllKeys() {
		for (int i = 0; i < 17; ++i) {
			this.resetKeyState(i);
		}
	}

	/**
	 * The any-key summaries are cleared first, and any slot that is pressed, held or triggered
	 * this frame sets them again. The per-slot pass holds the canvas lock, so a key event cannot
	 * change the flags in the middle of the pass.
	 */
	protected void updateAllKeyStates() {
		GameCanvasBase.anyKeyPressed = false;
		GameCanvasBase.anyKeyHeld = false;
		GameCanvasBase.anyKeyTriggered = false;
		synchronized (this) {
			for (int i = 0; i < 17; ++i) {
				this.updateKeyState(i);
			}
		}
	}

	/**
	 * Every earlier press is released first, so only one key is held at a time. Digits 2, 4, 6 and
	 * 8 also set the matching direction slot, and 1 also sets fire. For example, KEY_NUM4 sets
	 * slot 10 and slot 3 (left). Codes -5, -6 and -7 set slots 4, 5 and 6. Any other code falls
	 * back to getGameAction, and an exception from it for an unknown code is ignored.
	 */
	public void keyPressed(final int keyCode) {
		synchronized (this) {
			clearKeyFlags();
			GameCanvasBase.lastKeyCode = keyCode;
			GameCanvasBase.lastDigit = -1;
			if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
				GameCanvasBase.lastDigit = keyCode - Canvas.KEY_NUM0;
			}
			switch (keyCode) {
				case Canvas.KEY_NUM1: {
					GameCanvasBase.keyPressedFlag[7] = true;
					GameCanvasBase.keyPressedFlag[4] = true;
					break;
				}
				case Canvas.KEY_NUM4: {
					GameCanvasBase.keyPressedFlag[10] = true;
					GameCanvasBase.keyPressedFlag[3] = true;
					break;
				}
				case Canvas.KEY_NUM6: {
					GameCanvasBase.keyPressedFlag[12] = true;
					GameCanvasBase.keyPressedFlag[1] = true;
					break;
				}
				case Canvas.KEY_NUM7: {
					GameCanvasBase.keyPressedFlag[13] = true;
					break;
				}
				case Canvas.KEY_NUM8: {
					GameCanvasBase.keyPressedFlag[14] = true;
					GameCanvasBase.keyPressedFlag[2] = true;
					break;
				}
				case Canvas.KEY_NUM9: {
					GameCanvasBase.keyPressedFlag[15] = true;
					break;
				}
				case Canvas.KEY_NUM2: {
					GameCanvasBase.keyPressedFlag[8] = true;
					GameCanvasBase.keyPressedFlag[0] = true;
					break;
				}
				case Canvas.KEY_NUM3: {
					GameCanvasBase.keyPressedFlag[9] = true;
					break;
				}
				case Canvas.KEY_NUM0: {
					GameCanvasBase.keyPressedFlag[16] = true;
					break;
				}
				case Canvas.KEY_NUM5: {
					GameCanvasBase.keyPressedFlag[11] = true;
					break;
				}
				case -6: {
					GameCanvasBase.keyPressedFlag[5] = true;
					break;
				}
				case -5: {
					GameCanvasBase.keyPressedFlag[4] = true;
					break;
				}
				case -7: {
					GameCanvasBase.keyPressedFlag[6] = true;
					break;
				}
				default: {
					// diagonalKey is set only for the UP and DOWN game actions, and is cleared for
					// every other code that reaches this fallback.
					GameCanvasBase.diagonalKey = false;
					try {
						switch (this.getGameAction(keyCode)) {
							case Canvas.LEFT: {
								GameCanvasBase.keyPressedFlag[3] = true;
								break;
							}
							case Canvas.FIRE: {
								GameCanvasBase.keyPressedFlag[4] = true;
								break;
							}
							case Canvas.DOWN: {
								GameCanvasBase.diagonalKey = true;
								GameCanvasBase.keyPressedFlag[2] = true;
								break;
							}
							case Canvas.UP: {
								GameCanvasBase.diagonalKey = true;
								GameCanvasBase.keyPressedFlag[0] = true;
								break;
							}
							case Canvas.RIGHT: {
								GameCanvasBase.keyPressedFlag[1] = true;
								break;
							}
						}
					} catch (Exception ex) {
					}
					break;
				}
			}
		}
	}

	/**
	 * Clears pending presses and marks every slot released, so after keyPressed sets the new key
	 * only that key survives the next update. Both callers hold the canvas lock around this call.
	 */
	public static void clearKeyFlags() {
		for (int i = 0; i < 17; ++i) {
			GameCanvasBase.keyPressedFlag[i] = false;
			GameCanvasBase.keyUpFlag[i] = true;
		}
	}

	public void keyReleased(final int keyCode) {
		// The released code is not checked, so any release ends every hold. Takes the lock of the
		// key update, so the update cannot clear the release before it has read it.
		synchronized (this) {
			clearKeyFlags();
			GameCanvasBase.lastDigit = -1;
		}
	}

	/**
	 * The resource holds a big-endian int count followed by that many DataInputStream UTF strings,
	 * each a two-byte length and then modified UTF-8. Errors are printed and swallowed. If reading
	 * fails before the array exists the result is null; otherwise any entries not yet read stay
	 * null.
	 */
	public String[] readStringTable(final int resourceId) {
		String[] array = null;
		try {
			final byte[] readResource = this.readResource(resourceId);
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readResource);
			final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			final int count = dataInputStream.readInt();
			array = new String[count];
			for (int i = 0; i < count; ++i) {
				final String utf = dataInputStream.readUTF();
				if (utf != null) {
					array[i] = utf;
				}
			}
			dataInputStream.close();
			byteArrayInputStream.close();
		} catch (IOException ex) {
			System.out.println("IO during ReadUTFStrings: " + ex.toString());
		} catch (Exception ex2) {
			System.out.println("Exception during ReadUTFStrings: " + ex2.toString());
		}
		return array;
	}

	/**
	 * A resource that fills its whole pack is created straight from the pack file by path; any
	 * other is decoded from resourceBuffer once its pack is loaded. For example, resource 21 is
	 * (4, 0, 169) and pack 4 is 169 bytes, so it comes from /pak4.dat. Resource 1 is (0, 950,
	 * 1088), so it is decoded from buffer offset 950. Failures are appended to errorLog and null
	 * is returned.
	 */
	public Image loadImage(final int imageIndex) {
		Image image = null;
		final short pack = GameCanvasBase.resourceTable[imageIndex * 3];
		final short length = GameCanvasBase.resourceTable[imageIndex * 3 + 2];
		try {
			if (GameCanvasBase.resourceSizes[pack] != length) {
				this.loadResourcePack(imageIndex);
				image = Image.createImage(GameCanvasBase.resourceBuffer,
						GameCanvasBase.resourceTable[imageIndex * 3 + 1],
						GameCanvasBase.resourceTable[imageIndex * 3 + 2]);
			} else {
				image = Image.createImage("/pak" + pack + ".dat");
			}
		} catch (IllegalArgumentException ex) {
			GameCanvasBase.errorLog = GameCanvasBase.errorLog + "<E> nFile=" + imageIndex
					+ "imageData is malformatted or otherwise cannot be decoded." + ex.toString();
			System.out.println("LoadImage : " + ex.toString());
		} catch (ArrayIndexOutOfBoundsException ex2) {
			GameCanvasBase.errorLog = GameCanvasBase.errorLog + "<E> nFile=" + imageIndex
					+ "imageOffset and imageLength specify an invalid range." + ex2.toString();
			System.out.println("LoadImage : " + ex2.toString());
		} catch (Exception ex3) {
			System.out.println("<E1115>" + imageIndex + ": " + ex3.toString());
			GameCanvasBase.errorLog = GameCanvasBase.errorLog + "<E1115>" + imageIndex + ": " + ex3.toString();
			System.out.println("LoadImage : " + ex3.toString());
		}
		if (image == null) {
			System.out.println("Image not loaded : " + imageIndex);
		}
		return image;
	}

	public byte[] readResource(final int resourceId) {
		// The slice is copied out of the shared buffer, so the result stays valid after another
		// pack overwrites the buffer. For example, resource 4 is pack 1, offset 0, length 1012.
		final byte[] data = new byte[GameCanvasBase.resourceTable[resourceId * 3 + 2]];
		this.loadResourcePack(resourceId);
		System.arraycopy(GameCanvasBase.resourceBuffer, GameCanvasBase.resourceTable[resourceId * 3 + 1], data, 0,
				GameCanvasBase.resourceTable[resourceId * 3 + 2]);
		return data;
	}

	/**
	 * Draws one cell of a sheet split into cols by rows equal cells. The cell rectangle is trimmed
	 * against the current clip on the left, right, top and bottom in turn. Nothing is drawn when
	 * the overlap is empty, and the caller's clip is restored afterwards.
	 */
	public static void drawImageClipped(final Graphics graphics, final int x, final int y, final int cols, final int rows,
			final int col, final int row, final Image image) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int cellWidth = image.getWidth() / cols;
		final int cellHeight = image.getHeight() / rows;
		int width = cellWidth;
		int height = cellHeight;
		int left;
		if ((left = x) < clipX) {
			width -= clipX - left;
			left = clipX;
		}
		final int right;
		if (((right = left + width) - (clipX + clipWidth)) > 0) {
			width -= right - (clipX + clipWidth);
		}
		int top;
		if ((top = y) < clipY) {
			height -= clipY - top;
			top = clipY;
		}
		final int bottom;
		if (((bottom = top + height) - (clipY + clipHeight)) > 0) {
			height -= bottom - (clipY + clipHeight);
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		graphics.setClip(left, top, width, height);
		// The anchor is left|top, and the sheet is shifted so only cell (col, row) lands in the
		// clip. For example, a 64x32 sheet with cols = 4 and rows = 2 has 16x16 cells, and cell
		// (2, 1) puts the image at (x - 32, y - 16).
		graphics.drawImage(image, x - col * cellWidth, y - row * cellHeight, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Unlike drawImageClipped, this ignores the current clip. It replaces the clip with the cell
	 * rectangle and leaves it set, so later drawing on this Graphics stays confined to the cell
	 * until the caller resets the clip.
	 */
	public static void drawImageCell(final Graphics graphics, final int x, final int y, final int cols, final int rows,
			final int col, final int row, final Image image) {
		final int cellWidth = image.getWidth() / cols;
		final int cellHeight = image.getHeight() / rows;
		graphics.setClip(x, y, cellWidth, cellHeight);
		graphics.drawImage(image, x - col * cellWidth, y - row * cellHeight, Graphics.LEFT | Graphics.TOP);
	}

	public static int textWidth(final Font font, final String text) {
		return font.stringWidth(text);
	}

	/**
	 * Uses the Nokia UI DeviceControl to set light 0, the display backlight, to level 100.
	 */
	public void enableBacklight() {
		DeviceControl.setLights(0, 100);
	}

	/**
	 * The display argument is unused; the effect is the same as enableBacklight.
	 */
	public static void enableBacklightDisplay(final Display display) {
		DeviceControl.setLights(0, 100);
	}

	/**
	 * Reads the whole pack that holds the resource into resourceBuffer, taking exactly its
	 * resourceSizes entry in bytes. The read is skipped when that pack is already loaded. Read
	 * errors go to errorLog instead of being thrown.
	 */
	public void loadResourcePack(final int resourceId) {
		final short pack = GameCanvasBase.resourceTable[resourceId * 3];
		final short size = GameCanvasBase.resourceSizes[pack];
		final String path = "/pak" + pack + ".dat";
		DataInputStream dataInputStream = null;
		try {
			if (GameCanvasBase.loadedPackId != pack) {
				GameCanvasBase.loadedPackId = pack;
				final InputStream stream = this.getClass().getResourceAsStream(path);
				dataInputStream = new DataInputStream(stream);
				try {
					dataInputStream.readFully(GameCanvasBase.resourceBuffer, 0, size);
				} catch (Exception ex) {
					GameCanvasBase.errorLog = GameCanvasBase.errorLog + "<E>readFully(); " + ex.toString();
				}
				dataInputStream.close();
			}
		} catch (Exception ex2) {
			GameCanvasBase.errorLog = GameCanvasBase.errorLog + "<E>" + ex2.toString();
		}
		GameCanvasBase.loadedPackId = pack;
	}

	// Redraws while the draw is zero; the tenth attempt always yields 0
	public static int randomInt(final int bound) {
		int attempts = 0;
		int result = 0;
		while (result == 0 && attempts < 10) {
			int nextInt = GameCanvasBase.random.nextInt();
			if (nextInt < 0) {
				nextInt = -nextInt;
			}
			result = nextInt % (bound + 1);
			if (++attempts == 10) {
				return 0;
			}
		}
		// result is between 1 and bound here, so the return is 0 to bound-1. For example, bound =
		// 4 turns draws 1 to 4 into 0 to 3, and bound = 0 always ends in 0.
		return result - 1;
	}

	/**
	 * Shows a string table as text, with each string as its own paragraph.
	 */
	public void showTextResource(final int resourceId, final int width) {
		this.showStringTable(resourceId, width, true);
	}

	/**
	 * Joins the table's strings and wraps them to width pixels into textLines.
	 */
	public void showStringTable(final int resourceId, final int width, final boolean paragraphs) {
		final String[] stringTable = this.readStringTable(resourceId);
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < stringTable.length; ++i) {
			// With paragraphs set, each string ends in a newline and becomes its own paragraph;
			// without it, the strings run together.
			if (paragraphs) {
				sb.append(stringTable[i] + "\n");
			} else {
				sb.append(stringTable[i]);
			}
		}
		wrapText(sb.toString(), width);
	}

	/**
	 * Replaces textLines with a new list, rewinds textLineIndex to the first line and wraps with
	 * textFont, which must be set before the call.
	 */
	public static void wrapText(final String text, final int width) {
		GameCanvasBase.textLines = new Vector();
		GameCanvasBase.textLineIndex = 0;
		wrapTextInto(text, width, GameCanvasBase.textLines, GameCanvasBase.textFont);
	}

	/**
	 * Greedy word wrap by pixel width. '\r' is dropped, and '\n' ends the line; an empty line
	 * becomes " " so it still takes a row. Spaces at the start of a line are skipped. Width is
	 * measured only once the buffer holds at least seven characters, so shorter lines are never
	 * split.
	 */
	public static void wrapTextInto(final String text, final int width, final Vector lines, final Font font) {
		StringBuffer sb = new StringBuffer();
		final int length = text.length();
		int lineLength = 0;
		int breakAt = 0;
		final char[] charArray = text.toCharArray();
		try {
			for (int i = 0; i < length; ++i) {
				final char c = charArray[i];
				if (c != '\r') {
					if (c == '\n') {
						if (sb.length() <= 0) {
							lines.addElement(" ");
						} else {
							lines.addElement(sb.toString());
							sb = new StringBuffer();
						}
					} else {
						lineLength = sb.length();
						if (lineLength != 0 || c != ' ') {
							sb.append(c);
							if (lineLength >= 6) {
								final String line = sb.toString();
								// Once the text reaches width it breaks at the last space. For
								// example, if "hello wor" is too wide, "hello" is added and "wor"
								// stays in the buffer. With no space past position 0 the whole
								// buffer is added as it is, which cuts a long word mid-word.
								if (textWidth(font, line) >= width) {
									breakAt = line.lastIndexOf(' ');
									if (breakAt > 0) {
										lines.addElement(line.substring(0, breakAt));
										++breakAt;
									} else {
										breakAt = sb.length();
										lines.addElement(line);
									}
									sb.delete(0, breakAt);
								}
							}
						}
					}
				}
			}
			// Adds the trailing text that has no closing newline.
			if (sb.length() > 0) {
				lines.addElement(sb.toString());
			}
		} catch (Exception ex) {
			GameCanvasBase.errorLog = GameCanvasBase.errorLog + "<Exception: " + ex.toString() + ">";
		}
	}

	/**
	 * Graphics.translate adds to the current offset, so translating by the negated offset puts the
	 * origin back at the canvas corner.
	 */
	public static void resetTranslate(final Graphics graphics) {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}

	/**
	 * The offset is added to whatever translation the Graphics already has, so a caller resets
	 * first to get an absolute offset.
	 */
	public static void setTranslate(final Graphics graphics, final int translateX, final int translateY) {
		GameCanvasBase.translateX = translateX;
		GameCanvasBase.translateY = translateY;
		graphics.translate(GameCanvasBase.translateX, GameCanvasBase.translateY);
	}
}
