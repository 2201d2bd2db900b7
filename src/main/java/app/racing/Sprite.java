/*
 * Builds one flat M3G mesh per instance from a kind, a size and a texture region, then draws it at
 * a position and orientation. The caller sets the region with setBounds (plus setCells or setShift
 * for the grid and partial kinds), then calls build. build fills static scratch arrays through one
 * of three builders and copies them into the instance's vertex buffer; setAppearance and a render
 * method follow. Texture coordinates are integer cell pixels times scaleX or scaleY, divided by
 * texScale at upload. Index strips are shared per kind across all instances.
 */
package app.racing;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Sprite {
    // Sprite geometry types
    public static final int QUAD_NORMAL = 0; // simple quad 
    public static final int QUAD_GRID = 1;
    public static final int QUAD_PARTIAL = 2;

    // Sprite alignment flags
    public static final int V_LEFT = 2;
    public static final int V_TOP = 1;

    private short originX = 0;
    private short originY = 0;
    /**
     * 0 - quads, 1 - grid-quads, 2 - partial-quads
     */
    public byte kind;

    /** Non-scaled sprite width */
    private short width;

    /** Non-scaled sprite height */
    private short height;

    /** Position of region in pixels */
    private short cellX;
    private short cellY;

    /** Size of region in pixels */
    private short cellW;
    private short cellH;

    private short columns;
    private short rows;
    private short depth;
    private short uStart;
    private short uSize;
    private short vStart;
    private short vSize;
    private short altU;
    private short altV;
    private short shiftX;
    private short shiftY;
    /**
     * Scratch arrays shared by all instances: a builder fills them and build consumes them, so two
     * sprites must not be built concurrently.
     */
    private static short[] positions;
    private static short[] texCoords;
    /**
     * The larger of columns and rows, set by setBounds. Zero means no texture coordinates are
     * uploaded.
     */
    private int texScale;
    private int scaleX = 1;
    private int scaleY = 1;
    static float tmp[] = new float[16];
    private Transform transform = new Transform();
    public VertexBuffer vertices = null;
    public IndexBuffer indices = null;
    public Appearance appearance = null;

    public int defaultColor = 0xffffff00;
    /**
     * One strip array per kind, created by the first build of that kind with its vertex count and
     * reused by every later sprite. Each builder returns a fixed count, so the shared strip always
     * matches.
     */
    public static TriangleStripArray[] sharedStrips = null;
    public TextureHolder texture = null;

    static {
        new Transform();
    }

    public Sprite() {
    }

    /**
     * Detaches the texture, the appearance components and the vertex arrays so they can be
     * reclaimed. sharedStrips is left intact for other sprites. transform becomes null, so build
     * and the rotating render paths can no longer be used on this instance.
     */
    public final void release() {
        if (texture != null) {
            texture.release();
            texture = null;
        }
        if (appearance != null) {
            appearance.setCompositingMode(null);
            appearance.setPolygonMode(null);
            appearance.setMaterial(null);
            appearance.setTexture(0, null);
            appearance = null;
        }
        if (vertices != null) {
            vertices.setNormals(null);
            vertices.setColors(null);
            vertices.setPositions(null, 0, null);
            vertices.setTexCoords(0, null, 0, null);
            vertices = null;
        }
        transform = null;
    }

    /**
     * V_LEFT shifts the shape by half its width and V_TOP by half its height, and only buildQuad
     * applies these offsets. With width 40 and V_LEFT, buildQuad's y range becomes 0..40 instead
     * of -20..20.
     */
    public Sprite(int type, int width, int height, int vAlign) {
        this.kind = (byte) type;
        this.width = (short) width;
        this.height = (short) height;
        if ((vAlign & V_LEFT) != 0) {
            originX = (short) ((int) this.width >> 1);
        }
        if ((vAlign & V_TOP) != 0) {
            originY = (short) ((int) this.height >> 1);
        }
    }

    public final void setBounds(int cellX, int cellY, int cellW, int cellH, int columns, int rows) {
        this.cellX = (short) cellX;
        this.cellY = (short) cellY;
        this.cellW = (short) cellW;
        this.cellH = (short) cellH;
        this.columns = (short) columns;
        this.rows = (short) rows;
        // always square texture
        texScale = this.columns;
        if (columns > rows) {
            texScale = columns;
        } else if (columns < rows) {
            texScale = rows;
        }
    }

    /**
     * Only buildGrid reads these. depth moves its centre vertices in from the bottom and top
     * edges, and the three value pairs become texture coordinates of its extra vertices.
     */
    public final void setCells(int depth, int a0, int a1,
            int b0, int b1, int extra1, int extra2) {
        this.depth = (short) depth;
        this.uStart = (short) a0;
        this.uSize = (short) a1;
        this.vStart = (short) b0;
        this.vSize = (short) b1;
        this.altU = (short) extra1;
        this.altV = (short) extra2;
    }

    /**
     * Used only by buildPartial, in cell pixels, to move its inner vertex.
     */
    public final void setShift(int shiftX, int shiftY) {
        this.shiftX = (short) shiftX;
        this.shiftY = (short) shiftY;
    }

    /**
     * Must follow setBounds, and setCells or setShift where the kind uses them. An unknown kind is
     * built as QUAD_NORMAL.
     */
    public final void build() {
        int result = 0;
        switch (kind) {
            case QUAD_NORMAL:
                result = buildQuad();
                break;
            case QUAD_GRID:
                result = buildGrid();
                break;
            case QUAD_PARTIAL:
                result = buildPartial();
                break;
            default:
                result = buildQuad();
                break;
        }
        vertices = new VertexBuffer();
        VertexArray vArray = new VertexArray(result, 3, 2);
        vArray.set(0, result, positions);
        vertices.setPositions(vArray, 1.f / Config.globalScale, null);
        positions = null;
        VertexArray tArray = null;
        // Without setBounds, texScale stays 0: the sprite gets no texture coordinates, and
        // texCoords stays filled until the next build.
        if (texScale > 0) {
            tArray = new VertexArray(result, 2, 2);
            tArray.set(0, result, texCoords);
            vertices.setTexCoords(0, tArray, 1.f / (float) texScale, null);
            texCoords = null;
        }
        // There are no per-vertex colors, so untextured sprites are shaded with the vertex
        // buffer's default color.
        vertices.setColors(null);
        // Create indices and store them in global array
        if (sharedStrips == null) {
            sharedStrips = new TriangleStripArray[3];
        }
        int id = kind;
        if ((kind < 0) || (kind > 2)) {
            id = QUAD_NORMAL;
        }
        if (sharedStrips[id] == null) {
            int[] stripLengths = {result};
            sharedStrips[id] = new TriangleStripArray(0, stripLengths);
        }
        indices = sharedStrips[id];
        transform.setIdentity();
    }

    /**
     * Writes four corners in strip order (+w,+h), (+w,-h), (-w,+h), (-w,-h) in the x = 0 plane,
     * with y spanning the width and z the height, and maps them to the corners of the cell
     * rectangle. Only 4 of the 10 allocated vertices are used. Example: columns 4 and rows 2 give
     * scaleX 1; cellX 1 and cellW 1 then put the right edge at u = 2 * 1 / 4 = 0.5.
     */
    private int buildQuad() {
        // Integer division. A non-positive column or row count zeroes the scales, collapsing every
        // texture coordinate to 0.
        if ((columns > 0) && (rows > 0)) {
            scaleX = texScale / columns;
            scaleY = texScale / rows;
        } else {
            scaleX = 0;
            scaleY = 0;
        }
        positions = null;
        texCoords = null;
        positions = new short[30];
        texCoords = new short[20];
        short w = (short) ((int) this.width >> 1);
        short h = (short) ((int) this.height >> 1);
        int n = 0;
        positions[n++] = 0;
        positions[n++] = (short) (w + originX);
        positions[n++] = (short) (h + originY);
        n = 0;
        texCoords[n++] = (short) ((cellX + cellW) * scaleX);
        texCoords[n++] = (short) (cellY * scaleY);

        n = 3;
        positions[n++] = 0;
        positions[n++] = (short) (w + originX);
        positions[n++] = (short) (-h + originY);
        n = 2;
        texCoords[n++] = (short) ((cellX + cellW) * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);

        n = 6;
        positions[n++] = 0;
        positions[n++] = (short) (-w + originX);
        positions[n++] = (short) (h + originY);
        n = 4;
        texCoords[n++] = (short) (cellX * scaleX);
        texCoords[n++] = (short) (cellY * scaleY);

        n = 9;
        positions[n++] = 0;
        positions[n++] = (short) (-w + originX);
        positions[n++] = (short) (-h + originY);
        n = 6;
        texCoords[n++] = (short) (cellX * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);
        return 4;
    }

    /**
     * Returns 9 vertices in one strip: the four corners of buildQuad without origin offsets, the
     * last corner again, two vertices at one spot on the z axis, a vertex at hi - depth, and one
     * at x = -10, off the plane. The repeats form zero-area triangles. With height 40 and depth 5,
     * the axis vertices sit at z = -15 and z = 15.
     */
    private int buildGrid() {
        if ((columns > 0) && (rows > 0)) {
            scaleX = texScale / columns;
            scaleY = texScale / rows;
        } else {
            scaleX = 0;
            scaleY = 0;
        }

        short w = width;
        short h = height;
        short lo = (short) -((int) h >> 1);
        short hi = (short) ((int) h >> 1);

        short x = depth;

        positions = null;
        texCoords = null;
        positions = new short[30];
        texCoords = new short[20];

        int n = 0;
        positions[n++] = 0;
        positions[n++] = (short) ((int) w >> 1);
        positions[n++] = (short) ((int) h >> 1);
        n = 0;
        texCoords[n++] = (short) ((cellX + cellW) * scaleX);
        texCoords[n++] = (short) (cellY * scaleY);

        n = 3;
        positions[n++] = 0;
        positions[n++] = (short) ((int) w >> 1);
        positions[n++] = lo;
        n = 2;
        texCoords[n++] = (short) ((cellX + cellW) * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);

        n = 6;
        positions[n++] = 0;
        positions[n++] = (short) -((int) w >> 1);
        positions[n++] = hi;
        n = 4;
        texCoords[n++] = (short) (cellX * scaleX);
        texCoords[n++] = (short) (cellY * scaleY);

        n = 9;
        positions[n++] = 0;
        positions[n++] = (short) -((int) w >> 1);
        positions[n++] = lo;
        n = 6;
        texCoords[n++] = (short) (cellX * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);

        n = 12;
        positions[n++] = 0;
        positions[n++] = (short) -((int) w >> 1);
        positions[n++] = lo;
        n = 8;
        texCoords[n++] = (short) (cellX * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);

        n = 15;
        positions[n++] = 0;
        positions[n++] = 0;
        positions[n++] = (short) (lo + x);
        n = 10;
        texCoords[n++] = (short) ((cellX + ((int) cellW >> 1)) * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);

        n = 18;
        positions[n++] = 0;
        positions[n++] = 0;
        positions[n++] = (short) (lo + x);
        n = 12;
        texCoords[n++] = (short) (vStart * scaleX);
        texCoords[n++] = (short) (vSize * scaleY);

        n = 21;
        positions[n++] = 0;
        positions[n++] = 0;
        positions[n++] = (short) (hi - x);
        n = 14;
        texCoords[n++] = (short) (uStart * scaleX);
        texCoords[n++] = (short) (uSize * scaleY);

        positions[24] = -10;
        positions[25] = 0;
        positions[26] = 0;
        texCoords[16] = (short) (altU * scaleX);
        texCoords[17] = (short) (altV * scaleY);
        return 9;
    }

    /**
     * Returns 6 vertices: three corners of the full quad, an inner vertex moved by the shift, a
     * bottom-left corner lifted to x = -10, then the bottom-right corner again.
     */
    private int buildPartial() {
        short w = width;
        short h = height;
        short lo = (short) -((int) h >> 1);
        short hi = (short) ((int) h >> 1);
        // inner vertex moved by the shift, scaled from cell pixels to sprite size
        short shX = (short) -((int) w >> 1);
        short shY = (short) ((int) h >> 1);
        // Example: width 40, cellW 20 and shiftX 5 give shX = -20 + 5 * 40 / 20 = -10; height 30,
        // cellH 15 and shiftY 3 give shY = 15 - 6 = 9. cellW and cellH must be non-zero for a
        // finite result.
        shX += (int) ((float) (shiftX * w) / cellW);
        shY = (short) ((int) shY - (int) ((float) (shiftY * h) / cellH));
        if ((columns > 0) && (rows > 0)) {
            scaleX = texScale / columns;
            scaleY = texScale / rows;
        } else {
            scaleX = 0;
            scaleY = 0;
        }

        positions = null;
        texCoords = null;
        positions = new short[30];
        texCoords = new short[20];

        int n = 0;
        positions[n++] = 0;
        positions[n++] = (short) ((int) w >> 1);
        positions[n++] = (short) ((int) h >> 1);
        n = 0;
        texCoords[n++] = (short) ((cellX + cellW) * scaleX);
        texCoords[n++] = (short) (cellY * scaleY);

        n = 3;
        positions[n++] = 0;
        positions[n++] = (short) ((int) w >> 1);
        positions[n++] = lo;
        n = 2;
        texCoords[n++] = (short) ((cellX + cellW) * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);

        n = 6;
        positions[n++] = 0;
        positions[n++] = (short) -((int) w >> 1);
        positions[n++] = hi;
        n = 4;
        texCoords[n++] = (short) (cellX * scaleX);
        texCoords[n++] = (short) (cellY * scaleY);

        n = 9;
        positions[n++] = 0;
        positions[n++] = shX;
        positions[n++] = shY;
        n = 6;
        // The same shift applied in texture space keeps the inner vertex on the matching cell
        // pixel.
        texCoords[n++] = (short) ((cellX + shiftX) * scaleX);
        texCoords[n++] = (short) ((cellY + shiftY) * scaleY);

        n = 12;
        positions[n++] = -10;
        positions[n++] = (short) -((int) w >> 1);
        positions[n++] = lo;
        n = 8;
        texCoords[n++] = (short) (cellX * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);

        n = 15;
        positions[n++] = 0;
        positions[n++] = (short) ((int) w >> 1);
        positions[n++] = lo;
        n = 10;
        texCoords[n++] = (short) ((cellX + cellW) * scaleX);
        texCoords[n++] = (short) ((cellY + cellH) * scaleY);
        return 6;
    }

    /**
     * Replaces any previous appearance. Only settings that differ from CompositingMode's defaults
     * are changed, so depth writing is switched off only when testDepth is true and updateDepth is
     * false. Without a texture it sets the default color on vertices, so build must run first in
     * that case.
     */
    public final void setAppearance(int blending, int culling, boolean perspective,
            boolean testDepth, boolean updateDepth) {
        appearance = new Appearance();
        PolygonMode polygon = new PolygonMode();
        CompositingMode compositing = new CompositingMode();
        compositing.setBlending(blending);
        if (!testDepth) {
            compositing.setDepthTestEnable(testDepth);
        }
        if (testDepth && !updateDepth) {
            compositing.setDepthWriteEnable(updateDepth);
        }
        polygon.setPerspectiveCorrectionEnable(perspective);
        polygon.setCulling(culling);
        appearance.setCompositingMode(compositing);
        appearance.setPolygonMode(polygon);
        appearance.setMaterial(null);
        appearance.setFog(null);
        if ((texture != null) && (texture.texture != null)) {
            appearance.setTexture(0, texture.texture);
        } else {
            vertices.setDefaultColor(defaultColor);
        }
    }

    public final void setDefaultColor(int color) {
        defaultColor = color;
        if (vertices != null) {
            vertices.setDefaultColor(defaultColor);
        }
    }

    /**
     * Offsets use the same mapping as the texture coordinates: u = 1 with scaleX 1 and texScale 4
     * moves the texture by 0.25. Needs the appearance from setAppearance.
     */
    public final void setTextureOffset(int u, int v) {
        if ((texture != null) && (texture.texture != null)) {
            ((Transformable) texture.texture).setTranslation((u * scaleX) / (float) texScale,
                    (v * scaleY) / (float) texScale, 0);
            appearance.setTexture(0, texture.texture);
        }
    }

    public final void resetTextureTransform() {
        if ((texture != null) && (texture.texture != null)) {
            ((Transformable) texture.texture).setTransform(MathUtil.identity);
        }
    }

    /**
     * Angles are divided by 11.37 to get degrees. Post-multiplied, so the mesh is first rolled by
     * gamma about X, then turned by -beta about Y, then by alpha about Z, then moved. A zero beta
     * or gamma skips that rotation.
     */
    private void renderRotated(Graphics3D g3d, int x, int y, int z,
            int beta, int alpha, int gamma) {
        transform.setIdentity();
        transform.postTranslate(x / Config.globalScale, y / Config.globalScale, z / Config.globalScale);
        transform.postRotate(alpha / 11.37f, 0, 0, 1);
        if (beta != 0) {
            transform.postRotate(-beta / 11.37f, 0, 1, 0);
        }
        if (gamma != 0) {
            transform.postRotate(gamma / 11.37f, 1, 0, 0);
        }
        g3d.render(vertices, indices, appearance, transform);
    }

    /**
     * Draws with a transform the caller owns, ignoring this sprite's own.
     */
    public final void render(Graphics3D g3d, Transform trans) {
        g3d.render(vertices, indices, appearance, trans);
    }

    /**
     * Turns the sprite at point 1 toward point 2. theta comes from the horizontal offset and phi
     * from the horizontal distance against the height difference; they are passed as the Z and Y
     * angles. The squares are summed in int, so large offsets can overflow before the square root.
     */
    public final void renderTowards(Graphics3D g3d, int x1, int y1, int z1, int x2, int y2, int z2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        int theta = MathUtil.angle(dx, dy);
        int phi = MathUtil.angle((int) Math.sqrt(dx * dx + dy * dy), dz);
        renderRotated(g3d, x1, y1, z1, phi, theta, 0);
    }
}
