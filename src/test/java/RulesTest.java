import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

	static int moveResult() {
		return (Integer) GameHarness.field("moveResult");
	}

	static int moveSteps() {
		return (Integer) GameHarness.field("moveSteps");
	}

	/** Level 0's board, cleared to ground, with the loop held on the pause screen. */
	static void clearBoard() {
		for (int col = 0; col < GameCanvas.mapCols; col++) {
			for (int row = 0; row < GameCanvas.mapRows; row++) {
				GameCanvas.tileTypes[col][row] = 0;
				GameCanvas.itemCodes[col][row] = 0;
			}
		}
		GameCanvas.pieceKind[0] = 0;
	}

	@Test
	public void theRulesOfTakingJumpingWalkingAndGettingStuck() throws Exception {
		LevelTest.openFirstLevel();
		HostGame.gameCanvas.hideNotify();
		clearBoard();
		// Taking by kind and chain length: kind (code - 1) / 4, the wildcard 17 fits any kind,
		// big items need 2, 3 or 4 in the chain; the player takes on kind (code - 1) % 4.
		GameCanvas.pieceKind[0] = 1;
		assertTrue(GameCanvas.canTakeItem(6, 1));
		assertFalse(GameCanvas.canTakeItem(2, 1));
		assertTrue(GameCanvas.canTakeItem(17, 1));
		assertFalse(GameCanvas.canTakeItem(19, 1));
		assertFalse(GameCanvas.canTakeItem(26, 3));
		assertTrue(GameCanvas.canTakeItem(26, 4));
		GameCanvas.pieceKind[0] = 4;
		assertTrue(GameCanvas.canTakeItem(13, 1));
		assertEquals(2, GameCanvas.tileToFrame(11));
		assertEquals(4, GameCanvas.tileToFrame(17));
		GameCanvas.pieceKind[0] = 0;
		// Jumps (two tiles in chapter 0) land on the first item they can take.
		GameCanvas.itemCodes[3][1] = 1;
		GameCanvas.traceMove(3, 3, 0, 1);
		assertEquals(2, moveResult());
		assertEquals(2, moveSteps());
		GameCanvas.tileTypes[3][2] = 3;
		GameCanvas.traceMove(3, 3, 0, 1);
		assertEquals(2, moveResult());
		// Water and, from below, raised ground stop a jump; a slope rising its way lifts it.
		GameCanvas.tileTypes[3][2] = 9;
		GameCanvas.traceMove(3, 3, 0, 1);
		assertEquals(1, moveResult());
		assertEquals(0, moveSteps());
		GameCanvas.tileTypes[3][1] = 1;
		GameCanvas.tileTypes[3][2] = 1;
		GameCanvas.traceMove(3, 3, 0, 1);
		assertEquals(0, moveSteps());
		GameCanvas.tileTypes[3][2] = 5;
		GameCanvas.traceMove(3, 3, 0, 1);
		assertEquals(2, moveResult());
		GameCanvas.traceMove(0, 3, 3, 1);
		assertEquals(1, moveResult());
		assertEquals(0, moveSteps());
		// An item of another kind stops the jump in front of it; a follower is hit.
		clearBoard();
		GameCanvas.itemCodes[3][1] = 1;
		GameCanvas.itemCodes[3][2] = 5;
		GameCanvas.traceMove(3, 3, 0, 1);
		assertEquals(1, moveResult());
		assertEquals(0, moveSteps());
		GameCanvas.itemCodes[3][2] = 27;
		GameCanvas.traceMove(3, 3, 0, 1);
		assertEquals(3, moveResult());
		// Steps: not between ground and raised ground except along a slope its way, never into
		// closed ground.
		clearBoard();
		GameCanvas.tileTypes[4][3] = 1;
		assertFalse(GameCanvas.canMove(4, 3, 3, 3));
		GameCanvas.tileTypes[3][3] = 6;
		assertTrue(GameCanvas.canMove(4, 3, 3, 3));
		assertTrue(GameCanvas.canMove(3, 3, 4, 3));
		GameCanvas.tileTypes[3][3] = 5;
		assertFalse(GameCanvas.canMove(4, 3, 3, 3));
		GameCanvas.tileTypes[2][3] = 3;
		assertFalse(GameCanvas.canMove(2, 3, 1, 3));
		// Stuck: walled in with nothing in reach, until an item lies a jump away.
		clearBoard();
		GameCanvas.pieceCol[0] = 3;
		GameCanvas.pieceRow[0] = 3;
		for (int[] wall : new int[][] { { 3, 2 }, { 4, 3 }, { 3, 4 }, { 2, 3 } }) {
			GameCanvas.tileTypes[wall[0]][wall[1]] = 3;
		}
		GameCanvas.updateSolvable();
		assertTrue(GameCanvas.solved);
		GameCanvas.itemCodes[5][3] = 1;
		GameCanvas.updateSolvable();
		assertFalse(GameCanvas.solved);
		// The volume stays within 1 to 5.
		SoundManager.setVolume(0);
		SoundManager.setVolume(6);
		assertEquals(4, SoundManager.getVolume());
	}
}
