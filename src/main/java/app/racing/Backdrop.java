/*
 * Holds one shared, static M3G mesh: four translucent four-vertex triangle strips fanning around
 * the origin in the x = 0 plane, drawn with alpha blending and with depth neither tested nor
 * written. initGeometry fills the static buffers, appearance and transform once. renderAt reuses
 * them on every call, so it fails if initGeometry has not run or threw part way.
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

public final class Backdrop {

    static VertexBuffer vertices;
    static IndexBuffer indices;
    static Appearance appearance;
    static Transform transform;

    Backdrop() {
    }

    static void initGeometry() {
        try {

            transform = new Transform();

            PolygonMode polymode = new PolygonMode();
            polymode.setPerspectiveCorrectionEnable(true);
            polymode.setCulling(PolygonMode.CULL_NONE);

            final int side = 0;

            // Four strips of four vertices, two triangles each. pos lists the vertices in strip
            // order, so its 48 shorts must stay 16 vertices.
            int[] stripLen = {4, 4, 4, 4};

            short[] pos = {
                side, 25, 25, side, 0, 0, side, 0, 35, side, -25, 25,
                side, -25, 25, side, 0, 0, side, -35, 0, side, -25, -25,
                side, -25, -25, side, 0, 0, side, 0, -35, side, 25, -25,
                side, 25, -25, side, 0, 0, side, 35, 0, side, 25, 25};

            // Four bytes per vertex, read as RGBA. The four strips repeat the same per-vertex
            // pattern, and only the last component changes within a strip.
            byte[] col = {
                -21, 55, 35, 0, -21, 55, 35, -1, -21, 55, 35, 75, -21, 55, 35, 0,
                -21, 55, 35, 0, -21, 55, 35, -1, -21, 55, 35, 75, -21, 55, 35, 0,
                -21, 55, 35, 0, -21, 55, 35, -1, -21, 55, 35, 75, -21, 55, 35, 0,
                -21, 55, 35, 0, -21, 55, 35, -1, -21, 55, 35, 75, -21, 55, 35, 0,};

            // Colors
            VertexArray color = new VertexArray(col.length / 4, 4, 1);
            color.set(0, col.length / 4, col);

            // Vertexes
            VertexArray vert = new VertexArray(pos.length / 3, 3, 2);
            vert.set(0, pos.length / 3, pos);

            vertices = new VertexBuffer();

            // The 1/100 factor here is undone by renderAt's scale of 100, so a stored coordinate
            // of 35 ends up as 35 / Config.globalScale.
            vertices.setPositions(vert, 1.f / Config.globalScale / 100.f, null);
            vertices.setColors(color);
            indices = new TriangleStripArray(0, stripLen);

            CompositingMode composemode = new CompositingMode();
            composemode.setBlending(CompositingMode.ALPHA);
            composemode.setDepthTestEnable(false);
            composemode.setDepthWriteEnable(false);

            appearance = new Appearance();
            appearance.setPolygonMode(polymode);
            appearance.setCompositingMode(composemode);

        } catch (Exception ex) {
            // Errors are only printed, which can leave later fields null when renderAt runs.
            ex.printStackTrace();
        }
    }

    public static void renderAt(Graphics3D g3d, float x, float y, float z, float alpha) {
        transform.setIdentity();
        transform.postTranslate(x, y, z);
        // Post-multiplied, so vertices are scaled first, then turned alpha degrees about Z, then
        // moved to (x, y, z).
        transform.postRotate(alpha, 0, 0, 1);
        transform.postScale(100, 100, 100);
        g3d.render(vertices, indices, appearance, transform);
    }
}
