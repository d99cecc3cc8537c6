/*
 * Places an Item at a grid position inside an inventory.
 */
package es.meltelin.rpgframework.data;

public class InventoryItem {
	public Item item;
	public int posX;
	public int posY;
	
	/**
	 * Drops only the item's image reference; no texture is released here.
	 */
	public void recycle() {
		if (item != null && item.image != null) {
			item.image = null;
		}
	}
}
