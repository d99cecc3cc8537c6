/*
 * Saved state of a non-player character: id, positions, character reference and facing, which
 * defaults to down.
 */
package es.meltelin.rpgframework.data;

public class NPCStatus {

	public String id;
	public int x;
	public int y;
	public String chr;
	public int pz;
	public int px;
	public int py;
	public GameCharacter character;
	public int lookingAt = GameCharacter.LOOKING_DOWN;
	
}
