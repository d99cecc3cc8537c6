/*
 * Target with a box of map coordinates, bounded by minimum and maximum x, y and z, in a named
 * world, plus a conversation.
 */
package es.meltelin.rpgframework.data;

public class TargetGo2Place extends Target {
	public int min_mapx;
	public int min_mapy;
	public int min_mapz;
	public int max_mapx;
	public int max_mapy;
	public int max_mapz;
	public String world;
	public String conversation;
}
