import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {

	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("SYY2_Score", false);
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return record;
	}

	@Test
	public void theSaveRecordKeepsItsFieldsInOrderAndIgnoresAnotherHeader() throws Exception {
		// A store left by another version: its header ends in 3, and it turns the sound off at
		// volume 2.
		byte[] other = new byte[106];
		System.arraycopy("SYY2 V=03".getBytes("US-ASCII"), 0, other, 0, 9);
		other[10] = 2;
		GameHarness.start(other);
		// The store is there, so no first-run questions; the record is ignored, and the play time
		// starts from zero rather than from the clock. The start-up steps stay on one screen until
		// the title, so a late showNotify's pause would hold them there: resume it while waiting.
		GameHarness.waitFor("the title", () -> {
			GameHarness.resumeIfPaused();
			return GameCanvas.screenState == 4;
		});
		GameHarness.waitForScreen(4);
		assertEquals(4, SoundManager.getVolume());
		assertTrue(GameCanvas.playTime < 3600000L);
		GameHarness.resumeIfPaused();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		GameCanvas.bestCounts[35] = 7;
		GameCanvas.bestDetails[35] = 2;
		HostGame.gameCanvas.storeSave(false);
		byte[] record = record();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		byte[] header = new byte[9];
		in.readFully(header);
		assertArrayEquals("SYY2 V=02".getBytes("US-ASCII"), header);
		assertTrue(in.readBoolean());
		assertEquals(4, in.readByte());
		in.skipBytes(70);
		assertEquals(7, in.readByte());
		assertEquals(2, in.readByte());
		assertEquals(1, in.readByte());
		assertEquals(1, in.readByte());
		assertEquals(0, in.readByte());
		assertEquals(-1, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(-1, in.readInt());
		assertTrue(in.readLong() > 0);
		assertEquals(0, in.available());
		// Read back, the record restores the best of level 35.
		GameCanvas.bestCounts[35] = 0;
		assertTrue(HostGame.gameCanvas.loadSave(false));
		assertEquals(7, GameCanvas.bestCounts[35]);
	}
}
