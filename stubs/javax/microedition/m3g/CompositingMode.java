/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

	public static final int ALPHA = 64;

	public void setBlending(int mode) {
	}

	public void setDepthTestEnable(boolean enable) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}
}
