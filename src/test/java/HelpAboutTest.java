/*
 * Walks the main menu to help and checks its first English line and its scrolling. It then goes
 * back and opens about to check the credits, version, date and vendor lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

	@Test
	public void helpShowsTheChosenLanguagesTextAndScrolls() {
		GameHarness.toMainMenu();
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(11);
		assertTrue(GameCanvasBase.textLines.elementAt(0).toString().startsWith("Take every item"));
		GameHarness.press(GameHarness.DOWN);
		// One down press moves textLineIndex by exactly lineHeight, so the value is a scroll
		// offset rather than a line count; up brings it back to 0.
		assertEquals(GameCanvas.lineHeight, GameCanvasBase.textLineIndex);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameCanvasBase.textLineIndex);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(5);
		// About: the about text, then the version, date and vendor lines.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(12);
		String text = GameCanvasBase.textLines.toString();
		assertTrue(text, text.startsWith("[Credits,"));
		assertTrue(text, text.contains("Version 1.1.1") && text.contains("11 Oct. 2006") && text.contains("MIDlet-Vendor:"));
	}
}
