import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditsTest {

	@Test
	public void chapterThreesExitRunsTheCreditsThenTheClosingScreen() {
		GameHarness.toMainMenu();
		// Key codes: every gate cleared, then chapter 3.
		GameHarness.type(7, 4, 6, 9, 6);
		GameHarness.type(6, 2, 7, 3, 6, 8, 7);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		assertEquals(3, GameCanvas.chapterIndex);
		// No map was visited yet, so the player starts on the saved start cell (1,1), and walks
		// from there through the last gate to the exit.
		assertEquals(1, GameCanvas.pieceCol[0]);
		assertEquals(1, GameCanvas.pieceRow[0]);
		GameHarness.walk("DDDRRRRRUU");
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
