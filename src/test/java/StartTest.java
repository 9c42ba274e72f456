import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunAsksLanguageAndSoundThenReachesTheMainMenu() {
		GameHarness.start();
		GameHarness.waitFor("startApp", () -> HostGame.started);
		GameHarness.waitFor("the canvas to be current", () -> Display.getDisplay(HostGame.instance).getCurrent() == HostGame.gameCanvas);
		assertSame(HostGame.gameCanvas, GameCanvas.display.getCurrent());
		// No record store yet: the language screen, then the sound question.
		GameHarness.waitForScreen(24);
		GameHarness.resumeIfPaused();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(26);
		assertEquals("Jouer", GameCanvasBase.stringTable[13]);
		GameHarness.resumeIfPaused();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(15);
		GameHarness.waitForScreen(4);
		assertNotNull(GameCanvas.images[20]);
		assertEquals(1, SoundManager.getLastSoundId());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		// The first save record is written, so a later start finds it and skips both questions.
		assertTrue(HostGame.gameCanvas.loadSave(false));
	}
}
