/*
 * Runs a tile-based puzzle on a MIDP canvas as one static state machine. updateGame handles one
 * frame of input and logic for the current screenState, drawScreen draws it, and changeScreen is
 * the single place that switches screens: it frees and loads images by per-screen flag masks and
 * resets keys. Levels are read from resources into terrain and item grids. The player (piece 0)
 * and up to three followers move through updatePieces, updateMovement and updatePiece, which share
 * static timers such as slideTimer and moveTick, while traceMove decides what a reach move in one
 * direction gets to. After each move updateSolvable floods the map to learn whether any move is
 * left, two panel slots drop in, wait and drop out through initPanel, updatePanel and drawPanel,
 * and progress is one record-store record that serializeProgress and deserializeProgress write and
 * read in the same byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and is read directly by both the static helpers and the instance methods,
 * so a second instance would share and overwrite the same fields.
 */
class GameCanvas extends GameCanvasBase {
	public static SoundManager soundManager;
	/**
	 * Set by pauseGame. While it is true, updateGame only waits for a confirm key and drawScreen
	 * draws the pause screen in place of screenState.
	 */
	public static boolean paused = false;
	/**
	 * Map size in pixels minus the view size, set by loadLevel. It is negative when the map is
	 * smaller than the view, and centerCamera uses that to centre the map.
	 */
	public static int maxScrollX;
	public static int maxScrollY;
	/**
	 * Top-left corner of the view in map pixels; paint translates by its negation on map screens.
	 * scrollY may go down to -tileHeight so that the water row drawn above the map can be seen.
	 */
	public static int scrollX;
	public static int scrollY;
	public static int focusX;
	public static int focusY;
	/**
	 * Manual pan offset built up by the pan keys in updateCamera. It is applied scaled by
	 * scrollFrames / 12 on top of the position centred on the player.
	 */
	public static int scrollVelX;
	public static int scrollVelY;
	/**
	 * Frames left of the pan offset; a velocity change restarts it at 12, and it counts down only
	 * while scrollDirty is set.
	 */
	public static int scrollFrames;
	/**
	 * Set when the player is moving or a panel is up; it lets scrollFrames count down so that the
	 * manual pan fades back to the centred view.
	 */
	private static boolean scrollDirty;
	public static boolean canContinue = false;
	public static int tileWidth;
	public static int tileHeight;
	public static int exitWidth;
	public static int exitHeight;
	public static int exitX;
	public static int exitY;
	public static int cursorWidth;
	public static int cursorHeight;
	public static int bubbleWidth;
	public static int bubbleHeight;
	public static int pinWidth;
	public static int pinHeight;
	public static String errorLog = null;
	public static int menuScrollStart;
	public static int rowHeight;
	public static int lineHeight;
	public static int headerHeight;
	public static int footerHeight;
	/**
	 * Half the period, in frames, of the item bob in drawLevel, which is also its amplitude in
	 * pixels.
	 */
	public static int animHalfPeriod;
	private static boolean updating = false;
	private static boolean wasPressed = false;
	/**
	 * Advanced once per drawLoading call to cycle the dots.
	 */
	public static int dotTick = 0;
	/**
	 * Backdrop that drawOverlay paints next; -1 means none.
	 */
	public static int backdropId = -1;
	/**
	 * Time of the last setBackdrop call; steps 7 and 9 of runTransitionStep wait 2800 ms from it.
	 */
	public static long stateStartTime = 0L;
	public static long prevFrameTime;
	// Starts at the clock, so that the first frame adds no more than its own time to playTime.
	public static long currentFrameTime = System.currentTimeMillis();
	/**
	 * Milliseconds since the previous updateGame frame; the panel timers and bonusTimer use it.
	 */
	public static long frameDelta;
	public static int prevScreen = -1;
	public static boolean stateReady = false;
	private static int mainMenuIndex = 0;
	private static int frameCap = 5;
	private static int subMenuIndex = 0;
	private static int resetChoiceIndex = 0;
	private static int yesNoIndex = 0;
	/**
	 * Number of rows that updateSelection cycles resetChoiceIndex through.
	 */
	private static int optionCount = 2;
	private static int optionsIndex = 0;
	private static int bottomY;
	private static int hintCount = 0;
	private static int startCol = 1;
	private static int startRow = 1;
	/**
	 * Row selected on the three-choice panel (type 4). updatePanel acts on it when that panel
	 * leaves.
	 */
	private static int chapterFocus = 0;
	/**
	 * True on the chapter map (screen 9) and while its pause menu (10) is open. It changes what
	 * startLevel clears, what confirm does, which markers drawLevel draws and which menu rows
	 * appear.
	 */
	private static boolean onMap;
	private static boolean hasExtraLevels;
	private static boolean showingExtras;
	public static boolean needRepaint = false;
	public static Display display = null;
	private static Image titleImage = null;
	private static Image backdropImage = null;
	public static int frameCounter = 0;
	/**
	 * Current screen. changeScreen holds it at 20 while switching and sets the new value at the
	 * end.
	 */
	public static int screenState = -1;
	public static int selectedLevel;
	/**
	 * Resource index of the loaded map: 23 + chapter for a chapter map, 27 + marker index for a
	 * level.
	 */
	public static int levelIndex;
	public static int chapterIndex;
	public static int savedChapter;
	public static boolean chapterPending;
	/**
	 * Step counter of runTransitionStep. drawScreen shows it on screen 15 as a bar whose width is
	 * screenWidth * step / 12.
	 */
	public static int transitionStep;
	private static long lastFrameTime;
	public static boolean labelsChanged = false;
	/**
	 * Width of images[19]. It is the side of one frame cell in drawPanelFrame and the unit of all
	 * panel sizes.
	 */
	public static int cellSize;
	public static String leftLabel;
	public static String rightLabel;
	/**
	 * Starts at -2, which differs from the -1 ids the constructor passes, so that first setLabels
	 * call does load both labels.
	 */
	public static int leftLabelId = -2;
	public static int rightLabelId = -2;
	public static int savedLeftId = -2;
	public static int savedRightId = -2;
	public static boolean bgmEnabled = false;
	public static boolean sfxEnabled = false;
	public static boolean gameReady = false;
	public static long idleTime = 0L;
	public static long frameInterval = 50L;
	/**
	 * Shared handle set by openStore and closed by closeStore; loadSave and storeSave open it
	 * around a single read or write.
	 */
	private static RecordStore recordStore = null;
	/**
	 * Written first by serializeProgress; deserializeProgress rejects any record whose first bytes
	 * differ from these.
	 */
	private static final byte[] saveHeader = {
		'S', 'Y', 'Y', '2', ' ', 'V', '=', '0', '2'
	};
	/**
	 * Gate the player last stepped onto on the map, set in updatePiece and read by the gate panel.
	 * startLevel resets it to -1.
	 */
	public static int activeGate;
	/**
	 * Per panel slot (0 and 1): vertical speed in hundredths of a pixel per frame for the drop-in
	 * and drop-out motion in updatePanel.
	 */
	private static int[] fallSpeed;
	/**
	 * Per panel slot: how far above panelY the panel is drawn, in hundredths of a pixel. 0 means
	 * the panel is resting.
	 */
	private static int[] fallOffset;
	private static int[] panelY;
	/**
	 * Index of the level marker whose info panel (type 1) is shown.
	 */
	private static int selectedPiece;
	private static int[] panelRows;
	private static int[] panelCols;
	/**
	 * Per slot: -1 empty, 0 dropping in, 1 resting and taking input, 2 dropping out. updatePanel
	 * moves each slot through these states.
	 */
	private static int[] panelState;
	/**
	 * Layout and behaviour of each slot: 0, 1, 3, 4 or 6, or -1 when empty. Several update paths
	 * skip player input while slot 0 holds 4, 5 or 6.
	 */
	private static int[] panelType;
	/**
	 * Value shown while a panel counts up. It starts at -1 and is displayed as at least 0;
	 * panelProgress2 does the same for the follower count.
	 */
	private static int[] panelProgress;
	private static int[] panelProgress2;
	private static int[] panelDelay;
	private static int[] panelTemp;
	/**
	 * String table index shown by the paged text panel (type 6), copied from portalTable before
	 * initPanel runs.
	 */
	private static int[] panelArg;
	/**
	 * Per slot for the paged text panel: lines per page, number of pages and the page now shown.
	 */
	private static int[] pageLineCount;
	private static int[] pageCount;
	private static int[] pageIndex;
	/**
	 * Per-slot millisecond accumulators, advanced by frameDelta for count-up steps, waits and
	 * blinking.
	 */
	private static long[] panelTimer;
	private static String panelTitle;
	private static String panelLine1;
	private static String panelLine2;
	private static int menuItemCount = 0;
	private int savedLanguage;
	private int languageIndex = 0;
	private boolean languageChanged = false;
	private boolean settingsChanged = false;
	private int optionIndex = 0;
	private int recordsIndex = 0;
	private boolean transitionActive = false;
	private static byte lastKeyByte = 0;
	private static byte spareByte = 0;
	/**
	 * Bit mask per image index naming the screen groups that use the image, matched against
	 * getScreenFlags. Indices past the end of this table are never loaded or freed by the screen
	 * switch.
	 */
	private static final byte[] imageFlags = {
		0x00, 0x00, 0x00, 0x00, 0x04, 0x04, 0x06, 0x04, 
		0x0e, 0x06, 0x06, 0x02, 0x02, 0x06, 0x0e, 0x02, 
		0x02, 0x06, 0x06, 0x0e, 0x1f, 0x00, 0x00
	};
	public static Image[] images = new Image[69];
	private int spriteWidth;
	private int spriteHeight;
	/**
	 * Draw order for the four pieces. Each entry holds a piece index and that piece's y in pixels;
	 * setPieceOffset keeps the y current and sortSprites orders the entries by it.
	 */
	private static int[][] trackers;
	/**
	 * Marks the pieces already drawn in the current drawLevel pass so that none is drawn twice;
	 * cleared at the end of the pass.
	 */
	private static boolean[] drawnFlags;
	/**
	 * Milliseconds of play accumulated by updateGame; saved with the progress and shown on the
	 * records screen.
	 */
	public static long playTime;
	/**
	 * Set while the intro drop of screen 0 is running; drawLevel draws the player on that screen
	 * only while it is set.
	 */
	public static boolean animating = false;
	public static final String[] dotFrames = {
		".", "..", "...", "...."
	};
	/**
	 * String ids of the main menu rows, in the order updateMainMenu dispatches them.
	 */
	public static final int[] menuTextIds = {
		13, 15, 21, 14, 20, 22
	};
	public static final int menuLength = menuTextIds.length;
	// Key sequences that trigger onAction when entered completely
	private static final int[][] sequenceTable = {
		{
			7, -1, 4, -1, 6, -1, 9, -1, 9, -1
		}, {
			3, -1, 3, -1, 3, -1, 3, -1
		}, {
			1, -1, 1, -1, 1, -1, 1, -1
		}, {
			3, -1, 3, -1, 3, -1
		}, {
			6, -1, 4, -1, 6, -1, 4, -1, 1, -1
		}, {
			6, -1, 4, -1, 6, -1, 4, -1, 2, -1
		}, {
			6, -1, 4, -1, 6, -1, 4, -1, 3, -1
		}, {
			6, -1, 4, -1, 6, -1, 4, -1, 4, -1
		}, {
			7, -1, 4, -1, 6, -1, 9, -1, 6, -1
		}, {
			8, -1, 8, -1, 8, -1, 1, -1
		}, {
			8, -1, 8, -1, 8, -1, 2, -1
		}, {
			8, -1, 8, -1, 8, -1, 3, -1
		}, {
			8, -1, 8, -1, 8, -1, 4, -1
		}, {
			7, -1, 4, -1, 6, -1, 9, -1, 1, -1
		}, {
			7, -1, 4, -1, 6, -1, 9, -1, 2, -1
		}, {
			7, -1, 4, -1, 6, -1, 9, -1, 3, -1
		}, {
			6, -1, 2, -1, 7, -1, 3, -1, 6, -1, 8, -1, 7, -1
		}, {
			3, -1, 2, -1, 8, -1, 3, -1, 2, -1, 8, -1
		}, {
			2, -1, 5, -1, 5, -1, 3, -1, 6, -1, 6, -1, 3, -1
		}, {
			4, -1, 6, -1, 8, -1, 6, -1, 1, -1
		}
	};
	/**
	 * Position reached in each sequenceTable row. advanceSequence moves it on or sets it back to
	 * 0.
	 */
	private int[] sequenceIndex = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private static int menuCapacity = 9;
	private static int menuGrowth = 1;
	private static int[] menuIds = new int[menuCapacity];
	private static String[] menuTexts = new String[menuCapacity];
	/**
	 * Index of the last menu row added, -1 when there are none. clearMenu resets it at the start
	 * of every drawScreen, and addMenuItem pre-increments it.
	 */
	private static int menuCursor = -1;
	public static int statusY;
	/**
	 * Left edge shared by the menu rows, set in the constructor.
	 */
	public static int centerX;
	/**
	 * y of the first menu row, a sixth of the screen height.
	 */
	public static int firstRowY;
	/**
	 * x of the highlight sprite, placed to the left of the menu text column.
	 */
	public static int cursorX;
	/**
	 * Scratch array that drawPiece fills with the four sprite sheets of the piece it is drawing,
	 * indexed by kind.
	 */
	private static Image[] spinFrames = new Image[4];
	private static int pendingAction;
	/**
	 * Index 0 is the player and 1 to 3 are followers. pieceCol and pieceRow hold the cell a piece
	 * is in; targetCol and targetRow hold the cell it is sliding to.
	 */
	public static int[] pieceCol;
	public static int[] pieceRow;
	public static int[] targetCol;
	public static int[] targetRow;
	/**
	 * Pixel position of each piece's cell corner, including during slides and reach moves. It is
	 * set only through setPieceOffset, so trackers stays in step.
	 */
	public static int[] pieceX;
	public static int[] pieceY;
	/**
	 * For followers: -1 unused, 0 waiting on the map, 1 caught at the tip of a reach, 2 in the
	 * chain, 3 parked while an item that needs a chain is taken. The player uses -1 and 3.
	 */
	public static int[] pieceState;
	/**
	 * Sprite sheet of each piece: 0 to 3 select images 4 to 7 for the player, and 4 cycles through
	 * them. The player's value is also compared with item kinds in canTakeItem.
	 */
	public static int[] pieceKind;
	/**
	 * Kind before the last change. It is drawn as a shrinking overlay until pieceTimer reaches
	 * cursorHeight, then set back to -1.
	 */
	public static int[] pieceKindPrev;
	public static int[] pieceAnimFrame;
	public static int[] pieceTimer;
	public static int[] pieceDir;
	/**
	 * Chain links: the piece each follower walks behind, 0 for the first follower, -1 when not
	 * linked. The chain starts at lastPieceIndex and follows pieceNext down to 0.
	 */
	public static int[] pieceNext;
	/**
	 * Reach move of each piece: 0 none, 1 reach and come back empty, 2 reach an item and travel to
	 * it, 3 reach a follower and pull it in. The player's value is copied from moveResult.
	 */
	public static int[] pieceMoving;
	/**
	 * Lift in pixels taken from tileHeights of the target cell; pieceDrawY eases toward it by 2 px
	 * per frame.
	 */
	public static int[] pieceTargetY;
	public static int[] pieceDrawY;
	/**
	 * How followers react to the player's last move, copied from moveFlag: 0 nothing, 1 walk after
	 * the player cell by cell, 2 gather at moveTarget and make their own reach move.
	 */
	public static int chainState;
	public static int pieceCount;
	/**
	 * Tail of the chain; 0 when no follower is linked.
	 */
	public static int lastPieceIndex;
	/**
	 * Follower directly behind the player, set when the first follower joins an empty chain.
	 */
	public static int firstPieceIndex;
	/**
	 * -1 normally. While an item that needs a chain is being taken it counts the pieces that have
	 * arrived, and the pieces park until it equals countChain.
	 */
	public static int pieceStep;
	public static int spinFrame;
	/**
	 * Cell the player's reach move started from. In chain states 1 and 2 followers head there
	 * through moveTargetCol and moveTargetRow.
	 */
	public static int moveStartCol;
	public static int moveStartRow;
	public static int moveTargetCol;
	public static int moveTargetRow;
	/**
	 * Length in cells of the last traced move; each follower's own move reuses it.
	 */
	public static int moveLength;
	/**
	 * Milliseconds left before the player takes an item that needs a chain, once every chain piece
	 * has arrived; -1 when not running.
	 */
	private static long bonusTimer;
	/**
	 * Pixels left of the current one-cell slide, shared by all pieces. updatePieces takes 6 off
	 * every frame, and a slide ends once it is 0 or less.
	 */
	private static int slideTimer;
	private static boolean pushedFlag;
	/**
	 * Reach of a move in cells, set per chapter by getMaxJump.
	 */
	private static int maxMoveSteps;
	/**
	 * Target length in pixels of the reach line; moveTick grows toward it and, for move types 1
	 * and 3, shrinks back below 0.
	 */
	private static int moveDistance;
	private static int moveTick;
	/**
	 * Pixels a piece has travelled along its reach line during a type 2 move.
	 */
	private static int moveProgress;
	/**
	 * True while the reach line is still extending; false once moveTick reaches moveDistance.
	 */
	private static boolean moving;
	private static int animStepA;
	private static int animStepB;
	private static int moveSteps;
	private static int slideTotal;
	public static int rotateFrame;
	/**
	 * Sprite rows that drawPiece cycles through while a piece slides between cells.
	 */
	public static int[] rotateTable = {
		0, 2, 1, 2
	};
	public static int rotateCount = rotateTable.length;
	public static int keyWidth;
	public static int keyHeight;
	public static boolean dirty = false;
	/**
	 * Last cell traceMove examined. startMove and updateMovement read it as the cell at the end of
	 * the reach.
	 */
	private static int probeCol = 0;
	private static int probeRow = 0;
	/**
	 * Set by every updateSlide call and cleared by the next drawPiece of the player, which then
	 * draws the player raised by slideOffset.
	 */
	private static boolean shakePending = false;
	/**
	 * Column and row step per direction: 0 up, 1 right, 2 down, 3 left. directionTo and
	 * readDirection use the same numbering.
	 */
	public static final int[][] dirDeltas = {
		{
			0, -1
		}, {
			1, 0
		}, {
			0, 1
		}, {
			-1, 0
		}
	};
	/**
	 * Height of the player above its cell during the intro drop, in hundredths of a pixel;
	 * slideVelocity is its speed in the same unit per frame.
	 */
	public static int slideOffset;
	public static int slideVelocity;
	/**
	 * Outcome of traceMove: 1 nothing taken, 2 an item taken, 3 a follower reached.
	 */
	private static int moveResult;
	private static int moveFlag;
	public static int mapCols;
	public static int mapRows;
	/**
	 * Maps each cell's raw terrain byte from the level data to the terrain type stored in
	 * tileTypes.
	 */
	public static final byte[] tileMap = {
		0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 
		8, 9, 9, 9
	};
	/**
	 * Asset set whose tile images are built; loadLevelImages rebuilds them only when assetSet
	 * differs. lastAssetSet is the set of the previously started map.
	 */
	public static int loadedAssetSet = -1;
	public static int lastAssetSet = -1;
	public static int assetSet = -1;
	public static int tileVariants;
	private static int frameDelayMs = 85;
	/**
	 * Lift in pixels for each terrain type, used to raise the pieces and items drawn on a tile of
	 * that type.
	 */
	public static final byte[] tileHeights = {
		2, 10, 10, 2, 2, 5, 5, 5, 5, 2
	};
	/**
	 * Points collected in the current level by collectCoin.
	 */
	public static int levelScore = 0;
	/**
	 * Followers in the chain when the exit was reached (countChain - 1).
	 */
	public static int chainDepth = 0;
	public static int stepCounter;
	public static int waterFrame;
	public static Image levelImage;
	public static Image pinImage;
	public static int waterIndex;
	private static int animCounter = 0;
	private static int spareCounter = 0;
	/**
	 * Per level: best score, best follower count, maximum score and follower total. The maxima are
	 * computed by loadAssets from the level data; 36 entries are used.
	 */
	public static byte[] bestCounts;
	public static byte[] bestDetails;
	public static byte[] maxCounts;
	public static byte[] maxDetails;
	public static int reserved = 0;
	public static boolean assetsLoaded = false;
	/**
	 * Terrain type per [col][row]. itemCodes holds the item on each cell after mapTileCode, and
	 * reachFlags is scratch space for floodReachable.
	 */
	public static byte[][] tileTypes;
	public static byte[][] itemCodes;
	public static byte[][] reachFlags;
	public static boolean solved;
	public static int unusedCounter = 0;
	/**
	 * Horizontal inset that centres an item sprite in its tile; loadLevelImages recomputes it once
	 * the sizes are known.
	 */
	public static int mapOffsetX = (tileWidth - pinWidth) / 2;
	/**
	 * Tile images built per terrain type by loadLevelImages; waterTile is the extra row drawn
	 * above the map.
	 */
	public static Image[][] tileImages;
	public static Image waterTile;
	/**
	 * Map cells of the level markers, nine per chapter. Entry chapter * 9 + k opens the level
	 * whose data is resource 27 + that entry index.
	 */
	private static final int[][] keyPositions = {
		{
			2, 3
		}, {
			1, 6
		}, {
			4, 5
		}, {
			9, 7
		}, {
			8, 1
		}, {
			10, 1
		}, {
			16, 1
		}, {
			14, 4
		}, {
			15, 7
		}, {
			9, 2
		}, {
			10, 6
		}, {
			7, 7
		}, {
			2, 6
		}, {
			2, 3
		}, {
			7, 3
		}, {
			3, 11
		}, {
			6, 14
		}, {
			5, 11
		}, {
			16, 3
		}, {
			13, 2
		}, {
			10, 0
		}, {
			13, 7
		}, {
			4, 7
		}, {
			8, 2
		}, {
			5, 4
		}, {
			0, 7
		}, {
			0, 3
		}, {
			6, 25
		}, {
			2, 24
		}, {
			10, 24
		}, {
			10, 16
		}, {
			6, 15
		}, {
			2, 14
		}, {
			6, 7
		}, {
			2, 3
		}, {
			10, 3
		}
	};
	/**
	 * Three gates per chapter. The first pair is the cell that opens the gate panel, and the
	 * second pair is the cell markCleared opens.
	 */
	private static final int[][] gatePositions = {
		{
			6, 6, 7, 6, 10
		}, {
			12, 1, 13, 1, 20
		}, {
			14, 6, 13, 6, 30
		}, {
			5, 7, 4, 7, 40
		}, {
			2, 8, 2, 9, 50
		}, {
			9, 11, 9, 12, 60
		}, {
			10, 2, 10, 3, 70
		}, {
			6, 1, 6, 2, 80
		}, {
			2, 2, 1, 2, 90
		}, {
			6, 22, 6, 21, 100
		}, {
			6, 10, 6, 9, 110
		}, {
			6, 5, 6, 4, 120
		}
	};
	/**
	 * Highest gate index opened so far, -1 for none; saved with the progress.
	 */
	private static int clearedGate = -1;
	private static int bestSteps = -1;
	/**
	 * Map exits: column, row, the chapter the exit is in and the chapter it leads to. A
	 * destination of 4 starts the scrolling text of screen 13.
	 */
	private static final int[][] routeTable = {
		{
			11, 6, 0, 1
		}, {
			9, 0, 1, 0
		}, {
			10, 14, 1, 2
		}, {
			16, 7, 2, 1
		}, {
			0, 1, 2, 3
		}, {
			6, 30, 3, 2
		}, {
			6, 2, 3, 4
		}
	};
	/**
	 * Text signs: level resource index, column, row and the string id shown in a paged panel when
	 * the player arrives on the cell.
	 */
	private static final int[][] portalTable = {
		{
			23, 3, 1, 47
		}, {
			23, 1, 4, 49
		}, {
			23, 5, 5, 50
		}, {
			23, 12, 7, 51
		}, {
			24, 7, 0, 59
		}, {
			27, 2, 5, 52
		}, {
			27, 6, 5, 53
		}, {
			28, 3, 2, 54
		}, {
			29, 4, 2, 48
		}, {
			38, 3, 0, 48
		}, {
			30, 2, 0, 55
		}, {
			31, 0, 7, 56
		}, {
			32, 3, 1, 57
		}, {
			45, 2, 0, 58
		}, {
			36, 7, 7, 58
		}, {
			54, 6, 0, 58
		}
	};

	/**
	 * Starts the frame clock and allocates the piece and panel arrays before any layout, then
	 * reads the screen size into screenWidth and screenHeight.
	 */
	public GameCanvas() {
		// Seeds the pacing clock that updateGame and changeScreen compare against.
		lastFrameTime = System.currentTimeMillis();
		initArrays();
		initResources();
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Wider screens get the larger font.
		if (screenWidth > 208) {
			textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		} else if (screenWidth >= 150) {
			textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} else {
			textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		textHeight = textFont.getHeight();
		headerHeight = textHeight + 2;
		rowHeight = textHeight + 2;
		statusY = headerHeight * 3 / 2;
		lineHeight = textHeight;
		footerHeight = textHeight + 2;
		bottomY = screenHeight - footerHeight;
		// The menu column starts where a string of this width would be centred, so all menu rows
		// share one left edge.
		centerX = (screenWidth - textWidth(textFont, "Restart Level")) / 2;
		firstRowY = screenHeight / 6;
		// Wider screens get a larger item bob in drawLevel.
		if (screenWidth >= 176) {
			animHalfPeriod = 4;
		} else {
			animHalfPeriod = 2;
		}
		// Id -1 gives no label, so both soft keys start blank.
		setLabels(-1, -1);
	}

	/**
	 * Checks lastDigit against every row of sequenceTable once per frame. Each row alternates a
	 * digit with -1, so a key must be pressed and then released, and while the same digit is still
	 * held the previous element matches, so the position is kept. Any other digit sends the row
	 * back to 0. Example with the row {3,-1,3,-1,...}: pressing 3 moves to 1, holding 3 keeps 1,
	 * releasing gives -1 and moves to 2. Completing a row resets it, calls onAction with its index
	 * and returns, so later rows are not checked that frame.
	 */
	public void advanceSequence() {
		for (int seq = 0; seq < sequenceIndex.length; seq++) {
			int pos = sequenceIndex[seq];
			if (sequenceTable[seq][pos] == lastDigit) {
				pos++;
				if (pos > sequenceTable[seq].length - 1) {
					sequenceIndex[seq] = 0;
					onAction(seq);
					return;
				}
				sequenceIndex[seq] = pos;
			} else if ((pos <= 0 || sequenceTable[seq][pos - 1] != lastDigit) && lastDigit != -1) {
				sequenceIndex[seq] = 0;
			}
		}
	}

	public void resetTransition() {
		transitionStep = 0;
	}

	/**
	 * Ignores repeated calls for the same backdrop. The old image is dropped and garbage collected
	 * before the new one loads, so two backdrops are never held at once. -1 means no backdrop.
	 */
	public void setBackdrop(int newBackdrop) {
		if (backdropId == newBackdrop) {
			return;
		}
		backdropImage = null;
		HostGame.collectGarbage();
		backdropId = newBackdrop;
		switch (backdropId) {
			case 0: {
				backdropImage = loadImage(21);
				break;
			}
			case 2: {
				backdropImage = loadImage(22);
			}
		}
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Does one loading step per call while screen 15 is up, so drawScreen shows progress between
	 * steps; step numbers with no case only advance the counter. Steps 7 and 9 return without
	 * advancing until 2800 ms have passed since stateStartTime. With no save, step 1 switches to
	 * the language screen (24), and the later changeScreen(15) returns here without touching
	 * transitionStep, so loading resumes at step 2. An exception appends its text to errorLog
	 * before the counter moves, so the same step runs again next frame.
	 */
	public void runTransitionStep() {
		boolean playIntro = false;
		try {
			switch (transitionStep) {
				case 1: {
					gameReady = true;
					loadAssets();
					images[20] = loadImage(20);
					// The highlight sprite's size places cursorX to the left of the menu text
					// column.
					spriteWidth = images[20].getWidth();
					spriteHeight = images[20].getHeight();
					cursorX = centerX - 4 * spriteWidth / 3;
					// loadSave fails only when the store cannot be opened, which is taken here as
					// the first run: the language screen follows and transitionActive marks the
					// first run for steps 2 and 3.
					if (!loadSave(false)) {
						changeScreen(24);
						playTime = 0L;
						transitionActive = true;
					}
					// Forces the next setLabels call to reload label text in the chosen language.
					languageIndex = savedLanguage;
					languageChanged = true;
					setStage(savedLanguage);
					break;
				}
				case 2: {
					// transitionActive is set only by step 1 when no save exists, so the sound
					// prompt (screen 26) appears on the first run only.
					if (transitionActive) {
						changeScreen(26);
						transitionActive = true;
					}
					break;
				}
				case 3: {
					if (transitionActive) {
						// First run only: writes a save so that later starts find the store.
						storeSave(false);
					}
					setLabels(-1, -1);
					break;
				}
				case 6: {
					setBackdrop(0);
					stateReady = true;
					break;
				}
				case 7: {
					// Waits on the first backdrop; stateStartTime is restamped when drawOverlay
					// first paints it.
					if (System.currentTimeMillis() - stateStartTime < 2800L) {
						return;
					}
					break;
				}
				case 8: {
					setBackdrop(1);
					break;
				}
				case 9: {
					if (System.currentTimeMillis() - stateStartTime < 2800L) {
						return;
					}
					break;
				}
				case 12: {
					// Created at this step; pauseGame checks for it still being null.
					soundManager = new SoundManager();
					break;
				}
				case 14: {
					loadMenuImages();
					// These sheets are 4 x 4 frames, so one frame is a quarter of each side; the
					// marker sheet (images[11]) is one column of three rows.
					cursorWidth = images[4].getWidth() / 4;
					cursorHeight = images[4].getHeight() / 4;
					break;
				}
				case 16: {
					bubbleWidth = images[18].getWidth() / 4;
					bubbleHeight = images[18].getHeight() / 4;
					break;
				}
				case 17: {
					pinImage = images[9];
					pinWidth = pinImage.getWidth() / 4;
					pinHeight = pinImage.getHeight() / 4;
					keyWidth = images[11].getWidth();
					keyHeight = images[11].getHeight() / 3;
					break;
				}
				case 18: {
					resetPlayState(this);
					break;
				}
				case 19: {
					// Panels are measured in cells of this size from here on.
					cellSize = images[19].getWidth();
					break;
				}
				case 20: {
					playIntro = true;
					break;
				}
			}
			++transitionStep;
			// runTransitionStep runs only on screen 15, and this switch leaves it, so the title
			// music and screen start once.
			if (playIntro) {
				soundManager.playWithLoop(1, true);
				changeScreen(4);
			}
		} catch (Exception ex) {
			errorLog = errorLog + ex.toString();
		}
	}

	/**
	 * Draws a frame of cols x rows cells from images[19], a vertical strip of nine cellSize
	 * squares. Each cell takes a strip index from its row (0 top, 3 middle, 6 bottom) plus its
	 * column (0 left, 1 middle, 2 right); index 4, the centre, is skipped because the interior is
	 * filled with a solid colour first. The clip is narrowed to one cell row, so drawing the strip
	 * shifted up by index * cellSize shows only that square. Example: the bottom-right cell gives
	 * 6 + 2 = 8.
	 */
	public void drawPanelFrame(Graphics graphics, int originX, int originY, int cols, int rows) {
		int translateX = graphics.getTranslateX();
		graphics.setColor(3782143);
		// Clips start at -translateX so they cover the screen under the caller's translation.
		graphics.setClip(-translateX, 0, screenWidth, screenHeight);
		graphics.fillRect(originX + cellSize, originY + cellSize, (cols - 2) * cellSize, (rows - 2) * cellSize);
		for (int row = 0; row < rows; ++row) {
			int y = originY + row * cellSize;
			graphics.setClip(-translateX, y, screenWidth, cellSize);
			for (int col = 0; col < cols; ++col) {
				int x = originX + col * cellSize;
				int frame;
				if (row == 0) {
					frame = 0;
				} else if (row == rows - 1) {
					frame = 6;
				} else {
					frame = 3;
				}
				if (col != 0) {
					if (col == cols - 1) {
						frame += 2;
					} else {
						++frame;
					}
				}
				if (frame != 4) {
					graphics.drawImage(images[19], x, y - frame * cellSize, 20);
				}
			}
		}
		graphics.setColor(0xffffff);
	}

	/**
	 * Draws the soft-key bar with the left label left-aligned and the right label right-aligned,
	 * both vertically centred, then clears labelsChanged. A null label is not drawn.
	 */
	public void drawFooter(Graphics graphics) {
		resetTranslate(graphics);
		int padding = 5;
		int textY = footerHeight / 2;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(14445824);
		graphics.fillRect(0, bottomY, screenWidth, footerHeight);
		graphics.setColor(14445824);
		graphics.fillRect(1, bottomY + 1, screenWidth - 2, footerHeight - 2);
		graphics.setColor(16749611);
		graphics.fillRect(2, bottomY + 1, screenWidth / 2 - 2, footerHeight - 2);
		graphics.fillRect(screenWidth / 2 + 2, bottomY + 1, screenWidth / 2 - 4, footerHeight - 2);
		graphics.setColor(0xffffff);
		graphics.setFont(textFont);
		if (leftLabel != null) {
			drawShadowedText(graphics, leftLabel, padding, bottomY + textY, 6, true);
		}
		if (rightLabel != null) {
			drawShadowedText(graphics, rightLabel, screenWidth - padding, bottomY + textY, 10, true);
		}
		labelsChanged = false;
	}

	/**
	 * With shadow set, the text is drawn first in black one pixel down and right, then in the
	 * caller's colour, which is restored in between.
	 */
	public static void drawShadowedText(Graphics graphics, String text, int x, int y, int anchor, boolean shadow) {
		if (shadow) {
			int color = graphics.getColor();
			graphics.setColor(0);
			drawText(graphics, text, x + 1, y + 1, anchor);
			graphics.setColor(color);
		}
		drawText(graphics, text, x, y, anchor);
	}

	/**
	 * MIDP drawString does not accept VCENTER (bit 2), so it is swapped for TOP (0x10) and y is
	 * moved up by half the text height. Example: anchor 3 (VCENTER|HCENTER) becomes 0x11
	 * (TOP|HCENTER), and anchor 6 (VCENTER|LEFT) becomes 0x14.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		if ((anchor & 2) != 0) {
			anchor = anchor ^ 2 | 0x10;
			y -= textHeight / 2;
		}
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Fills everything above the footer with the panel colour and, if withBar, draws the header
	 * bar with the title centred in it.
	 */
	private void drawTitleBar(Graphics graphics, String title, boolean withBar) {
		graphics.setColor(3782143);
		graphics.setClip(0, 0, screenWidth, screenHeight - footerHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight - footerHeight);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (withBar) {
			graphics.setColor(14445824);
			graphics.fillRect(0, 0, screenWidth, headerHeight);
			graphics.setColor(16749611);
			graphics.fillRect(2, 1, screenWidth - 4, headerHeight - 2);
			graphics.setFont(textFont);
			graphics.setColor(0xffffff);
			drawShadowedText(graphics, title, screenWidth / 2, headerHeight / 2, 3, true);
		}
	}

	private void drawTitleById(Graphics graphics, int stringId) {
		drawTitleBar(graphics, stringTable[stringId], true);
	}

	/**
	 * Returns one to four dots, cycling with counter.
	 */
	public String getDotText(int counter) {
		int index = counter % 4;
		return dotFrames[index];
	}

	/**
	 * The text is left-anchored at the x that centres it with two dots, so it stays in place while
	 * the dots grow and shrink.
	 */
	public void drawLoading(Graphics graphics, boolean fullScreen) {
		int width = screenWidth;
		int height = screenHeight;
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0xffffff);
		graphics.setFont(textFont);
		String text = stringTable[8] + getDotText(dotTick);
		dotTick++;
		if (screenWidth != 0) {
			drawText(graphics, text, (screenWidth - textWidth(textFont, stringTable[8] + "..")) / 2, screenHeight / 2, 6);
		}
	}

	/**
	 * Synchronized with showNotify and hideNotify, so a pause cannot run in the middle of a draw.
	 */
	public synchronized void drawFrame(Graphics graphics) {
		drawScreen(graphics);
	}

	/**
	 * On map screens other than the pause menu (8), it clears the play area and translates by the
	 * scroll, so world drawing uses map pixels. Drawing exceptions are dropped, so a failed frame
	 * does not stop later paints.
	 */
	public void paint(Graphics graphics) {
		resetTranslate(graphics);
		if (isMapScreen(screenState) && !isMenuScreen(screenState)) {
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight - footerHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight - footerHeight);
			setTranslate(graphics, -scrollX, -scrollY);
		}
		try {
			drawFrame(graphics);
		} catch (Exception ex) {
		}
	}

	public void drawHighlightCell(Graphics graphics, int x, int y, int frame) {
		drawImageCell(graphics, x, y, 1, 1, 0, 0, images[20]);
	}

	/**
	 * Gives the highlight colour for the selected row and white for every other row.
	 */
	public int highlightColor(int current, int index) {
		if (current == index) {
			return 16776960;
		}
		return 0xffffff;
	}

	/**
	 * Index -1 marks an empty slot and draws nothing.
	 */
	private void drawMenuItem(Graphics graphics, int index, int row) {
		if (index == -1) {
			return;
		}
		graphics.setColor(highlightColor(mainMenuIndex, index));
		drawShadowedText(graphics, stringTable[menuTextIds[index]], centerX, firstRowY + rowHeight * row, 20, true);
	}

	/**
	 * Searches only the chapter's nine markers and returns the global marker index, which is also
	 * the level number stored in bestCounts; -1 if there is no marker on the cell.
	 */
	private static int findKeyPosition(int chapter, int col, int row) {
		for (int i = chapter * 9; i < (chapter + 1) * 9; ++i) {
			if (keyPositions[i][0] == col && keyPositions[i][1] == row) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Off the map there are no gates, so -1. Otherwise it returns the global index of the chapter
	 * gate on the cell.
	 */
	private static int findGateIndex(int chapter, int col, int row) {
		if (!onMap) {
			return -1;
		}
		for (int i = chapter * 3; i < (chapter + 1) * 3; ++i) {
			if (gatePositions[i][0] == col && gatePositions[i][1] == row) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches a text sign by level resource index and cell.
	 */
	private static int findPortalIndex(int level, int col, int row) {
		for (int i = 0; i < portalTable.length; ++i) {
			if (portalTable[i][0] == level && portalTable[i][1] == col && portalTable[i][2] == row) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches a map exit by chapter and cell.
	 */
	private static int findRouteIndex(int chapter, int col, int row) {
		for (int i = 0; i < routeTable.length; ++i) {
			if (routeTable[i][2] == chapter && routeTable[i][0] == col && routeTable[i][1] == row) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Score needed to open a gate: 80 % of the maximum points of the first 3 * (gate + 1) levels,
	 * rounded down. Example: gate 0 with level maxima 30, 25 and 45 gives 100 * 8 / 10 = 80.
	 */
	private static int totalScoreUpTo(int gate) {
		int total = 0;
		for (int i = 0; i < 3 * (gate + 1); ++i) {
			total += maxCounts[i];
		}
		return total * 8 / 10;
	}

	/**
	 * Draws one panel slot at its resting position raised by fallOffset / 100. resetTranslate
	 * first undoes the map scroll set in paint. Each case translates to the panel origin and then
	 * sets the clip to the play area in translated coordinates (-origin), so text may run past the
	 * frame but never into the footer.
	 */
	private void drawPanel(Graphics graphics, int index) {
		resetTranslate(graphics);
		graphics.setFont(textFont);
		graphics.setColor(-1);
		switch (panelType[index]) {
		case 0: {
			int originX = (screenWidth - panelCols[index] * cellSize) / 2;
			int originY = panelY[index] - fallOffset[index] / 100;
			graphics.translate(originX, originY);
			drawPanelFrame(graphics, 0, 0, panelCols[index], panelRows[index]);
			int iconX = cellSize + 3;
			int iconY = panelRows[index] * cellSize / 2;
			drawImageCell(graphics, iconX, iconY - pinHeight / 2, 4, 4, 0, 2, pinImage);
			int textX = iconX + (pinWidth + 3 + textWidth(textFont, "999/999") / 2);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			drawShadowedText(graphics, panelTitle, textX, iconY, 3, true);
			// Blinks every 300 ms once the count has reached the best total: images[15] when the
			// gate threshold was met, images[16] when it was not.
			if (panelProgress[index] == getBestScoreSum() && panelTimer[index] / 300L % 2L == 1L) {
				if (panelProgress[index] >= totalScoreUpTo(activeGate)) {
					drawImageCell(graphics, textX - images[15].getWidth() / 2, iconY - pinHeight / 2, 1, 1, 0, 0, images[15]);
					break;
				}
				drawImageCell(graphics, textX - images[16].getWidth() / 2, iconY - pinHeight / 2, 1, 1, 0, 0, images[16]);
			}
			break;
		}
		case 1: {
			int originX = (screenWidth - panelCols[index] * cellSize) / 2;
			int originY = panelY[index] - fallOffset[index] / 100;
			graphics.translate(originX, originY);
			drawPanelFrame(graphics, 0, 0, panelCols[index], panelRows[index]);
			int centerXPos = panelCols[index] * cellSize / 2;
			// The title sits a quarter of the way down the inner area and the counts line three
			// quarters of the way down.
			int line1Y = cellSize + (panelRows[index] - 2) * cellSize * 1 / 4;
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			drawShadowedText(graphics, panelTitle, centerXPos, line1Y, 3, true);
			int iconX = cellSize + 3;
			int line2Y = cellSize + (panelRows[index] - 2) * cellSize * 3 / 4;
			drawImageCell(graphics, iconX, line2Y - pinHeight / 2, 4, 4, 0, 2, pinImage);
			int textX = iconX + (pinWidth + 3);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			drawShadowedText(graphics, panelLine1, textX, line2Y, 6, true);
			int iconX2 = textX + (textWidth(textFont, panelLine1) + 3);
			drawImageCell(graphics, iconX2, line2Y - bubbleHeight / 2, 4, 4, 1, 2, images[18]);
			int textX2 = iconX2 + (bubbleWidth + 3);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			drawShadowedText(graphics, panelLine2, textX2, line2Y, 6, true);
			break;
		}
		case 3: {
			int originX = (screenWidth - panelCols[index] * cellSize) / 2;
			int originY = panelY[index] - fallOffset[index] / 100;
			graphics.translate(originX, originY);
			drawPanelFrame(graphics, 0, 0, panelCols[index], panelRows[index]);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			int centerXPos = panelCols[index] * cellSize / 2;
			int titleY1 = cellSize + 3;
			drawShadowedText(graphics, panelTitle, centerXPos, titleY1, 17, true);
			int iconX = cellSize + 3;
			int line1Y = titleY1 + (textHeight + 3 + pinHeight / 2);
			drawImageCell(graphics, iconX, line1Y - pinHeight / 2, 4, 4, 0, 2, pinImage);
			int textX = iconX + (pinWidth + 3 + textWidth(textFont, "99/99") / 2);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			drawShadowedText(graphics, panelLine1, textX, line1Y, 3, true);
			int iconX2 = cellSize + 3;
			int line2Y = line1Y + (pinHeight / 2 + 3 + bubbleHeight / 2);
			drawImageCell(graphics, iconX2, line2Y - bubbleHeight / 2, 4, 4, 1, 2, images[18]);
			int textX2 = iconX2 + (pinWidth + 3 + textWidth(textFont, "99/99") / 2);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			drawShadowedText(graphics, panelLine2, textX2, line2Y, 3, true);
			break;
		}
		case 4: {
			int originX = (screenWidth - panelCols[index] * cellSize) / 2;
			int originY = panelY[index] - fallOffset[index] / 100;
			graphics.translate(originX, originY);
			drawPanelFrame(graphics, 0, 0, panelCols[index], panelRows[index]);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			int centerXPos = panelCols[index] * cellSize / 2;
			int titleY1 = cellSize;
			drawShadowedText(graphics, stringTable[9], centerXPos, titleY1, 17, true);
			int labelX = cellSize + spriteWidth + 3;
			int row1Y = titleY1 + rowHeight;
			graphics.setColor(highlightColor(chapterFocus, 0));
			drawShadowedText(graphics, stringTable[10], labelX, row1Y, 20, true);
			int row2Y = row1Y + rowHeight;
			graphics.setColor(highlightColor(chapterFocus, 1));
			drawShadowedText(graphics, stringTable[38], labelX, row2Y, 20, true);
			int row3Y = row2Y + rowHeight;
			graphics.setColor(highlightColor(chapterFocus, 2));
			drawShadowedText(graphics, stringTable[22], labelX, row3Y, 20, true);
			// The highlight sprite follows chapterFocus, one row below the title per step.
			drawHighlightCell(graphics, cellSize, cellSize + rowHeight + rowHeight * chapterFocus, chapterFocus);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			break;
		}
		case 6: {
			int originX = (screenWidth - panelCols[index] * cellSize) / 2;
			int originY = panelY[index] - fallOffset[index] / 100;
			graphics.translate(originX, originY);
			drawPanelFrame(graphics, 0, 0, panelCols[index], panelRows[index]);
			graphics.setClip(-originX, -originY, screenWidth, screenHeight - footerHeight);
			for (int line = 0; line < pageLineCount[index]; ++line) {
				// Lines come from textLines filled by wrapText in initPanel; the last page may be
				// short, hence the size check.
				int lineIndex = pageIndex[index] * pageLineCount[index] + line;
				if (lineIndex < textLines.size()) {
					drawShadowedText(graphics, textLines.elementAt(lineIndex).toString(), cellSize, cellSize + line * lineHeight, 20, true);
				}
			}
			// Blinks images[14] in the bottom-right corner every 300 ms as a prompt to continue.
			if (panelTimer[index] / 300L % 2L == 1L) {
				graphics.drawImage(images[14], (panelCols[index] - 1) * cellSize, (panelRows[index] - 1) * cellSize, 40);
			}
			break;
		}
		}
	}

	/**
	 * Draws the current backdrop once and then calls setBackdrop(-1), which frees the image and
	 * restamps stateStartTime. Later frames draw nothing here, so the 2800 ms waits in
	 * runTransitionStep count from this first paint.
	 */
	private void drawOverlay(Graphics graphics) {
		if (backdropId != -1) {
			switch (backdropId) {
			case 0: {
				graphics.setColor(0, 0, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backdropImage, screenWidth / 2, screenHeight / 2, 3);
				break;
			}
			case 1: {
				graphics.setColor(0xffffff);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0, 0, 0);
				drawText(graphics, "Developed By", screenWidth / 2, screenHeight / 4, 3);
				drawText(graphics, "Sample Studio", screenWidth / 2, screenHeight / 2, 3);
				break;
			}
			default: {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backdropImage, screenWidth / 2, 0, 17);
				break;
			}
			}
			setBackdrop(-1);
		}
	}

	/**
	 * Rebuilds the menu rows on every draw: clearMenu empties them and each menu screen adds its
	 * rows again. updateGame then reads the menuIds and menuItemCount left by the last draw. The
	 * pause screen is drawn in place of any screen, and exceptions are dropped so a drawing error
	 * loses only that frame.
	 */
	public void drawScreen(Graphics graphics) {
		try {
			clearMenu();
			if (paused) {
				resetTranslate(graphics);
				drawTitleById(graphics, 44);
				graphics.setColor(highlightColor(0, 0));
				drawShadowedText(graphics, stringTable[38], centerX, firstRowY + rowHeight * 0, 20, true);
				if (screenWidth > 101) {
					drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * 0, 0);
				}
				drawFooter(graphics);
			} else {
				switch (screenState) {
				case 0:
				case 1:
				case 2:
				case 9: {
					// Map and level screens: terrain and pieces, then both panel slots on top,
					// then the footer.
					drawAll(graphics);
					drawPanel(graphics, 0);
					drawPanel(graphics, 1);
					drawFooter(graphics);
					needRepaint = false;
					break;
				}
				case 4:
				case 15: {
					// Until stateReady is set, the loading text with animated dots is shown in
					// place of the screen.
					if (!stateReady) {
						drawLoading(graphics, true);
						break;
					}
					drawOverlay(graphics);
					if (screenState == 15) {
						// The bar grows from the centre. Example: step 6 on a 176 px screen gives
						// 176 * 6 / 12 = 88 px.
						int progressWidth = screenWidth * transitionStep / 12;
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16749611);
						graphics.fillRect((screenWidth - progressWidth) / 2, screenHeight - (textHeight + 4), progressWidth, textHeight + 4);
						break;
					}
					drawFooter(graphics);
					break;
				}
				case 5: {
					drawTitleBar(graphics, "Super Yum Yum 2", true);
					// At most seven main menu rows are shown, starting at menuScrollStart.
					for (int menuRow = menuScrollStart; menuRow < menuScrollStart + 7 && menuRow < menuLength; ++menuRow) {
						drawMenuItem(graphics, menuRow, menuRow - menuScrollStart);
					}
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * (mainMenuIndex - menuScrollStart), mainMenuIndex);
					}
					drawFooter(graphics);
					break;
				}
				case 6: {
					// Formats playTime as hh:mm with leading zeros. Example: 3,900,000 ms gives
					// hours 1 and minutes 65 - 60 = 5, shown as 01:05.
					long hours = playTime / 3600000L;
					String hourText;
					if (playTime < 3600000L) {
						hourText = "00";
					} else if (hours < 10L) {
						hourText = new StringBuffer().append("0").append(Long.toString(hours)).toString();
					} else {
						hourText = Long.toString(hours);
					}
					long minutes = playTime / 60000L - hours * 60L;
					String minuteText;
					if (playTime < 60000L) {
						minuteText = "00";
					} else if (minutes < 10L) {
						minuteText = new StringBuffer().append("0").append(Long.toString(minutes)).toString();
					} else {
						minuteText = Long.toString(minutes);
					}
					int bestTotal = 0;
					int maxTotal = 0;
					// Totals of the best and maximum follower counts over all 36 levels.
					for (int i = 0; i < 36; ++i) {
						bestTotal += bestDetails[i];
						maxTotal += maxDetails[i];
					}
					drawTitleById(graphics, 15);
					graphics.setFont(textFont);
					int baseRow = 2;
					int rowOffset = 0;
					graphics.setColor(highlightColor(recordsIndex, 0));
					drawShadowedText(graphics, stringTable[19], centerX, firstRowY + rowHeight * 0 - rowOffset, 20, true);
					graphics.setColor(highlightColor(recordsIndex, 2));
					drawShadowedText(graphics, new StringBuffer().append(stringTable[18]).append(" ").append(hourText).append(":").append(minuteText).toString(), screenWidth / 2, firstRowY + rowHeight * baseRow - rowOffset, 17, true);
					graphics.setColor(highlightColor(recordsIndex, 3));
					drawShadowedText(graphics, new StringBuffer().append(stringTable[16]).append(" ").append(getBestScoreSum()).append("/").append(getLevelScoreSum()).toString(), screenWidth / 2, firstRowY + rowHeight * (baseRow + 1) - rowOffset, 17, true);
					graphics.setColor(highlightColor(recordsIndex, 4));
					drawShadowedText(graphics, new StringBuffer().append(stringTable[17]).append(" ").append(bestTotal).append("/").append(maxTotal).toString(), screenWidth / 2, firstRowY + rowHeight * (baseRow + 2) - rowOffset, 17, true);
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * recordsIndex, recordsIndex);
					}
					drawFooter(graphics);
					break;
				}
				case 7: {
					drawTitleById(graphics, 24);
					graphics.setColor(highlightColor(resetChoiceIndex, 0));
					drawShadowedText(graphics, stringTable[25], centerX, firstRowY + rowHeight * 0, 20, true);
					graphics.setColor(highlightColor(resetChoiceIndex, 1));
					drawShadowedText(graphics, stringTable[26], centerX, firstRowY + rowHeight * 1, 20, true);
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * resetChoiceIndex, resetChoiceIndex);
					}
					drawFooter(graphics);
					break;
				}
				case 8:
				case 10:
				case 18: {
					drawTitleById(graphics, 27);
					// menuItemCount is counted next to each addMenuItem so that updateGame can
					// wrap subMenuIndex. Rows 12 and 15 appear only inside a level, not on the
					// map.
					menuItemCount = 0;
					menuItemCount++;
					addMenuItem(11, stringTable[38]);
					if (!onMap) {
						menuItemCount++;
						addMenuItem(12, stringTable[29]);
					}
					menuItemCount++;
					addMenuItem(13, stringTable[22]);
					if (!onMap) {
						menuItemCount++;
						addMenuItem(15, stringTable[30]);
					}
					menuItemCount++;
					addMenuItem(14, stringTable[21]);
					for (int menuRow = 0; menuRow < menuItemCount; ++menuRow) {
						drawMenuRow(graphics, menuRow);
					}
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * subMenuIndex, subMenuIndex);
					}
					drawFooter(graphics);
					break;
				}
				case 11: {
					drawTitleById(graphics, 14);
					drawScrollText(graphics);
					drawFooter(graphics);
					break;
				}
				case 12: 
				case 13: {
					drawTitleById(graphics, 20);
					drawScrollText(graphics);
					drawFooter(graphics);
					break;
				}
				case 14: {
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setColor(0xffffff);
					graphics.setFont(textFont);
					drawText(graphics, stringTable[60], screenWidth / 2, screenHeight / 2, 3);
					break;
				}
				case 16: {
					drawTitleById(graphics, 23);
					graphics.setFont(textFont);
					graphics.setColor(highlightColor(yesNoIndex, 0));
					drawShadowedText(graphics, stringTable[11], centerX, firstRowY + rowHeight * 0, 20, true);
					graphics.setColor(highlightColor(yesNoIndex, 1));
					drawShadowedText(graphics, stringTable[12], centerX, firstRowY + rowHeight * 1, 20, true);
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * yesNoIndex, mainMenuIndex);
					}
					drawFooter(graphics);
					break;
				}
				case 19: {
					drawTitleById(graphics, 21);
					menuItemCount = 0;
					// The language row appears only from the main menu, that is, when no level,
					// map or extra screen opened the options.
					if (!canContinue && !onMap && !hasExtraLevels) {
						menuItemCount++;
						addMenuItem(90, stringTable[43]);
					}
					if (SoundManager.isEnabled()) {
						addMenuItem(91, stringTable[35]);
						menuItemCount++;
					} else {
						addMenuItem(91, stringTable[36]);
						menuItemCount++;
					}
					menuItemCount++;
					addMenuItem(92, new StringBuffer().append(stringTable[37]).append(" - ").append(SoundManager.getVolume()).toString());
					for (int menuRow = 0; menuRow < menuItemCount; ++menuRow) {
						drawMenuRow(graphics, menuRow);
					}
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * optionsIndex, optionsIndex);
					}
					drawFooter(graphics);
					break;
				}
				case 20: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, getWidth(), getHeight());
					break;
				}
				case 24: 
				case 25: {
					drawTitleById(graphics, 43);
					String lang1 = "English";
					String lang2 = "Fran\u00e7ais";
					String lang3 = "Italiano";
					String lang4 = "Deutsch";
					String lang5 = "Espa\u00f1ol";
					String lang6 = "Cesky";
					// The row order must match languageIndex 0 to 5, which is passed to setStage.
					graphics.setColor(highlightColor(languageIndex, 0));
					drawShadowedText(graphics, lang1, centerX, firstRowY + rowHeight * 0, 20, true);
					graphics.setColor(highlightColor(languageIndex, 1));
					drawShadowedText(graphics, lang2, centerX, firstRowY + rowHeight * 1, 20, true);
					graphics.setColor(highlightColor(languageIndex, 2));
					drawShadowedText(graphics, lang3, centerX, firstRowY + rowHeight * 2, 20, true);
					graphics.setColor(highlightColor(languageIndex, 3));
					drawShadowedText(graphics, lang4, centerX, firstRowY + rowHeight * 3, 20, true);
					graphics.setColor(highlightColor(languageIndex, 4));
					drawShadowedText(graphics, lang5, centerX, firstRowY + rowHeight * 4, 20, true);
					graphics.setColor(highlightColor(languageIndex, 5));
					drawShadowedText(graphics, lang6, centerX, firstRowY + rowHeight * 5, 20, true);
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * languageIndex, languageIndex);
					}
					drawFooter(graphics);
					break;
				}
				case 26: {
					drawTitleById(graphics, 32);
					graphics.setColor(highlightColor(optionIndex, 0));
					drawShadowedText(graphics, stringTable[33], centerX, firstRowY + rowHeight * 0, 20, true);
					graphics.setColor(highlightColor(optionIndex, 1));
					drawShadowedText(graphics, stringTable[34], centerX, firstRowY + rowHeight * 1, 20, true);
					if (screenWidth > 101) {
						drawHighlightCell(graphics, cursorX, firstRowY + rowHeight * optionIndex, optionIndex);
					}
					drawFooter(graphics);
					break;
				}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * With serviceNow, serviceRepaints waits until the queued paint has run before returning.
	 */
	public void repaintNow(boolean serviceNow) {
		repaint();
		if (serviceNow) {
			serviceRepaints();
		}
	}

	/**
	 * Runs the action for a completed key sequence, indexed by its sequenceTable row; rows without
	 * a case do nothing.
	 */
	public void onAction(int action) {
		switch (action) {
		case 0: {
			if (onMap) {
				// Sets the level marker under the player to its maximum score and follower count
				// and refreshes the info panel's texts.
				int keyIndex = findKeyPosition(chapterIndex, pieceCol[0], pieceRow[0]);
				if (keyIndex != -1) {
					bestCounts[keyIndex] = maxCounts[keyIndex];
					bestDetails[keyIndex] = maxDetails[keyIndex];
					panelLine1 = new StringBuffer().append("").append(bestCounts[keyIndex]).append("/").append(maxCounts[keyIndex]).toString();
					panelLine2 = new StringBuffer().append("").append(bestDetails[keyIndex]).append("/").append(maxDetails[keyIndex]).toString();
				}
			}
			break;
		}
		case 1: {
			if (bgmEnabled) {
				bgmEnabled = false;
				break;
			}
			bgmEnabled = true;
			break;
		}
		case 2: {
			if (sfxEnabled) {
				sfxEnabled = false;
				break;
			}
			sfxEnabled = true;
			break;
		}
		case 8: {
			clearedGate = 11;
			break;
		}
		case 9: {
			// Switches the tile set and rebuilds the tile images without reloading the map.
			assetSet = 0;
			loadLevelImages();
			onLevelLoaded();
			break;
		}
		case 10: {
			assetSet = 1;
			loadLevelImages();
			onLevelLoaded();
			break;
		}
		case 11: {
			assetSet = 2;
			loadLevelImages();
			onLevelLoaded();
			break;
		}
		case 12: {
			assetSet = 3;
			loadLevelImages();
			onLevelLoaded();
			break;
		}
		case 16: {
			chapterIndex = 3;
			break;
		}
		case 18: {
			copyBestToCurrent();
			break;
		}
		case 19: {
			selectedLevel = 0;
			// Starts the first level directly; its data is resource 27.
			levelIndex = selectedLevel + 27;
			changeScreen(0);
			animating = false;
			break;
		}
		}
	}

	/**
	 * Sizes and places a panel in slot index and starts it in state 0, with fallOffset set so it
	 * begins just above the top of the screen (offset = panelY + height, in hundredths). Sizes are
	 * whole cells: content width / cellSize plus border cells. Map panels go to the bottom when
	 * the player's target row is in the top half of the map, and to the top otherwise, so they do
	 * not cover the player. Example: mapRows 12 gives (12 - 1) / 2 = 5, so rows 0 to 5 put the
	 * panel at the bottom.
	 */
	private void initPanel(int panelKind, int index) {
		panelState[index] = 0;
		fallSpeed[index] = 0;
		panelType[index] = panelKind;
		switch (panelType[index]) {
		case 0: {
			panelCols[index] = (pinWidth + textWidth(textFont, "999/999") + 9) / cellSize;
			panelCols[index] += 3;
			panelRows[index] = pinHeight / cellSize;
			panelRows[index] += 3;
			if (targetRow[0] <= (mapRows - 1) / 2) {
				panelY[index] = screenHeight - footerHeight - panelRows[index] * cellSize - cellSize;
			} else {
				panelY[index] = cellSize;
			}
			fallOffset[index] = 100 * (panelY[index] + panelRows[index] * cellSize);
			// Paces the count-up so that reaching the larger of the best total and the threshold
			// takes about 3.5 s.
			panelDelay[index] = 3500 / Math.max(getBestScoreSum(), totalScoreUpTo(activeGate));
			panelTimer[index] = 0L;
			panelProgress[index] = -1;
			panelTitle = new StringBuffer().append("0/").append(totalScoreUpTo(activeGate)).toString();
			break;
		}
		case 1: {
			panelTitle = new StringBuffer().append(stringTable[45]).append(" ").append(selectedPiece + 1).toString();
			panelLine1 = new StringBuffer().append("").append(bestCounts[selectedPiece]).append("/").append(maxCounts[selectedPiece]).toString();
			panelLine2 = new StringBuffer().append("").append(bestDetails[selectedPiece]).append("/").append(maxDetails[selectedPiece]).toString();
			int titleWidth1 = textWidth(textFont, panelTitle);
			int contentWidth = 15 + pinWidth + bubbleWidth + textWidth(textFont, panelLine1) + textWidth(textFont, panelLine2);
			panelCols[index] = 3 + Math.max(titleWidth1, contentWidth) / cellSize;
			panelRows[index] = 2 + pinHeight * 2 / cellSize;
			if (targetRow[0] <= (mapRows - 1) / 2) {
				panelY[index] = screenHeight - footerHeight - panelRows[index] * cellSize - cellSize;
			} else {
				panelY[index] = cellSize;
			}
			fallOffset[index] = 100 * (panelY[index] + panelRows[index] * cellSize);
			break;
		}
		case 3: {
			panelTitle = "Score";
			panelLine1 = new StringBuffer().append("").append(bestCounts[selectedLevel]).append("/").append(maxCounts[selectedLevel]).toString();
			panelLine2 = new StringBuffer().append("").append(bestDetails[selectedLevel]).append("/").append(maxDetails[selectedLevel]).toString();
			int titleWidth1 = textWidth(textFont, panelTitle);
			int contentWidth = 9 + pinWidth + textWidth(textFont, "99/99");
			panelCols[index] = 3 + Math.max(titleWidth1, contentWidth) / cellSize;
			panelRows[index] = 3 + (textHeight + pinHeight + bubbleHeight + 12) / cellSize;
			panelY[index] = (screenHeight - footerHeight - panelRows[index] * cellSize) / 2;
			fallOffset[index] = 100 * (panelY[index] + panelRows[index] * cellSize);
			// About 2 s to count up to the level's maximum score.
			panelDelay[index] = 2000 / maxCounts[selectedLevel];
			panelTimer[index] = 0L;
			panelProgress[index] = -1;
			panelProgress2[index] = -1;
			panelLine1 = new StringBuffer().append("").append(Math.max(panelProgress[index], 0)).append("/").append(maxCounts[selectedLevel]).toString();
			panelLine2 = new StringBuffer().append("").append(Math.max(panelProgress2[index], 0)).append("/").append(maxDetails[selectedLevel]).toString();
			break;
		}
		case 4: {
			setLabels(2, -1);
			int titleWidth1 = textWidth(textFont, stringTable[9]);
			int row1Width = spriteWidth + 3 + textWidth(textFont, stringTable[10]);
			int row2Width = spriteWidth + 3 + textWidth(textFont, stringTable[38]);
			int row3Width = spriteWidth + 3 + textWidth(textFont, stringTable[22]);
			panelCols[index] = 3 + Math.max(Math.max(titleWidth1, row1Width), Math.max(row2Width, row3Width)) / cellSize;
			panelRows[index] = 3 + rowHeight * 4 / cellSize;
			panelY[index] = (screenHeight - footerHeight - panelRows[index] * cellSize) / 2;
			fallOffset[index] = 100 * (panelY[index] + panelRows[index] * cellSize);
			break;
		}
		case 6: {
			panelCols[index] = screenWidth / cellSize;
			panelCols[index] = panelCols[index] * 3 / 4;
			panelRows[index] = (screenHeight - footerHeight) / cellSize;
			panelRows[index] = panelRows[index] * 3 / 4;
			panelY[index] = (screenHeight - footerHeight - panelRows[index] * cellSize) / 2;
			fallOffset[index] = 100 * (panelY[index] + panelRows[index] * cellSize);
			wrapText(stringTable[panelArg[index]], (panelCols[index] - 2) * cellSize);
			// Pages are rounded up. Example: 10 lines at 4 per page give 10 / 4 = 2 and a
			// remainder, so 3 pages.
			pageLineCount[index] = (panelRows[index] - 2) * cellSize / lineHeight;
			pageCount[index] = textLines.size() / pageLineCount[index];
			if (textLines.size() % pageLineCount[index] != 0) {
				pageCount[index]++;
			}
			pageIndex[index] = 0;
			break;
		}
		}
	}

	/**
	 * Runs the logic for the slot's type first, then the motion for panelState. Motion is in
	 * hundredths of a pixel: while dropping in (state 0) the speed falls by 800 a frame, so the
	 * panel moves 0, 8, 16, ... pixels per frame until the offset passes 0; it is then clamped and
	 * the panel rests in state 1 in the same frame. State 2 keeps accelerating the same way until
	 * the panel's top is below the play area, after which state -1 empties the slot and acts on
	 * the type that left.
	 */
	private void updatePanel(int index) {
		switch (panelType[index]) {
		case 0: {
			if (panelState[index] == 1) {
				if (panelProgress[index] < getBestScoreSum()) {
					panelTimer[index] += frameDelta;
					// Catches up several points in one frame when frameDelta exceeds the delay.
					// Example: delay 35 ms and frameDelta 85 ms give two steps with 15 ms carried
					// over.
					while (panelTimer[index] > panelDelay[index] && panelProgress[index] < getBestScoreSum()) {
						panelTimer[index] -= panelDelay[index];
						++panelProgress[index];
						// The gate opens the moment the count passes its threshold.
						if (panelProgress[index] == totalScoreUpTo(activeGate)) {
							markCleared(activeGate, true);
						}
					}
					// Once the count is done the panel holds for 3000 ms, then the branch below
					// sends it out.
					if (panelProgress[index] == getBestScoreSum()) {
						panelTimer[index] = 0L;
						panelDelay[index] = 3000;
					}
				} else {
					panelTimer[index] += frameDelta;
					if (panelTimer[index] > panelDelay[index]) {
						panelState[index] = 2;
					}
				}
				panelTitle = new StringBuffer().append("").append(Math.max(panelProgress[index], 0)).append("/").append(totalScoreUpTo(activeGate)).toString();
			}
			break;
		}
		case 3: {
			if (panelState[index] == 1) {
				// Confirm first jumps both counts to their final values; pressed again when they
				// are final, it sends both slots out.
				if (panelProgress[index] >= levelScore && panelProgress2[index] >= chainDepth) {
					if (keyJustPressed[5] || keyJustPressed[4]) {
						panelState[0] = 2;
						panelState[1] = 2;
					}
				} else if (keyJustPressed[5] || keyJustPressed[4]) {
					panelProgress[index] = levelScore;
					panelProgress2[index] = chainDepth;
				}
				if (panelProgress[index] < levelScore) {
					panelTimer[index] += frameDelta;
					if (panelTimer[index] > panelDelay[index]) {
						panelTimer[index] = 0L;
						++panelProgress[index];
					}
					// After the score, followers count up at one per 400 ms, if the level has any.
					if (panelProgress[index] == levelScore && maxDetails[selectedLevel] > 0) {
						panelTimer[index] = 0L;
						panelDelay[index] = 400;
					}
				} else if (panelProgress2[index] < chainDepth) {
					panelTimer[index] += frameDelta;
					if (panelTimer[index] > panelDelay[index]) {
						panelTimer[index] = 0L;
						++panelProgress2[index];
					}
				}
				// Plays sound 2 once both counts equal the level maxima, unless it is already
				// playing.
				if (panelState[1] == -1 && panelProgress[index] == maxCounts[selectedLevel] && panelProgress2[index] == maxDetails[selectedLevel] && SoundManager.playingId != 2) {
					soundManager.playWithLoop(2, false);
				}
				panelLine1 = new StringBuffer().append("").append(Math.max(panelProgress[index], 0)).append("/").append(maxCounts[selectedLevel]).toString();
				panelLine2 = new StringBuffer().append("").append(Math.max(panelProgress2[index], 0)).append("/").append(maxDetails[selectedLevel]).toString();
			}
			break;
		}
		case 4: {
			if (panelState[index] == 1) {
				if (keyTriggered[0] && chapterFocus > 0) {
					--chapterFocus;
				}
				if (keyTriggered[2] && chapterFocus < 2) {
					++chapterFocus;
				}
				if (keyJustPressed[4] || keyJustPressed[5]) {
					panelState[index] = 2;
				}
			}
			break;
		}
		case 6: {
			panelTimer[index] += frameDelta;
			// Confirm or down turns the page; on the last page it dismisses the panel and restores
			// the soft keys saved when it arrived.
			if (panelState[index] == 1 && (keyJustPressed[5] || keyJustPressed[4] || keyJustPressed[2])) {
				if (pageIndex[index] < pageCount[index] - 1) {
					++pageIndex[index];
					break;
				}
				panelState[index] = 2;
				restoreLabels();
			}
			break;
		}
		}
		switch (panelState[index]) {
		case -1: {
			// panelType is cleared before acting, so the leave action runs once.
			int previousType = panelType[index];
			panelType[index] = -1;
			switch (previousType) {
			case 3: {
				changeScreen(9);
				break;
			}
			case 4: {
				switch (chapterFocus) {
				case 0: {
					changeScreen(0);
					animating = false;
					break;
				}
				case 1: {
					solved = false;
					changeScreen(1);
					break;
				}
				case 2: {
					changeScreen(9);
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 0: {
			if (fallOffset[index] != 0 || fallSpeed[index] != 0) {
				fallOffset[index] += fallSpeed[index];
				fallSpeed[index] -= 800;
			}
			// Overshoot past the resting point is clamped; the panel does not bounce.
			if (fallOffset[index] < 0) {
				fallSpeed[index] = 0;
				fallOffset[index] = 0;
			}
			if (fallOffset[index] == 0 && fallSpeed[index] >= 0 && fallSpeed[index] < 800) {
				fallSpeed[index] = 0;
				fallOffset[index] = 0;
				panelState[index] = 1;
				// The text panel takes over the soft keys while it rests; restoreLabels puts them
				// back when it is dismissed.
				if (panelType[0] == 6) {
					saveLabels();
					setLabels(2, -1);
				}
			}
			break;
		}
		case 2: {
			fallOffset[index] += fallSpeed[index];
			fallSpeed[index] -= 800;
			// The slot empties once the panel's top edge passes below the play area.
			if (panelY[index] - fallOffset[index] / 100 > screenHeight - footerHeight) {
				panelState[index] = -1;
			}
			break;
		}
		}
	}

	/**
	 * One frame: advances the clock and playTime, reads keys, checks key sequences, then runs the
	 * current screen's logic. Pacing and repaint happen only when the screen did not change during
	 * the frame, and branches that switch screens and return early skip them too. Example: with
	 * frameDelayMs 85, lastFrameTime 1000 and now 1030, it sleeps 55 ms. Any exception ends the
	 * frame quietly.
	 */
	public void updateGame() {
		int previousScreen = screenState;
		try {
			prevFrameTime = currentFrameTime;
			currentFrameTime = System.currentTimeMillis();
			frameDelta = currentFrameTime - prevFrameTime;
			playTime += frameDelta;
			updating = false;
			++frameCounter;
			// Key states must be updated before advanceSequence, which reads lastDigit.
			updateAllKeyStates();
			advanceSequence();
			if (paused) {
				if (keyJustPressed[5] || keyJustPressed[4]) {
					restoreLabels();
					paused = false;
					// Re-entering screen 4 loads its backdrop again, since the pause screen was
					// drawn over it.
					if (screenState == 4) {
						changeScreen(4);
					}
					if (screenState == 9 || screenState == 17) {
						soundManager.playWithLoop(SoundManager.getLastSoundId(), SoundManager.isLastLoop());
					}
				}
			} else {
				switch (screenState) {
				case 0:
				case 1:
				case 2:
				case 9: {
					// Back opens the pause menu only when no blocking panel (4, 5 or 6) is up;
					// screen 2 ignores it.
					if (screenState == 9) {
						if (keyJustPressed[6] && panelType[0] != 5 && panelType[0] != 4 && panelType[0] != 6) {
							changeScreen(10);
							return;
						}
					} else if (screenState != 2 && keyJustPressed[6] && panelType[0] != 5 && panelType[0] != 4 && panelType[0] != 6) {
						changeScreen(8);
						return;
					}
					int currentState = screenState;
					if (currentState == 0) {
						startGame();
					} else if (currentState == 1 || currentState == 9) {
						// While a blocking panel is up, pieces do not move but the camera still
						// follows and the pan keys still work.
						if (panelType[0] != 6 && panelType[0] != 4 && panelType[0] != 5) {
							updateLevel();
						} else {
							centerCamera();
							updateCamera();
						}
					}
					// Both slots are updated every frame, including empty ones.
					updatePanel(0);
					updatePanel(1);
					stepSpin();
					break;
				}
				case 4: {
					if (keyJustPressed[4] || keyJustPressed[5]) {
						changeScreen(5);
					}
					break;
				}
				case 5: {
					updateMainMenu();
					break;
				}
				case 6: {
					if (keyJustPressed[6]) {
						storeSave(false);
						changeScreen(5);
					}
					if (keyJustPressed[5] || keyJustPressed[4]) {
						switch (recordsIndex) {
						case 0: {
							changeScreen(7);
						}
						}
					}
					updateSelection();
					break;
				}
				case 7: {
					if (keyJustPressed[6]) {
						changeScreen(6);
					}
					if (keyJustPressed[5] || keyJustPressed[4]) {
						switch (resetChoiceIndex) {
						case 0: {
							resetProgress();
							storeSave(false);
							changeScreen(4);
							break;
						}
						case 1: {
							changeScreen(6);
						}
						}
					}
					updateSelection();
					break;
				}
				case 8:
				case 10:
				case 18: {
					// Up and down wrap around the rows built by the last drawScreen.
					if (keyTriggered[0]) {
						if (subMenuIndex > 0) {
							--subMenuIndex;
						} else {
							subMenuIndex = menuItemCount - 1;
						}
					}
					if (keyTriggered[2]) {
						if (subMenuIndex < menuItemCount - 1) {
							++subMenuIndex;
						} else {
							subMenuIndex = 0;
						}
					}
					if (!keyJustPressed[5] && !keyJustPressed[4]) {
						break;
					}
					// menuIds holds the ids of the rows the last drawScreen added, in row order.
					switch (menuIds[subMenuIndex]) {
					case 11: {
						if (onMap) {
							changeScreen(9);
							break;
						}
						if (hasExtraLevels) {
							showingExtras = true;
							changeScreen(17);
							break;
						}
						changeScreen(1);
						break;
					}
					case 12: {
						changeScreen(0);
						break;
					}
					case 13: {
						changeScreen(5);
						break;
					}
					case 14: {
						canContinue = true;
						changeScreen(19);
						break;
					}
					case 15: {
						changeScreen(9);
						break;
					}
					}
					subMenuIndex = 0;
					break;
				}
				case 11:
				case 12: {
					if (keyJustPressed[6] || keyJustPressed[4]) {
						changeScreen(5);
					}
					// Scrolling stops half a screen before the end of the text.
					if ((keyJustPressed[2] || keyHeld[2]) && textLineIndex < textLines.size() * lineHeight - screenHeight / 2) {
						textLineIndex += lineHeight;
					}
					if (!keyJustPressed[0] && !keyHeld[0] || textLineIndex <= 0) {
						break;
					}
					textLineIndex -= lineHeight;
					break;
				}
				case 13: {
					// Scrolls by itself one pixel a frame, three with down or confirm held, and
					// backwards with up; screen 14 follows once the text has passed.
					if (keyHeld[0]) {
						if (textLineIndex > 0) {
							textLineIndex -= 2;
						}
					} else {
						++textLineIndex;
						if (keyHeld[2] || keyHeld[4]) {
							textLineIndex += 2;
						}
					}
					if (textLineIndex >= textLines.size() * lineHeight) {
						changeScreen(14);
					}
					break;
				}
				case 14: {
					if (keyJustPressed[4] || keyJustPressed[5]) {
						changeScreen(4);
						soundManager.playWithLoop(1, true);
					}
					break;
				}
				case 15: {
					runTransitionStep();
					break;
				}
				case 16: {
					if (keyJustPressed[6]) {
						changeScreen(5);
					}
					if (keyJustPressed[5] || keyJustPressed[4]) {
						switch (yesNoIndex) {
						case 0: {
							quitGame(true);
							break;
						}
						case 1: {
							changeScreen(5);
						}
						}
					}
					updateYesNo();
					break;
				}
				case 19: {
					if (keyJustPressed[6]) {
						storeSave(false);
						if (onMap) {
							changeScreen(10);
							optionsIndex = 0;
							return;
						}
						if (hasExtraLevels) {
							changeScreen(18);
							optionsIndex = 0;
							return;
						}
						if (canContinue) {
							changeScreen(8);
							optionsIndex = 0;
							return;
						}
						changeScreen(5);
						optionsIndex = 0;
						return;
					}
					if (keyTriggered[0]) {
						if (optionsIndex > 0) {
							--optionsIndex;
						} else {
							optionsIndex = menuItemCount - 1;
						}
					}
					if (keyTriggered[2]) {
						if (optionsIndex < menuItemCount - 1) {
							++optionsIndex;
						} else {
							optionsIndex = 0;
						}
					}
					// The action depends on the id of the selected row, which changes with the
					// rows drawn.
					switch (menuIds[optionsIndex]) {
					case 90: {
						if (keyJustPressed[5] || keyJustPressed[4]) {
							changeScreen(25);
						}
						break;
					}
					case 91: {
						if (keyJustPressed[3] || keyJustPressed[1] || keyJustPressed[5] || keyJustPressed[4]) {
							SoundManager.toggleEnabled();
							soundManager.playSound(5);
						}
						break;
					}
					case 92: {
						int volume = SoundManager.getVolume();
						// Volume stays between 1 and 5 with left and right; confirm instead steps
						// it up and wraps 5 to 1.
						if (keyTriggered[3] && volume > 1) {
							SoundManager.setVolume(volume - 1);
							soundManager.playSound(5);
						}
						if (keyTriggered[1] && volume < 5) {
							SoundManager.setVolume(volume + 1);
							soundManager.playSound(5);
						}
						if (!keyJustPressed[5] && !keyJustPressed[4]) {
							break;
						}
						if (volume == 5) {
							SoundManager.setVolume(1);
							soundManager.playSound(5);
							break;
						}
						SoundManager.setVolume(volume + 1);
						soundManager.playSound(5);
					}
					}
					break;
				}
				case 24: 
				case 25: {
					// Six languages with wraparound.
					if (keyJustPressed[0]) {
						--languageIndex;
						if (languageIndex < 0) {
							languageIndex = 5;
						}
					} else if (keyJustPressed[2]) {
						++languageIndex;
						if (languageIndex > 5) {
							languageIndex = 0;
						}
					}
					// A changed choice reloads the strings and flags the labels for reloading.
					// From the first-run screen (24) loading resumes; otherwise the options screen
					// returns.
					if (keyJustPressed[5] || keyJustPressed[4]) {
						if (savedLanguage != languageIndex) {
							savedLanguage = languageIndex;
							languageChanged = true;
							setStage(savedLanguage);
						}
						if (screenState == 24) {
							changeScreen(15);
							break;
						}
						changeScreen(19);
						break;
					}
					// The first-run screen (24) has no back action.
					if (!keyJustPressed[6] || screenState == 24) {
						break;
					}
					if (canContinue) {
						changeScreen(8);
						break;
					}
					changeScreen(19);
					break;
				}
				case 26: {
					if (keyJustPressed[0]) {
						--optionIndex;
						if (optionIndex < 0) {
							optionIndex = 1;
						}
					} else if (keyJustPressed[2]) {
						++optionIndex;
						if (optionIndex > 1) {
							optionIndex = 0;
						}
					}
					if (!keyJustPressed[5] && !keyJustPressed[4]) {
						break;
					}
					// Option 0 keeps the current sound setting and option 1 flips it; either way
					// loading resumes.
					switch (optionIndex) {
					case 0: {
						SoundManager.isEnabled();
						break;
					}
					case 1: {
						SoundManager.toggleEnabled();
					}
					}
					settingsChanged = true;
					changeScreen(15);
				}
				}
			}
			// The sleep tops the frame up to frameDelayMs measured from the last frame's end.
			if (previousScreen == screenState) {
				long now = System.currentTimeMillis();
				if (now > lastFrameTime + frameDelayMs) {
					lastFrameTime = now;
				} else {
					Thread.sleep(frameDelayMs - (now - lastFrameTime));
					lastFrameTime = System.currentTimeMillis();
				}
				repaintNow(true);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Appends one menu row. The arrays grow in multiples of menuCapacity and keep their earlier
	 * entries.
	 */
	public void addMenuItem(int menuId, String text) {
		++menuCursor;
		if (menuCursor > menuCapacity) {
			++menuGrowth;
			int[] newIds = new int[menuCapacity * menuGrowth];
			String[] newTexts = new String[menuCapacity * menuGrowth];
			System.arraycopy(menuIds, 0, newIds, 0, menuIds.length);
			System.arraycopy(menuTexts, 0, newTexts, 0, menuTexts.length);
			menuIds = newIds;
			menuTexts = newTexts;
		}
		menuIds[menuCursor] = menuId;
		menuTexts[menuCursor] = text;
	}

	public void clearMenu() {
		menuCursor = -1;
	}

	/**
	 * The options screen (19) highlights by optionsIndex, other submenus by subMenuIndex.
	 */
	private void drawMenuRow(Graphics graphics, int row) {
		if (screenState == 19) {
			graphics.setColor(highlightColor(optionsIndex, row));
		} else {
			graphics.setColor(highlightColor(subMenuIndex, row));
		}
		drawShadowedText(graphics, menuTexts[row], centerX, firstRowY + rowHeight * row, 20, true);
	}

	/**
	 * Maps a soft-key label id to its string; any other id, -1 included, gives null and no label.
	 */
	public String getLabelText(int labelKind) {
		switch (labelKind) {
		case 0: {
			return stringTable[5];
		}
		case 1: {
			return stringTable[3];
		}
		case 2: {
			return stringTable[1];
		}
		case 3: {
			return stringTable[0];
		}
		case 4: {
			return stringTable[40];
		}
		case 5: {
			return stringTable[4];
		}
		}
		return null;
	}

	/**
	 * Skips the lookup when both ids are unchanged, unless the language changed or the game is
	 * paused; labelsChanged is set either way so the footer is redrawn.
	 */
	public void setLabels(int leftId, int rightId) {
		labelsChanged = true;
		if (!languageChanged && !paused && leftLabelId == leftId && rightLabelId == rightId) {
			return;
		}
		leftLabel = getLabelText(leftId);
		rightLabel = getLabelText(rightId);
		leftLabelId = leftId;
		rightLabelId = rightId;
		System.out.println(leftLabelId);
		System.out.println(rightLabelId);
		languageChanged = false;
	}

	/**
	 * Remembers the current ids so restoreLabels can bring them back after the pause screen or a
	 * text panel.
	 */
	public void saveLabels() {
		savedLeftId = leftLabelId;
		savedRightId = rightLabelId;
	}

	public void restoreLabels() {
		labelsChanged = true;
		setLabels(savedLeftId, savedRightId);
	}

	/**
	 * Exit sprite offsets centre images[17] in a tile; they need both images loaded and the tile
	 * size from loadLevelImages.
	 */
	public void initLayout(boolean withLoad) {
		if (withLoad && images[19] != null && images[17] != null) {
			exitWidth = images[17].getWidth();
			exitHeight = images[17].getHeight();
			exitX = (tileWidth - exitWidth) / 2;
			exitY = (tileHeight - exitHeight) / 2;
		}
		HostGame.collectGarbage();
	}

	/**
	 * Screens drawn as full-screen menus or text, for which paint does not apply the map scroll.
	 */
	private boolean isMenuScreen(int screen) {
		if (screen != 5 && screen != 8 && screen != 10 && screen != 7 && screen != 12 && screen != 13 && screen != 11 && screen != 25 && screen != 24 && screen != 26 && screen != 16 && screen != 19 && screen != 99) {
			return false;
		}
		return true;
	}

	/**
	 * Screens that show the map or a level; paint scrolls these unless they are also menus.
	 */
	private boolean isMapScreen(int screen) {
		if (screen != 9 && screen != 0 && screen != 1 && screen != 2 && screen != 8) {
			return false;
		}
		return true;
	}

	/**
	 * Switches screens in a fixed order: leave actions for the old screen, image swap, setup for
	 * the new screen, then the new state is published with keys reset so the press that caused the
	 * switch does not act again. Meanwhile screenState is 20, which draws black. Screen 15 is
	 * handled apart: only the state is set, so runTransitionStep resumes at its current step. If
	 * an exception occurs, the switch stops where it failed and screenState stays 20.
	 */
	public void changeScreen(int newState) {
		try {
			if (newState == 15) {
				screenState = newState;
				updating = false;
				return;
			}
			// Default frame time; menu screens get a shorter one below.
			frameDelayMs = 85;
			if (newState == 0 || newState == 9 || newState == 11 || newState == 12) {
				soundManager.stopCurrent(-1);
				onLeaveScreen();
			}
			// Every switch empties both panel slots, so no panel carries over to the new screen.
			panelState[0] = -1;
			panelState[1] = -1;
			panelType[0] = -1;
			panelType[1] = -1;
			int previousState = screenState;
			screenState = 20;
			switch (previousState) {
			case 0:
			case 1:
			case 2:
			case 8: {
				// Leaving a level for anything but the level screens refreshes the layout and
				// collects garbage.
				if (newState != 1 && newState != 2 && newState != 8) {
					initLayout(false);
				}
				break;
			}
			case 4: {
				soundManager.stopCurrent(-1);
				HostGame.collectGarbage();
				break;
			}
			case 9: {
				// Leaving the map stores the player's cell as the next map start and saves
				// progress. onMap stays set only when going to the map's pause menu (10).
				startCol = pieceCol[0];
				startRow = pieceRow[0];
				storeSave(false);
				if (newState != 10) {
					onMap = false;
				}
				break;
			}
			case 10: {
				if (newState != 9 && newState != 19) {
					onMap = false;
				}
				break;
			}
			}
			HostGame.collectGarbage();
			updating = true;
			// screenState is 20 at this point, which isMenuScreen rejects, so only newState
			// decides the 50 ms frame time.
			if (!isMenuScreen(screenState) && isMenuScreen(newState)) {
				frameDelayMs = 50;
			}
			System.out.println(backdropImage);
			// Old images are freed and collected before new ones load, so the two sets are not
			// held together.
			unloadUnusedImages(previousState, newState);
			HostGame.collectGarbage();
			loadScreenImages(previousState, newState);
			needRepaint = true;
			switch (newState) {
			case 0: {
				animating = false;
				canContinue = true;
				// Starts the level chosen by levelIndex with the chapter's tile set; the intro
				// drop then runs on screen 0.
				startLevel(levelIndex, chapterIndex);
				initLayout(true);
				chapterFocus = 0;
				setLabels(1, 0);
				break;
			}
			case 1: {
				initLayout(true);
				setLabels(1, 0);
				break;
			}
			case 2: {
				initPanel(3, 0);
				setLabels(2, -1);
				break;
			}
			case 4: {
				if (screenState != 15) {
					setBackdrop(2);
				}
				setLabels(2, -1);
				break;
			}
			case 5: {
				canContinue = false;
				soundManager.stopCurrent(-1);
				setLabels(2, 3);
				break;
			}
			case 6: {
				setLabels(2, 3);
				break;
			}
			case 7: {
				resetChoiceIndex = 1;
				setLabels(2, 3);
				break;
			}
			case 8: 
			case 10: 
			case 18: {
				soundManager.stopCurrent(-1);
				setLabels(2, -1);
				break;
			}
			case 9: {
				// A pending chapter change is applied before the map is built.
				if (chapterPending) {
					chapterIndex = savedChapter;
					chapterPending = false;
				}
				onMap = true;
				// Chapter maps are resources 23 to 26.
				levelIndex = 23 + chapterIndex;
				startLevel(levelIndex, chapterIndex);
				initLayout(true);
				chapterFocus = 0;
				// Chapters 0 and 1 play their own music id; chapters 2 and up play chapterIndex -
				// 2.
				if (chapterIndex >= 2) {
					soundManager.playWithLoop(chapterIndex - 2, true);
				} else {
					soundManager.playWithLoop(chapterIndex, true);
				}
				// The confirm label shows only when the player stands on a level marker or a map
				// exit.
				if (findRouteIndex(chapterIndex, pieceCol[0], pieceRow[0]) == -1 && findKeyPosition(chapterIndex, pieceCol[0], pieceRow[0]) == -1) {
					setLabels(-1, 0);
					break;
				}
				setLabels(2, 0);
				break;
			}
			case 11: {
				// The help text resource depends on the language, one resource per language from
				// 81.
				showTextResource(81 + savedLanguage, screenWidth - 8);
				setLabels(-1, 3);
				break;
			}
			case 12: {
				showTextResource(74, screenWidth - 8);
				// splitTextLines appends to the lines built by showTextResource; each leading
				// newline adds a blank line first.
				splitTextLines("\nVersion 1.1.1");
				splitTextLines("\n11 Oct. 2006");
				splitTextLines("\nMIDlet-Vendor: Sample Publisher");
				setLabels(-1, 3);
				break;
			}
			case 13: {
				showTextResource(74, screenWidth - 8);
				splitTextLines("\nVersion 1.1.1");
				splitTextLines("\n11 Oct. 2006");
				// Starts one screen below the top, so the text scrolls up into view.
				textLineIndex = -screenHeight;
				setLabels(-1, -1);
				break;
			}
			case 14: {
				setLabels(2, -1);
				break;
			}
			case 16: {
				yesNoIndex = 1;
				setLabels(2, 3);
				break;
			}
			case 19: {
				optionsIndex = 0;
				setLabels(2, 3);
				break;
			}
			case 24: {
				setLabels(2, -1);
				break;
			}
			case 25: {
				setLabels(2, 3);
				break;
			}
			case 26: {
				setLabels(2, -1);
				break;
			}
			}
			// Published only after setup, so updateGame and drawScreen never see a half-built
			// screen.
			stateReady = true;
			screenState = newState;
			frameCounter = 0;
			lastFrameTime = System.currentTimeMillis();
			resetAllKeys();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Returns the screen's group bit: 1 menus and text, 2 map, 4 level, 8 screens 17 and 18, 16
	 * screen 4. The options screen (19) takes the bit of the screen it was opened from, so that
	 * screen's images stay loaded.
	 */
	public byte getScreenFlags(int screen) {
		int flags;
		switch (screen) {
		case 0:
		case 1:
		case 2:
		case 8: {
			flags = 4;
			break;
		}
		case 4: {
			flags = 16;
			break;
		}
		case 5:
		case 6:
		case 7:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 24:
		case 25:
		case 26: {
			flags = 1;
			break;
		}
		case 9:
		case 10: {
			flags = 2;
			break;
		}
		case 17:
		case 18: {
			flags = 8;
			break;
		}
		case 19: {
			if (hasExtraLevels) {
				flags = 8;
				break;
			}
			if (onMap) {
				flags = 2;
				break;
			}
			if (canContinue) {
				flags = 4;
				break;
			}
			flags = 1;
			break;
		}
		default: {
			flags = 0;
		}
		}
		return (byte) flags;
	}

	/**
	 * Frees every image whose flag mask does not include the target screen's group, whether or not
	 * the source screen used it. Example: an image with mask 0x04 is freed on a switch to the map
	 * (bit 2) but kept for a level (bit 4).
	 */
	public void unloadUnusedImages(int fromScreen, int toScreen) {
		byte fromFlags = getScreenFlags(fromScreen);
		byte toFlags = getScreenFlags(toScreen);
		for (int i = 0; i < imageFlags.length; ++i) {
			int fromUsed;
			if ((imageFlags[i] & fromFlags) == 0) {
				fromUsed = 0;
			} else {
				fromUsed = 1;
			}
			int toUsed;
			if ((imageFlags[i] & toFlags) == 0) {
				toUsed = 0;
			} else {
				toUsed = 1;
			}
			if (fromUsed == 1 && toUsed == 0) {
				if (images[i] != null) {
					images[i] = null;
				}
			} else if (fromUsed == 0 && toUsed == 0 && images[i] != null) {
				images[i] = null;
			}
		}
	}

	/**
	 * Loads images the target group needs that the source group did not, skipping indices 0 to 3
	 * and any image already held. Example from screen 5 (bit 1) to screen 9 (bit 2): an image with
	 * mask 0x06 is loaded, one with mask 0x04 is not.
	 */
	public void loadScreenImages(int fromScreen, int toScreen) {
		byte fromFlags = getScreenFlags(fromScreen);
		byte toFlags = getScreenFlags(toScreen);
		for (int i = 0; i < imageFlags.length; ++i) {
			int fromUsed;
			if ((imageFlags[i] & fromFlags) != 0) {
				fromUsed = 1;
			} else {
				fromUsed = 0;
			}
			int toUsed;
			if ((imageFlags[i] & toFlags) != 0) {
				toUsed = 1;
			} else {
				toUsed = 0;
			}
			if (toUsed == 1 && fromUsed == 0 && i != 0 && i != 1 && i != 2 && i != 3 && images[i] == null) {
				images[i] = loadImage(i);
			}
		}
	}

	/**
	 * Loads the images whose sizes steps 14 to 19 of runTransitionStep read.
	 */
	public void loadMenuImages() {
		images[9] = loadImage(9);
		images[4] = loadImage(4);
		images[18] = loadImage(18);
		images[19] = loadImage(19);
		images[11] = loadImage(11);
	}

	/**
	 * Each frame of screen 0: advances the intro drop and keeps the camera on the player.
	 */
	public void startGame() {
		updateSlide();
		centerCamera();
	}

	public void onLeaveScreen() {
		return;
	}

	/**
	 * On the map, confirm on a level marker starts that level, and confirm on an exit either
	 * changes chapter or, for destination 4, starts the scrolling text. Pieces then move. Reaching
	 * the exit records a better result (a higher score, or an equal score with more followers),
	 * saves, and shows the score screen. If updateSolvable found no move left, the three-choice
	 * panel opens; updateGame stops calling this while that panel is up, so it opens once.
	 */
	public void updateLevel() {
		if (onMap && (keyJustPressed[5] || keyJustPressed[4])) {
			int keyIndex = findKeyPosition(chapterIndex, pieceCol[0], pieceRow[0]);
			if (keyIndex != -1) {
				selectedLevel = keyIndex;
				levelIndex = keyIndex + 27;
				changeScreen(0);
				animating = false;
			}
			int routeIndex = findRouteIndex(chapterIndex, pieceCol[0], pieceRow[0]);
			if (routeIndex != -1) {
				if (routeTable[routeIndex][3] == 4) {
					changeScreen(13);
				} else {
					chapterIndex = routeTable[routeIndex][3];
					changeScreen(9);
				}
			}
		}
		updatePieces();
		// Standing on the exit tile (item code 19) ends the level. chainDepth is the number of
		// followers, excluding the player.
		if (isOnExit()) {
			// countChain includes the player, so one is taken off.
			chainDepth = countChain() - 1;
			if (levelScore > bestCounts[selectedLevel] || levelScore == bestCounts[selectedLevel] && chainDepth > bestDetails[selectedLevel]) {
				// Scores are stored as bytes, like the rest of the save.
				bestCounts[selectedLevel] = (byte) levelScore;
				bestDetails[selectedLevel] = (byte) chainDepth;
				try {
					storeSave(false);
				} catch (Exception ex) {
				}
			}
			changeScreen(2);
		}
		centerCamera();
		updateCamera();
		if (solved) {
			soundManager.playWithLoop(3, false);
			initPanel(4, 0);
		}
	}

	/**
	 * Opens a gate: raises clearedGate to at least this gate, turns the gate's blocked cell into
	 * terrain type 0, and turns a type-4 cell directly below that into type 3.
	 */
	private static void markCleared(int gateIndex, boolean flag) {
		int gateX = gatePositions[gateIndex][2];
		int gateY = gatePositions[gateIndex][3];
		clearedGate = Math.max(clearedGate, gateIndex);
		tileTypes[gateX][gateY] = 0;
		++gateY;
		if (gateY < mapRows && tileTypes[gateX][gateY] == 4) {
			tileTypes[gateX][gateY] = 3;
		}
	}

	/**
	 * Centres the view on the player sprite and clamps it to the map. When the map is narrower
	 * than the screen, maxScrollX is negative and half of it centres the map: a 160 px map on a
	 * 176 px screen gives maxScrollX -16 and scrollX -8. Vertically the view may rise to
	 * -tileHeight to show the water row above the map.
	 */
	private static void centerCamera() {
		focusX = pieceX[0] + cursorWidth / 2;
		focusY = pieceY[0] + cursorHeight / 2;
		if (maxScrollX < 0) {
			scrollX = maxScrollX / 2;
		} else {
			scrollX = focusX - screenWidth / 2;
			if (scrollX < 0) {
				scrollX = 0;
			}
			if (scrollX > maxScrollX) {
				scrollX = maxScrollX;
			}
		}
		if (maxScrollY + tileHeight < 0) {
			scrollY = (maxScrollY - tileHeight) / 2;
		} else {
			scrollY = focusY - (screenHeight - footerHeight) / 2;
			if (scrollY < -tileHeight) {
				scrollY = -tileHeight;
			}
			if (scrollY > maxScrollY) {
				scrollY = maxScrollY;
			}
		}
	}

	/**
	 * Must run after centerCamera, since it adds the pan offset to the freshly centred scroll.
	 * Each held pan key changes the velocity by up to 4 px, limited so scroll plus offset stays on
	 * the map. Any velocity change restarts scrollFrames at 12, and the applied offset is velocity
	 * * scrollFrames / 12. Once scrollDirty is set the count falls and the offset fades: velocity
	 * -20 gives -20 px at 12 frames, -10 at 6, and 0 when the count ends and the velocity is
	 * cleared.
	 */
	private static void updateCamera() {
		// Player motion or any panel lets the manual pan fade out.
		if (pieceCol[0] != targetCol[0] || pieceRow[0] != targetRow[0] || panelState[0] != -1 || panelState[1] != -1) {
			scrollDirty = true;
		}
		int prevVelX = scrollVelX;
		int prevVelY = scrollVelY;
		if (scrollX >= 0) {
			if (keyHeld[13] && panelState[0] == -1) {
				scrollVelX -= Math.min(4, scrollVelX + scrollX);
			}
			if (keyHeld[15] && panelState[0] == -1) {
				scrollVelX += Math.min(4, maxScrollX - scrollVelX - scrollX);
			}
		}
		if (scrollY + tileHeight >= 0) {
			if (keyHeld[11] && panelState[0] == -1) {
				scrollVelY -= Math.min(4, scrollVelY + scrollY + tileHeight);
			}
			if (keyHeld[16] && panelState[0] == -1) {
				scrollVelY += Math.min(4, maxScrollY - scrollVelY - scrollY);
			}
		}
		if (scrollFrames > 0) {
			if (scrollX >= 0) {
				scrollX += scrollVelX * scrollFrames / 12;
				if (scrollX < 0) {
					scrollX = 0;
				}
				if (scrollX > maxScrollX) {
					scrollX = maxScrollX;
				}
			}
			if (scrollY >= -tileHeight) {
				scrollY += scrollVelY * scrollFrames / 12;
				if (scrollY < -tileHeight) {
					scrollY = -tileHeight;
				}
				if (scrollY > maxScrollY) {
					scrollY = maxScrollY;
				}
			}
		}
		if (prevVelX != scrollVelX || prevVelY != scrollVelY) {
			scrollFrames = 12;
			scrollDirty = false;
		}
		if (scrollDirty && scrollFrames > 0) {
			--scrollFrames;
			if (scrollFrames == 0) {
				scrollVelX = 0;
				scrollVelY = 0;
				scrollDirty = false;
			}
		}
	}

	/**
	 * Drops any manual pan, so a new map starts exactly centred.
	 */
	private void resetCamera() {
		scrollFrames = 0;
		scrollVelX = 0;
		scrollVelY = 0;
	}

	/**
	 * Confirm acts on the current row before the index moves. The index then wraps with (i +
	 * menuLength) % menuLength, so -1 becomes 5.
	 */
	public void updateMainMenu() {
		if (keyJustPressed[5] || keyJustPressed[4]) {
			switch (mainMenuIndex) {
			case 0: {
				changeScreen(9);
				break;
			}
			case 1: {
				changeScreen(6);
				break;
			}
			case 2: {
				changeScreen(19);
				break;
			}
			case 3: {
				changeScreen(11);
				break;
			}
			case 4: {
				changeScreen(12);
				break;
			}
			default: {
				changeScreen(16);
				break;
			}
			}
			mainMenuIndex = 0;
		}
		if (keyJustPressed[6]) {
			changeScreen(4);
		}
		if (keyTriggered[2]) {
			++mainMenuIndex;
		} else if (keyTriggered[0]) {
			--mainMenuIndex;
		}
		mainMenuIndex = (mainMenuIndex + menuLength) % menuLength;
	}

	/**
	 * Wraps resetChoiceIndex within 0 to optionCount - 1.
	 */
	public void updateSelection() {
		if (keyTriggered[2]) {
			if (resetChoiceIndex < optionCount - 1) {
				++resetChoiceIndex;
			} else {
				resetChoiceIndex = 0;
			}
		}
		if (keyTriggered[0]) {
			if (resetChoiceIndex > 0) {
				--resetChoiceIndex;
			} else {
				resetChoiceIndex = optionCount - 1;
			}
		}
	}

	/**
	 * Two rows without wraparound.
	 */
	public void updateYesNo() {
		if (keyTriggered[2] && yesNoIndex < 1) {
			++yesNoIndex;
		}
		if (keyTriggered[0] && yesNoIndex > 0) {
			--yesNoIndex;
		}
	}

	/**
	 * Four piece slots (player plus three followers) and two panel slots; both panels start empty
	 * (-1).
	 */
	public void initArrays() {
		resetAllKeys();
		pieceCol = new int[4];
		pieceRow = new int[4];
		targetCol = new int[4];
		targetRow = new int[4];
		pieceX = new int[4];
		pieceY = new int[4];
		pieceState = new int[4];
		pieceKind = new int[4];
		pieceKindPrev = new int[4];
		pieceAnimFrame = new int[4];
		pieceTimer = new int[4];
		pieceDir = new int[4];
		pieceNext = new int[4];
		pieceMoving = new int[4];
		pieceTargetY = new int[4];
		pieceDrawY = new int[4];
		drawnFlags = new boolean[4];
		trackers = new int[4][2];
		levelIndex = 0;
		fallSpeed = new int[2];
		fallOffset = new int[2];
		panelY = new int[2];
		panelRows = new int[2];
		panelCols = new int[2];
		panelState = new int[2];
		panelType = new int[2];
		panelProgress = new int[2];
		panelProgress2 = new int[2];
		panelDelay = new int[2];
		panelTemp = new int[2];
		panelArg = new int[2];
		pageLineCount = new int[2];
		pageCount = new int[2];
		pageIndex = new int[2];
		panelTimer = new long[2];
		for (int i = 0; i < 2; ++i) {
			panelState[i] = -1;
			panelType[i] = -1;
		}
	}

	/**
	 * Runs only once per pause. The labels are saved so resuming can restore them. lastFrameTime
	 * is refreshed even if already paused so the next pacing sleep is not overlong, and so is the
	 * frame clock, so the time hidden before a show is not added to playTime.
	 */
	public void pauseGame() {
		currentFrameTime = lastFrameTime = System.currentTimeMillis();
		if (paused) {
			return;
		}
		paused = true;
		saveLabels();
		if (soundManager != null) {
			soundManager.stopCurrent(-1);
		}
		needRepaint = true;
		setLabels(2, -1);
		clearKeyFlags();
	}

	/**
	 * Ends the application through the host's destroyApp.
	 */
	public void quitGame(boolean unconditional) {
		HostGame.instance.destroyApp(unconditional);
	}

	/**
	 * Both visibility callbacks pause once gameReady is set, so returning to the canvas shows the
	 * pause screen.
	 */
	protected synchronized void showNotify() {
		if (gameReady) {
			pauseGame();
		}
	}

	protected synchronized void hideNotify() {
		if (gameReady) {
			pauseGame();
		}
	}

	/**
	 * Opens without creating. It returns true whenever the store exists, whether or not its record
	 * could be read.
	 */
	public boolean loadSave(boolean withStore) {
		openStore(false, withStore);
		if (recordStore != null) {
			loadRecord(withStore);
			closeStore();
			return true;
		}
		return false;
	}

	/**
	 * Opens with create, so the first save makes the store.
	 */
	public void storeSave(boolean withStore) {
		openStore(true, withStore);
		if (recordStore != null) {
			saveRecord(withStore);
			closeStore();
		}
	}

	/**
	 * The second argument of openRecordStore is createIfNecessary, so writable true creates a
	 * missing store. On failure recordStore keeps its previous value.
	 */
	public boolean openStore(boolean writable, boolean withStore) {
		try {
			recordStore = RecordStore.openRecordStore(getStoreName(withStore), writable);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Deletes the store and clears the saved progress in memory; the level maxima are kept. The
	 * caller on screen 7 stores a fresh save right after.
	 */
	public static void resetProgress() {
		try {
			RecordStore.deleteRecordStore("SYY2_Score");
		} catch (Exception ex) {
		}
		for (int i = 0; i < 36; ++i) {
			bestCounts[i] = 0;
			bestDetails[i] = 0;
		}
		clearedGate = -1;
		bestSteps = -1;
		playTime = 0L;
		startCol = 1;
		startRow = 1;
		lastAssetSet = -1;
		chapterIndex = 0;
		savedChapter = 0;
	}

	public static boolean isConfirmPressed() {
		if (keyJustPressed[5] || keyJustPressed[4]) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first of up, right, down, left whose key is triggered, held or just pressed, as
	 * 0 to 3 matching dirDeltas, or -1. Up wins when several are down.
	 */
	public static int readDirection() {
		int result;
		if (!keyTriggered[0] && !keyHeld[0] && !keyJustPressed[0]) {
			if (!keyTriggered[1] && !keyHeld[1] && !keyJustPressed[1]) {
				if (!keyTriggered[2] && !keyHeld[2] && !keyJustPressed[2]) {
					if (!keyTriggered[3] && !keyHeld[3] && !keyJustPressed[3]) {
						result = -1;
					} else {
						result = 3;
					}
				} else {
					result = 2;
				}
			} else {
				result = 1;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Never returns. While the host is paused it polls every 150 ms until the canvas is shown
	 * again; while the canvas is hidden it stops sound and waits. The try is inside the outer
	 * loop, so an exception restarts the inner loop instead of ending the thread.
	 */
	public static void runGameLoop() {
		while (true) {
			try {
				while (true) {
					enableBacklightDisplay(display);
					if (HostGame.paused) {
						Thread.sleep(150L);
						if (HostGame.gameCanvas.isShown()) {
							HostGame.paused = false;
						}
						continue;
					}
					if (!HostGame.gameCanvas.isShown()) {
						soundManager.stopCurrent(-1);
						Thread.sleep(150L);
						continue;
					}
					HostGame.gameCanvas.updateGame();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Appends text to textLines, broken to fit screenWidth - 14, and resets textLineIndex to 0. A
	 * full buffer or a newline triggers a break at the last space or newline after the first
	 * character. With none there, it cuts hard and keeps the last two characters for the next
	 * line. Example: a lone leading newline gives a buffer of one character with no break point;
	 * the cut becomes 1, the newline is replaced by a space, and a blank line is added.
	 */
	public static void splitTextLines(String text) {
		StringBuffer buffer = new StringBuffer();
		textLineIndex = 0;
		try {
			int i = 0;
			while (i < text.length()) {
				char ch = text.charAt(i);
				if (ch != '\r') {
					// Width is measured before adding the current character, so a line can run one
					// character past screenWidth - 14 before it breaks.
					if (textWidth(textFont, buffer.toString()) < screenWidth - 14 && ch != '\n') {
						buffer.append(ch);
					} else {
						buffer.append(ch);
						int breakAt;
						// Scans back for a break point, but never to index 0.
						for (breakAt = buffer.length() - 1; breakAt > 0 && buffer.charAt(breakAt) != ' ' && buffer.charAt(breakAt) != '\n'; --breakAt) {
						}
						// The emitted line stops before the separator, and the separator is
						// deleted with it.
						if (breakAt > 0) {
							char[] lineChars = new char[breakAt];
							buffer.getChars(0, breakAt, lineChars, 0);
							textLines.addElement(new String(lineChars, 0, breakAt));
							buffer.delete(0, breakAt + 1);
						} else {
							// Hard cut: "abcdefgh" with no space gives cut 6, emitting "abcdef"
							// and keeping "gh".
							int cut = buffer.length() - 2;
							if (cut < 1) {
								cut = 1;
							}
							char[] lineChars = new char[cut];
							buffer.getChars(0, cut, lineChars, 0);
							if (lineChars[cut - 1] == '\n') {
								lineChars[cut - 1] = ' ';
							}
							textLines.addElement(new String(lineChars, 0, cut));
							buffer.delete(0, cut);
						}
					}
				}
				++i;
			}
			int length;
			// Whatever is left becomes the last line; an empty remainder still adds a single space
			// so the text ends with a line.
			if ((length = buffer.length()) > 0) {
				char[] lastChars = new char[length];
				buffer.getChars(0, length, lastChars, 0);
				textLines.addElement(new String(lastChars, 0, length));
				buffer.delete(0, length);
			} else {
				textLines.addElement(" ");
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * textLineIndex is the scroll offset in pixels. Only lines from startLine that fit the view
	 * are drawn, clipped between header and footer. The scroll bar thumb is proportional: its
	 * height is barHeight * (visibleLines + 1) / (lines + visibleLines / 2), and its top uses
	 * startLine over the same divisor.
	 */
	public void drawScrollText(Graphics graphics) {
		int firstLine;
		int visibleLines = (bottomY - 1) / lineHeight;
		int startLine = 0 > (firstLine = (headerHeight + textLineIndex - statusY) / lineHeight) ? 0 : firstLine;
		int endLine = startLine + visibleLines + 1;
		if (textLines.size() < endLine) {
			endLine = textLines.size();
		}
		graphics.setFont(textFont);
		graphics.setColor(0xffffff);
		int clipHeight = screenHeight - headerHeight - footerHeight;
		graphics.setClip(0, headerHeight, screenWidth, clipHeight);
		for (int line = startLine; line < endLine; ++line) {
			drawShadowedText(graphics, textLines.elementAt(line).toString(), screenWidth / 2, statusY + lineHeight * line - textLineIndex, 17, true);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		int barHeight = screenHeight - headerHeight - 2 - footerHeight;
		graphics.fillRect(screenWidth - 4, headerHeight + 1, 3, barHeight);
		int thumbHeight = barHeight * (visibleLines + 1) / (textLines.size() + visibleLines / 2);
		int thumbY = barHeight * startLine / (textLines.size() + visibleLines / 2);
		graphics.setColor(0xffffff);
		graphics.fillRect(screenWidth - 4, headerHeight + 1 + thumbY, 3, thumbHeight);
	}

	public void stopMusic() {
		soundManager.stopCurrent(-1);
	}

	/**
	 * Reads only the first record into resourceBuffer and decodes it; loadedPackId is set to -1
	 * first.
	 */
	private void loadRecord(boolean withStore) {
		try {
			if (recordStore.getNumRecords() > 0) {
				loadedPackId = -1;
				RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
				if (enumeration.hasNextElement()) {
					int nextRecordId = enumeration.nextRecordId();
					recordStore.getRecord(nextRecordId, resourceBuffer, 0);
					if (!deserializeProgress(resourceBuffer)) {
						return;
					}
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Keeps a single record: the first one is overwritten if any exists, otherwise one is added.
	 */
	private void saveRecord(boolean withStore) {
		byte[] data = null;
		if (withStore) {
			data = getExtraSaveData();
		} else {
			data = serializeProgress();
		}
		try {
			if (recordStore.getNumRecords() > 0) {
				RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
				if (enumeration.hasNextElement()) {
					int nextRecordId = enumeration.nextRecordId();
					recordStore.setRecord(nextRecordId, data, 0, data.length);
				}
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Record layout: 9 header bytes, sound flag, volume byte, 36 pairs of best count and best
	 * follower bytes, start column, start row and chapter bytes, then ints clearedGate,
	 * savedLanguage and bestSteps, and long playTime. That is 106 bytes. deserializeProgress must
	 * read the same order.
	 */
	public byte[] serializeProgress() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(byteStream);
			outStream.write(saveHeader, 0, saveHeader.length);
			outStream.writeBoolean(SoundManager.isEnabled());
			outStream.writeByte(SoundManager.getVolume());
			for (int i = 0; i < 36; ++i) {
				outStream.writeByte(bestCounts[i]);
				outStream.writeByte(bestDetails[i]);
			}
			outStream.writeByte(startCol);
			outStream.writeByte(startRow);
			outStream.writeByte(chapterIndex);
			outStream.writeInt(clearedGate);
			outStream.writeInt(savedLanguage);
			outStream.writeInt(bestSteps);
			outStream.writeLong(playTime);
			return byteStream.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	public byte[] getExtraSaveData() {
		return null;
	}

	/**
	 * Must read fields in the order serializeProgress writes them. A header mismatch returns false
	 * before any field changes; a record that ends early throws part way, leaving the fields read
	 * so far changed, and returns false.
	 */
	public synchronized boolean deserializeProgress(byte[] data) {
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream inStream = new DataInputStream(byteStream);
			byte[] header = new byte[saveHeader.length];
			inStream.read(header, 0, saveHeader.length);
			for (int i = 0; i < saveHeader.length; ++i) {
				if (saveHeader[i] != header[i]) {
					return false;
				}
			}
			SoundManager.setEnabled(inStream.readBoolean());
			SoundManager.setVolume(inStream.readByte());
			for (int i = 0; i < 36; ++i) {
				bestCounts[i] = inStream.readByte();
				bestDetails[i] = inStream.readByte();
			}
			startCol = inStream.readByte();
			startRow = inStream.readByte();
			chapterIndex = inStream.readByte();
			System.out.println(chapterIndex);
			clearedGate = inStream.readInt();
			savedLanguage = inStream.readInt();
			bestSteps = inStream.readInt();
			playTime = inStream.readLong();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String getStoreName(boolean withStore) {
		return "SYY2_Score";
	}

	/**
	 * Resets the player's reach and move state before any level is loaded.
	 */
	public static void resetPlayState(GameCanvas canvas) {
		maxMoveSteps = 3;
		pieceDir[0] = 1;
		slideTimer = -1;
		moving = false;
		pieceMoving[0] = 0;
		animStepA = 0;
		animStepB = 0;
	}

	/**
	 * Loads a map or level and rebuilds all piece state from its item grid. The player starts on
	 * an item code 20 to 23, whose offset from 20 is its kind; each code 27 becomes the next
	 * follower slot. On the map the player is placed by route or saved start instead, and opened
	 * gates are reapplied. It ends by clearing the start markers, starting the intro drop and
	 * seeding the draw order.
	 */
	public void startLevel(int levelNo, int assetSetId) {
		levelScore = 0;
		stepCounter = 0;
		solved = false;
		assetSet = assetSetId;
		loadLevelImages();
		loadLevel(levelNo);
		onLevelLoaded();
		for (int i = 0; i < 4; ++i) {
			pieceState[i] = -1;
			pieceNext[i] = -1;
			pieceKindPrev[i] = -1;
			pieceAnimFrame[i] = 0;
			pieceMoving[i] = 0;
		}
		pieceCount = 0;
		lastPieceIndex = 0;
		chainState = 0;
		firstPieceIndex = -1;
		pieceStep = -1;
		bonusTimer = -1L;
		activeGate = -1;
		moveFlag = 0;
		for (int row = 0; row < mapRows; ++row) {
			for (int col = 0; col < mapCols; ++col) {
				byte tileCode = getItemCode(col, row);
				// On the map, coins, items, starts, exits and followers are removed from
				// itemCodes, leaving terrain and markers. tileCode keeps the value read before
				// clearing, so the checks below still see it.
				if (onMap && (tileCode >= 24 && tileCode <= 26 || tileCode >= 20 && tileCode <= 23 || tileCode == 27 || tileCode == 19 || tileCode > 0 && tileCode <= 17)) {
					itemCodes[col][row] = 0;
				}
				if (tileCode >= 20 && tileCode <= 23) {
					targetCol[0] = pieceCol[0] = col;
					targetRow[0] = pieceRow[0] = row;
					pieceKind[0] = tileCode - 20;
					setPieceOffset(0, pieceCol[0] * tileWidth, pieceRow[0] * tileHeight);
					centerCamera();
					resetCamera();
				}
				if (tileCode == 27) {
					// Followers fill slots 1, 2, 3 in scan order; they face right in the left half
					// of the map and left otherwise.
					int idx = 1 + pieceCount;
					pieceState[idx] = 0;
					pieceCol[idx] = col;
					pieceRow[idx] = row;
					targetCol[idx] = col;
					targetRow[idx] = row;
					setPieceOffset(idx, pieceCol[idx] * tileWidth, pieceRow[idx] * tileHeight);
					pieceTargetY[idx] = pieceDrawY[idx] = getTileHeight(col, row);
					if (pieceCol[idx] < mapCols / 2) {
						pieceDir[idx] = 1;
					} else {
						pieceDir[idx] = 3;
					}
					++pieceCount;
				}
			}
		}
		// Followers take the player's kind.
		for (int idx = 1; idx < pieceState.length; ++idx) {
			pieceKind[idx] = pieceKind[0];
		}
		if (onMap) {
			pieceKind[0] = 2;
			// Arriving from another chapter: the player starts on this chapter's exit that leads
			// back to the chapter just left.
			if (assetSet != lastAssetSet && lastAssetSet != -1) {
				int routeIndex = 0;
				for (int i = 0; i < routeTable.length; ++i) {
					if (routeTable[i][3] == lastAssetSet && routeTable[i][2] == chapterIndex) {
						routeIndex = i;
					}
				}
				pieceCol[0] = targetCol[0] = routeTable[routeIndex][0];
				pieceRow[0] = targetRow[0] = routeTable[routeIndex][1];
			} else {
				pieceCol[0] = targetCol[0] = startCol;
				pieceRow[0] = targetRow[0] = startRow;
			}
			setPieceOffset(0, pieceCol[0] * tileWidth, pieceRow[0] * tileHeight);
			centerCamera();
			resetCamera();
			// Gates this chapter opened before are opened again on the fresh grid.
			for (int idx = chapterIndex * 3; idx < (chapterIndex + 1) * 3; ++idx) {
				if (idx <= clearedGate) {
					markCleared(idx, false);
				}
			}
		}
		// The start marker must go, or the player's cell would hold an item code.
		clearTempTiles();
		initSlide();
		if (!onMap) {
			if (pieceCol[0] < 4) {
				pieceDir[0] = 1;
			} else {
				pieceDir[0] = 3;
			}
		}
		// Reach grows with the chapter: 2, 3, 4, then 5 cells.
		maxMoveSteps = getMaxJump();
		moving = false;
		pieceMoving[0] = 0;
		pendingAction = 0;
		pieceTargetY[0] = pieceDrawY[0] = getTileHeight(pieceCol[0], pieceRow[0]);
		lastAssetSet = assetSet;
		// Draw order starts as the slot order; sortSprites reorders it each frame.
		for (int i = 0; i < 4; ++i) {
			trackers[i][0] = i;
			trackers[i][1] = pieceY[i];
		}
		resetCamera();
	}

	/**
	 * Eases the draw height by 2 px a frame, then handles the one-cell slide. While slideTimer is
	 * positive the piece is drawn (slideTotal - slideTimer) pixels toward its target; once it is 0
	 * or less the piece snaps into the target cell. Example with 16 px tiles: slideTimer 16
	 * becomes 10, 4 and -2 over three frames, drawing the piece 6 and then 12 px along before it
	 * arrives. On arrival it checks the player's target for a gate, a text sign and map markers.
	 */
	public void updatePiece(int piece) {
		// Unused followers and followers still waiting on the map do not move.
		if (pieceState[piece] == -1 && piece > 0 || pieceState[piece] == 0) {
			return;
		}
		if (pieceTargetY[piece] > pieceDrawY[piece]) {
			pieceDrawY[piece] += 2;
			if (pieceDrawY[piece] > pieceTargetY[piece]) {
				pieceDrawY[piece] = pieceTargetY[piece];
			}
		} else if (pieceTargetY[piece] < pieceDrawY[piece]) {
			pieceDrawY[piece] -= 2;
			if (pieceDrawY[piece] < pieceTargetY[piece]) {
				pieceDrawY[piece] = pieceTargetY[piece];
			}
		}
		if (pieceMoving[piece] == 0) {
			if (slideTimer <= 0) {
				if (pieceCol[piece] != targetCol[piece] || pieceRow[piece] != targetRow[piece]) {
					if (onMap) {
						// The gate panel opens only for a gate not yet opened.
						int gateIndex = findGateIndex(chapterIndex, targetCol[0], targetRow[0]);
						if (gateIndex != -1) {
							activeGate = gateIndex;
							if (activeGate > clearedGate) {
								initPanel(0, 0);
							}
						}
					}
					slideTimer = -1;
					pieceCol[piece] = targetCol[piece];
					pieceRow[piece] = targetRow[piece];
					setPieceOffset(piece, pieceCol[piece] * tileWidth, pieceRow[piece] * tileHeight);
					int portalIndex = findPortalIndex(levelIndex, targetCol[0], targetRow[0]);
					if (portalIndex != -1) {
						panelArg[0] = portalTable[portalIndex][3];
						initPanel(6, 0);
					}
					if (onMap && (findRouteIndex(chapterIndex, pieceCol[0], pieceRow[0]) != -1 || findKeyPosition(chapterIndex, pieceCol[0], pieceRow[0]) != -1)) {
						setLabels(2, 0);
					}
				}
			} else {
				// Adds the distance covered so far along the axis of motion, since the target
				// differs from the cell by one step.
				int slideStep = slideTotal - slideTimer;
				setPieceOffset(piece, pieceCol[piece] * tileWidth + (targetCol[piece] - pieceCol[piece]) * slideStep, pieceRow[piece] * tileHeight + (targetRow[piece] - pieceRow[piece]) * slideStep);
			}
		}
	}

	/**
	 * Advances the reach move of the piece with pieceMoving set (the highest index if several).
	 * The line first extends: moveTick grows by 5 a frame for the player or 10 for a follower, up
	 * to moveDistance. A type 2 move then slides the piece along the line (moveProgress); other
	 * types shrink moveTick back below 0. dirty is set on every frame a move runs.
	 */
	private void updateMovement() {
		if (allPiecesIdle()) {
			return;
		}
		int movingPiece = 0;
		for (int i = 0; i < 4; ++i) {
			if (pieceMoving[i] != 0) {
				movingPiece = i;
			}
		}
		int speed;
		if (movingPiece == 0) {
			speed = 5;
		} else {
			speed = 10;
		}
		if (moving) {
			moveTick += speed;
			if (moveTick >= moveDistance) {
				moveTick = moveDistance;
				moving = false;
				// Line fully out. For a follower taking an item, the next follower is sent toward
				// the start cell so it can take its turn.
				if (pieceMoving[movingPiece] == 2) {
					if (movingPiece >= 1) {
						int linked = findChainNext(movingPiece);
						if (linked != -1) {
							setPieceTarget(linked, moveTargetCol, moveTargetRow);
						}
					}
					if (movingPiece == 0) {
						soundManager.playWithLoop(-1, false);
					}
				} else if (pieceMoving[0] == 3) {
					// A follower was reached: its cell is cleared and followers there become state
					// 1, so the shrinking line carries them back.
					itemCodes[probeCol][probeRow] = 0;
					for (int i = 1; i < pieceState.length; ++i) {
						if (pieceCol[i] != probeCol || pieceRow[i] != probeRow) continue;
						pieceState[i] = 1;
						soundManager.playWithLoop(6 + randomInt(1), false);
					}
				} else if (pushedFlag) {
					soundManager.playWithLoop(4, false);
				} else {
					soundManager.playWithLoop(-1, false);
				}
			}
		} else if (pieceMoving[movingPiece] == 2) {
			// The piece slides toward the end of the line while moveTick stays at moveDistance.
			moveProgress += speed;
			setPieceOffset(movingPiece, pieceCol[movingPiece] * tileWidth + dirDeltas[pieceDir[movingPiece]][0] * moveProgress, pieceRow[movingPiece] * tileHeight + dirDeltas[pieceDir[movingPiece]][1] * moveProgress);
			if (moveProgress >= moveDistance) {
				moveProgress = 0;
				pieceMoving[movingPiece] = 0;
				pieceCol[movingPiece] = targetCol[movingPiece];
				pieceRow[movingPiece] = targetRow[movingPiece];
				// Taking an item that needs a chain: each arriving piece parks in state 3, and
				// when the count equals the chain length the 1700 ms bonus wait starts.
				if (pieceStep != -1) {
					++pieceStep;
					pieceState[movingPiece] = 3;
					if (pieceStep == countChain()) {
						bonusTimer = 1700L;
					}
				} else {
					// Single item: the player takes the item's colour and points, and waiting
					// followers take the player's new kind.
					pieceTimer[movingPiece] = 0;
					pieceKindPrev[movingPiece] = pieceKind[movingPiece];
					if (movingPiece == 0) {
						pieceKind[0] = tileToFrame(getItemCode(pieceCol[0], pieceRow[0]));
						collectCoin(pieceCol[0], pieceRow[0]);
						if (levelScore < getTargetScore()) {
							soundManager.playWithLoop(8 + randomInt(4), false);
						} else {
							soundManager.playWithLoop(7 + randomInt(1), false);
						}
						for (int i = 1; i < pieceState.length; ++i) {
							if (pieceState[i] != 0) continue;
							pieceTimer[i] = 0;
							pieceKindPrev[i] = pieceKind[i];
							pieceKind[i] = pieceKind[0];
						}
					} else if (findChainNext(movingPiece) == -1) {
						chainState = 0;
					}
					// The map is checked for remaining moves once the chain has finished moving.
					if (findChainNext(movingPiece) == -1 || chainState != 2) {
						updateSolvable();
					}
				}
				setPieceOffset(movingPiece, pieceCol[movingPiece] * tileWidth, pieceRow[movingPiece] * tileHeight);
			}
		} else {
			// Shrinking back; when the line is fully in, caught followers join the chain.
			moveTick -= speed;
			if (moveTick < 0) {
				pieceMoving[0] = 0;
				for (int i = 1; i < pieceState.length; ++i) {
					if (pieceState[i] != 1) continue;
					pieceState[i] = 2;
					targetCol[i] = pieceCol[i] = pieceCol[0];
					targetRow[i] = pieceRow[i] = pieceRow[0];
					setPieceOffset(i, pieceCol[i] * tileWidth, pieceRow[i] * tileHeight);
					pieceTargetY[i] = pieceDrawY[i] = getTileHeight(pieceCol[i], pieceRow[i]);
					// Each newly caught follower links behind the current tail and becomes the new
					// tail; the first one caught with an empty chain becomes firstPieceIndex.
					pieceNext[i] = lastPieceIndex;
					if (lastPieceIndex == 0) {
						firstPieceIndex = i;
					}
					lastPieceIndex = i;
					pieceTimer[i] = 0;
					pieceKindPrev[i] = pieceKind[i];
					pieceKind[i] = pieceKind[0];
				}
				updateSolvable();
			}
		}
		dirty = true;
	}

	/**
	 * Walks from the tail through pieceNext down to 0. The count includes the player, so an empty
	 * chain gives 1.
	 */
	private static int countChain() {
		int count = 1;
		for (int link = lastPieceIndex; link != 0; link = pieceNext[link]) {
			++count;
		}
		return count;
	}

	/**
	 * Chain length, player included, needed to take an item: 2, 3 and 4 for codes 24, 25 and 26,
	 * otherwise 1.
	 */
	private static int requiredChain(int tileCode) {
		int length;
		switch (tileCode) {
		case 24: {
			length = 2;
			break;
		}
		case 25: {
			length = 3;
			break;
		}
		case 26: {
			length = 4;
			break;
		}
		default: {
			length = 1;
		}
		}
		return length;
	}

	/**
	 * Empty cells and the exit are never taken. Item and player kinds must match unless either is
	 * 4, and the chain, player included, must be at least requiredChain long. Example: code 25
	 * needs 3, so the player plus two followers.
	 */
	public static boolean canTakeItem(int tileCode, int chainLen) {
		if (tileCode == 19 || tileCode == 0) {
			return false;
		}
		if (tileToIndex(tileCode) != pieceKind[0] && tileToIndex(tileCode) != 4 && pieceKind[0] != 4) {
			return false;
		}
		if (chainLen >= requiredChain(tileCode)) {
			return true;
		}
		return false;
	}

	/**
	 * Walks from (fromCol, fromRow) in dir for up to maxMoveSteps cells and leaves its result in
	 * the static moveSteps, moveResult and moveFlag; probeCol and probeRow keep the last cell
	 * looked at. stop is the level the line travels on (1 raised, 0 low). It starts from the start
	 * tile: on slope type t it is 1 only when dir equals t - 5. Passing a slope in its direction
	 * lifts the line and passing one the opposite way lowers it. On the low level a raised tile or
	 * type 9 stops it, and an item counts only on the line's level or right after a climb.
	 */
	public static void traceMove(int fromCol, int fromRow, int dir, int chainLen) {
		byte stop = 0;
		byte tileType = getTileType(fromCol, fromRow);
		if (isSlopeType(tileType)) {
			if (tileType == 5) {
				if (dir == 0) {
					stop = 1;
				} else {
					stop = 0;
				}
			}
			if (tileType == 7) {
				if (dir == 2) {
					stop = 1;
				} else {
					stop = 0;
				}
			}
			if (tileType == 6) {
				if (dir == 1) {
					stop = 1;
				} else {
					stop = 0;
				}
			}
			if (tileType == 8) {
				if (dir == 3) {
					stop = 1;
				} else {
					stop = 0;
				}
			}
		} else {
			stop = raisedLevel(tileType);
		}
		for (int step = 0; step < maxMoveSteps; ++step) {
			probeCol = fromCol + (step + 1) * dirDeltas[dir][0];
			probeRow = fromRow + (step + 1) * dirDeltas[dir][1];
			if (probeCol < 0 || probeRow < 0 || probeCol >= mapCols || probeRow >= mapRows) {
				moveSteps = step;
				moveResult = 1;
				moveFlag = 0;
				return;
			}
			byte nextTile = getTileType(probeCol, probeRow);
			int slidPassed = 0;
			if (isSlopeType(nextTile)) {
				// Opposite of the slope's direction: slope type 5 (direction 0) gives (0 + 2) % 4
				// = 2.
				int oppositeDir = (nextTile - 5 + 2) % 4;
				if (stop == 0 && dir == nextTile - 5) {
					stop = 1;
					slidPassed = 1;
				} else if (stop == 1 && dir == oppositeDir) {
					stop = 0;
				}
			} else if (stop == 0 && (raisedLevel(nextTile) == 1 || nextTile == 9)) {
				moveSteps = step;
				moveResult = 1;
				moveFlag = 0;
				return;
			}
			byte itemCode = itemCodes[probeCol][probeRow];
			// Items below or above the line's level, and the exit, are passed over.
			if (itemCode != 0 && itemCode != 19 && (stop == raisedLevel(nextTile) || slidPassed == 1)) {
				if (itemCode == 27) {
					moveSteps = step + 1;
					moveResult = 3;
					moveFlag = 0;
					return;
				}
				if (canTakeItem(itemCode, chainLen)) {
					moveSteps = step + 1;
					moveResult = 2;
					moveStartCol = fromCol;
					moveStartRow = fromRow;
					// With followers, moveFlag says how they come along; without followers it
					// stays as set before the call.
					if (lastPieceIndex != 0) {
						if (requiredChain(itemCode) > 1) {
							pieceStep = 0;
							moveFlag = 2;
						} else {
							pieceStep = -1;
							int traceCol = moveStartCol;
							int traceRow = moveStartRow;
							int traceCount = 1;
							int nextCol;
							int nextRow;
							boolean reached;
							// Walks from the start cell toward the item in the player's facing
							// direction. If every step passes canMove the followers can walk the
							// line cell by cell (flag 1); otherwise they gather and make their own
							// moves (flag 2).
							do {
								nextCol = traceCol + dirDeltas[pieceDir[0]][0];
								nextRow = traceRow + dirDeltas[pieceDir[0]][1];
								reached = canMove(nextCol, nextRow, traceCol, traceRow);
								traceCol = nextCol;
								traceRow = nextRow;
							} while ((nextCol != probeCol || nextRow != probeRow) && reached);
							if (reached) {
								moveFlag = 1;
							} else {
								moveFlag = 2;
							}
						}
					}
					return;
				}
				moveSteps = step;
				moveResult = 1;
				moveFlag = 0;
				return;
			}
		}
		// Full reach with nothing taken.
		moveSteps = maxMoveSteps;
		moveResult = 1;
		moveFlag = 0;
	}

	/**
	 * Intro drop of the player, in hundredths of a pixel: the speed falls by 350 a frame, and on
	 * reaching the ground the drop bounces back at 35 % of its speed. When a bounce would be
	 * slower than 525 the drop ends and play starts (screen 1). Example: landing at -2000 bounces
	 * at 700, which is still too fast to stop. Nothing moves while panel slot 0 is in use.
	 */
	public void updateSlide() {
		shakePending = true;
		if (panelState[0] == -1) {
			if (slideOffset > 0) {
				animating = true;
			}
			if (slideOffset != 0 || slideVelocity != 0) {
				slideOffset += slideVelocity;
				slideVelocity -= 350;
			}
			if (slideOffset <= 0) {
				slideVelocity = -slideVelocity;
				slideVelocity = slideVelocity * 35 / 100;
				slideOffset = 0;
				if (slideVelocity > 0 && slideVelocity < 525) {
					slideVelocity = 0;
					changeScreen(1);
				}
			}
		}
	}

	/**
	 * Starts a one-cell slide: sets target, lift and facing, and restarts the shared slideTimer
	 * with the tile size along the axis of motion. It then walks the chain from the tail up to
	 * piece, giving each follower within one cell of its leader that leader's current cell, so the
	 * chain moves one step behind.
	 */
	private static void setPieceTarget(int piece, int targetC, int targetR) {
		targetCol[piece] = targetC;
		targetRow[piece] = targetR;
		pieceTargetY[piece] = getTileHeight(targetCol[piece], targetRow[piece]);
		pieceDir[piece] = directionTo(pieceCol[piece], pieceRow[piece], targetCol[piece], targetRow[piece]);
		if (targetCol[piece] != pieceCol[piece]) {
			slideTimer = slideTotal = tileWidth;
		} else {
			slideTimer = slideTotal = tileHeight;
		}
		for (int link = lastPieceIndex; link != piece; link = pieceNext[link]) {
			if (manhattanDistance(pieceCol[link], pieceRow[link], pieceCol[pieceNext[link]], pieceRow[pieceNext[link]]) > 1) continue;
			targetCol[link] = pieceCol[pieceNext[link]];
			targetRow[link] = pieceRow[pieceNext[link]];
			pieceTargetY[link] = getTileHeight(targetCol[link], targetRow[link]);
			pieceDir[link] = directionTo(pieceCol[link], pieceRow[link], targetCol[link], targetRow[link]);
		}
	}

	/**
	 * Per frame of a level or the map: finishes a chain item when bonusTimer runs out, advances
	 * the shared slide timer, the reach move and each piece. Then, once the slide is done and no
	 * text panel is up, it acts on chainState or reads input. Chain state 1 steps the first
	 * follower toward the player's cell. State 2 sends it to moveTarget and, once all pieces are
	 * idle, starts a reach move from the follower standing there.
	 */
	public void updatePieces() {
		if (bonusTimer > 0L) {
			// When the wait ends the player takes the item on its cell, parked followers rejoin
			// the chain (state 2), and the map is checked again.
			bonusTimer -= frameDelta;
			if (bonusTimer <= 0L) {
				pieceTimer[0] = 0;
				pieceKindPrev[0] = pieceKind[0];
				pieceKind[0] = tileToFrame(getItemCode(pieceCol[0], pieceRow[0]));
				collectCoin(pieceCol[0], pieceRow[0]);
				pieceState[0] = -1;
				for (int i = 1; i < 4; ++i) {
					if (pieceState[i] != 3) continue;
					pieceState[i] = 2;
				}
				chainState = 0;
				updateSolvable();
				soundManager.playWithLoop(8 + randomInt(4), false);
			}
		}
		// All pieces slide on this one timer, so pieces given targets in the same frame move in
		// step.
		slideTimer -= 6;
		rotateFrame++;
		if (rotateFrame >= rotateCount) {
			rotateFrame = 0;
		}
		updateMovement();
		for (int i = 0; i < 4; ++i) {
			updatePiece(i);
		}
		if (slideTimer <= 0 && panelType[0] != 6) {
			if (chainState == 1) {
				if (manhattanDistance(pieceCol[firstPieceIndex], pieceRow[firstPieceIndex], targetCol[0], targetRow[0]) <= 1) {
					chainState = 0;
				} else if (!moving) {
					if (pieceCol[firstPieceIndex] != targetCol[0] && pieceRow[firstPieceIndex] != targetRow[0]) {
						setPieceTarget(firstPieceIndex, moveTargetCol, moveTargetRow);
					} else {
						int dir2 = directionTo(pieceCol[firstPieceIndex], pieceRow[firstPieceIndex], targetCol[0], targetRow[0]);
						setPieceTarget(firstPieceIndex, pieceCol[firstPieceIndex] + dirDeltas[dir2][0], pieceRow[firstPieceIndex] + dirDeltas[dir2][1]);
					}
				}
			} else if (chainState == 2) {
				if ((pieceCol[firstPieceIndex] != moveTargetCol || pieceRow[firstPieceIndex] != moveTargetRow) && (pieceCol[firstPieceIndex] != targetCol[0] || pieceRow[firstPieceIndex] != targetRow[0]) && !moving) {
					setPieceTarget(firstPieceIndex, moveTargetCol, moveTargetRow);
				}
				if (allPiecesIdle()) {
					int chainPiece = firstPieceIndex;
					do {
						if (pieceCol[chainPiece] == moveTargetCol && pieceRow[chainPiece] == moveTargetRow) {
							pieceDir[chainPiece] = directionTo(pieceCol[chainPiece], pieceRow[chainPiece], targetCol[0], targetRow[0]);
							pieceMoving[chainPiece] = 2;
							startMove(chainPiece, moveLength);
							return;
						}
						chainPiece = findChainNext(chainPiece);
					} while (chainPiece != -1);
				}
			} else if (allPiecesIdle()) {
				// Confirm traces a reach move in the facing direction; moveTarget records the
				// start cell for the followers.
				if (isConfirmPressed() && !onMap) {
					traceMove(pieceCol[0], pieceRow[0], pieceDir[0], countChain());
					moveTargetCol = moveStartCol;
					moveTargetRow = moveStartRow;
					moveLength = moveSteps;
					pieceMoving[0] = moveResult;
					chainState = moveFlag;
					startMove(0, moveLength);
				} else {
					// A new direction only turns the player. Pressing it again while facing that
					// way steps one cell, if the terrain allows it and the cell is empty or the
					// exit.
					int dirRead = readDirection();
					if (dirRead == -1) {
						pendingAction = 0;
					} else if (dirRead == pieceDir[0]) {
						if (pendingAction <= 0) {
							int nextCol = pieceCol[0] + dirDeltas[dirRead][0];
							int nextRow = pieceRow[0] + dirDeltas[dirRead][1];
							byte nextTile = getItemCode(nextCol, nextRow);
							if (canMove(nextCol, nextRow, pieceCol[0], pieceRow[0]) && (nextTile == 0 || nextTile == 19)) {
								pieceTargetY[0] = getTileHeight(nextCol, nextRow);
								setPieceTarget(0, nextCol, nextRow);
								if (onMap) {
									if (findRouteIndex(chapterIndex, pieceCol[0], pieceRow[0]) != -1 || findKeyPosition(chapterIndex, pieceCol[0], pieceRow[0]) != -1) {
										setLabels(-1, 0);
									}
									// Stepping onto a level marker opens its info panel; stepping
									// off a marker or a gate sends slot 0 out.
									if (findKeyPosition(chapterIndex, nextCol, nextRow) != -1) {
										selectedPiece = findKeyPosition(chapterIndex, nextCol, nextRow);
										initPanel(1, 0);
									}
									if (findKeyPosition(chapterIndex, nextCol, nextRow) == -1 && findKeyPosition(chapterIndex, pieceCol[0], pieceRow[0]) != -1) {
										panelState[0] = 2;
									}
									int fromGate = findGateIndex(chapterIndex, pieceCol[0], pieceRow[0]);
									int toGate = findGateIndex(chapterIndex, targetCol[0], targetRow[0]);
									if (fromGate != -1 && toGate == -1) {
										panelState[0] = 2;
									}
								}
							}
						} else {
							--pendingAction;
						}
					} else {
						pieceDir[0] = dirRead;
						pendingAction = 0;
					}
				}
			}
		}
	}

	private static boolean allPiecesIdle() {
		for (int i = 0; i < 4; ++i) {
			if (pieceMoving[i] != 0) {
				return false;
			}
		}
		return true;
	}

	private static int manhattanDistance(int c1, int r1, int c2, int r2) {
		return Math.abs(c1 - c2) + Math.abs(r1 - r2);
	}

	/**
	 * A horizontal difference wins. For equal rows and columns, above gives 0 and anything else 2,
	 * including the same cell.
	 */
	private static int directionTo(int fromCol, int fromRow, int toCol, int toRow) {
		if (fromCol > toCol) {
			return 3;
		}
		if (fromCol < toCol) {
			return 1;
		}
		if (fromRow > toRow) {
			return 0;
		}
		return 2;
	}

	/**
	 * Sets the line length from the tile size along the direction. For type 2 the end cell is the
	 * traced probe cell for the player and the player's cell for a follower. A type 1 move that
	 * stopped short of full reach gets half a tile extra and sets pushedFlag, which picks the
	 * sound at its end.
	 */
	public static void startMove(int piece, int steps) {
		switch (pieceDir[piece]) {
		case 0:
		case 2: {
			moveDistance = steps * tileHeight;
			break;
		}
		case 1:
		case 3: {
			moveDistance = steps * tileWidth;
		}
		}
		moving = true;
		moveTick = 0;
		if (pieceMoving[piece] == 2) {
			if (piece == 0) {
				targetCol[piece] = probeCol;
				targetRow[piece] = probeRow;
			} else {
				targetCol[piece] = pieceCol[0];
				targetRow[piece] = pieceRow[0];
			}
			pieceTargetY[piece] = getTileHeight(targetCol[piece], targetRow[piece]);
			moveProgress = 0;
		} else if (pieceMoving[piece] == 3) {
			pieceTargetY[piece] = getTileHeight(targetCol[piece], targetRow[piece]);
			moveProgress = 0;
		} else if (pieceMoving[piece] == 1) {
			if (steps < maxMoveSteps) {
				moveDistance += tileHeight / 2;
				pushedFlag = true;
			} else {
				pushedFlag = false;
			}
		}
	}

	/**
	 * True when the player stands on the exit tile (item code 19).
	 */
	public static boolean isOnExit() {
		if (isExitTile(pieceCol[0], pieceRow[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the reach line from the sprite's offset point; for type 2 its length is what remains
	 * ahead of the sliding piece.
	 */
	public static void drawPieceShadow(Graphics graphics, int piece, int x, int y, int offX, int offY) {
		if (pieceMoving[piece] != 0) {
			int drawTick = moveTick;
			if (pieceMoving[piece] == 2) {
				drawTick -= moveProgress;
			}
			drawPath(graphics, x + offX, y + offY, pieceDir[piece], drawTick);
		}
	}

	/**
	 * The only writer of pieceX and pieceY; it also updates the y of the piece's entry in
	 * trackers, which sortSprites needs.
	 */
	public static void setPieceOffset(int piece, int x, int y) {
		pieceX[piece] = x;
		pieceY[piece] = y;
		for (int i = 0; i < 4; ++i) {
			if (piece != trackers[i][0]) continue;
			trackers[i][1] = y;
		}
	}

	/**
	 * Draws one piece from its 4 x 4 sheet: the column is the facing direction and the row is
	 * frameMode (3 during a reach move, the rotateTable frame while sliding, 2 at rest). Kind 4
	 * cycles the sheet every two frames over eight frames. Parked, caught and unused followers are
	 * not drawn.
	 */
	public static void drawPiece(Graphics graphics, int piece) {
		if (pieceState[piece] == -1 && piece >= 1 || pieceState[piece] == 3 || pieceState[piece] == 1) {
			return;
		}
		if (piece == 0) {
			spinFrames[0] = images[4];
			spinFrames[1] = images[5];
			spinFrames[2] = images[6];
			spinFrames[3] = images[7];
		} else {
			spinFrames[0] = images[18];
			spinFrames[1] = images[18];
			spinFrames[2] = images[18];
			spinFrames[3] = images[18];
		}
		int frameMode;
		if (pieceMoving[piece] != 0) {
			frameMode = 3;
		} else if (slideTimer > 0 && pieceState[piece] != 0 && (pieceCol[piece] != targetCol[piece] || pieceRow[piece] != targetRow[piece])) {
			frameMode = rotateTable[rotateFrame];
		} else {
			frameMode = 2;
		}
		int kindFrame;
		if (pieceKind[piece] == 4) {
			kindFrame = pieceAnimFrame[piece] / 2;
		} else {
			kindFrame = pieceKind[piece];
		}
		int prevKindFrame;
		if (pieceKindPrev[piece] == 4) {
			prevKindFrame = pieceAnimFrame[piece] / 2;
		} else {
			prevKindFrame = pieceKindPrev[piece];
		}
		if (pieceKind[piece] == 4 || pieceKindPrev[piece] == 4) {
			pieceAnimFrame[piece]++;
			if (pieceAnimFrame[piece] >= 8) {
				pieceAnimFrame[piece] = 0;
			}
		}
		// The sprite is centred horizontally in the tile, stands on its bottom edge and is raised
		// by pieceDrawY.
		int frameW = spinFrames[2].getWidth() / 4;
		int frameH = spinFrames[2].getHeight() / 4;
		int drawX = (tileWidth - frameW) / 2;
		int drawYBase = tileHeight - frameH;
		int screenX = pieceX[piece] + drawX;
		int screenY = pieceY[piece] + drawYBase - pieceDrawY[piece];
		// The reach line is drawn under the sprite unless the piece faces down, in which case it
		// is drawn after it.
		if (pieceDir[piece] != 2) {
			drawPieceShadow(graphics, piece, screenX, screenY, frameW / 2, frameH * 4 / 7);
		}
		if (shakePending && piece == 0) {
			screenY -= slideOffset / 100;
			shakePending = false;
		}
		graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
		drawImageCell(graphics, screenX, screenY, 4, 4, pieceDir[piece], frameMode, spinFrames[kindFrame]);
		// Kind change: for the player, the previous sprite is drawn clipped from pieceTimer pixels
		// down, so it shrinks away. At cursorHeight the change passes to the next follower in the
		// chain.
		if (pieceKindPrev[piece] != -1) {
			pieceTimer[piece]++;
			if (pieceTimer[piece] >= cursorHeight) {
				pieceKindPrev[piece] = -1;
				int link = findChainNext(piece);
				if (link != -1) {
					pieceTimer[link] = 0;
					pieceKindPrev[link] = pieceKind[link];
					pieceKind[link] = pieceKind[piece];
				}
			} else if (piece == 0) {
				graphics.setClip(screenX, screenY + pieceTimer[piece], cursorWidth, cursorHeight);
				drawImageClipped(graphics, screenX, screenY, 4, 4, pieceDir[piece], frameMode, spinFrames[prevKindFrame]);
			}
		}
		if (pieceDir[piece] == 2) {
			drawPieceShadow(graphics, piece, screenX, screenY, frameW / 2, frameH / 2);
		}
	}

	/**
	 * Returns the follower linked behind piece, or -1; findChainNext(0) gives the first follower.
	 */
	private static int findChainNext(int piece) {
		for (int i = 0; i < 4; ++i) {
			if (pieceNext[i] != piece) continue;
			return i;
		}
		return -1;
	}

	/**
	 * Draws a two-pixel reach line with images[8] at its tip, clipped to the visible play area in
	 * map pixels. images[18] is added at the tip for each piece in state 1.
	 */
	public static void drawArrow(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.setClip(scrollX, scrollY, screenWidth, screenHeight - footerHeight);
		graphics.setColor(255, 0, 0);
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
			for (int k = 0; k < 2; ++k) {
				graphics.drawLine(x1, y1 - 1 + k, x2, y2 - 1 + k);
			}
		} else {
			for (int k = 0; k < 2; ++k) {
				graphics.drawLine(x1 - 1 + k, y1, x2 - 1 + k, y2);
			}
		}
		graphics.drawImage(images[8], x2, y2, Graphics.VCENTER | Graphics.HCENTER);
		for (int piece = 0; piece < pieceState.length; ++piece) {
			if (pieceState[piece] != 1) continue;
			drawImageCell(graphics, x2 - bubbleWidth / 2, y2 - bubbleHeight / 2, 4, 4, 2, 2, images[18]);
		}
	}

	public static void drawPath(Graphics graphics, int x, int y, int dir, int length) {
		drawArrow(graphics, x, y, x + dirDeltas[dir][0] * length, y + dirDeltas[dir][1] * length);
	}

	/**
	 * Starts the drop two rows above the player's cell. Example: row 3 with 16 px tiles gives 5 *
	 * 16 * 100 = 8000, that is 80 px; a map shorter than the screen adds half the gap.
	 */
	public static void initSlide() {
		slideOffset = (pieceRow[0] + 2) * tileHeight * 100;
		if (mapRows * tileHeight < screenHeight) {
			slideOffset += (screenHeight - mapRows * tileHeight) * 100 / 2;
		}
		slideVelocity = -500;
	}

	/**
	 * Runs once. It reads each of the 36 level resources (27 to 62) to total each level's points
	 * (tileScore) and followers (code 27), which become maxCounts and maxDetails. Cell data starts
	 * at byte 2 as (terrain, item) pairs in row-major order, so the item byte of (col, row) sits
	 * at 2 + (W * row + col) * 2 + 1.
	 */
	public void loadAssets() {
		if (assetsLoaded) {
			return;
		}
		bestCounts = new byte[72];
		bestDetails = new byte[72];
		maxCounts = new byte[72];
		maxDetails = new byte[72];
		for (int i = 0; i < 36; ++i) {
			byte[] levelData = readResource(27 + i);
			byte levelW = levelData[0];
			byte levelH = levelData[1];
			maxCounts[i] = 0;
			maxDetails[i] = 0;
			for (int col = 0; col < levelW; ++col) {
				for (int row = 0; row < levelH; ++row) {
					byte code = mapTileCode(levelData[2 + (levelW * row + col) * 2 + 1]);
					maxCounts[i] += tileScore(code);
					if (code == 27) {
						maxDetails[i]++;
					}
				}
			}
		}
		waterIndex = 0;
		try {
			assetSet = 0;
			loadLevelImages();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		assetsLoaded = true;
	}

	/**
	 * Rebuilds tile images only when assetSet changed. The set's image is one column of 11 square
	 * tiles: rows 0 to 9 become tileImages by terrain type and row 10 becomes waterTile. The tile
	 * size is the image height / 11.
	 */
	public void loadLevelImages() {
		if (loadedAssetSet != assetSet) {
			levelImage = null;
			tileImages = null;
			HostGame.collectGarbage();
			tileVariants = 1;
			levelImage = loadImage(assetSet);
			tileImages = new Image[10][tileVariants];
			tileWidth = tileHeight = levelImage.getHeight() / 11;
			for (int i = 0; i < 10; ++i) {
				for (int j = 0; j < tileVariants; ++j) {
					if (tileImages[i][j] == null) {
						tileImages[i][j] = Image.createImage(tileWidth, tileHeight);
					}
					drawImageCell(tileImages[i][j].getGraphics(), 0, 0, tileVariants, 11, j, i, levelImage);
				}
			}
			waterTile = Image.createImage(tileWidth, tileHeight);
			waterTile.getGraphics().drawImage(levelImage, 0, -tileHeight * 10, 20);
			loadedAssetSet = assetSet;
		}
		mapOffsetX = (tileWidth - pinWidth) / 2;
	}

	/**
	 * Tries a reach move in all four directions from every cell the flood reached; any move that
	 * takes an item or reaches a follower means a move is left. It overwrites traceMove's static
	 * results.
	 */
	private static boolean checkSolvable() {
		for (int row = 0; row < mapRows; ++row) {
			for (int col = 0; col < mapCols; ++col) {
				if ((reachFlags[col][row] & 2) == 0) continue;
				for (int dir = 0; dir < 4; ++dir) {
					traceMove(col, row, dir, countChain());
					if (moveResult != 2 && moveResult != 3) continue;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Flood fill from the player. Bit 1 marks cells waiting to be expanded and bit 2 cells already
	 * expanded. Each pass expands every waiting cell, and passes repeat until one finds none. It
	 * returns true as soon as an expanded cell holds a takeable item, the exit or a follower.
	 */
	private static boolean floodReachable() {
		int changed = 0;
		for (int row = 0; row < mapRows; ++row) {
			for (int col = 0; col < mapCols; ++col) {
				reachFlags[col][row] = 0;
			}
		}
		reachFlags[pieceCol[0]][pieceRow[0]] = (byte)(reachFlags[pieceCol[0]][pieceRow[0]] | 1);
		// changed 0 means the last pass expanded something, so another pass is needed.
		while (changed == 0) {
			changed = 1;
			for (int row = 0; row < mapRows; ++row) {
				for (int col = 0; col < mapCols; ++col) {
					int upRow;
					if ((reachFlags[col][row] & 1) == 0) continue;
					changed = 0;
					reachFlags[col][row] = (byte)(reachFlags[col][row] & ~1);
					reachFlags[col][row] = (byte)(reachFlags[col][row] | 2);
					byte tileCode = getItemCode(col, row);
					if (canTakeItem(tileCode, countChain()) || tileCode == 19 || tileCode == 27) {
						return true;
					}
					if ((upRow = row - 1) >= 0) {
						floodStep(reachFlags, col, row, col, upRow);
					}
					int downRow = row + 1;
					if (downRow < mapRows) {
						floodStep(reachFlags, col, row, col, downRow);
					}
					int leftCol = col - 1;
					int leftRow = row;
					if (leftCol >= 0) {
						floodStep(reachFlags, col, row, leftCol, leftRow);
					}
					int rightCol = col + 1;
					int rightRow = row;
					if (rightCol >= mapCols) continue;
					floodStep(reachFlags, col, row, rightCol, rightRow);
				}
			}
		}
		return false;
	}

	/**
	 * A neighbour is queued if it can be entered, holds nothing or something takeable or the exit,
	 * and was not expanded yet.
	 */
	private static void floodStep(byte[][] flags, int fromCol, int fromRow, int toCol, int toRow) {
		byte tileCode = getItemCode(toCol, toRow);
		if ((canTakeItem(tileCode, countChain()) || tileCode == 0 || tileCode == 19) && canMove(toCol, toRow, fromCol, fromRow) && (flags[toCol][toRow] & 2) == 0) {
			flags[toCol][toRow] = (byte)(flags[toCol][toRow] | 1);
		}
	}

	/**
	 * solved is true only when the flood reaches nothing useful and no reach move from a reached
	 * cell takes anything; updateLevel then opens the three-choice panel.
	 */
	public static void updateSolvable() {
		if (floodReachable()) {
			solved = false;
		} else if (checkSolvable()) {
			solved = false;
		} else {
			solved = true;
		}
	}

	/**
	 * Kind of an item, matched against pieceKind[0]: codes 1 to 16 give (code - 1) / 4, that is 0
	 * to 3, so code 10 gives 2. Code 17 gives 4, which matches any kind.
	 */
	public static byte tileToIndex(int tileCode) {
		if (tileCode == 24) {
			return 0;
		}
		if (tileCode == 25) {
			return 2;
		}
		if (tileCode == 26) {
			return 1;
		}
		if (tileCode == 19) {
			return -1;
		}
		if (tileCode == 17) {
			return 4;
		}
		return (byte) ((tileCode - 1) / 4);
	}

	/**
	 * Kind the player takes on after an item: (code - 1) % 4 for codes 1 to 16, so code 10 gives
	 * 1.
	 */
	public static byte tileToFrame(int tileCode) {
		if (tileCode == 24) {
			return 1;
		}
		if (tileCode == 25) {
			return 0;
		}
		if (tileCode == 26) {
			return 2;
		}
		if (tileCode == 17) {
			return 4;
		}
		return (byte) ((tileCode - 1) % 4);
	}

	/**
	 * Removes start markers (codes 20 to 23) so the player's cell reads as empty.
	 */
	public static void clearTempTiles() {
		for (int col = 0; col < mapCols; ++col) {
			for (int row = 0; row < mapRows; ++row) {
				byte tileCode = itemCodes[col][row];
				if (tileCode < 20 || tileCode > 23) continue;
				itemCodes[col][row] = 0;
			}
		}
	}

	/**
	 * Draws the water row above the map (y = -tileHeight) across the map width, then only the
	 * tiles within one tile of the view.
	 */
	public static void drawBackground(Graphics graphics) {
		graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
		int bgWidth = waterTile.getWidth();
		for (int x = 0; x < mapCols * tileWidth; x += bgWidth) {
			graphics.drawImage(waterTile, x, -tileHeight, Graphics.TOP | Graphics.LEFT);
		}
		for (int col = 0; col < mapCols; ++col) {
			for (int row = 0; row < mapRows; ++row) {
				if (col * tileWidth < scrollX - tileWidth || col * tileWidth >= scrollX + screenWidth || row * tileHeight < scrollY - tileHeight || row * tileHeight >= scrollY + screenHeight) continue;
				graphics.drawImage(tileImages[tileTypes[col][row]][0], col * tileWidth, row * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws items and pieces row by row in painter's order, so lower rows cover upper ones. Per
	 * row: pieces that belong before the row, then items, markers, gates and exits, then text
	 * signs and the pieces standing in the row that are not drawn yet. drawnFlags keeps a piece
	 * from being drawn twice and is cleared at the end.
	 */
	public static void drawLevel(Graphics graphics) {
		int waterH = images[10].getHeight() / 3;
		++spinFrame;
		if (spinFrame > 1) {
			spinFrame = 0;
		}
		waterIndex = (waterIndex + 1) % 1;
		sortSprites();
		for (int row = 0; row < mapRows; ++row) {
			int baseY = (row + 1) * tileHeight - pinHeight;
			// A moving piece is drawn with the row it moves into; a resting one with the row its y
			// falls between.
			for (int p = 0; p < 4; ++p) {
				if (pieceMoving[trackers[p][0]] != 0) {
					if (targetRow[trackers[p][0]] > pieceRow[trackers[p][0]] && targetRow[trackers[p][0]] == row) {
						drawPiece(graphics, trackers[p][0]);
						drawnFlags[trackers[p][0]] = true;
					} else if ((moveLength + pieceRow[trackers[p][0]] == row || pieceRow[trackers[p][0]] - moveLength == row) && pieceCol[trackers[p][0]] == targetCol[trackers[p][0]] && pieceRow[trackers[p][0]] == targetRow[trackers[p][0]] && pieceDir[trackers[p][0]] == 2) {
						drawPiece(graphics, trackers[p][0]);
						drawnFlags[trackers[p][0]] = true;
					}
				} else if (trackers[p][1] > (row - 1) * tileHeight && trackers[p][1] < row * tileHeight && row != 0 && (trackers[p][0] == 0 || pieceState[trackers[p][0]] != -1)) {
					drawPiece(graphics, trackers[p][0]);
					drawnFlags[trackers[p][0]] = true;
				}
			}
			for (int col = 0; col < mapCols; ++col) {
				int cellX = col * tileWidth;
				byte tileCode = itemCodes[col][row];
				int bobOffset = 0;
				byte heightOffset = getTileHeight(col, row);
				if (tileCode == 19) {
					graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
					drawImageClipped(graphics, cellX + exitX, baseY - heightOffset, 1, 1, 0, waterIndex, images[17]);
				} else if (tileCode > 0 && tileCode < 18 || tileCode >= 24 && tileCode <= 26) {
					if (matchesFilter(tileCode, col, row)) {
						// Items the player can match bob in a triangle wave. Example with
						// animHalfPeriod 4: counter + col + row = 6 gives phase 6, mirrored to 8 -
						// 6 = 2, offset 2 - 4 = -2.
						int bobPhase = (animCounter + col + row) % (animHalfPeriod * 2);
						if (bobPhase > animHalfPeriod) {
							bobPhase = animHalfPeriod * 2 - bobPhase;
						}
						bobOffset = bobPhase - animHalfPeriod;
					}
					if (tileCode >= 24 && tileCode <= 26) {
						int drawY = (row + 1) * tileHeight - waterH - heightOffset;
						if (pieceCol[0] == col && pieceRow[0] == row) {
							drawY -= pieceStep * spinFrame;
						}
						graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
						drawImageClipped(graphics, cellX + mapOffsetX + bobOffset, drawY, 1, 3, 0, tileCode - 24, images[10]);
					} else {
						int frameA;
						int frameB;
						if (tileCode == 17) {
							frameA = waterFrame;
							frameB = waterFrame;
							waterFrame = (waterFrame + 1) % 4;
						} else {
							frameB = (tileCode - 1) % 4;
							frameA = (tileCode - 1 - frameB) / 4;
						}
						graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
						drawImageClipped(graphics, cellX + mapOffsetX + bobOffset, baseY - heightOffset, 4, 4, frameA, frameB, pinImage);
					}
				}
				// The column index doubles as the marker index: for col 0 to 8 it draws the
				// chapter's marker col if that marker lies in this row, shaded 0 unplayed, 1
				// partly done, 2 complete.
				if (col < 9 && onMap && keyPositions[col + chapterIndex * 9][1] == row) {
					int keyState;
					if (bestCounts[col + chapterIndex * 9] == 0 && bestDetails[col + chapterIndex * 9] == 0) {
						keyState = 0;
					} else if (bestCounts[col + chapterIndex * 9] == maxCounts[col + chapterIndex * 9] && bestDetails[col + chapterIndex * 9] == maxDetails[col + chapterIndex * 9]) {
						keyState = 2;
					} else {
						keyState = 1;
					}
					graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
					drawImageClipped(graphics, keyPositions[col + chapterIndex * 9][0] * tileWidth + (tileWidth - keyWidth) / 2, keyPositions[col + chapterIndex * 9][1] * tileHeight + (tileHeight - keyHeight) / 2 - getTileHeight(keyPositions[col + chapterIndex * 9][0], keyPositions[col + chapterIndex * 9][1]), 1, 3, 0, keyState, images[11]);
				}
				// Gates use the same trick with col 0 to 2, drawn open once clearedGate has
				// reached them.
				if (col < 3 && onMap && gatePositions[col + chapterIndex * 3][1] == row) {
					int gateState = clearedGate >= col + chapterIndex * 3 ? 1 : 0;
					graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
					drawImageClipped(graphics, gatePositions[col + chapterIndex * 3][0] * tileWidth + (tileWidth - images[12].getWidth()) / 2, gatePositions[col + chapterIndex * 3][1] * tileHeight + (tileHeight - images[12].getHeight() / 2) / 2, 1, 2, 0, gateState, images[12]);
				}
				// Map exits of this chapter, again indexed by column.
				if (col < routeTable.length && onMap && routeTable[col][2] == chapterIndex && routeTable[col][1] == row) {
					graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
					drawImageClipped(graphics, routeTable[col][0] * tileWidth + exitX, routeTable[col][1] * tileHeight - getTileHeight(routeTable[col][0], routeTable[col][1]), 1, 1, 0, waterIndex, images[17]);
				}
			}
			try {
				for (int p = 0; p < portalTable.length; ++p) {
					if (portalTable[p][0] != levelIndex || portalTable[p][2] != row) continue;
					graphics.setClip(0, scrollY, mapCols * tileWidth, screenHeight - footerHeight);
					graphics.drawImage(images[13], portalTable[p][1] * tileWidth, portalTable[p][2] * tileHeight - getTileHeight(portalTable[p][1], portalTable[p][2]), 20);
				}
				// During the intro drop only the player is drawn, and only while the drop runs.
				for (int p = 0; p < 4; ++p) {
					if (screenState == 0 && trackers[p][0] == 0) {
						if (animating && !drawnFlags[trackers[p][0]]) {
							if (itemCodes[targetCol[trackers[p][0]]][targetRow[trackers[p][0]]] == 19 && row == targetRow[trackers[p][0]]) {
								drawPiece(graphics, trackers[p][0]);
								drawnFlags[trackers[p][0]] = true;
							} else if (row == pieceRow[trackers[p][0]]) {
								drawPiece(graphics, trackers[p][0]);
								drawnFlags[trackers[p][0]] = true;
							}
						}
					} else if ((trackers[p][0] == 0 || pieceState[trackers[p][0]] != -1) && !drawnFlags[trackers[p][0]]) {
						if (itemCodes[targetCol[trackers[p][0]]][targetRow[trackers[p][0]]] == 19 && row == targetRow[trackers[p][0]]) {
							drawPiece(graphics, trackers[p][0]);
							drawnFlags[trackers[p][0]] = true;
						} else if (row == pieceRow[trackers[p][0]]) {
							drawPiece(graphics, trackers[p][0]);
							drawnFlags[trackers[p][0]] = true;
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		for (int p = 0; p < 4; ++p) {
			drawnFlags[p] = false;
		}
	}

	/**
	 * Bubble sort of trackers by y, so lower sprites are drawn later. Pieces on the same spot are
	 * ordered by pieceNext, highest first, and the player is moved after a follower on its cell,
	 * so the player is drawn on top.
	 */
	private static void sortSprites() {
		int swapped = 1;
		while (swapped == 1) {
			swapped = 0;
			for (int p = 0; p < 3; ++p) {
				int tmpPiece;
				int tmpY;
				if (trackers[p][1] > trackers[p + 1][1]) {
					tmpPiece = trackers[p][0];
					tmpY = trackers[p][1];
					trackers[p][0] = trackers[p + 1][0];
					trackers[p][1] = trackers[p + 1][1];
					trackers[p + 1][0] = tmpPiece;
					trackers[p + 1][1] = tmpY;
					swapped = 1;
					continue;
				}
				if (pieceY[trackers[p][0]] == pieceY[trackers[p + 1][0]] && pieceX[trackers[p][0]] == pieceX[trackers[p + 1][0]] && pieceNext[trackers[p][0]] < pieceNext[trackers[p + 1][0]]) {
					tmpPiece = trackers[p][0];
					tmpY = trackers[p][1];
					trackers[p][0] = trackers[p + 1][0];
					trackers[p][1] = trackers[p + 1][1];
					trackers[p + 1][0] = tmpPiece;
					trackers[p + 1][1] = tmpY;
					swapped = 1;
					continue;
				}
				if (pieceY[trackers[p][0]] == pieceY[trackers[p + 1][0]] && pieceX[trackers[p][0]] == pieceX[trackers[p + 1][0]] && trackers[p][0] < trackers[p + 1][0] && trackers[p][0] == 0) {
					tmpPiece = trackers[p][0];
					tmpY = trackers[p][1];
					trackers[p][0] = trackers[p + 1][0];
					trackers[p][1] = trackers[p + 1][1];
					trackers[p + 1][0] = tmpPiece;
					trackers[p + 1][1] = tmpY;
					swapped = 1;
					continue;
				}
			}
		}
	}

	public static void drawAll(Graphics graphics) {
		drawBackground(graphics);
		drawLevel(graphics);
	}

	/**
	 * Off-map cells read as type 0.
	 */
	public static byte getTileType(int col, int row) {
		if (col >= mapCols || col < 0 || row < 0 || row >= mapRows) {
			return 0;
		}
		return tileTypes[col][row];
	}

	/**
	 * Terrain types 1 and 2 form the raised level.
	 */
	public static byte raisedLevel(byte tileType) {
		if (tileType == 1 || tileType == 2) {
			return 1;
		}
		return 0;
	}

	public static byte raisedLevelAt(int col, int row) {
		if (col >= mapCols || col < 0 || row < 0 || row >= mapRows) {
			return 0;
		}
		return raisedLevel(getTileType(col, row));
	}

	/**
	 * Off-map cells have no lift.
	 */
	public static byte getTileHeight(int col, int row) {
		if (col >= mapCols || col < 0 || row < 0 || row >= mapRows) {
			return 0;
		}
		byte tileType = getTileType(col, row);
		return tileHeights[tileType];
	}

	/**
	 * The first pair is the cell being entered and the second the cell being left. fromType and
	 * fromRaised describe the cell being left. Entering cells off the map, or of types 3, 4 or
	 * 9, fails. Slopes join the levels, and otherwise both cells must be on the same level.
	 */
	public static boolean canMove(int toCol, int toRow, int fromCol, int fromRow) {
		byte fromType = getTileType(fromCol, fromRow);
		byte toType = getTileType(toCol, toRow);
		byte fromRaised = raisedLevelAt(fromCol, fromRow);
		byte toRaised = raisedLevelAt(toCol, toRow);
		int dirBetween = directionTo(fromCol, fromRow, toCol, toRow);
		if (toCol == fromCol && toRow == fromRow) {
			return false;
		}
		if (toCol >= mapCols || toCol < 0 || toRow < 0 || toRow >= mapRows) {
			return false;
		}
		if (toType == 3 || toType == 4) {
			return false;
		}
		if (toType == 9) {
			return false;
		}
		if (fromRaised == 1 && isSlopeAt(toCol, toRow)) {
			// Example: stepping down (dir 2) from a raised cell onto slope type 5 needs (5 - 5 +
			// 2) % 4 = 2, so it passes; leaving that slope upward (dir 0) onto a raised cell needs
			// 5 - 5 = 0.
			if ((toType - 5 + 2) % 4 == dirBetween) {
				return true;
			}
			return false;
		}
		if (toRaised == 1 && isSlopeAt(fromCol, fromRow)) {
			if (fromType - 5 == dirBetween) {
				return true;
			}
			return false;
		}
		if (fromRaised == toRaised) {
			return true;
		}
		return false;
	}

	/**
	 * Off-map cells read as empty.
	 */
	public static byte getItemCode(int col, int row) {
		if (col >= mapCols || col < 0 || row < 0 || row >= mapRows) {
			return 0;
		}
		return itemCodes[col][row];
	}

	/**
	 * Points match tileScore: 1 for codes 1 to 17, and 2 to 4 for codes 24 to 26; the cell is
	 * emptied. Other codes are left in place.
	 */
	public static void collectCoin(int col, int row) {
		byte tileCode = itemCodes[col][row];
		if (tileCode > 0 && tileCode < 18) {
			++levelScore;
			itemCodes[col][row] = 0;
		} else if (tileCode >= 24 && tileCode <= 26) {
			levelScore += 2 + tileCode - 24;
			itemCodes[col][row] = 0;
		}
	}

	/**
	 * Maximum score of the current level, used to pick the pickup sound.
	 */
	public byte getTargetScore() {
		return maxCounts[selectedLevel];
	}

	public static boolean isExitTile(int col, int row) {
		if (col >= mapCols || col < 0 || row < 0 || row >= mapRows) {
			return false;
		}
		if (itemCodes[col][row] == 19) {
			return true;
		}
		return false;
	}

	public static boolean isSlopeType(int tileType) {
		if (tileType == 5 || tileType == 7 || tileType == 6 || tileType == 8) {
			return true;
		}
		return false;
	}

	public static boolean isSlopeAt(int col, int row) {
		if (col >= mapCols || col < 0 || row < 0 || row >= mapRows) {
			return false;
		}
		return isSlopeType(tileTypes[col][row]);
	}

	/**
	 * Must run after loadLevelImages, since the scroll limits use the tile size. It allocates
	 * fresh grids sized to the level, so earlier grids are dropped.
	 */
	public void loadLevel(int levelNo) {
		byte[] levelData = readResource(levelNo);
		mapCols = levelData[0];
		mapRows = levelData[1];
		maxScrollX = tileWidth * mapCols - screenWidth;
		maxScrollY = tileHeight * mapRows - (screenHeight - footerHeight);
		tileTypes = new byte[mapCols][mapRows];
		itemCodes = new byte[mapCols][mapRows];
		reachFlags = new byte[mapCols][mapRows];
		for (int col = 0; col < mapCols; ++col) {
			for (int row = 0; row < mapRows; ++row) {
				int index = 2 + (mapCols * row + col) * 2;
				tileTypes[col][row] = tileMap[levelData[index]];
				itemCodes[col][row] = mapTileCode(levelData[index + 1]);
			}
		}
	}

	public static void onLevelLoaded() {
		return;
	}

	/**
	 * Points per item code, matching what collectCoin adds.
	 */
	private static int tileScore(int tileCode) {
		if (tileCode > 0 && tileCode <= 17) {
			return 1;
		}
		if (tileCode == 24) {
			return 2;
		}
		if (tileCode == 25) {
			return 3;
		}
		if (tileCode == 26) {
			return 4;
		}
		return 0;
	}

	public int getLevelScoreSum() {
		int total = 0;
		for (int i = 0; i < 36; ++i) {
			total += maxCounts[i];
		}
		return total;
	}

	/**
	 * Sum of the best scores over all levels, compared with gate thresholds.
	 */
	public static int getBestScoreSum() {
		int total = 0;
		for (int i = 0; i < 36; ++i) {
			total += bestCounts[i];
		}
		return total;
	}

	/**
	 * Sets every level to its maxima, as onAction 18 does.
	 */
	public static void copyBestToCurrent() {
		for (int i = 0; i < 36; ++i) {
			bestCounts[i] = maxCounts[i];
			bestDetails[i] = maxDetails[i];
		}
		bestSteps = 4;
	}

	public static int getMaxJump() {
		if (chapterIndex == 0) {
			return 2;
		}
		if (chapterIndex == 1) {
			return 3;
		}
		if (chapterIndex == 2) {
			return 4;
		}
		return 5;
	}

	/**
	 * Keeps animCounter within one bob period.
	 */
	private static void advanceAnim() {
		++animCounter;
		if (animCounter >= animHalfPeriod * 2) {
			animCounter = 0;
		}
	}

	/**
	 * True for items the player can currently match: code 17, the player's own kind, or any item
	 * when the player's kind is 4; drawLevel bobs these.
	 */
	private static boolean matchesFilter(int tileCode, int col, int row) {
		if (tileCode != 17 && pieceKind[0] != tileToIndex(tileCode) && pieceKind[0] != 4) {
			return false;
		}
		return true;
	}

	/**
	 * waterFrame runs 0 to 3, changing every second frame.
	 */
	public static void stepSpin() {
		advanceAnim();
		stepCounter = (stepCounter + 1) % 8;
		waterFrame = stepCounter / 2;
	}

	/**
	 * Turns a raw item byte into an item code: raw 14 to 29 become 1 to 16, raw 30 to 39 go
	 * through the switch, and anything else becomes 0 (empty). Example: raw 34 gives 20, which
	 * maps to 19, the exit.
	 */
	private static byte mapTileCode(byte rawCode) {
		byte code = (byte) (rawCode - 14);
		if (code >= 0 && code <= 15) {
			return (byte) (code + 1);
		}
		switch (code) {
		case 16: {
			return 24;
		}
		case 17: {
			return 25;
		}
		case 18: {
			return 26;
		}
		case 19: {
			return 17;
		}
		case 20: {
			return 19;
		}
		case 21: {
			return 27;
		}
		case 22: {
			return 20;
		}
		case 23: {
			return 21;
		}
		case 24: {
			return 22;
		}
		case 25: {
			return 23;
		}
		}
		return 0;
	}
}
