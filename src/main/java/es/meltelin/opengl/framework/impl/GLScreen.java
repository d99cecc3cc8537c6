/*
 * Base for OpenGL screens: keeps the game as a GLGame along with its graphics, and resume only
 * records the game.
 */
package es.meltelin.opengl.framework.impl;

import es.meltelin.opengl.framework.Game;
import es.meltelin.opengl.framework.Screen;

public abstract class GLScreen extends Screen {
	protected final GLGraphics glGraphics;
	protected final GLGame glGame;

	public GLScreen(Game game) {
		super(game);
		// Throws ClassCastException unless the game is a GLGame.
		glGame = (GLGame) game;
		glGraphics = glGame.getGLGraphics();
	}

	@Override
	public void resume(Game game) {
		this.game = game;
	}
}
