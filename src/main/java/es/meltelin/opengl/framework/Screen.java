/*
 * Base class for one game screen that keeps the Game it belongs to. Subclasses implement update
 * and present per frame, pause, resume, dispose and the back-button action.
 */
package es.meltelin.opengl.framework;

public abstract class Screen {
	protected Game game;

	public Screen(Game game) {
		this.game = game;
	}

	public abstract void update(float deltaTime);

	public abstract void present(float deltaTime);

	public abstract void pause();

	public abstract void resume(Game game);

	public abstract void dispose();

	public abstract void onBackPressed();
}
