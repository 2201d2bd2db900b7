/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

	public void setColor(int argb) {
	}

	public void setColorClearEnable(boolean enable) {
	}

	public void setImage(Image2D image) {
	}

	public void setImageMode(int modeX, int modeY) {
	}
}
