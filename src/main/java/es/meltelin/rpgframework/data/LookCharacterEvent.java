/*
 * Cutscene event naming a character by id and a look value to face.
 */
package es.meltelin.rpgframework.data;

public class LookCharacterEvent extends CutsceneEvent {
	public String id;
	public int look;
}
