/*
 * Draws a textured arrow quad in M3G, keeping the geometry, triangle strip, appearance and texture
 * in static fields shared by every instance. The first instance loads /res/arrows.png through
 * Display2.loadImage and builds four texture-coordinate arrays, one per animation frame; later
 * instances take those arrays. nextFrame swaps which array the shared vertex buffer reads, so a
 * single call changes the frame of every arrow. render places the quad from the instance's
 * position and angle together with the static scale and flipped settings.
 */
package app.racing;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ArrowSprite {

    int x;
    int y;
    int z;
    int angle;

    static VertexBuffer vertexBuffer = null;
    static IndexBuffer indexBuffer = null;
    static Appearance appearance = null;
    static boolean initialized = false;
    static Image2D image2D = null;
    /**
     * Shared by all instances, so a nextFrame call on any arrow advances it.
     */
    static int frame = 0;
    static boolean flipped = true;
    VertexArray[] vertexArrays;
    private static VertexArray[] sharedVertexArrays = null;
    static float scale;

    ArrowSprite(int x, int y, int z) {
        this.vertexArrays = null;
        this.x = x;
        this.y = y;
        this.z = z;
        this.angle = 0;
        init();
    }

    /**
     * Shared state is built once, by the first instance. Later instances reuse its texture
     * coordinate arrays.
     */
    private void init() {
        if (ArrowSprite.initialized) {
            this.vertexArrays = sharedVertexArrays;
            return;
        }

        // Four (x, y, z) vertices: a flat quad spanning x -1..1 and z 0..1 at y 0, drawn as one
        // 4-index triangle strip, which makes two triangles.
        byte[] positions = new byte[]{-1, 0, 1, 1, 0, 1, -1, 0, 0, 1, 0, 0};
        VertexArray positionArray;
        (positionArray = new VertexArray((positions.length / 3), 3, 1)).set(0, positions.length / 3, positions);
        this.vertexArrays = new VertexArray[4];

        for (int i = 0; i < 4; ++i) {
            // Frame i shifts u by 16 texels; with the 1/128 scale set on the buffer, frame 1 spans
            // u 0.125 to 4.625 and v 0 to 1.
            short[] texCoords = new short[]{(short) (i * 16), 128, (short) (576 + i * 16), 128, (short) (i * 16), 0, (short) (576 + i * 16), 0};
            this.vertexArrays[i] = new VertexArray((texCoords.length / 2), 2, 2);
            this.vertexArrays[i].set(0, texCoords.length / 2, texCoords);
        }

        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positionArray, 1.0F, null);
        vertexBuffer.setTexCoords(0, this.vertexArrays[0], 1.0F / 128.0F, null);
        int stripLength = 4;
        indexBuffer = new TriangleStripArray(0, new int[]{stripLength});
        loadTexture();
        PolygonMode mode;
        (mode = new PolygonMode()).setCulling(PolygonMode.CULL_NONE);
        mode.setPerspectiveCorrectionEnable(true);
        appearance = new Appearance();
        Texture2D texture;
        (texture = new Texture2D(image2D)).setWrapping(241, 241);
        appearance.setTexture(0, texture);
        appearance.setPolygonMode(mode);
        sharedVertexArrays = this.vertexArrays;
        ArrowSprite.initialized = true;
    }

    private static void loadTexture() {
        Image image = Display2.loadImage("/res/arrows.png");
        image2D = new Image2D(Image2D.RGB, image);
    }

    final void setState(int x, int y, int z, int angle) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.angle = angle;
    }

    static void setScale(float value) {
        scale = value;
    }

    static void setFlipped(boolean value) {
        flipped = value;
    }

    /**
     * Points the shared texture coordinates at the current frame of the sprite
     * sheet and advances the frame counter, wrapping after 4 frames.
     */
    final void nextFrame() {
        vertexBuffer.setTexCoords(0, this.vertexArrays[frame], 1.0F / 128.0F, null);
        frame = ++frame % 4;
    }

    /**
     * Renders the arrow at its position, shifted along its angle by half the
     * scale and turned around by 180 degrees when not flipped.
     *
     * @param g3d graphics context for rendering the sprite
     */
    final void render(Graphics3D g3d) {
        Transform t;
        (t = MathUtil.tempTransform).setIdentity();
        // The texture gets a 180-degree turn about Z on every call; this is set before t is reset
        // and reused as the model transform.
        t.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
        ((Transformable) appearance.getTexture(0)).setTransform(t);
        // Moves the anchor along angle+1024 by half the scale, and the int cast happens before the
        // shift by 12. Example: a cosine result of 4096 with scale 100 gives (int)(4096 × 100 / 2)
        // >> 12 = 50.
        int tipX = this.x + ((int) (MathUtil.cos(this.angle + 1024) * scale / 2.0F) >> 12);
        int tipY = this.y + ((int) (MathUtil.sin(this.angle + 1024) * scale / 2.0F) >> 12);
        t.setIdentity();
        // Positions are divided by Config.globalScale, and the quad is lifted 400 units in z.
        t.postTranslate((float) tipX / Config.globalScale, (float) tipY / Config.globalScale, (float) (this.z + 400) / Config.globalScale);
        int rotation;
        float degrees;
        if (flipped) {
            rotation = this.angle + 1024;
            // Angles use about 11.37 units per degree, so 1024 is roughly 90 degrees and 2048
            // roughly 180; the unflipped branch adds that 2048.
            degrees = rotation / 11.37F;
        } else {
            rotation = this.angle + 1024 + 2048;
            degrees = rotation / 11.37F;
        }

        t.postRotate(degrees, 0.0F, 0.0F, 1.0F);
        // x gets half the scale because the quad is 2 units wide, so its width equals scale. z
        // stretches the 0..1 edge to 250, and y has no extent.
        t.postScale(scale / 2.0F, 200.0F, 250.0F);
        g3d.render(vertexBuffer, indexBuffer, appearance, t);
    }
}
