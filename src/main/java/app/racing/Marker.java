/*
 * Draws a marker made of four separate 18-vertex triangle strips, one on each side of the origin,
 * whose raised vertices are opaque and whose base vertices are transparent. All state is static,
 * so each constructor call rebuilds the single shared mesh and colors for every marker. setColors
 * can recolor it later, and renderShape places, turns and stretches it on each call.
 */
package app.racing;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Marker {
    static VertexBuffer vertices;
    static IndexBuffer indices;
    static Appearance appearance;
    static Transform transform;
    /**
     * Last color given; setColors rebuilds the whole color array from these.
     */
    static byte red, green, blue;

    Marker(byte r, byte g, byte b) {
        red = r;
        green = g;
        blue = b;
        // Geometry must exist before setColors, which writes into the vertex buffer created there.
        initGeometry();
        setColors(red, green, blue);
    }

    private static void initGeometry() {
        try {

            transform = new Transform();

            vertices = new VertexBuffer();

            PolygonMode polymode = new PolygonMode();
            polymode.setPerspectiveCorrectionEnable(true);
            polymode.setCulling(PolygonMode.CULL_NONE);

            // Base vertices use z = side and alternate with vertices at z = 10, so each strip
            // zigzags between the two heights.
            final int side = 0;

            // 72 vertices in four blocks of 18: left around x = -49, right around x = 49, top
            // around y = 42 and bottom around y = -42. Each block is one strip.
            short[] pos = {
                -49, 30, side, -49, 20, 10, -52, 28, side,
                -49, 20, 10, -54, 20, side, -49, 0, 10,
                -54, -20, side, -49, -20, 10, -52, -28, side,
                -49, -20, 10, -49, -30, side, -49, -20, 10,
                -29, -25, side, -49, -20, 10, -29, 25, side,
                -49, 20, 10, -49, 30, side, -49, 20, 10,

                49, 30, side, 49, 20, 10, 52, 28, side,
                49, 20, 10, 54, 20, side, 49, 0, 10,
                54, -20, side, 49, -20, 10, 52, -28, side,
                49, -20, 10, 49, -30, side, 49, -20, 10,
                29, -25, side, 49, -20, 10, 29, 25, side,
                49, 20, 10, 49, 30, side, 49, 20, 10,

                20, 42, side, 10, 42, 10, 18, 45, side,
                10, 42, 10, 10, 47, side, 0, 42, 10,
                -10, 47, side, -10, 42, 10, -18, 45, side,
                -10, 42, 10, -20, 42, side, -10, 42, 10,
                -15, 25, side, -10, 42, 10, 15, 25, side,
                10, 42, 10, 20, 42, side, 10, 42, 10,

                20, -42, side, 10, -42, 10, 18, -45, side,
                10, -42, 10, 10, -47, side, 0, -42, 10,
                -10, -47, side, -10, -42, 10, -18, -45, side,
                -10, -42, 10, -20, -42, side, -10, -42, 10,
                -15, -25, side, -10, -42, 10, 15, -25, side,
                10, -42, 10, 20, -42, side, 10, -42, 10
            };
            // vertexes
            VertexArray vert = new VertexArray(pos.length / 3, 3, 2);
            vert.set(0, pos.length / 3, pos);
            // primitives
            int[] stripLen = {18, 18, 18, 18};

            // The 1/100 factor pairs with renderShape's scale, where a value of 100 restores the
            // stored size.
            vertices.setPositions(vert, 1.f / Config.globalScale / 100.f, null);
            indices = new TriangleStripArray(0, stripLen);

            CompositingMode composemode = new CompositingMode();
            composemode.setBlending(CompositingMode.ALPHA);
            // Depth is tested but not written, so the marker is hidden behind nearer geometry but
            // leaves the depth buffer unchanged for whatever is drawn after it.
            composemode.setDepthTestEnable(true);
            composemode.setDepthWriteEnable(false);

            appearance = new Appearance();
            appearance.setPolygonMode(polymode);
            appearance.setCompositingMode(composemode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires initGeometry to have created vertices. The alpha byte alternates 0 and -1 (255 when
     * read unsigned) per vertex, matching the alternating z = 0 and z = 10 vertices, so the color
     * fades out toward the base. The array holds exactly 72 entries, one per vertex.
     */
    static void setColors(byte r, byte g, byte b) {
        red = r;
        green = g;
        blue = b;
        byte[] col = {
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1,
            red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1, red, green, blue, 0, red, green, blue, -1
        };
        VertexArray color = new VertexArray(col.length / 4, 4, 1);
        color.set(0, col.length / 4, col);
        vertices.setColors(color);
    }

    static void renderShape(Graphics3D g3d, int x, int y, int z, int angle,int height1,int height2) {
        transform.setIdentity();
        transform.postTranslate(x / Config.globalScale, y / Config.globalScale, z / Config.globalScale);
        // Dividing by 11.37 turns the integer angle into degrees: 1137 gives 100 degrees.
        transform.postRotate(angle / 11.37f, 0, 0, 1);
        // height2 scales x and height1 scales y, both in percent of the stored size, while z keeps
        // its stored size. For example, height2 = 50 halves the extent along x.
        transform.postScale(height2, height1, 100);
        g3d.render(vertices, indices, appearance, transform);
    }
}
