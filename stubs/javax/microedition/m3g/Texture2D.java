/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

	public Texture2D(Image2D image) {
	}

	public void setWrapping(int wrapS, int wrapT) {
	}
}
