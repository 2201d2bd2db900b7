package SOFD;

import SellaNia.GameMIDlet;
import SellaNia.GameListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

final class BootCanvas extends Canvas implements Runnable, GameListener {
    public static Sprite[] sprites;
    public static Random random;
    public static int camera_x2 = -100;
    public static int camera_y2 = 80;
    public static boolean intro_animation = false;
    public static final int[] colors_data = {-16711936, -16733696, -16261377, -16759862};
    public static int[] data = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
    public static int[] data2 = {64, 120, 120, 64, 176, 120, 120, 176};
    public static boolean on_boss_level = false;
    public static int lives_directions;
    public static int secondforboss = 5;
    public static int countdown = 60;
    public static int id = 60;
    public static long time_at_last_frame = 0;
    private static boolean inBreak;
    public static int buttons_released;
    public static int pressed_buttons;
    public static long current_time;
    public static long delta_time;
    public static int fps;
    static int state_var = -1;
    static int last_key_pressed_for_animation;
    public static int[] colors1;
    public static int boss_current_animation;
    public static Actor PLAYER;
    public static Actor BOSS;
    static int mapCacheIndex;
    static int m_game_state;
    public static int current;
    public static int wantedState;
    static final int[] levelTypes;
    public static int section;
    public static int total;
    public static int current_section;
    public static int line;
    public static int side_height;
    public static int camera_x;
    public static int speed;
    public static String messageText;
    public static String statusText;
    public static int width;
    public static Actor[] actors;
    static byte[] num_rules2;
    static short[] IDs_of_dead_objects;
    private static String[] resource_types;
    public static short[][] paths2;
    public static int credits_num_text_lines;
    public static int credits_file_text_index;
    public static int credits_spriteindex_y_animation;
    public static int credits_y_animation;
    private static byte[] layer1;
    private static byte[] layer2;
    private static byte[] layer3;
    private static byte[] map21;
    private static byte[] map22;
    private static byte[] map23;
    private static byte[] map41;
    private static byte[] map42;
    private static byte[] map51;
    public static int camera_max_height1;
    public static int camera_max_width1;
    public static int camera_max_height2;
    public static int camera_max_width2;
    private static final String[] resources_filenames;
    static int[] sinTable;
    public static int[][] custom_objects_pool;
    private static String[][] texts;
    public static final int[] keyTextIndices;
    public static String language;
    public static boolean texts_loaded;
    private static String cachedResourceFileName;
    private static InputStream inputStream;
    private static int tillPosition;
    private static short baseOffsetTableItems;
    private static int[] cachedResourceWordIndexTable;
    private static short currentWordIndexTable;
    private static short[] wordOffsetTable;
    private static int currentWordIndexTableRegion;
    private static byte[] buffer;
    static byte[] spriteArray;
    static int regionEndOffset;
    static long t1;
    static long t2;
    static byte[] bitmapDataArray;
    static int idx;
    private static short[] isRead;
    public static int layer1MapWidth;

    private static void startGame() {
        resetLevel();
        Actor.resetAll();
        Actor.clearList();
        clearPathFlags();
        clearActors();
        readHeaderTables();
        loadLevelState(true);
        readActorState();
        countdown = id;
        initScriptOffsets();
        resetCamera();
        side_height = 0;
        line = 0;
        changeScreen(8);
    }

    /**
     * Entry mapID+1 begins with two 16-bit values that overwrite credits_num_text_lines and
     * credits_file_text_index. Callers copy them before the next call.
     */
    private static byte[] readmap23andcreditsdata(int mapID) throws Exception {
        byte[] result = read_chunk(mapID);
        seekTo(mapID + 1);
        credits_num_text_lines = readShortIntel();
        credits_file_text_index = readShortIntel();
        return result;
    }

    private static byte[] readLazer1Byte(int mapID) throws Exception {
        byte[] result;
        result = read_chunk(mapID);
        return result;
    }

    private static void loadLevelMaps(int i, boolean flag) throws Exception {
        loadResource(resources_filenames[i]);
        layer1 = readmap23andcreditsdata(!flag ? 6 : 11);
        layer2 = readLazer1Byte(!flag ? 8 : 13);
        // Copied now because the next readmap23andcreditsdata call overwrites them.
        camera_max_width1 = credits_num_text_lines;
        camera_max_width2 = credits_file_text_index;
        map21 = readmap23andcreditsdata(!flag ? 9 : 14);
        map22 = readLazer1Byte(!flag ? 11 : 16);
        camera_max_height1 = credits_num_text_lines;
        camera_max_height2 = credits_file_text_index;
        closeTheImptStrem();
        loadResource(resource_types[i]);
        if (flag) {
            layer3 = readmap23andcreditsdata(2);
        }
        map23 = readmap23andcreditsdata(flag ? 5 : 0);
        map41 = readLazer1Byte(flag ? 7 : 2);
        map42 = readmap23andcreditsdata(flag ? 8 : 3);
        map51 = readLazer1Byte(flag ? 10 : 5);
        // The dimensions from the last header read, map42's entry, are scaled by 20, so 12 gives
        // 240.
        credits_spriteindex_y_animation = credits_num_text_lines * 20;
        credits_y_animation = credits_file_text_index * 20;
        closeTheImptStrem();
        if (flag) {
            for (int j = 0; j < layer3.length; j++) {
                if (layer3[j] == -1) {
                    layer3[j] = 0;
                }
            }
        }
        mapCacheIndex = -1;
    }

    private static void clearLevelMaps() {
        layer1 = null;
        layer2 = null;
        map23 = null;
        map41 = null;
        map42 = null;
        map51 = null;
        layer3 = null;
        map21 = null;
        map22 = null;
    }

    /**
     * layer3 is row-major, with credits_num_text_lines columns taken from the last header read.
     * Outside the map the result is 24, or 0 in level type 2. A row above the top but within the
     * width gives 0 in level type 3 and 24 otherwise.
     */
    public static int getTile1f(int i, int i1) {
        if (i >= 0 && i < credits_num_text_lines && i1 < credits_file_text_index) {
            if (levelTypes[section] == 3) {
                if (i1 < 0) {
                    return 0;
                }
            } else if (i1 < 0) {
                return 24;
            }
            return layer3[i + i1 * credits_num_text_lines];
        }
        if (levelTypes[section] == 2) {
            return 0;
        }
        return 24;
    }

    public static void setTile1f(int i, int i1, int j) {
        // Writes outside the map are ignored.
        if (i >= 0 && i1 >= 0 && i < credits_num_text_lines && i1 < credits_file_text_index) {
            layer3[i + i1 * credits_num_text_lines] = (byte) j;
            return;
        }
    }

    private static void loadTabelTrigonometric() throws Exception {
        loadResource("/25");
        seekTo(0);
        sinTable = new int[256];
        for (int i = 0; i < 256; i++) {
            // Entry 0 of "/25" holds 256 little-endian ints.
            sinTable[i] = readIntIntel();
        }
        closeTheImptStrem();
    }

    private static void readCustomObjectsData() throws Exception {
        loadResource("/26");
        byte[] byte_data = read_chunk(0);
        closeTheImptStrem();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byte_data);
        final DataInputStream d;
        final int count;
        // Entry 0 is big-endian: an int count, then for each object an int length followed by that
        // many ints.
        custom_objects_pool = new int[count = (d = new DataInputStream(byteArrayInputStream)).readInt()][];
        for (int i = 0; i < custom_objects_pool.length; i++) {
            final int len;
            int k = len = d.readInt();
            custom_objects_pool[i] = new int[len];
            for (int o = 0; o < k; o++) {
                custom_objects_pool[i][o] = d.readInt();
            }
        }
    }

    public static int getHypotHalf10(int i, int j) {
        if (i < 0) {
            i = -i;
        }
        if (j < 0) {
            j = -j;
        }
        if (i < j) {
            final int k = i;
            i = j;
            j = k;
        }
        // This estimates the length of (i, j), with i the larger, as about 0.983*i + 0.431*j in
        // 1/1024 units. It takes off 40*i more unless i is at least 16 times j.
        int dist = i * 1007 + j * 441;
        if (i < (j << 4)) {
            dist -= 40 * i;
        }
        // Adding 512 before the shift rounds to nearest, and '+' binds tighter than '>>'. For (3,
        // 4): 4028 + 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5.
        return dist + 512 >> 10;
    }

    public static int lookupSin(int angle) {
        while (angle < 0){
            angle += 360;
        }
        // The 256 entries span one full turn, so degrees scale by 256/360: 90 maps to 64 and 359
        // to 255.
        return sinTable[(angle % 360) * 256 / 360];
    }

    public static int lookupCos(int angle) {
        // Uses cos(a) = sin(90 - a). A negative result is brought into range by lookupSin.
        return lookupSin(90 - angle);
    }

    public static int randomRange(int m1, int m2) {
        if (m2 != m1) {
            int l;
            if ((l = random.nextInt()) < 0) {
                l *= -1;
            }
            // For m2 > m1 the result lies in [m1, m2). Equal bounds return m2 without drawing a
            // number.
            return m1 + l % (m2 - m1);
        } else {
            return m2;
        }
    }

    public static int hypotApprox(int p1, int p2){
        if (p1 != 0 || p2 != 0) {
            if (p1 < 0) {
                p1 = -p1;
            }
            if (p2 < 0) {
                p2 = -p2;
            }
            int p = p1 > p2 ? p2 : p1;
            // This is max + 3/8 of min, with min - min/2 - min/4 + min/8 done by shifts. (30, 40)
            // gives 70 - 15 - 7 + 3 = 51. The shifts truncate, so (3, 4) gives 6.
            return p1 + p2 - (p >> 1) - (p >> 2) + (p >> 3);
        } else {
            return 0;
        }
    }

    private static Sprite loadSprite(int idx) throws Exception {
        final Sprite sprite;
        (sprite = new Sprite()).load(read_chunk(idx), 0);
        return sprite;
    }

    public static Sprite getSprite(final int spriteId) {
        return sprites[spriteId];
    }

    private static void loadText(int filename) throws Exception {
        // The language file and the texts array size are chosen only on the first call. A null
        // GameMIDlet.lastUrl selects "/22" with 13 slots.
        if (!texts_loaded) {
            if (GameMIDlet.lastUrl != null) {
                if (GameMIDlet.lastUrl.equalsIgnoreCase("SP")) {
                    language = "/20";
                    texts = new String[11][];
                } else if (GameMIDlet.lastUrl.equalsIgnoreCase("BR")) {
                    language = "/21";
                    texts = new String[11][];
                } else if (GameMIDlet.lastUrl.equalsIgnoreCase("EN")) {
                    language = "/22";
                    texts = new String[13][];
                }
            } else {
                language = "/22";
                texts = new String[13][];
            }
            texts_loaded = true;
        }
        loadResource(language);
        byte[] data = read_chunk(filename);
        closeTheImptStrem();
        parseStrings(filename, data);
        // entry 32 holds the key name that replaces "#SK" in the listed texts
        final String s = texts[0][32];
        for (int i = 0; i < keyTextIndices.length; i++) {
            final int index = keyTextIndices[i];
            texts[0][index] = replaceText(texts[0][index], "#SK", s);
        }
        texts[0][32] = null;
    }

    private static void unloadText(int i) {
        clearStrings(i);
    }

    private static void parseStrings(final int filename, final byte[] data) {
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // A 6-byte header is skipped. The count and the strings are read big-endian, as
            // DataInputStream modified UTF-8.
            dataInputStream.skip(6L);
            final short n = dataInputStream.readShort();
            texts[filename] = new String[n];
            for (int i = 0; i < n; i++) {
                // Strings are stored upper-cased and trimmed. A read error stops parsing and
                // leaves the remaining slots null.
                texts[filename][i] = dataInputStream.readUTF().toUpperCase().trim();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (Exception ex) {
        }
    }

    private static void clearStrings(final int n) {
        texts[n] = null;
    }

    static String getText(final int n, final int index) {
        return texts[n][index];
    }

    static int writeByte(final byte[] array, int i, final int n) {
        array[i++] = (byte) n;
        return i;
    }

    /**
     * Little-endian, and the next write index is returned. 0x1234 at 0 stores 0x34, 0x12 and
     * returns 2.
     */
    static int writeShort(final byte[] array, int i, final short n) {
        array[i++] = (byte) (n & 0xFF);
        array[i++] = (byte) (n >>> 8 & 0xFF);
        return i;
    }

    static int writeInt(final byte[] array, int i, final int n) {
        array[i++] = (byte) (n & 0xFF);
        array[i++] = (byte) (n >>> 8 & 0xFF);
        array[i++] = (byte) (n >>> 16 & 0xFF);
        array[i++] = (byte) (n >>> 24 & 0xFF);
        return i;
    }

    static byte readByteAt(final byte[] array, final int n) {
        return array[n];
    }

    /**
     * Little-endian. The short cast sign-extends, so FF FF reads as -1.
     */
    private static short readShortAt(final byte[] array, int i) {
        return (short) ((array[i++] & 0xFF) | (array[i] & 0xFF) << 8);
    }

    private static int readIntAt(final byte[] array, int n) {
        return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
    }

    /**
     * The resource header is little-endian: total entry count, region count, each region's first
     * entry index, then region 0's offset table. A name equal to the cached one returns at once
     * even when the stream is closed, and seekTo reopens it.
     */
    private static void loadResource(final String s) throws Exception {
        if (cachedResourceFileName != null && s.compareTo(cachedResourceFileName) == 0) {
            return;
        }
        if (inputStream != null) {
            closeTheImptStrem();
        }
        cachedResourceFileName = s;
        inputStream = openCompressedResource(cachedResourceFileName);
        baseOffsetTableItems = (short) readShortIntel();
        currentWordIndexTable = (short) readShortIntel();
        wordOffsetTable = new short[currentWordIndexTable];
        for (int i = 0; i < currentWordIndexTable; i++) {
            wordOffsetTable[i] = (short) readShortIntel();
        }
        currentWordIndexTableRegion = 0;
        loadTable();
    }

    /**
     * A region holds the entries from its first index up to the next region's first index, or up
     * to the total for the last region. One extra offset is read so every entry's end is known.
     */
    private static void loadTable() throws Exception {
        int currentOffsetTableItems;
        if (currentWordIndexTableRegion == currentWordIndexTable - 1) {
            currentOffsetTableItems = baseOffsetTableItems - wordOffsetTable[currentWordIndexTableRegion];
        } else {
            currentOffsetTableItems = wordOffsetTable[currentWordIndexTableRegion + 1] - wordOffsetTable[currentWordIndexTableRegion];
        }
        cachedResourceWordIndexTable = new int[currentOffsetTableItems + 1];
        for (int i = 0; i < currentOffsetTableItems + 1; i++) {
            cachedResourceWordIndexTable[i] = readIntIntel();
        }
    }

    private static void closeTheImptStrem() throws Exception {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        tillPosition = 0;
    }

    // Positions the stream at the given entry (switching to the split file "name.N" that holds it)
    // and returns the entry's size.
    private static int seekTo(int wantedPos) throws Exception {
        int currentRegion;
        for (currentRegion = currentWordIndexTable - 1; currentRegion >= 0 && wordOffsetTable[currentRegion] > wantedPos; --currentRegion) {
        }
        int entry;
        if (currentWordIndexTableRegion != currentRegion) {
            currentWordIndexTableRegion = currentRegion;
            closeTheImptStrem();
            if (currentWordIndexTableRegion == 0) {
                inputStream = openCompressedResource(cachedResourceFileName);
                // Region 0 begins with the header. Reading past it reaches the offset table and
                // keeps tillPosition counting from the file start.
                readShortIntel();
                readShortIntel();
                for (int i = 0; i < currentWordIndexTable; ++i) {
                    readShortIntel();
                }
            } else {
                inputStream = openCompressedResource(cachedResourceFileName + "." + currentWordIndexTableRegion);
            }
            loadTable();
        } else if (inputStream == null) {
            if (currentWordIndexTableRegion == 0) {
                inputStream = openCompressedResource(cachedResourceFileName);
            } else {
                inputStream = openCompressedResource(cachedResourceFileName + "." + currentWordIndexTableRegion);
            }
        }
        entry = wantedPos - wordOffsetTable[currentWordIndexTableRegion];
        final int entryOffset = cachedResourceWordIndexTable[entry];
        // Each entry begins with one byte that is skipped below, hence the -1. Offsets 100 and 150
        // give 49 data bytes. Equal offsets give -1, which read_chunk turns into null.
        final int resourceSize = cachedResourceWordIndexTable[entry + 1] - cachedResourceWordIndexTable[entry] - 1;
        seekToOffset(entryOffset);
        readByte();
        return resourceSize;
    }

    private static byte[] read_chunk(int id) throws Exception {
        int resourceSize;
        if ((resourceSize = seekTo(id)) < 0) {
            return null;
        }
        final byte[] array;
        readFully(array = new byte[resourceSize], 0, array.length);
        return array;
    }

    private static void seekToOffset(int wantedPos) throws Exception {
        if (tillPosition == wantedPos) {
            return;
        }
        // The unpacked stream cannot go back. Moving backwards reopens the file, unpacking it
        // again, and skips from 0, while moving forward skips only the difference.
        if (tillPosition > wantedPos) {
            closeTheImptStrem();
            if (currentWordIndexTableRegion == 0) {
                inputStream = openCompressedResource(cachedResourceFileName);
            } else {
                inputStream = openCompressedResource(cachedResourceFileName + "." + currentWordIndexTableRegion);
            }
        } else {
            wantedPos -= tillPosition;
        }
        skipBytes(wantedPos);
    }

    private static void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (buffer == null) {
            buffer = new byte[256];
        }
        while (count > 256) {
            readFully(buffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(buffer, 0, count);
        }
    }

    /**
     * tillPosition advances only when a byte was read. At end of stream -1 is returned.
     */
    private static int readByte() throws Exception {
        final int read = inputStream.read();
        if (read >= 0) {
            ++tillPosition;
        }
        return read;
    }

    /**
     * Unsigned 16-bit little-endian, 0..65535.
     */
    private static int readShortIntel() throws Exception {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    private static int readIntIntel() throws Exception {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
    }

    private static int readFully(final byte[] b, int off, int len) throws Exception {
        int readNow;
        int total = (readNow = 0);
        for (int pos = off, remaining = len; total < len; total += readNow) {
            readNow = inputStream.read(b, pos, remaining);
            remaining -= readNow;
            pos += readNow;
        }
        // tillPosition must stay the absolute offset, because seekToOffset depends on it.
        tillPosition += len;
        return len;
    }

    private static int readRangeCoderByte() {
        // Past the end of the input, bytes read as 255 instead of failing.
        if (idx == regionEndOffset) {
            return 255;
        }
        return spriteArray[idx++] & 0xFF;
    }

    private static void initRangeDecoder(final byte[] input, final int length) {
        spriteArray = input;
        regionEndOffset = length;
        idx = 0;
        t2 = 0L;
        // The range starts at 2^32 - 1. Five bytes fill the code value, and in an LZMA stream the
        // first of them is zero.
        t1 = 4294967295L;
        for (int i = 0; i < 5; i++) {
            t2 = t2 << 8 | readRangeCoderByte();
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at index n.
    private static int decodeBit(final int n) {
        // Probabilities are 11-bit, where 2048 means certain. The range is split in proportion to
        // the chance of a 0 bit.
        final long bound = (t1 >> 11) * isRead[n];
        if (t2 < bound) {
            t1 = bound;
            final int delta = 2048 - isRead[n];
            // After a 0 the probability moves 1/32 of the way toward certain. The 1-branch below
            // moves it the same fraction the other way.
            isRead[n] += delta >> 5;
            // Once the range drops below 2^24, one more input byte is shifted into the code.
            if (t1 < 16777216L) {
                t2 = (t2 << 8 | readRangeCoderByte());
                t1 <<= 8;
            }
            return 0;
        }
        t1 -= bound;
        t2 -= bound;
        isRead[n] -= isRead[n] >> 5;
        if (t1 < 16777216L) {
            t2 = (t2 << 8 | readRangeCoderByte());
            t1 <<= 8;
        }
        return 1;
    }

    /**
     * This literal follows a match and is guided by the byte rep0 back. While decoded bits agree
     * with that byte, the 256-entry set picked by its bit is used. After the first mismatch it
     * carries on as a plain literal. It returns 256..511, and callers keep the low byte.
     */
    private static int literal(final int n, byte matchByte) {
        int symbol = 1;
        do {
            final int matchBit = matchByte >> 7 & 0x1;
            matchByte <<= 1;
            final int bit = decodeBit(n + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1 | bit);
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = (symbol << 1 | decodeBit(n + symbol));
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    private static int decodeLiteral(final int n) {
        int symbol = 1;
        while (symbol < 256) {
            symbol = (symbol << 1 | decodeBit(n + symbol));
        }
        return symbol;
    }

    /**
     * Bits come most significant first, and the result lies in [0, 2^numBits).
     */
    private static int decodeBitTree(final int n, final int numBits) {
        int symbol = 1;
        for (int i = numBits; i > 0; --i) {
            symbol = (symbol << 1) + decodeBit(n + symbol);
        }
        return symbol - (1 << numBits);
    }

    /**
     * Lengths 0-7 and 8-15 use an 8-entry tree per posState, and 16-271 a shared 8-bit tree. The
     * caller adds 2, giving 2 to 273.
     */
    private static int decodeLength(final int n, final int posState) {
        if (decodeBit(n + 0) == 0) {
            return decodeBitTree(n + 2 + (posState << 3), 3);
        }
        if (decodeBit(n + 1) == 0) {
            return 8 + decodeBitTree(n + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(n + 258, 8);
    }

    /**
     * The same tree, but bits come least significant first.
     */
    private static int decodeReverseBitTree(final int n, final int numBits) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; ++i) {
            final int bit;
            index = (index << 1) + (bit = decodeBit(n + index));
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * These bits have a fixed 1/2 probability with no adaptive model.
     */
    private static int decodeDirectBits(final int numBits) {
        long range = t1;
        long code = t2;
        int result = 0;
        for (int i = numBits; i > 0; --i) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = (code << 8 | readRangeCoderByte());
            }
        }
        t1 = range;
        t2 = code;
        return result;
    }

    // LZMA decoder: unpacks the compressed data into bitmapDataArray.
    private static void lzmaDecode(final int bufferSize, final int lc, final int lp, final int pb, final byte[] array, final int outSize) {
        // Probability array in the standard LZMA layout: 0 isMatch, 192 isRep, 204/216/228 rep
        // choice bits, 240 isRep0Long, 432 position slots, 688 distance bits, 802 align bits, 818
        // match lengths, 1332 rep lengths, and from 1846 the literal coders of 768 each. Decoding
        // stops after exactly outSize bytes, with no end-marker check.
        final int length = array.length;
        final int probCount = 1846 + (768 << lc + lp);
        final short[] probs = isRead;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        final int posMask = (1 << pb) - 1;
        final int literalPosMask = (1 << lp) - 1;
        // lzmaUnpack passes exactly probCount * 2, so this exit is not taken from there. A smaller
        // buffer leaves the output unwritten.
        if (bufferSize < probCount * 2) {
            return;
        }
        for (int i = 0; i < probCount; ++i) {
            // Every probability starts at 1024, one half.
            probs[i] = 1024;
        }
        initRangeDecoder(array, length);
        while (outPos < outSize) {
            final int posState = outPos & posMask;
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal coder is picked by the low lp bits of the position and the top lc
                // bits of the previous byte. With lc = 3, lp = 0 and previous byte 0xE0 this is
                // coder 7, at 1846 + 5376.
                final int literalIndex = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // States 0-6 follow a literal and 7-11 a match or rep. A literal moves the state
                // back toward 0.
                if (state < 4) {
                    state = 0;
                }
                else if (state < 10) {
                    state -= 3;
                }
                else {
                    state -= 6;
                }
                // Right after a match, the literal is coded against the byte rep0 back.
                if (prevWasMatch != 0) {
                    prevByte = literal(literalIndex, bitmapDataArray[outPos - rep0]) & 0xFF;
                    prevWasMatch = 0;
                }
                else {
                    prevByte = decodeLiteral(literalIndex) & 0xFF;
                }
                bitmapDataArray[outPos++] = (byte) prevByte;
                continue;
            }
            prevWasMatch = 1;
            int len;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // Short rep copies a single byte from distance rep0.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = bitmapDataArray[outPos - rep0] & 0xFF;
                        bitmapDataArray[outPos++] = (byte) prevByte;
                        continue;
                    }
                }
                else {
                    // Using rep1..rep3 moves it to the front, so the four recent distances stay
                    // most recent first.
                    int distance;
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    }
                    else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        }
                        else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            }
            else {
                // A new match shifts the recent distances down. rep0 is then decoded from a 6-bit
                // slot chosen by the length, capped at 3.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                int posSlot;
                if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    final int numDirectBits = (posSlot >> 1) - 1;
                    // Slots 4 and up give (2 or 3) << numDirectBits plus extra bits. Slot 9 has 3
                    // extra bits on a base of 3 << 3 = 24. Slots from 14 take the high bits direct
                    // and the low 4 from the align coder.
                    final int base = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = base + decodeReverseBitTree(688 + base - posSlot - 1, numDirectBits);
                    }
                    else {
                        rep0 = base + (decodeDirectBits(numDirectBits - 4) << 4) + decodeReverseBitTree(802, 4);
                    }
                }
                else {
                    rep0 = posSlot;
                }
                // Distances are stored minus one, so rep0 = 1 copies the previous byte.
                rep0++;
            }
            len += 2;
            // The copy runs byte by byte, so a length longer than the distance repeats data. It
            // stops at outSize even in mid-match. A distance reaching before the output start
            // throws, which openCompressedResource turns into null.
            do {
                prevByte = bitmapDataArray[outPos - rep0] & 0xFF;
                bitmapDataArray[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outSize);
        }
    }

    // Reads the 13-byte LZMA header (properties and unpacked size) and decodes the rest.
    private static void lzmaUnpack(final byte[] array) throws Exception {
        // Header: byte 0 packs lc, lp and pb. Bytes 1-4 hold a dictionary size, unused since the
        // whole output is kept in memory. Bytes 5-8 give the unpacked size, little-endian, and
        // bytes 9-12 are ignored.
        final byte[] header = new byte[13];
        final byte[] body = new byte[array.length - 13];
        System.arraycopy(array, 0, header, 0, 13);
        System.arraycopy(array, 13, body, 0, body.length);
        final int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = (header[i] & 0xFF);
        }
        int outSize = 0;
        for (int j = 0; j < 4; j++) {
            outSize += (header[j + 5] & 0xFF) << (j << 3);
        }
        // The property byte is pb * 45 + lp * 9 + lc, so 93 gives pb 2, lp 0, lc 3.
        int properties = props[0];
        int pb = 0;
        while (properties >= 45) {
            properties -= 45;
            ++pb;
        }
        int lp = 0;
        while (properties >= 9) {
            properties -= 9;
            ++lp;
        }
        final int lc = properties;
        final int probCount = 1846 + (768 << lc + lp);
        bitmapDataArray = new byte[outSize];
        isRead = new short[probCount];
        lzmaDecode(probCount * 2, lc, lp, pb, body, outSize);
        // Only bitmapDataArray is kept. The probabilities and the input reference are dropped.
        isRead = null;
        spriteArray = null;
    }

    private static InputStream openCompressedResource(final String s) {
        try {
            // The stored file is a 4-byte big-endian length followed by that many LZMA bytes. Any
            // failure while reading or unpacking returns null.
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(BootController.resolvePath(s));
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte[] array = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(array);
            dataInputStream.close();
            lzmaUnpack(array);
            final InputStream byteArrayInputStream = new ByteArrayInputStream(bitmapDataArray);
            // The field is cleared, and the returned stream still holds the unpacked bytes.
            bitmapDataArray = null;
            return byteArrayInputStream;
        } catch (Exception ex) {
            return null;
        }
    }
}
