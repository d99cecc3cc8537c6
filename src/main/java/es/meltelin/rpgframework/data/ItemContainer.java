/*
 * Inventory items kept at a world position in a named world.
 */
package es.meltelin.rpgframework.data;

public class ItemContainer {
	public String worldName;
	public int x;
	public int y;
	public int z;
	public DataList<InventoryItem> items;

	/**
	 * Creating the list here means items starts non-null and empty.
	 */
	public ItemContainer() {
		this.items = new DataList<InventoryItem>();
	}
}
