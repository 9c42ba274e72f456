/*
 * Changes language, sound and volume on the options screen and checks that leaving with back saves
 * them to the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void languageSoundAndVolumeAreChosenAndSavedOnBack() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(19);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(25);
		// Down then fire picks the second language, French, as the stringTable check shows.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(19);
		assertEquals("Jouer", GameCanvasBase.stringTable[13]);
		assertEquals("Retour", GameCanvas.rightLabel);
		GameHarness.press(GameHarness.DOWN);
		// Fire on the sound row turns sound off; right on the same row turns it back on.
		GameHarness.press(GameHarness.FIRE);
		assertFalse(SoundManager.isEnabled());
		GameHarness.press(GameHarness.RIGHT);
		assertTrue(SoundManager.isEnabled());
		// Volume 4: right raises it to 5 and no further, fire wraps it to 1, left stops at 1.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(5, SoundManager.getVolume());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, SoundManager.getVolume());
		GameHarness.press(GameHarness.LEFT);
		assertEquals(1, SoundManager.getVolume());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(5);
		byte[] record = ProgressTest.record();
		// Byte 10 follows the nine-byte header and the sound flag, so it is the volume, now 1.
		// Byte 93 is the low byte of the second big-endian int written after the level bytes, and
		// it reads 1 after French was chosen.
		assertEquals(1, record[10]);
		assertEquals(1, record[93]);
	}
}
