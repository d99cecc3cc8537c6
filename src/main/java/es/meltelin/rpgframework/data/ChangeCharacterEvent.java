package es.meltelin.rpgframework.data;

public class ChangeCharacterEvent extends CutsceneEvent {
	/**
	 * ChangeCharacterEvent.java
	 * Evento que cambia el recurso de un personaje específico.
	 */
	
	public String resource;
	public String id;
}
