/*
 * Cutscene event moving a character, by id, to a position, with a follow flag.
 */
package es.meltelin.rpgframework.data;

public class MoveCharacterEvent extends CutsceneEvent {
	public String id;
	public int x;
	public int y;
	public int px;
	public int py;
	public int pz;
	public boolean follow;
}
