package es.meltelin.rpgframework.data;

public class CreateEnemyEvent extends CutsceneEvent {
	/**
	 * CreateEnemyEvent.java
	 * Evento que crea un enemigo en el mapa.
	 */
	
	public String file;
	public String id;
	public int x;
	public int y;
	public int z;
	public int look;
}
