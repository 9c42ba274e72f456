import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {

	/** Opens level 0 from its key on the chapter 0 map, as a player does. */
	static void openFirstLevel() {
		GameHarness.toMainMenu();
		openFirstLevelFromMenu();
	}

	static void openFirstLevelFromMenu() {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		GameHarness.walk("DDR");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(1);
		GameHarness.idle();
	}

	@Test
	public void levelZeroIsWonWithEveryItemAndItsKeyShowsPerfect() throws Exception {
		openFirstLevel();
		assertEquals(0, GameCanvas.selectedLevel);
		assertEquals(0, GameCanvas.pieceKind[0]);
		GameHarness.walk("RRRRRR");
		GameHarness.face(0);
		GameHarness.jump();
		// Item code 2: taken by kind 0, turns the player into kind 1.
		assertEquals(3, GameCanvas.pieceRow[0]);
		assertEquals(1, GameCanvas.pieceKind[0]);
		GameHarness.face(3);
		GameHarness.jump();
		assertEquals(4, GameCanvas.pieceCol[0]);
		assertEquals(0, GameCanvas.pieceKind[0]);
		GameHarness.walk("UUULL");
		GameHarness.jump();
		GameHarness.face(2);
		GameHarness.jump();
		assertEquals(4, GameCanvas.levelScore);
		GameHarness.walk("D");
		GameHarness.waitForScreen(2);
		// The first confirm skips the count, the second closes the result panel.
		GameHarness.waitFor("the result panel", () -> GameHarness.panel("panelState") == 1);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(4, GameHarness.panel("panelProgress"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		assertEquals(4, GameCanvas.bestCounts[0]);
		assertEquals(GameCanvas.maxCounts[0], GameCanvas.bestCounts[0]);
		assertEquals(GameCanvas.maxDetails[0], GameCanvas.bestDetails[0]);
		assertEquals(4, ProgressTest.record()[11]);
	}
}
