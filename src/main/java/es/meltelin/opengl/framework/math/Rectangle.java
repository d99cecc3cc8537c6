/*
 * Axis-aligned rectangle whose corner and size are fixed when built, since every field is final.
 */
package es.meltelin.opengl.framework.math;

public class Rectangle {
	// Lower-left corner and size.
	public final float x, y, width, height;

	public Rectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
