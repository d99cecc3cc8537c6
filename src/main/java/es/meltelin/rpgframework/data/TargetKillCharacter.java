/*
 * Target naming a character id on a given map to kill.
 */
package es.meltelin.rpgframework.data;

public class TargetKillCharacter extends Target{
	public String mapName;
	public String characterId;
}
