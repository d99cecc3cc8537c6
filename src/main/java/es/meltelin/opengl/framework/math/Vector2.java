/*
 * Mutable 2D vector whose operations change it in place and return it, so calls can be chained.
 */
package es.meltelin.opengl.framework.math;

public class Vector2 {
	public float x, y;

	public Vector2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2 add(float x, float y) {
		this.x += x;
		this.y += y;
		return this;
	}

	public Vector2 mul(float scalar) {
		x *= scalar;
		y *= scalar;
		return this;
	}

	public float len() {
		return (float) Math.sqrt(x * x + y * y);
	}

	// A zero vector stays zero.
	public Vector2 nor() {
		float len = len();
		if (len != 0) {
			x /= len;
			y /= len;
		}
		return this;
	}

	// Degrees in [0, 360), counter-clockwise from the x axis.
	public float angle() {
		// atan2 returns (-180, 180], and negative results get 360 added: (0, -1) gives -90, then
		// 270.
		float angle = (float) Math.toDegrees(Math.atan2(y, x));
		if (angle < 0)
			angle += 360;
		return angle;
	}

	// Counter-clockwise, in degrees.
	public Vector2 rotate(float angle) {
		double rad = Math.toRadians(angle);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		// newX is held aside so the y formula still uses the old x.
		float newX = x * cos - y * sin;
		y = x * sin + y * cos;
		x = newX;
		return this;
	}
}
