package es.meltelin.rpgframework.data;

import java.util.ArrayList;

public class Cutscene {
	/**
	 * Cutscene.java
	 * Objeto que contiene cual es el evento actual, una lista de eventos.
	 */
	
	public int currentEvent = 0;
	public ArrayList<CutsceneEvent> events = new ArrayList<CutsceneEvent>();
}
