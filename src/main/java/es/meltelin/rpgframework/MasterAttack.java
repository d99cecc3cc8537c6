package es.meltelin.rpgframework;

import android.app.Application;

/**
 * Application subclass; only calls the Application constructor.
 */
public class MasterAttack extends Application{
	/**
	 * MasterAttack.java
	 * Herencia general de la clase Application.
	 */
	
	public MasterAttack() {
		super();
	}
	
}
