package SellaNia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import harness.Phone;

/** A later start: the saved language is not asked again, and the exit confirmation quits. */
class HubNextStartTest {

	@Test
	void theSavedLanguageIsUsedAndExitQuits() throws Exception {
		Phone phone = Phone.start();
		// What the first start saved (the hub reads it after its logos).
		RecordStore store = RecordStore.openRecordStore("jb", true);
		store.addRecord(new byte[] {1}, 0, 1);
		store.closeRecordStore();

		phone.await("title", 20000, () -> HubTest.stateOf(phone) == 0);
		assertEquals(1, phone.getInt("SellaNia.GloftGLMH", "savedLanguage"));
		assertEquals("BR", phone.get("SellaNia.GloftGLMH", "languageCode"));

		phone.press(Phone.SOFT2);
		phone.await("main menu", 10000, () -> HubTest.stateOf(phone) == 2);
		phone.press(Phone.SOFT2);
		phone.await("settings", 3000, () -> HubTest.stateOf(phone) == 11);
		phone.press(Phone.UP); // exit
		phone.press(Phone.FIRE);
		phone.press(Phone.UP); // yes
		phone.press(Phone.FIRE);
		phone.await("hub closed", 5000, () -> HubTest.stateOf(phone) == -1);
		assertEquals(false, phone.get("SellaNia.GloftGLMH", "soundOn"));
	}
}
