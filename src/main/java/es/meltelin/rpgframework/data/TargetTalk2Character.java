/*
 * Target naming a character id on a given map to talk to.
 */
package es.meltelin.rpgframework.data;

public class TargetTalk2Character extends Target {
	public String mapName;
	public String characterId;
}
