package app.racing;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A placed mesh: the track's objects and the fixed meshes 92 to 98. Mesh m is entry m of the pack
 * pathFor(m), and its properties entry m of /meshprop; both little-endian:
 * <pre>
 * mesh:     u16 texture (TextureHolder.names index, 0xFFFF none)
 *           u16 n; n x (s16 x, y, z; u8 u, v)      vertices in world units, texture coordinates / 255
 *           u16 s; s x u16 length                  triangle strips over consecutive vertices
 * meshprop: u16 flags                              hasFlag bits; 1 = isActive, 64 = marker tint
 *           u8 kinds; kinds x (u8 n; n x (s16 x, y, z))   attach points of each kind (animFrames)
 *           u8 groups; groups x (u8 n; n x u16 part)      upgrade parts (modelParts)
 * </pre>
 * Attach point kinds: 0 and 1 the marker lights, 5 the pickup line ends. Angles are 4096 per turn.
 */
public class SpriteInstance extends BaseEffect {

    /**
     * Per mesh, the upgrade part lists.
     */
    static int[][][] modelParts = new int[128][][];
    /**
     * Per mesh and kind, attach points as x, y, z triples.
     */
    static int[][][] animFrames = new int[128][][];
    /**
     * Per mesh, [0] is the TextureHolder.names index of its texture.
     */
    static short[][] spriteTable = new short[128][1];
    static float[] matrix = new float[16];
    /**
     * World position of the point last found by attachTo.
     */
    static int outX;
    static int outY;
    static int outZ;

    int posX;
    int posY;
    int posZ;
    int modelIndex;
    private int angle;
    private int pitch;
    private int roll;
    private int level;
    private int flags;
    private int range;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float scaleZ = 1.0F;
    private VertexBuffer vertices;
    private IndexBuffer strips;
    private Appearance appearance;
    private Transform transform = new Transform();

    SpriteInstance() {
        super(0);
    }

    /**
     * All meshes share one pack.
     */
    static String pathFor(int mesh) {
        return "/meshes";
    }

    public void setData(int mesh, byte[] data) {
        modelIndex = mesh;
        if (data == null) {
            return;
        }

        int pos = 0;
        spriteTable[mesh][0] = (short) read16(data, pos);
        int n = read16(data, pos + 2) & 0xFFFF;
        pos += 4;
        short[] xyz = new short[n * 3];
        byte[] uv = new byte[n * 2];
        range = 0;

        for (int i = 0; i < n; i++, pos += 8) {
            xyz[i * 3] = (short) read16(data, pos);
            xyz[i * 3 + 1] = (short) read16(data, pos + 2);
            xyz[i * 3 + 2] = (short) read16(data, pos + 4);
            uv[i * 2] = data[pos + 6];
            uv[i * 2 + 1] = data[pos + 7];
            int reach = Math.abs(xyz[i * 3]) + Math.abs(xyz[i * 3 + 1]);
            range = reach > range ? reach : range;
        }

        int[] lengths = new int[read16(data, pos) & 0xFFFF];
        pos += 2;

        for (int i = 0; i < lengths.length; i++, pos += 2) {
            lengths[i] = read16(data, pos) & 0xFFFF;
        }

        VertexArray positions = new VertexArray(n, 3, 2);
        positions.set(0, n, xyz);
        VertexArray texCoords = new VertexArray(n, 2, 1);
        texCoords.set(0, n, uv);
        vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0F / Config.globalScale, null);
        vertices.setTexCoords(0, texCoords, 1.0F / 255, null);
        vertices.setDefaultColor(-1);
        strips = new TriangleStripArray(0, lengths);
        appearance = new Appearance();
        PolygonMode mode = new PolygonMode();
        mode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(mode);

        if (spriteTable[mesh][0] != -1) {
            appearance.setTexture(0, TextureHolder.create(1, spriteTable[mesh][0], false, false, 241, 241, false, false).texture);
        }
    }

    void setExtraData(int mesh, byte[] meshprop) {
        if (meshprop == null) {
            return;
        }

        flags = read16(meshprop, 0) & 0xFFFF;
        int pos = 2;
        animFrames[mesh] = new int[meshprop[pos++] & 0xFF][];

        for (int k = 0; k < animFrames[mesh].length; k++) {
            animFrames[mesh][k] = new int[(meshprop[pos++] & 0xFF) * 3];
            for (int i = 0; i < animFrames[mesh][k].length; i++, pos += 2) {
                animFrames[mesh][k][i] = (short) read16(meshprop, pos);
            }
        }

        modelParts[mesh] = new int[meshprop[pos++] & 0xFF][];

        for (int g = 0; g < modelParts[mesh].length; g++) {
            modelParts[mesh][g] = new int[meshprop[pos++] & 0xFF];
            for (int i = 0; i < modelParts[mesh][g].length; i++, pos += 2) {
                modelParts[mesh][g][i] = read16(meshprop, pos) & 0xFFFF;
            }
        }
    }

    /**
     * A track object: at (left, top, width) turned by height, with its level in value.
     */
    public void setLayout(int left, int top, int width, int height, int flags, int mode, int value) {
        setPlacement(left, top, width, height, 0, 0);
        level = value;
    }

    public void setParam(int angle) {
        this.angle = angle;
    }

    /**
     * Turned by angle about z, then pitch about x and roll about y; unscaled until setScale.
     */
    void setPlacement(int x, int y, int z, int angle, int pitch, int roll) {
        posX = x;
        posY = y;
        posZ = z;
        this.angle = angle;
        this.pitch = pitch;
        this.roll = roll;
        scaleX = scaleY = scaleZ = 1.0F;
    }

    void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    /**
     * Sets t to this placement moved to attach point index of kind and puts the point's world
     * position in outX, outY, outZ. With placed false, t and the point stay in mesh space. The
     * last flag is false at every caller and changes nothing.
     */
    void attachTo(Transform t, int kind, int index, boolean placed, boolean unused) {
        int[] points = animFrames[modelIndex][kind];
        t.setIdentity();

        if (placed) {
            place(t);
        }

        t.postTranslate(points[index * 3] / Config.globalScale, points[index * 3 + 1] / Config.globalScale, points[index * 3 + 2] / Config.globalScale);
        t.get(matrix);
        outX = (int) (matrix[3] * Config.globalScale);
        outY = (int) (matrix[7] * Config.globalScale);
        outZ = (int) (matrix[11] * Config.globalScale);
    }

    private void place(Transform t) {
        t.postTranslate(posX / Config.globalScale, posY / Config.globalScale, posZ / Config.globalScale);
        t.postRotate(angle / 11.37F, 0.0F, 0.0F, 1.0F);
        if (pitch != 0) {
            t.postRotate(pitch / 11.37F, 1.0F, 0.0F, 0.0F);
        }
        if (roll != 0) {
            t.postRotate(roll / 11.37F, 0.0F, 1.0F, 0.0F);
        }
    }

    void render(Graphics3D g3d) {
        if (vertices == null) {
            return;
        }

        transform.setIdentity();
        place(transform);
        transform.postScale(scaleX, scaleY, scaleZ);
        g3d.render(vertices, strips, appearance, transform);
    }

    /**
     * Draws the mesh in the colour argb; the two offsets are 0 at every caller.
     */
    void renderTinted(Graphics3D g3d, int offsetA, int offsetB, int argb) {
        if (vertices == null) {
            return;
        }

        vertices.setDefaultColor(argb);
        render(g3d);
        vertices.setDefaultColor(-1);
    }

    boolean isLive() {
        return vertices != null && visible;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Reach of the mesh on the ground: the largest |x| + |y| of its vertices.
     */
    int getRange() {
        return range;
    }

    public int getLevel() {
        return level;
    }

    public boolean isActive() {
        return hasFlag(1);
    }

    public void onStart() {
        vertices = null;
        strips = null;
        appearance = null;
    }

    private static int read16(byte[] data, int pos) {
        return (short) ((data[pos] & 0xFF) | (data[pos + 1] << 8));
    }
}
