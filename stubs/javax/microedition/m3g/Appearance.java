/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. A renderer is not rebuilt here: nothing is drawn.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

	private final Texture2D[] textures = new Texture2D[2];

	public void setCompositingMode(CompositingMode mode) {
	}

	public void setPolygonMode(PolygonMode mode) {
	}

	public void setMaterial(Material material) {
	}

	public void setFog(Fog fog) {
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}
}
