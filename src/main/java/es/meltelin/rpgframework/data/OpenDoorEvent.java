/*
 * Cutscene event holding the x, y and z of a door to open.
 */
package es.meltelin.rpgframework.data;

public class OpenDoorEvent extends CutsceneEvent{

	public int x;
	public int y;
	public int z;
}
