package es.meltelin.rpgframework.data;

public class CraftingData {
	/**
	 * CraftingData.java
	 * Objeto que entrega información para armados de ítems.
	 */
	
	public String[] resources;
	public int[] resourceAmount;
	public String name;
	public String generate;
	public int amount;
}
