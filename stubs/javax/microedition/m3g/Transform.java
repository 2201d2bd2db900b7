/*
 * Stand-in for the phone's M3G (JSR-184) API, which MicroEmulator does not provide: only the members
 * the NSR3 module calls. Transform does the real 4x4 matrix arithmetic, since the game reads
 * positions back from it; the layout of get() is row-major, translation at 3, 7 and 11.
 */
package javax.microedition.m3g;

public class Transform {

	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1f : 0f;
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	public void postScale(float sx, float sy, float sz) {
		postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
	}

	/** Rotation by angle degrees about the axis (ax, ay, az), counter-clockwise seen from the axis tip. */
	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (angle == 0f || len == 0f)
			return;
		ax /= len;
		ay /= len;
		az /= len;
		float a = (float) Math.toRadians(angle);
		float c = (float) Math.cos(a);
		float s = (float) Math.sin(a);
		float t = 1f - c;
		postMultiply(new float[] {
				t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
				t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
				t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
				0, 0, 0, 1});
	}

	/** this = this * r */
	private void postMultiply(float[] r) {
		float[] out = new float[16];
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++) {
				float sum = 0f;
				for (int k = 0; k < 4; k++)
					sum += m[row * 4 + k] * r[k * 4 + col];
				out[row * 4 + col] = sum;
			}
		System.arraycopy(out, 0, m, 0, 16);
	}
}
