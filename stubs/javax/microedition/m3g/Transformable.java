/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

	public void setTransform(Transform transform) {
	}

	public void setScale(float sx, float sy, float sz) {
	}

	public void setTranslation(float x, float y, float z) {
	}
}
