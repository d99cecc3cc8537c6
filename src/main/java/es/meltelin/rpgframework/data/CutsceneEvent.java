package es.meltelin.rpgframework.data;

/**
 * Base with no members; each subclass carries the data of one event kind.
 */
public abstract class CutsceneEvent {
	/**
	 * CutsceneEvent.java
	 * Objeto que define un evento y lo que puede contener.
	 */
}
