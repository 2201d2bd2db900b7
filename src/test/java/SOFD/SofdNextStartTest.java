package SOFD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import harness.Phone;

/** A later start: the progress an earlier level end saved in /dvseed.sav is read back. */
class SofdNextStartTest {

	static final String C = SofdTest.C;

	@Test
	void theSavedProgressIsReadBackAtTheNextStart() throws Exception {
		Phone phone = Phone.start();
		// what a level end saved: level 0, progress, the bars (max 80, 70 left; health 50 of 90)
		// and 1234 coins, in the save record's little-endian layout
		byte[] save = new byte[1679];
		save[16] = 1;
		short[] bars = {80, 70, 0, 90, 50};
		for (int i = 0; i < bars.length; i++)
			save[64 + 2 * i] = (byte) bars[i];
		save[76] = (byte) 1234;
		save[77] = (byte) (1234 >> 8);
		RecordStore store = RecordStore.openRecordStore("/dvseed.sav", true);
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();

		SofdTest.launch(phone);
		phone.awaitInt(C, "screenId", 18, 20000);
		assertTrue((Boolean) phone.get(C, "saveLoaded"));
		phone.press(Phone.FIRE);
		phone.awaitInt(C, "screenId", 2, 5000);
		phone.press(Phone.FIRE);
		phone.awaitInt(C, "screenId", 9, 5000);
		phone.await("level loaded", 20000, () -> (Boolean) phone.get(C, "loadingDone"));
		phone.press(Phone.FIRE);
		phone.awaitInt(C, "screenId", 8, 5000);
		assertEquals(1234, phone.getInt(C, "budget"));
		assertEquals(50, phone.getInt(C, "health"));
		assertEquals(90, phone.getInt(C, "maxHealth"));
		assertEquals(80, phone.getInt(C, "energy"));
	}
}
