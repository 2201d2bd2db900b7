/*
 * Drives the hub on one emulated phone from its first start. The run covers the intro and logos,
 * the language choice saved in record store "jb", the sound prompt, settings, the game carousel,
 * launching a demo and buying after it. The tests share the static phone and run in Order, each
 * starting in the state the previous one left. stateOf reads the hub game's state field through
 * Phone and gives -1 once that object is null; HubNextStartTest reuses it.
 */
package SellaNia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import harness.Phone;

/** The hub's jobs, in the order a new user meets them on one phone. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubTest {

	static Phone phone;

	@BeforeAll
	static void start() throws Exception {
		phone = Phone.start();
	}

	/**
	 * Returns the hub's game object itself, so tests can read its flags such as inLanguage or
	 * menuIndex; it is null once the hub screen is gone.
	 */
	static Object screen() throws Exception {
		return phone.get(phone.get("SellaNia.GloftGLMH", "instance"), "game");
	}

	/** The hub screen's state, or -1 once the hub screen is gone. */
	static int stateOf(Phone phone) throws Exception {
		Object game = phone.get(phone.get("SellaNia.GloftGLMH", "instance"), "game");
		return game == null ? -1 : phone.getInt(game, "state");
	}

	static int state() throws Exception {
		return stateOf(phone);
	}

	/**
	 * Waits up to 15 seconds for state.
	 */
	static void awaitState(int state) throws Exception {
		phone.await("hub state " + state, 15000, () -> state() == state);
	}

	@Test
	@Order(1)
	void introAndLogosLeadToTheFirstRunLanguageChoice() throws Exception {
		// State 17 must be seen before the language choice at 13.
		awaitState(17);
		awaitState(13);
		// -1 means no language is saved yet.
		assertEquals(-1, phone.getInt("SellaNia.GloftGLMH", "savedLanguage"));
	}

	@Test
	@Order(2)
	void theLanguageChosenIsSavedInTheRecordStore() throws Exception {
		// DOWN picks the second language, saved as byte 1 with code "BR".
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		awaitState(0);
		assertEquals("BR", phone.get("SellaNia.GloftGLMH", "languageCode"));
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("jb", false);
		// getNextRecordID() - 1 is the id of the latest record, so this reads what the choice just
		// wrote.
		assertEquals(1, store.getRecord(store.getNextRecordID() - 1)[0]);
		store.closeRecordStore();
	}

	@Test
	@Order(3)
	void theSoundPromptSetsSoundAndLoadsTheMenu() throws Exception {
		phone.press(Phone.SOFT1);
		awaitState(2);
		assertEquals(true, phone.get("SellaNia.GloftGLMH", "soundOn"));
	}

	@Test
	@Order(4)
	void settingsFromTheMainMenuOfferLanguageAboutAndExit() throws Exception {
		// SOFT2 opens settings at state 11. The arrow presses that follow walk its list, and each
		// flag is awaited before the next key.
		phone.press(Phone.SOFT2);
		awaitState(11);
		Object game = screen();
		phone.press(Phone.DOWN); // language
		phone.press(Phone.FIRE);
		phone.await("language list", 3000, () -> (Boolean) phone.get(game, "inLanguage"));
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		// UP from the second language selects the first, coded "SP".
		phone.await("language changed", 3000, () -> "SP".equals(phone.get("SellaNia.GloftGLMH", "languageCode")));
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN); // about
		phone.press(Phone.FIRE);
		phone.await("about", 3000, () -> (Boolean) phone.get(game, "inAbout"));
		phone.press(Phone.SOFT2);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN); // exit
		phone.press(Phone.FIRE);
		phone.await("exit confirm", 3000, () -> (Boolean) phone.get(game, "inSubMenu"));
		// The exit confirmation cancels on FIRE, so inSubMenu clears and the hub stays open.
		phone.press(Phone.FIRE); // "no" is preselected
		phone.await("exit cancelled", 3000, () -> !(Boolean) phone.get(game, "inSubMenu"));
		phone.press(Phone.SOFT2);
		awaitState(2);
	}

	@Test
	@Order(5)
	void theCarouselShowsEachGameAndTheDemoOrBuyChoice() throws Exception {
		phone.press(Phone.FIRE);
		awaitState(3);
		Object game = screen();
		phone.press(Phone.RIGHT);
		phone.await("next game page", 3000, () -> phone.getInt(game, "menuIndex") == 1);
		phone.press(Phone.FIRE);
		awaitState(9);
		// Buy is preselected, so UP must move to the demo before FIRE.
		assertEquals(1, phone.getInt(game, "yesNoIndex")); // buy is the default
		phone.press(Phone.UP);
		assertEquals(0, phone.getInt(game, "yesNoIndex"));
	}

	@Test
	@Order(6)
	void playingTheDemoLaunchesTheModuleAndItReturnsToThePostDemoScreen() throws Exception {
		phone.press(Phone.FIRE);
		// The launch counts only once blbScreen is set and the current displayable is BLB2's
		// canvas.
		phone.await("BLB2 launched", 15000, () -> phone.get(phone.get("SellaNia.GloftGLMH", "instance"), "blbScreen") != null
				&& phone.current() != null && phone.current().getClass().getName().equals("BLB2.BlbCanvas"));
		// lastGame equals the carousel index 1, reached with one RIGHT.
		assertEquals(1, phone.getInt("SellaNia.GloftGLMH", "lastGame"));
		phone.press(Phone.FIRE);
		awaitState(4);
		// Back from the demo, state 4 keeps the played game's index in menuIndex.
		assertEquals(1, phone.getInt(screen(), "menuIndex"));
	}

	@Test
	@Order(7)
	void buyingAfterTheDemoOpensTheFullVersionAddressAndQuits() throws Exception {
		phone.press(Phone.SOFT1);
		// Buying shows up as a phone message ending in the purchase path for BLB2.
		phone.await("purchase request", 10000, () -> phone.messages.stream().anyMatch(m -> m.endsWith("http://localhost/buy/BLB2")));
		// The hub instance stays while its game object goes null, which is how the hub's quitting
		// shows here.
		phone.await("hub closed", 5000, () -> phone.get("SellaNia.GloftGLMH", "instance") != null && screen() == null);
	}
}
