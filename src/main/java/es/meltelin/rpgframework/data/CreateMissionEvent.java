package es.meltelin.rpgframework.data;

public class CreateMissionEvent extends CutsceneEvent {
	/**
	 * CreateMissionEvent.java
	 * Evento que crea una misión, usado en cutscenes.
	 */
	
	public String missionId;
}
