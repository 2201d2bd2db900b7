package app.racing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Track on a small generated track: three straight sections of 10 rows, 100 units apart, meeting
 * at one junction. Section 0 runs along +x to the junction (x 900..1100), section 1 leaves it
 * along +x, section 2 (160 wide) along +y from a mouth above it. The bytes follow the track file
 * layout that Track.parseTrack reads.
 */
class TrackTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void u8(int v) {
        out.write(v);
    }

    private void u16(int v) {
        u8(v);
        u8(v >> 8);
    }

    private void s32(int v) {
        u16(v);
        u16(v >> 16);
    }

    /**
     * A section of 10 rows from (x, y): the first edge steps (stepX, stepY) per row, the second
     * edge is (dx, dy) off it; heading is the game heading of the rows.
     */
    private void section(int x, int y, int stepX, int stepY, int dx, int dy, int heading) {
        u16(10);
        for (int r = 0; r < 10; r++) {
            u16(r == 0 ? 0 : 100);
            s32(x + r * stepX);
            s32(y + r * stepY);
            u16(0);
            u16(r == 0 ? 0 : 100);
            u16(dx);
            u16(dy);
            u16(0);
        }
        for (int r = 0; r < 10; r++) {
            // stored a quarter turn off the game heading (MathUtil.wrap)
            u16(heading - 1024 & 4095);
        }
    }

    private void corners(int x1, int y1, int x2, int y2) {
        s32(x1);
        s32(y1);
        s32(0);
        s32(x2);
        s32(y2);
        s32(0);
    }

    private byte[] trackFile() {
        u16(3);
        u16(2);
        u16(0);
        u16(5);
        u16(1);
        u16(0);
        u16(1);
        u16(0);
        section(0, 0, 100, 0, 0, 400, 0);
        section(1100, 0, 100, 0, 0, 400, 0);
        section(1080, 450, 0, 100, -160, 0, 1024);
        u16(1);
        u16(3);
        u16(0);
        u8(1);
        u16(1);
        u8(0);
        u16(2);
        u8(0);
        s32(1000);
        s32(200);
        corners(900, 0, 900, 400);
        corners(1100, 0, 1100, 400);
        corners(1080, 450, 920, 450);
        return out.toByteArray();
    }

    @BeforeEach
    void load() {
        byte[] data = trackFile();
        Track.segmentIndexBuffers = null;
        Track.segmentVertexBuffers = null;
        Track.readPos = 0;
        assertTrue(Track.loadTrack(data));
        assertEquals(data.length, Track.readPos);
    }

    @Test
    void readsSectionsAndJunctions() {
        assertEquals(3, Track.sectionCount);
        assertEquals(10, Track.segmentSizes[2]);
        assertEquals(900, Track.segmentLengths[0]);
        assertEquals(1024, Track.segmentAngles[2][4]);
        assertEquals(0, Track.segmentAngles[0][0]);
        assertEquals(1000, Track.midX(2, 3));
        assertEquals(750, Track.midY(2, 3));
        assertArrayEquals(new short[]{-1, 0}, Track.neighbours[0]);
        assertArrayEquals(new short[]{0, -1}, Track.neighbours[1]);
        assertArrayEquals(new short[]{0, -1}, Track.neighbours[2]);
        assertEquals(1, Track.trackSegmentCount);
        assertEquals(3, Track.segments[0].linkCount);
        assertEquals(1000, Track.segments[0].posX);
        assertEquals(-1, Track.findLink(0, 0));
    }

    @Test
    void setPositionPicksTheStripOfTheRow() {
        Track.setPosition(-1, 0, 7);
        assertEquals(0, Track.segIndex);
        assertEquals(7, Track.position);
        assertEquals(1, Track.stripIndex);
        Track.setPosition(-1, 0, 4);
        assertEquals(0, Track.stripIndex);
        assertEquals(400, Track.centerX(4));
        assertEquals(200, Track.centerY(4));
    }

    @Test
    void findOnTrackFollowsTheCarAcrossTheJunction() {
        Track.setPosition(-1, 0, 4);
        assertTrue(Track.findOnTrack(550, 200, true));
        assertEquals(5, Track.position);
        assertFalse(Track.findOnTrack(550, 900, true));
        assertEquals(5, Track.position);

        // past the last row of section 0: the junction at its end
        Track.setPosition(-1, 0, 8);
        assertTrue(Track.findOnTrack(1000, 150, true));
        assertEquals(0, Track.activeBody);
        assertEquals(1000, Track.centerX(0));

        // into section 1 only once the route enables it
        Track.segmentEnabled[2] = true;
        assertFalse(Track.findOnTrack(1250, 200, true));
        Track.segmentEnabled[1] = true;
        assertTrue(Track.findOnTrack(1250, 200, true));
        assertEquals(-1, Track.activeBody);
        assertEquals(1, Track.segIndex);
        assertEquals(1, Track.position);
    }

    @Test
    void aJunctionWhereTheRouteTurnsKeepsItsWholeGround() {
        // the route turns from section 0 into section 2, section 1 is closed: the corner beyond
        // the turn is still ground
        Track.segmentEnabled[0] = true;
        Track.segmentEnabled[2] = true;
        Track.segments[0].connect(0);
        assertTrue(Track.segments[0].hitTest(1080, 20) >= 0);
    }

    @Test
    void pathDistanceAddsTheWayToTheSharedJunction() {
        assertEquals(500, Track.pathDistance(0, 2, 0, 7));
        assertEquals(700, Track.pathDistance(0, 5, 1, 3));
        assertEquals(500, Track.pathDistance(1, 2, 2, 3));
        Track.setPosition(-1, 0, 2);
        assertEquals(5, Track.nearestIndex(2, 300, true));
    }
}
