/*
 * Pauses the game on the chapter 0 map in three ways: pauseApp, hideNotify, and another screen
 * made current. pauseApp stops the looping music and fire brings it back. The last check shows
 * that time spent hidden is not counted in playTime.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pausingShowsThePauseScreenAndFireResumesTheMapsMusic() {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		assertTrue(SoundManager.looping);
		HostGame.instance.pauseApp();
		assertTrue(GameCanvas.paused);
		assertFalse(SoundManager.looping);
		// startApp shows the canvas again, but the game stays paused until a key is pressed.
		HostGame.instance.startApp();
		GameHarness.waitFor("the canvas to be shown", () -> HostGame.gameCanvas.isShown());
		assertTrue(GameCanvas.paused);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameCanvas.paused);
		assertTrue(SoundManager.looping);
		// Sound 0 is the one playing on the map, as MapTest also finds on entering it.
		assertEquals(0, SoundManager.getLastSoundId());
		HostGame.gameCanvas.hideNotify();
		assertTrue(GameCanvas.paused);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameCanvas.paused);
		assertEquals(9, GameCanvas.screenState);
		// Sent to the background behind another screen, the game does not count the time hidden.
		long before = GameCanvas.playTime;
		GameCanvas.display.setCurrent(new Form(""));
		GameHarness.waitFor("the canvas to be hidden", () -> !HostGame.gameCanvas.isShown());
		GameHarness.sleep(2000);
		GameCanvas.display.setCurrent(HostGame.gameCanvas);
		GameHarness.waitFor("the canvas to be shown", () -> HostGame.gameCanvas.isShown());
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameCanvas.paused);
		// The canvas was hidden for two seconds, yet playTime grows by less than one, so hidden
		// time is left out.
		assertTrue(GameCanvas.playTime - before < 1000);
	}
}
