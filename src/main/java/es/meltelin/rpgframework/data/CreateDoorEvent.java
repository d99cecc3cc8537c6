package es.meltelin.rpgframework.data;

public class CreateDoorEvent extends CutsceneEvent {
	/**
	 * CreateDoorEvent.java
	 * Evento de cutscene que crea una puerta en el mapa.
	 */
	
	public int x;
	public int y;
	public int z;
}
