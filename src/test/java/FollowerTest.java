/*
 * Opens level 4 straight from the main menu and jumps the player into the follower above it. It
 * checks that the chain grows to two, that the follower stays one cell from the player after a
 * later jump, and that it comes to take the player's kind.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FollowerTest {

	static int countChain() throws Exception {
		java.lang.reflect.Method method = GameCanvas.class.getDeclaredMethod("countChain");
		method.setAccessible(true);
		return (Integer) method.invoke(null);
	}

	@Test
	public void aFollowerThatIsHitJoinsTheChainAndFollows() throws Exception {
		GameHarness.toMainMenu();
		// Level 4 starts below a follower.
		GameCanvas.selectedLevel = 4;
		// Each level number sits 27 below its levelIndex, as level 0 opening on 27 shows.
		GameCanvas.levelIndex = 27 + 4;
		HostGame.gameCanvas.changeScreen(0);
		GameHarness.waitForScreen(1);
		GameHarness.idle();
		GameHarness.face(0);
		GameHarness.jump();
		assertEquals(2, countChain());
		int follower = GameCanvas.lastPieceIndex;
		assertEquals(2, GameCanvas.pieceState[follower]);
		assertEquals(1, GameCanvas.pieceCol[follower]);
		assertEquals(7, GameCanvas.pieceRow[follower]);
		GameHarness.walk("U");
		GameHarness.face(3);
		GameHarness.jump();
		assertEquals(0, GameCanvas.pieceCol[0]);
		assertEquals(1, GameCanvas.levelScore);
		assertEquals(1, Math.abs(GameCanvas.pieceCol[follower] - GameCanvas.pieceCol[0]) + Math.abs(GameCanvas.pieceRow[follower] - GameCanvas.pieceRow[0]));
		GameHarness.waitFor("the chain to take the player's kind", () -> GameCanvas.pieceKind[follower] == GameCanvas.pieceKind[0]);
	}
}
