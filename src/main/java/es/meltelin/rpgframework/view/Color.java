/*
 * Mutable RGBA value; the constructor stores the components as given, without clamping them to
 * 0..1.
 */
package es.meltelin.rpgframework.view;

/**
 * Color RGBA con componentes entre 0 y 1.
 */
public class Color {
	public float red;
	public float green;
	public float blue;
	public float alpha;

	public Color(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
}
