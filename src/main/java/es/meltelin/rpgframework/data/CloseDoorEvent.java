package es.meltelin.rpgframework.data;

public class CloseDoorEvent extends CutsceneEvent {
	/**
	 * CloseDoorEvent.java
	 * Evento de cutscene que cierra la puerta de un tile específico.
	 */
	
	public int x;
	public int y;
	public int z;
}
