package es.meltelin.rpgframework.data;

public class CreateCharacterEvent extends CutsceneEvent {
	/**
	 * CreateCharacterEvent.java
	 * Evento que crea un personaje secundario en el mapa.
	 */
	
	public String file;
	public String id;
	public int x;
	public int y;
	public int z;
}
