package es.meltelin.rpgframework.data;

public class EndGameEvent extends CutsceneEvent {
	/** 
	 * EndGameEvent.java
	 * Evento de cutscene que termina el juego.
	*/
}
