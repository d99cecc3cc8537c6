package es.meltelin.opengl.framework.gl;

import es.meltelin.opengl.framework.impl.GLGraphics;
import es.meltelin.opengl.framework.math.Vector2;

import javax.microedition.khronos.opengles.GL10;

public class Camera2D {
	// Centre of the view, in world units, y up.
	public final Vector2 position;
	public final float frustumWidth;
	public final float frustumHeight;
	private final GLGraphics glGraphics;

	public Camera2D(GLGraphics glGraphics, float frustumWidth, float frustumHeight) {
		this.glGraphics = glGraphics;
		this.frustumWidth = frustumWidth;
		this.frustumHeight = frustumHeight;
		position = new Vector2().set(frustumWidth / 2, frustumHeight / 2);
	}

	public void setViewportAndMatrices() {
		GL10 gl = glGraphics.getGL();
		gl.glViewport(0, 0, glGraphics.getWidth(), glGraphics.getHeight());
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(position.x - frustumWidth / 2, position.x + frustumWidth / 2,
				position.y - frustumHeight / 2, position.y + frustumHeight / 2, 1, -1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	// View pixels (y down) to view units from the bottom-left corner of the view.
	public void touchToScreen(Vector2 touch) {
		touch.x = touch.x / glGraphics.getWidth() * frustumWidth;
		touch.y = (1 - touch.y / glGraphics.getHeight()) * frustumHeight;
	}

	// View pixels (y down) to world coordinates.
	public void touchToWorld(Vector2 touch) {
		touchToScreen(touch);
		touch.add(position.x - frustumWidth / 2, position.y - frustumHeight / 2);
	}
}
