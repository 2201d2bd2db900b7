package SOFD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import harness.Phone;

/** The rules SOFD's data rests on: its packed LZMA files and its save record. */
class SofdDataTest {

	static final String C = SofdTest.C;

	static Phone phone;

	@BeforeAll
	static void start() throws Exception {
		phone = Phone.start();
	}

	@Test
	void packedFilesUnpackToTheirEntries() throws Exception {
		// level 0's file: entry 9 begins with the level's size, 48 x 18 tiles, which the map
		// reader takes for entry 8 (layer 1 B), and entry 4 is empty
		phone.call(C, "loadResource", "/3");
		byte[] tiles = (byte[]) phone.call(C, "readTileMap", 8);
		assertEquals(48, phone.getInt(C, "mapWidth"));
		assertEquals(18, phone.getInt(C, "mapHeight"));
		assertEquals(48 * 18, tiles.length);
		assertNull(phone.call(C, "readChunk", 4));
		// going back to an earlier entry unpacks the file again
		byte[] records = (byte[]) phone.call(C, "readChunk", 0);
		assertEquals(0, records[1] | records[2]);
		phone.call(C, "closeStream");
	}

	@Test
	void levelTenKeepsItsSizesInTheFileItSharesWithWorldMapRowTen() throws Exception {
		// level 10 reads its collision map (entry 2) and layer 1 (entry 5) of /9, whose sizes
		// begin entries 3 and 6: the row's tile entries
		phone.call(C, "loadResource", "/9");
		for (int entry : new int[] {2, 5}) {
			phone.call(C, "readTileMap", entry);
			assertEquals(48, phone.getInt(C, "mapWidth"));
			assertEquals(18, phone.getInt(C, "mapHeight"));
		}
		phone.call(C, "closeStream");
	}

	@Test
	void theSaveRecordRoundTrips() throws Exception {
		byte[] buffer = (byte[]) phone.get(C, "bufferData");
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte) (i * 7);
		byte[] saved = buffer.clone();
		phone.call(C, "saveRecord", true);
		java.util.Arrays.fill(buffer, (byte) 0);
		phone.call(C, "saveRecord", false);
		assertArrayEquals(saved, buffer);
		assertEquals(true, phone.get(C, "saveLoaded"));
	}
}
