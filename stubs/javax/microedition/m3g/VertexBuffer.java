/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
	}

	public void setColors(VertexArray colors) {
	}

	public void setNormals(VertexArray normals) {
	}

	public void setDefaultColor(int argb) {
	}
}
