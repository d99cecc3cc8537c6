package es.meltelin.rpgframework.data;

public class CreateItemEvent extends CutsceneEvent {
	/**
	 * CreateItemEvent.java
	 * Evento que crea un ítem en el mapa.
	 */
	
	public String file;
	public int x;
	public int y;
	public int z;
}
