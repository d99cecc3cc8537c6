/*
 * Base mission target with a completion flag and a cutscene name.
 */
package es.meltelin.rpgframework.data;

public abstract class Target {
	public boolean completed;
	public String cutscene;
}
