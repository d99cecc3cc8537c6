package es.meltelin.opengl.framework.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import es.meltelin.opengl.framework.impl.GLGame;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
	// Whether the GPU takes non-power-of-two sizes; if not, images are scaled up to one.
	public static boolean TEXTURES_NPOT;
	// Filter of the textures created from now on (linear or nearest).
	public static boolean APPLY_LINEAR_FILTER;

	public int textureId;
	// Size of the image in pixels, whatever size is uploaded.
	public int width, height;

	private final GLGame glGame;
	// Context the texture lives in, null once disposed.
	private GL10 gl;

	public Texture(GLGame glGame, String fileName) {
		this(glGame, fileName, APPLY_LINEAR_FILTER);
	}

	public Texture(GLGame glGame, String fileName, boolean linearFilter) {
		this.glGame = glGame;
		InputStream in = null;
		try {
			in = glGame.getFileIO().readAsset(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			load(bitmap, linearFilter);
			bitmap.recycle();
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load texture '" + fileName + "'", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Texture(GLGame glGame, Bitmap bitmap) {
		this.glGame = glGame;
		load(bitmap, APPLY_LINEAR_FILTER);
	}

	// Uploads on the GL thread and returns once done, so the caller may recycle the bitmap.
	private void load(Bitmap bitmap, final boolean linearFilter) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		final Bitmap upload = TEXTURES_NPOT ? bitmap : Bitmap.createScaledBitmap(bitmap,
				powerOfTwo(width), powerOfTwo(height), linearFilter);
		glGame.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				gl = glGame.getGLGraphics().getGL();
				int[] ids = new int[1];
				gl.glGenTextures(1, ids, 0);
				textureId = ids[0];
				int filter = linearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST;
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, upload, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			}
		}, true);
		if (upload != bitmap)
			upload.recycle();
	}

	private static int powerOfTwo(int size) {
		int result = 1;
		while (result < size)
			result *= 2;
		return result;
	}

	// Only deletes the texture from the context it was made in: a lost context took it already.
	public void dispose() {
		glGame.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (gl != null && gl == glGame.getGLGraphics().getGL())
					gl.glDeleteTextures(1, new int[] { textureId }, 0);
				gl = null;
			}
		}, false);
	}
}
