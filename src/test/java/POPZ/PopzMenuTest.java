/*
 * Walks POPZ's boot and main menu in ordered tests on one shared popz, from the title through the
 * archive reader, the locked items, help, about and quit. Each test except the last returns to the
 * main menu (state 2), because the next test picks its items from there; the last leaves POPZ for
 * the hub's end-of-demo screen (hub state 4).
 */
package POPZ;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Phone;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * POPZ's boot and main menu from the hub, on one phone: loading, splash and title, the locked
 * items' buy panel, the help pages, the about page, and quitting with its confirmation.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PopzMenuTest {

	static Popz popz;

	@Test
	@Order(1)
	void bootsThroughLoadingAndSplashToTheTitle() throws Exception {
		popz = Popz.start();
		// String 91 of table 0 reads "SP" when the Spanish strings are loaded.
		assertEquals("SP", popz.phone.call(Popz.CANVAS, "getString", 0, 91), "the Spanish strings");
		// State 23, the splash, is recorded as the state before the title.
		assertEquals(23, popz.getInt("lastState"), "the splash came before the title");
		popz.press(Phone.FIRE);
		popz.awaitState(2, 3000);
	}

	@Test
	@Order(2)
	void theArchiveReaderReadsEntriesInAnyOrder() throws Exception {
		// A stage is read as loadScript and loadMap read it: entry 10 after 0, then 1 backwards.
		popz.phone.call(Popz.CANVAS, "openArchive", "/5");
		byte[] scripts = (byte[]) popz.phone.call(Popz.CANVAS, "readChunk", 10);
		byte[] solid = (byte[]) popz.phone.call(Popz.CANVAS, "readChunk", 1);
		// Reading entry 10 again after entry 1 must give the same bytes, which shows the reader
		// can go back to an earlier entry.
		byte[] again = (byte[]) popz.phone.call(Popz.CANVAS, "readChunk", 10);
		popz.phone.call(Popz.CANVAS, "closeStream");
		assertArrayEquals(scripts, again);
		assertEquals(1, scripts[0], "one script");
		// The collision map is 30 x 20 tiles, one byte per tile.
		assertEquals(30 * 20, solid.length, "the collision map");
	}

	@Test
	@Order(3)
	void theLockedItemsOpenTheBuyPanel() throws Exception {
		// Each locked item sets menuChanged to open the buy panel. SOFT2 closes the panel and
		// leaves the game in the main menu.
		for (int item : new int[] { 5, 36, 7, 6 }) {
			popz.pick(item);
			assertTrue((Boolean) popz.get("menuChanged"), "item " + item);
			popz.press(Phone.SOFT2);
			assertFalse((Boolean) popz.get("menuChanged"));
			assertEquals(2, popz.state());
		}
	}

	@Test
	@Order(4)
	void helpShowsItsPages() throws Exception {
		popz.pick(8);
		assertEquals(7, popz.getInt("currentMenu"));
		// Item 49 in the help topics opens the how-to-play pages (state 5), and each RIGHT turns
		// one page: selectedRow counts from 0, so page 3 is row 2.
		popz.pick(49);
		popz.awaitState(5, 3000);
		assertEquals(1, popz.getInt("helpTopic"), "how to play");
		popz.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(2, popz.getInt("selectedRow"), "page 3");
		// The first SOFT2 leaves the pages and the second leaves help, back to menu 0.
		popz.press(Phone.SOFT2, Phone.SOFT2);
		popz.awaitState(2, 3000);
		assertEquals(0, popz.getInt("currentMenu"));
	}

	@Test
	@Order(5)
	void aboutShowsTheMidletVersion() throws Exception {
		popz.pick(9);
		popz.awaitState(6, 3000);
		String about = (String) popz.phone.call(Popz.CANVAS, "getString", 1, 0);
		assertTrue(about.endsWith(" 1.0.0"), about);
		popz.press(Phone.SOFT2);
		popz.awaitState(2, 3000);
	}

	@Test
	@Order(6)
	void quitAsksFirstThenReturnsToTheHub() throws Exception {
		popz.pick(10);
		assertTrue((Boolean) popz.get("confirmOpen"), "the confirmation");
		popz.press(Phone.SOFT2);
		assertFalse((Boolean) popz.get("confirmOpen"));
		assertEquals(2, popz.state(), "no: still in the menu");
		popz.pick(10);
		// SOFT1 accepts the quit confirmation, where SOFT2 had declined it earlier.
		popz.press(Phone.SOFT1);
		popz.phone.await("the hub's end of the demo", 10000, () -> popz.hubState() == 4);
	}
}
