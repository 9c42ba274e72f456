/*
 * Gets stuck in level 0 by taking items in an order that leaves one out of reach. It then tries
 * both choices on the stuck panel: fire restarts the level with score 0, and two downs then fire
 * return to the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StuckTest {

	static void getStuck() {
		// Taking (0, 2) first leaves only the pocket at (0, 0), closed on both sides.
		GameHarness.face(0);
		GameHarness.walk("U");
		GameHarness.jump();
		GameHarness.jump();
		assertEquals(0, GameCanvas.pieceRow[0]);
		GameHarness.waitFor("the stuck panel", () -> GameHarness.panel("panelType") == 4
				&& GameHarness.panel("panelState") == 1);
	}

	@Test
	public void theStuckPanelRestartsTheLevelOrGoesBackToTheMap() {
		LevelTest.openFirstLevel();
		getStuck();
		assertEquals(3, SoundManager.getLastSoundId());
		// Restart passes through screen 0 before the level's own screen comes back.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(0);
		GameHarness.waitForScreen(1);
		GameHarness.idle();
		assertEquals(0, GameCanvas.levelScore);
		assertEquals(5, GameCanvas.pieceRow[0]);
		getStuck();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
	}
}
