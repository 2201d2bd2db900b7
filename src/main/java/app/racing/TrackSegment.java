package app.racing;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A junction: the ground where section ends meet. For each linked section the track file gives six
 * values, x, y, z of the two edge vertices of that section's end. The junction is the fan of
 * triangles from its centre (posX, posY) to those corners in turn around it.
 */
public final class TrackSegment {

    /**
     * The scratch transform and the texture coordinate pattern shared by every junction.
     */
    static Object sharedA;
    static Object sharedB;

    short linkCount;
    short[] links;
    int posX;
    int posY;
    private int[] corners;
    /**
     * x, y, z of each corner in use, ordered by angle around the centre.
     */
    private int[] fan;
    private int fanCount;
    private VertexBuffer vertices;
    private TriangleStripArray triangles;

    TrackSegment(int[] links, int linkCount, int[] extra, int extraLength, int posX, int posY, int index) {
        this.linkCount = (short) linkCount;
        this.links = new short[linkCount];
        for (int i = 0; i < linkCount; i++) {
            this.links[i] = (short) links[i];
        }
        corners = new int[extraLength];
        System.arraycopy(extra, 0, corners, 0, extraLength);
        this.posX = posX;
        this.posY = posY;
        basic();
    }

    /**
     * Index of the fan triangle holding (x, y), or -1 outside the junction.
     */
    int hitTest(int x, int y) {
        for (int i = 0; i < fanCount; i++) {
            int j = (i + 1) % fanCount;
            if (fanCount > 2 || j > i) {
                long c1 = cross(posX, posY, fan[i * 3], fan[i * 3 + 1], x, y);
                long c2 = cross(fan[i * 3], fan[i * 3 + 1], fan[j * 3], fan[j * 3 + 1], x, y);
                long c3 = cross(fan[j * 3], fan[j * 3 + 1], posX, posY, x, y);
                if (c1 >= 0 && c2 >= 0 && c3 >= 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static long cross(int ax, int ay, int bx, int by, int x, int y) {
        return (long) (bx - ax) * (y - ay) - (long) (by - ay) * (x - ax);
    }

    /**
     * Readies the junction for a race; self is this junction's index. Its ground stays whole:
     * Track.findOnTrack leaves a junction only onto the sections that Track.segmentEnabled leaves
     * on, which walls off the other exits.
     */
    void connect(int self) {
        build();
    }

    void basic() {
        build();
    }

    private void build() {
        fan = new int[corners.length];
        int[] angles = new int[corners.length / 3];
        fanCount = 0;

        for (int i = 0; i < linkCount; i++) {
            for (int k = 0; k < 2; k++) {
                int c = i * 6 + k * 3;
                int a = MathUtil.atan2(corners[c] - posX, corners[c + 1] - posY);
                int at = fanCount;
                // insertion by angle, counter-clockwise
                while (at > 0 && angles[at - 1] > a) {
                    angles[at] = angles[at - 1];
                    System.arraycopy(fan, (at - 1) * 3, fan, at * 3, 3);
                    at--;
                }
                angles[at] = a;
                System.arraycopy(corners, c, fan, at * 3, 3);
                fanCount++;
            }
        }

        buildMesh();
    }

    private void buildMesh() {
        if (sharedA == null) {
            sharedA = new Transform();
        }
        if (fanCount < 2) {
            vertices = null;
            return;
        }
        // One triangle (centre, corner i, corner i + 1) per corner, stored relative to the centre.
        short[] xyz = new short[fanCount * 9];
        int[] lengths = new int[fanCount];
        for (int i = 0; i < fanCount; i++) {
            int j = (i + 1) % fanCount;
            xyz[i * 9 + 3] = (short) (fan[i * 3] - posX >> 3);
            xyz[i * 9 + 4] = (short) (fan[i * 3 + 1] - posY >> 3);
            xyz[i * 9 + 5] = (short) (fan[i * 3 + 2] >> 3);
            xyz[i * 9 + 6] = (short) (fan[j * 3] - posX >> 3);
            xyz[i * 9 + 7] = (short) (fan[j * 3 + 1] - posY >> 3);
            xyz[i * 9 + 8] = (short) (fan[j * 3 + 2] >> 3);
            xyz[i * 9 + 2] = (short) ((fan[i * 3 + 2] + fan[j * 3 + 2]) >> 4);
            lengths[i] = 3;
        }
        VertexArray positions = new VertexArray(fanCount * 3, 3, 2);
        positions.set(0, fanCount * 3, xyz);
        if (sharedB == null) {
            sharedB = new byte[]{0, 0, 0, 1, 1, 1};
        }
        byte[] uv = new byte[fanCount * 6];
        for (int i = 0; i < uv.length; i++) {
            uv[i] = ((byte[]) sharedB)[i % 6];
        }
        VertexArray texCoords = new VertexArray(fanCount * 3, 2, 1);
        texCoords.set(0, fanCount * 3, uv);
        vertices = new VertexBuffer();
        vertices.setPositions(positions, 8.0F / Config.globalScale, null);
        vertices.setTexCoords(0, texCoords, 1.0F, null);
        triangles = new TriangleStripArray(0, lengths);
    }

    /**
     * The junction's ground, in the road texture.
     */
    void render(Graphics3D g3d) {
        render(g3d, Track.trackAppearance);
    }

    /**
     * The junction's ground in the wall texture, seen from the section the car is on.
     */
    void renderBack(Graphics3D g3d) {
        render(g3d, Track.flareAppearance);
    }

    private void render(Graphics3D g3d, Appearance appearance) {
        if (vertices != null) {
            Transform t = (Transform) sharedA;
            t.setIdentity();
            t.postTranslate(posX / Config.globalScale, posY / Config.globalScale, 0.0F);
            g3d.render(vertices, triangles, appearance, t);
        }
    }

    void release() {
        vertices = null;
        triangles = null;
        fan = null;
    }
}
