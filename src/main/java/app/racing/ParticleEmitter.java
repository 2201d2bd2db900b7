package app.racing;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A small textured model drawn with its own transform: the marker lights, the layers of a
 * ParticleEmitter2 and the intro cars. Model m is a square of SIZES[m] world units facing +x;
 * texture t is TextureHolder index 10 + t (-1 for none), and frame f of the model is frame f of
 * that texture's sheet. Emitters made while a track loads are filled in by the Preloader's steps.
 */
public final class ParticleEmitter {

    static float[] matrix = new float[16];
    private static final short[] SIZES = new short[]{100, 80, 60, 60, 80, 120, 60, 100, 60, 400};
    private static ParticleEmitter[] loading = new ParticleEmitter[64];
    private static int loadingCount;

    Transform transform = new Transform();
    EmitterMaterial material = new EmitterMaterial();
    int posX;
    int posY;
    int posZ;
    private int model;
    private int textureIndex;
    private TextureHolder texture;
    private VertexBuffer vertices;
    private TriangleStripArray quad;
    private Appearance appearance;
    /**
     * Per frame, the u, v translation of the texture, and the frame's scale on the sheet.
     */
    private float[][] frames;

    ParticleEmitter(int model, int texture) {
        this.model = model;
        textureIndex = texture;
        if (loadingCount < loading.length) {
            loading[loadingCount++] = this;
        }
    }

    /**
     * Runs one step (0 textures, 1 geometry, 2 frames) for the emitters from first on, at most
     * count of them; returns the number done, or -1 while some are left.
     */
    static int step(int kind, int first, int count) {
        int i = first;
        for (; i < loadingCount && i < first + count; i++) {
            ParticleEmitter e = loading[i];
            if (kind == 0) {
                e.loadTexture();
            } else if (kind == 1) {
                e.buildModel();
            } else {
                e.buildFrames();
            }
        }
        return i < loadingCount ? -1 : i;
    }

    private void loadTexture() {
        if (textureIndex >= 0) {
            texture = TextureHolder.create(1, 10 + textureIndex, false, false, 240, 240, false, false);
        }
    }

    private void buildModel() {
        short h = (short) (SIZES[model] >> 1);
        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, new short[]{0, (short) -h, (short) -h, 0, h, (short) -h, 0, (short) -h, h, 0, h, h});
        VertexArray texCoords = new VertexArray(4, 2, 1);
        texCoords.set(0, 4, new byte[]{0, 1, 1, 1, 0, 0, 1, 0});
        vertices = new VertexBuffer();
        vertices.setPositions(positions, 1.0F / Config.globalScale, null);
        vertices.setTexCoords(0, texCoords, 1.0F, null);
        vertices.setDefaultColor(material.color);
        material.vertices = vertices;
        quad = new TriangleStripArray(0, new int[]{4});
        appearance = new Appearance();
        CompositingMode blend = new CompositingMode();
        blend.setBlending(CompositingMode.ALPHA);
        blend.setDepthWriteEnable(false);
        appearance.setCompositingMode(blend);
        PolygonMode mode = new PolygonMode();
        mode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(mode);
        if (texture != null && texture.texture != null) {
            appearance.setTexture(0, texture.texture);
        }
    }

    private void buildFrames() {
        if (texture == null || texture.sheet == null) {
            return;
        }
        Sprite2 sheet = texture.sheet;
        float w = sheet.bankImages[0].getWidth();
        float h = sheet.bankImages[0].getHeight();
        frames = new float[sheet.getFrameCount()][];
        for (int f = 0; f < frames.length; f++) {
            short[] r = sheet.frameRects[f];
            frames[f] = new float[]{r[0] / w, r[1] / h, r[2] / w, r[3] / h};
        }
    }

    void render(Graphics3D g3d) {
        render(g3d, 0, 0);
    }

    /**
     * Draws frame of the texture; part is 0 at every caller, the model being one piece.
     */
    void render(Graphics3D g3d, int part, int frame) {
        if (vertices == null) {
            return;
        }
        if (frames != null && frame < frames.length) {
            texture.texture.setTranslation(frames[frame][0], frames[frame][1], 0.0F);
            texture.texture.setScale(frames[frame][2], frames[frame][3], 1.0F);
        }
        g3d.render(vertices, quad, appearance, transform);
    }

    void release() {
        vertices = null;
        quad = null;
        appearance = null;
        texture = null;
        frames = null;
        material.vertices = null;
    }

    /**
     * Ends the loading: the emitters made so far are done, and each transform starts clean.
     */
    static void resetAll() {
        for (int i = 0; i < loadingCount; i++) {
            loading[i].transform.setIdentity();
            loading[i] = null;
        }
        loadingCount = 0;
    }
}
