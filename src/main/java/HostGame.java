/*
 * MIDlet entry point. The constructor creates the GameCanvas and shows it. The first startApp
 * switches the canvas to screen 15 and starts a thread that runs GameCanvas.runGameLoop. Later
 * startApp calls, which follow pauseApp, pause the game instead of starting it again. pauseApp
 * blanks the display and also pauses the game. paused, started and running are static flags that
 * the rest of the game can read.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HostGame extends MIDlet implements Runnable {

	private static Thread gameThread;

	public static boolean paused;

	public static boolean started;

	public static GameCanvas gameCanvas;

	public static HostGame instance;

	public static boolean running;

	static {
		HostGame.paused = true;
		HostGame.started = false;
		HostGame.gameCanvas = null;
		HostGame.running = false;
	}

	public HostGame() throws IOException {
		collectGarbage();
		HostGame.gameCanvas = new GameCanvas();
		GameCanvas.display = Display.getDisplay(this);
		GameCanvas.display.setCurrent(HostGame.gameCanvas);
		HostGame.instance = this;
		HostGame.gameCanvas.resetTransition();
		collectGarbage();
	}

	/**
	 * Asks the runtime to collect garbage and returns the free heap in bytes afterwards.
	 */
	public static long collectGarbage() {
		Runtime.getRuntime().gc();
		return Runtime.getRuntime().freeMemory();
	}

	@Override
	protected void startApp() {
		HostGame.paused = false;
		collectGarbage();
		try {
			// startApp runs again on every resume after pauseApp. Only the first call starts the
			// game thread; later calls go to pauseGame, so the loop is never started twice.
			if (!HostGame.started) {
				HostGame.started = true;
				GameCanvas.display = Display.getDisplay(this);
				HostGame.gameCanvas.changeScreen(15);
				(HostGame.gameThread = new Thread(this)).start();
			} else {
				HostGame.gameCanvas.pauseGame();
			}
			GameCanvas.display.setCurrent(HostGame.gameCanvas);
			HostGame.running = true;
			HostGame.paused = false;
		} catch (Exception ex) {
		}
	}

	@Override
	protected void pauseApp() {
		if ((HostGame.gameCanvas != null) && (GameCanvas.display != null)) {
			GameCanvas.display.setCurrent(null);
		}
		HostGame.gameCanvas.pauseGame();
		HostGame.paused = true;
	}

	@Override
	protected void destroyApp(final boolean unconditional) {
		this.notifyDestroyed();
		HostGame.gameCanvas.stopMusic();
	}

	@Override
	public void run() {
		GameCanvas.runGameLoop();
	}
}
