/*
 * Checks that up and down wrap on the main menu and that each row after play opens its screen and
 * backs out with the right soft key. It then backs out of the menu to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void upAndDownWrapAndTheRightSoftKeyGoesBackToTheTitle() {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.UP);
		assertEquals(5, GameHarness.field("mainMenuIndex"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, GameHarness.field("mainMenuIndex"));
		// The rows in order: play, records, options, help, about, quit.
		int[] screens = { 9, 6, 19, 11, 12, 16 };
		// Down is pressed row times on each pass, so each back must leave the cursor on row 0
		// again.
		for (int row = 1; row < screens.length; row++) {
			for (int i = 0; i < row; i++) {
				GameHarness.press(GameHarness.DOWN);
			}
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitForScreen(screens[row]);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			GameHarness.waitForScreen(5);
		}
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(4);
	}
}
