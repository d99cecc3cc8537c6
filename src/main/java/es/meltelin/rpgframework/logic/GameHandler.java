package es.meltelin.rpgframework.logic;

import android.view.SurfaceView;
import android.view.View;

import es.meltelin.opengl.framework.Input;

/**
 * The handler is handed its SurfaceView through setVista, and getVista returns it.
 */
public interface GameHandler {
	
	int execute(); 
	 boolean onTouch(View v, Input.TouchEvent event);
	 SurfaceView getVista();
	 void setVista(SurfaceView vista);
	void backPressed();
	/**
	 * Resetea al estado original que tenga el handler cuando
	 * vuelve a ser usado
	 */
	void resetStatusOriginal();

}
