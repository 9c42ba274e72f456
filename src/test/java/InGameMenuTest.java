/*
 * Opens the right soft key's menu on the chapter 0 map and then inside level 0, and follows its
 * rows. Continue keeps the player where it was, restart puts the player back on column 0, and
 * wrapping upward reaches options and back to map. On the map, down from continue reaches quit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {

	@Test
	public void theRightSoftKeyOpensTheMapAndLevelMenus() {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		// On a map: continue, quit to the main menu, options.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(10);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(10);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		// Up from the first row, continue, wraps to the last row, options; back from options
		// returns to this menu rather than to the map.
		GameHarness.waitForScreen(19);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(10);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		// In a level: continue, restart level, quit, back to map, options.
		LevelTest.openFirstLevelFromMenu();
		GameHarness.walk("R");
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(8);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(1);
		assertEquals(1, GameCanvas.pieceCol[0]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(8);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(1);
		GameHarness.idle();
		assertEquals(0, GameCanvas.pieceCol[0]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(8);
		// Up from continue wraps to options, and a second up reaches back to map.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
	}
}
