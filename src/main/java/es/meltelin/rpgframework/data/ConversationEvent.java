package es.meltelin.rpgframework.data;

public class ConversationEvent extends CutsceneEvent {
	/** 
	 * ConversationEvent.java
	 * Evento de cutscene que ejecuta una conversación.
	*/
	
	public String conversationId;
}
