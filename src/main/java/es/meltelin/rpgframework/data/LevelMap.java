/*
 * Holds the two-dimensional tile grid for one level; the grid stays null until it is set.
 */
package es.meltelin.rpgframework.data;

public class LevelMap {

	private TileMap[][] levelTiles;
	
	public LevelMap() {		
	}

	public TileMap[][] getLevelTiles() {
		return levelTiles;
	}

	public void setLevelTiles(TileMap[][] levelTiles) {
		this.levelTiles = levelTiles;
	}
}
