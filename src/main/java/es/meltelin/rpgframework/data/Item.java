/*
 * Item definition: name, texture file, stack limits, size, resource, usage strings and the loaded
 * texture.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.view.TextureData;

public class Item {
	public String textureFilename;
	public String name;
	public int maxAmount = 1;
	public int sizeX;
	public int sizeY;
	public int amount = 1;
	public String resource;

	public String use;
	public String useOnly;

	public TextureData image;
}
