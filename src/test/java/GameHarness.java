import org.microemu.app.Headless;

/**
 * Starts HostGame once per JVM in MicroEmulator's headless host and feeds it keys through the
 * canvas. The system class loader lets the tests read the game's static state, and the memory
 * record store makes every start a first run.
 */
class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "HostGame" }));
			host.setDaemon(true);
			host.start();
		}
		waitFor("the MIDlet to start", () -> HostGame.gameCanvas != null && HostGame.running);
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
	}

	/**
	 * Holds the key until the game's next frame has read it: every release clears all pending
	 * presses, so a press released before that frame would be lost.
	 */
	static void press(int keyCode) {
		int frame = GameCanvas.frameCounter;
		HostGame.gameCanvas.keyPressed(keyCode);
		waitFor("key " + keyCode + " to be read", () -> GameCanvas.frameCounter != frame && !pending());
		HostGame.gameCanvas.keyReleased(keyCode);
		waitFor("the release to be read", () -> !GameCanvasBase.keyUpFlag[0]);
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
