/*
 * Checks Display2's pack reading and Track's parsing on the program's own resources inside the
 * emulated phone. One Phone is started before all tests and shared. Every call reaches the
 * program's classes by name through the phone's loader. Static state, such as the open resource or
 * Track's read cursor, carries from one call to the next, so each test opens its own resource
 * first.
 */
package app.racing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import harness.Phone;

/**
 * Display2's pack reading (openResource, readResource, the text index) and Track's parsing, on
 * NSR3's own data as the phone finds it; the resources need MicroEmulator's MIDlet class loader.
 */
class PackTest {

	static final String D2 = "app.racing.Display2", TRACK = "app.racing.Track";
	static Phone phone;

	@BeforeAll
	static void start() throws Exception {
		phone = Phone.start();
	}

	static Object d2(String method, Object... args) throws Exception {
		return phone.call(D2, method, args);
	}

	@Test
	void aCachedPackGivesEachEntryAndNullPastTheLastOrForAnEmptyOne() throws Exception {
		// Cached mode: entry 4 of /font is 256 bytes, and index 5 is past the last entry, so it
		// gives null.
		assertEquals(true, d2("openResource", "/font", true));
		assertEquals(256, ((byte[]) d2("readResource", 4, false)).length);
		assertNull(d2("readResource", 5, false));
		assertEquals(true, d2("openResource", "/sfx", true));
		// The pack opens, but its entry 0 is empty, so it reads as null.
		assertNull(d2("readResource", 0, false));
		// A failed open leaves nothing readable, so any index gives null.
		assertEquals(false, d2("openResource", "/nothing", true));
		assertNull(d2("readResource", 0, false));
	}

	@Test
	void anOpenStreamReadsForwardOnly() throws Exception {
		assertEquals(true, d2("openResource", "/track_data", false));
		byte[] bank3 = (byte[]) d2("readResource", 3, false);
		assertEquals(114, bank3[0]);
		// The open stream has already moved past entry 3, so the earlier entry 1 gives null, while
		// the later entry 4 still reads.
		assertNull(d2("readResource", 1, false));
		assertEquals(115, ((byte[]) d2("readResource", 4, false))[0]);
		// Closing lets later tests open a stream afresh.
		d2("closeResource");
	}

	@Test
	void theTextIndexGivesTheFirstAndTheLastString() throws Exception {
		d2("loadLanguageText", 1);
		assertEquals("NO", d2("getString", 0));
		assertEquals("SI", d2("getString", 1));
		assertEquals("VOLVER", d2("getString", 375));
	}

	@Test
	void theTrackFileParsesToItsEndIntoARaceOnConnectedSections() throws Exception {
		d2("openResource", "/track_01", false);
		byte[] track = (byte[]) d2("readResource", 2, false);
		// Track reads through a static cursor, which must start at the beginning of this entry.
		phone.set(TRACK, "readPos", 0);
		assertEquals(true, phone.call(TRACK, "loadTrack", track));
		phone.call(TRACK, "loadObjects", track);
		phone.call(TRACK, "loadSections", track);
		// The three loaders together consume the entry to its last byte.
		assertEquals(track.length, phone.getInt(TRACK, "readPos"));
		assertTrue(phone.getInt(TRACK, "sectionCount") >= 19);
		assertEquals(2, phone.getInt(TRACK, "groupCount"));
		// race 0: each junction of the route leads to the next by a section, the last one back to
		// the start section, and the grid fits on it
		byte[] route = ((byte[][]) phone.get(TRACK, "tailIds"))[0];
		int start = ((byte[]) phone.get(TRACK, "groupNode"))[0];
		for (int k = 0; k < route.length; k++) {
			// The modulo wraps the last junction back to the first.
			int next = route[(k + 1) % route.length];
			assertTrue((Integer) phone.call(TRACK, "findLink", (int) route[k], next) >= 0);
		}
		assertEquals(start, phone.call(TRACK, "findLink", (int) route[route.length - 1], (int) route[0]));
		int[] rows = (int[]) phone.get(TRACK, "segmentSizes");
		int pos = ((short[]) phone.get(TRACK, "groupPos"))[0];
		// The start position plus twice (mode + 1) rows must stay below the start section's row
		// count.
		assertTrue(pos + 2 * (((byte[]) phone.get(TRACK, "groupMode"))[0] + 1) < rows[start]);
	}
}
