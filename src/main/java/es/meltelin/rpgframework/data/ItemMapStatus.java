/*
 * Records a game item placed on a map, with two sets of coordinates.
 */
package es.meltelin.rpgframework.data;

public class ItemMapStatus {

	public int x;
	public int y;
	public GameItem gameItem;
	public int pz;
	public int px;
	public int py;

}
