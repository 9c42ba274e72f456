import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditsTest {

	@Test
	public void chapterThreesExitRunsTheCreditsThenTheClosingScreen() {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(10);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		// Key codes: every gate cleared, then chapter 3.
		GameHarness.type(7, 4, 6, 9, 6);
		GameHarness.type(6, 2, 7, 3, 6, 8, 7);
		while ((Integer) GameHarness.field("mainMenuIndex") != 0) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		assertEquals(3, GameCanvas.chapterIndex);
		// Arriving from chapter 0, which no route of chapter 3 leads to, places the player on the
		// first route's cell.
		assertEquals(11, GameCanvas.pieceCol[0]);
		GameHarness.walk("LLLLLUUUU");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(13);
		HostGame.gameCanvas.keyPressed(GameHarness.DOWN);
		GameHarness.waitForScreen(14);
		HostGame.gameCanvas.keyReleased(GameHarness.DOWN);
		assertEquals("Thanks for playing!", GameCanvasBase.stringTable[60]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		assertEquals(1, SoundManager.getLastSoundId());
	}
}
