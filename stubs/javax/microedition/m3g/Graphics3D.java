/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class Graphics3D {

	private static Graphics3D instance;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void releaseTarget() {
	}

	public void clear(Background background) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}

	public void render(Node node, Transform transform) {
	}
}
