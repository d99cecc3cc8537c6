package es.meltelin.rpgframework.data;

public class CenterInCharacterEvent extends CutsceneEvent {
	/**
	 * CenterInCharacterEvent.java
	 * Evento de cutscene que centra la cámara en un personaje por su id.	
	 */
	
	public String id;
}
