/*
 * Reaches quit by wrapping up from the first row. It answers no once, which returns to the main
 * menu, then yes, and waits for the host to drop the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void noReturnsToTheMenuAndYesDestroysTheMidlet() {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(16);
		// The confirmation starts on no.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(16);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameHarness.field("yesNoIndex"));
		// Pressed directly: the wait for the MIDlet's context to go stands in for press's waits on
		// the frame counter.
		HostGame.gameCanvas.keyPressed(GameHarness.FIRE);
		GameHarness.waitFor("the host to drop the MIDlet", () -> MIDletBridge.getMIDletContext(HostGame.instance) == null);
	}
}
