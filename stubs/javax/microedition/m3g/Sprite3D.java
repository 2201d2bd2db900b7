/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node {

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
	}

	public void setCrop(int x, int y, int width, int height) {
	}
}
