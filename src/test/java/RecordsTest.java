/*
 * Fills every record through action 18. It then checks that reset on the records screen asks first
 * and keeps the records on no. On yes it must leave one fresh record of 106 bytes whose level
 * bytes are all zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void resetAsksThenDeletesTheStoreAndWritesAFreshSave() throws Exception {
		GameHarness.toMainMenu();
		HostGame.gameCanvas.onAction(18);
		assertTrue(GameCanvas.getBestScoreSum() > 0);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(6);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7);
		// The question starts on no.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(6);
		assertTrue(GameCanvas.getBestScoreSum() > 0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		assertEquals(0, GameCanvas.getBestScoreSum());
		RecordStore store = RecordStore.openRecordStore("SYY2_Score", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		byte[] record = ProgressTest.record();
		assertEquals(106, record.length);
		// Bytes 11 to 82 hold a best count and a detail byte for each of 36 levels, level 0 first:
		// ProgressTest finds level 35's pair at bytes 81 and 82, and LevelTest finds level 0's
		// count at byte 11.
		for (int i = 0; i < 72; i++) {
			assertEquals(0, record[11 + i]);
		}
	}
}
