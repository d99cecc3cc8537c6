package es.meltelin.rpgframework.data;

/**
 * Plain holder pairing an action type string with its data string.
 */
public class Action {
	/**
	 * Action.java
	 * Objeto que guarda una acción, con su tipo y sus datos.
	 */
	
	public String type;
	public String data;
}
