/*
 * Holds the current GL context and surface size. The setters are package-private, so only classes
 * in this package, such as GLGame, set them.
 */
package es.meltelin.opengl.framework.impl;

import javax.microedition.khronos.opengles.GL10;

public class GLGraphics {
	private GL10 gl;
	private int width, height;

	public GL10 getGL() {
		return gl;
	}

	void setGL(GL10 gl) {
		this.gl = gl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
