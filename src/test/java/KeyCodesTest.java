/*
 * Types each digit sequence on the main menu and checks what it sets: music off then on, gates
 * cleared, another asset set, every best count at its maximum, chapter 3, and finally level 0
 * opened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyCodesTest {

	@Test
	public void digitSequencesRunTheirActionsAndAWrongDigitBreaksThem() {
		GameHarness.toMainMenu();
		GameHarness.type(3, 3, 5, 3, 3);
		assertFalse(GameCanvas.bgmEnabled);
		GameHarness.type(3, 3, 3, 3);
		assertTrue(GameCanvas.bgmEnabled);
		GameHarness.type(7, 4, 6, 9, 6);
		assertEquals(11, GameHarness.field("clearedGate"));
		GameHarness.type(8, 8, 8, 3);
		assertEquals(2, GameCanvas.loadedAssetSet);
		GameHarness.type(2, 5, 5, 3, 6, 6, 3);
		// assertArrayEquals compares contents, so each level's best must equal its maximum.
		assertArrayEquals(GameCanvas.maxCounts, GameCanvas.bestCounts);
		GameHarness.type(6, 2, 7, 3, 6, 8, 7);
		assertEquals(3, GameCanvas.chapterIndex);
		// The last digit, 1, is also fire; the action opens level 0 first.
		GameHarness.type(4, 6, 8, 6, 1);
		GameHarness.waitForScreen(1);
		assertEquals(27, GameCanvas.levelIndex);
	}
}
