/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {

	public static final int RGB = 99;

	private final int width;
	private final int height;

	public Image2D(int format, int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Image2D(int format, Object image) {
		javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) image;
		width = img.getWidth();
		height = img.getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void set(int x, int y, int width, int height, byte[] image) {
	}
}
