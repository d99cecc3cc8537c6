package es.meltelin.rpgframework.logic;

/**
 * Un evento que produce un cambio en el juego
 */
public abstract class GameEvent {

	/**
	 * Ejecuta las acciones necesarias que se desean
	 */
	public abstract void execute();
}
