/*
 * Point-in-rectangle tests; both bounds are inclusive, so a point on an edge counts as inside.
 */
package es.meltelin.opengl.framework.math;

public class OverlapTester {
	public static boolean pointInRectangle(Rectangle r, Vector2 p) {
		return pointInRectangle(r, p.x, p.y);
	}

	public static boolean pointInRectangle(Rectangle r, float x, float y) {
		return r.x <= x && r.x + r.width >= x && r.y <= y && r.y + r.height >= y;
	}
}
