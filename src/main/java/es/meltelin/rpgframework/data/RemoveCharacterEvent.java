/*
 * Cutscene event removing the character with the given id.
 */
package es.meltelin.rpgframework.data;

public class RemoveCharacterEvent extends CutsceneEvent{
	public String id;
}
