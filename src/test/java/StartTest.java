import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	@Test
	public void startAppShowsTheLoadingScreen() {
		GameHarness.start();
		GameHarness.waitFor("startApp", () -> HostGame.started);
		assertEquals(15, GameCanvas.screenState);
		GameHarness.waitFor("the canvas to be current", () -> Display.getDisplay(HostGame.instance).getCurrent() == HostGame.gameCanvas);
		assertSame(HostGame.gameCanvas, GameCanvas.display.getCurrent());
	}
}
