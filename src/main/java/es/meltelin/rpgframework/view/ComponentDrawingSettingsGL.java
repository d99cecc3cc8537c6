/*
 * Bundles the sprite batcher and camera that GL components cast pinta's argument to.
 */
package es.meltelin.rpgframework.view;

import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;

public class ComponentDrawingSettingsGL
{
	public SpriteBatcher batcher;
	public Camera2D camera;
}
