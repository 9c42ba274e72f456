import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

	static void waitForGate(int col, int row) {
		GameHarness.waitFor("the gate at " + col + "," + row + " to open", () -> GameCanvas.tileTypes[col][row] == 0);
	}

	@Test
	public void theMapIsWalkedAndItsHintsKeysGatesAndRoutesWork() {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(9);
		assertEquals(0, SoundManager.getLastSoundId());
		assertEquals(1, GameCanvas.pieceCol[0]);
		assertEquals(1, GameCanvas.pieceRow[0]);
		// A portal cell pages its hint.
		GameHarness.walk("R");
		GameHarness.face(1);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.idle();
		assertEquals(6, GameHarness.panel("panelType"));
		assertTrue(GameCanvasBase.textLines.elementAt(0).toString().startsWith("Walk with"));
		GameHarness.closeTextPanel();
		// Free look with 9, then the camera follows the player again.
		GameHarness.press('9');
		assertTrue(GameCanvas.scrollX > 0);
		GameHarness.walk("LDD");
		assertEquals(1, GameHarness.panel("panelType"));
		assertEquals(0, GameHarness.field("selectedPiece"));
		// The gate panel counts the best total up and opens the gate at its threshold: with no
		// records the gate stays closed.
		GameHarness.walk("RRRRDDD");
		assertEquals(0, GameHarness.panel("panelType"));
		GameHarness.waitFor("the gate panel to leave", () -> GameHarness.panel("panelState") == -1);
		assertEquals(4, GameCanvas.tileTypes[7][6]);
		// Key code 18 sets every record to its maximum.
		HostGame.gameCanvas.onAction(18);
		GameHarness.walk("UD");
		waitForGate(7, 6);
		GameHarness.walk("RRUURRRRUUU");
		waitForGate(13, 1);
		GameHarness.walk("RRDDDDD");
		waitForGate(13, 6);
		GameHarness.walk("LLL");
		int scrolled = GameCanvas.scrollX;
		assertTrue(scrolled > 0);
		// The route exit leads to chapter 1, and the way back arrives on it again.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("chapter 1", () -> GameCanvas.chapterIndex == 1 && GameCanvas.screenState == 9);
		assertEquals(9, GameCanvas.pieceCol[0]);
		assertEquals(0, GameCanvas.pieceRow[0]);
		assertEquals(1, SoundManager.getLastSoundId());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("chapter 0", () -> GameCanvas.chapterIndex == 0 && GameCanvas.screenState == 9);
		assertEquals(11, GameCanvas.pieceCol[0]);
		assertEquals(6, GameCanvas.pieceRow[0]);
	}
}
