package es.meltelin.opengl.framework.gl;

import es.meltelin.opengl.framework.impl.GLGraphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

// Collects the sprites of one texture and colour and draws them in one call at endBatch.
public class SpriteBatcher {
	// x, y, u, v per vertex, four vertices per sprite.
	private static final int VERTEX_SIZE = 4;

	public boolean batchInited;
	public int textureId;
	public int numSprites;
	public final int maxSprites;
	public float red, green, blue, opacity;

	private final GLGraphics glGraphics;
	private final float[] verticesBuffer;
	private int bufferIndex;
	private final FloatBuffer vertices;
	private final ShortBuffer indices;
	private Texture texture;

	public SpriteBatcher(GLGraphics glGraphics, int maxSprites) {
		this.glGraphics = glGraphics;
		this.maxSprites = maxSprites;
		verticesBuffer = new float[maxSprites * 4 * VERTEX_SIZE];
		vertices = ByteBuffer.allocateDirect(verticesBuffer.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		indices = ByteBuffer.allocateDirect(maxSprites * 6 * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int i = 0, j = 0; i < maxSprites; i++, j += 4) {
			indices.put(new short[] { (short) j, (short) (j + 1), (short) (j + 2),
					(short) (j + 2), (short) (j + 3), (short) j });
		}
		indices.flip();
	}

	public void beginBatch(Texture texture) {
		beginBatch(texture, 1, 1, 1, 1);
	}

	public void beginBatch(Texture texture, float opacity) {
		beginBatch(texture, 1, 1, 1, opacity);
	}

	public void beginBatch(Texture texture, float red, float green, float blue, float opacity) {
		this.texture = texture;
		textureId = texture != null ? texture.textureId : -1;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.opacity = opacity;
		numSprites = 0;
		bufferIndex = 0;
		batchInited = true;
	}

	// Draws what was collected; does nothing when no batch is open.
	public void endBatch() {
		if (batchInited)
			flush();
		batchInited = false;
	}

	private void flush() {
		if (numSprites > 0 && texture != null) {
			GL10 gl = glGraphics.getGL();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glColor4f(red, green, blue, opacity);
			vertices.clear();
			vertices.put(verticesBuffer, 0, bufferIndex);
			vertices.flip();
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			vertices.position(0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, VERTEX_SIZE * 4, vertices);
			vertices.position(2);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, VERTEX_SIZE * 4, vertices);
			indices.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, numSprites * 6, GL10.GL_UNSIGNED_SHORT, indices);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glColor4f(1, 1, 1, 1);
		}
		numSprites = 0;
		bufferIndex = 0;
	}

	// (x, y) is the bottom-left corner.
	public void drawSprite(float x, float y, float width, float height, TextureRegion region) {
		addSprite(x, y, x + width, y + height, region.u1, region.v2, region.u2, region.v1);
	}

	/**
	 * Draws the part from (startX, startY) to (endX, endY) of the sprite of the given size, those
	 * counted from its top-left corner; (x, y) is the bottom-left corner of the whole sprite.
	 */
	public void drawSprite(float x, float y, int width, int height, int startX, int startY,
			int endX, int endY, TextureRegion region) {
		float regionWidth = region.u2 - region.u1;
		float regionHeight = region.v2 - region.v1;
		addSprite(x + startX, y + height - endY, x + endX, y + height - startY,
				region.u1 + regionWidth * startX / width, region.v1 + regionHeight * endY / height,
				region.u1 + regionWidth * endX / width, region.v1 + regionHeight * startY / height);
	}

	// (x, y) is the centre; the angle is in degrees, counter-clockwise.
	public void drawSprite(float x, float y, float width, float height, float angle,
			TextureRegion region) {
		float halfWidth = width / 2;
		float halfHeight = height / 2;
		double rad = Math.toRadians(angle);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);

		nextSprite();
		vertex(x + -halfWidth * cos + halfHeight * sin, y + -halfWidth * sin - halfHeight * cos,
				region.u1, region.v2);
		vertex(x + halfWidth * cos + halfHeight * sin, y + halfWidth * sin - halfHeight * cos,
				region.u2, region.v2);
		vertex(x + halfWidth * cos - halfHeight * sin, y + halfWidth * sin + halfHeight * cos,
				region.u2, region.v1);
		vertex(x + -halfWidth * cos - halfHeight * sin, y + -halfWidth * sin + halfHeight * cos,
				region.u1, region.v1);
	}

	// Corners (x1, y1) bottom-left and (x2, y2) top-right, with their texture coordinates.
	private void addSprite(float x1, float y1, float x2, float y2, float uLeft, float vBottom,
			float uRight, float vTop) {
		nextSprite();
		vertex(x1, y1, uLeft, vBottom);
		vertex(x2, y1, uRight, vBottom);
		vertex(x2, y2, uRight, vTop);
		vertex(x1, y2, uLeft, vTop);
	}

	// A full batch is drawn and emptied, keeping its texture and colour.
	private void nextSprite() {
		if (numSprites == maxSprites)
			flush();
		numSprites++;
	}

	private void vertex(float x, float y, float u, float v) {
		verticesBuffer[bufferIndex++] = x;
		verticesBuffer[bufferIndex++] = y;
		verticesBuffer[bufferIndex++] = u;
		verticesBuffer[bufferIndex++] = v;
	}
}
