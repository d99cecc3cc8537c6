/*
 * Abstract base for drawable map objects: it holds a world position (x, y, z), a level, and the
 * tile the object stands on along with that tile's grid indices, while subclasses supply drawing
 * and resource reload and release.
 */
package es.meltelin.rpgframework.data;

import android.graphics.RectF;

public abstract class GameObject {
	
	public TileMap currentTile;
	
	public float x;
	public float y;
	public float z;
	
	public boolean removeAfterDrawing = false;
	
	private int currentTileX;
	private int currentTileY;

	public abstract void pinta(Object batcher, int level, RectF cameraSpace);
	
	public abstract void reload();
	
	public abstract void recycle();
	
	public int getCurrentTileX() {
		return currentTileX;
	}

	public void setCurrentTileX(int currentTileX) {
		this.currentTileX = currentTileX;
	}

	public int getCurrentTileY() {
		return currentTileY;
	}

	public void setCurrentTileY(int currentTileY) {
		this.currentTileY = currentTileY;
	}

	public TileMap getCurrentTile() {
		return currentTile;
	}

	/**
	 * Sets the tile and its grid indices together so they stay consistent; assigning the public
	 * currentTile field directly leaves the stored indices unchanged.
	 */
	public void setCurrentTile(TileMap currentTile, int cTileX, int cTileY) {
		this.currentTile = currentTile;
		this.currentTileX = cTileX;
		this.currentTileY = cTileY;
	}

	public int level;
}
