/*
 * Maps a pixel rectangle of a texture to texture coordinates by dividing by the texture's size.
 * The Texture constructor takes that size from the texture's image, and the other constructor
 * takes it as given. updateSettings can move or resize the region later and recomputes all eight
 * values.
 */
package es.meltelin.opengl.framework.gl;

public class TextureRegion {
	// Pixel rectangle within the texture, from its top-left corner.
	public float x, y, width, height;
	// Texture coordinates: (u1, v1) top-left, (u2, v2) bottom-right.
	public float u1, v1, u2, v2;
	public Texture texture;

	public TextureRegion(Texture texture, float x, float y, float width, float height) {
		this(texture.width, texture.height, x, y, width, height);
		this.texture = texture;
	}

	public TextureRegion(float textureWidth, float textureHeight, float x, float y, float width,
			float height) {
		updateSettings(textureWidth, textureHeight, x, y, width, height);
	}

	public void updateSettings(float textureWidth, float textureHeight, float x, float y,
			float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Example: x 64 and width 32 on a 256-wide texture give u1 0.25 and u2 0.25 + 0.125 =
		// 0.375.
		u1 = x / textureWidth;
		v1 = y / textureHeight;
		u2 = u1 + width / textureWidth;
		v2 = v1 + height / textureHeight;
	}
}
