/*
 * Describes a tile's floor as a static texture or an animation and derives its size from the
 * image. With an animation set, elevation and size follow the current frame; otherwise they come
 * from the texture and the stored elevation. recycle releases both through their containers.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

public class Floor {
	/**
	 * Floor.java
	 * Objeto que define el piso para cada tile, si tiene un tipo de textura definida, una imagen o una animación.
	 */
	
	private int alturaPiso = 0;
	private TextureData texture;
	private AnimationGL animation;
	
	public void setAlturaPiso(int altura){
		alturaPiso =altura;
	}
	
	public int getAlturaPiso() {
		int result = alturaPiso;
		// An animation overrides the stored value: the current frame's region height minus
		// TILE_HEIGHT, recomputed on each call.
		if (animation != null){
			result = (int) animation.getCurrentFrame().textureRegion.height - GameConfiguration.TILE_HEIGHT;
		}
		return result;
	}

	public void recycle(){
		if (texture != null){
			// Nulling after release makes a repeated recycle call do nothing.
			TextureContainer.recycleTexture(texture.id);
			texture = null;
		}
		if (animation != null){
			this.animation.recycle();
			this.animation = null;
		}
	}

	public void setTexture(TextureData texture) {
		this.texture = texture;
		if (texture != null){
			// Elevation is how far the image extends past a flat tile: a region 20 pixels taller
			// than TILE_HEIGHT yields 20.
			this.setAlturaPiso((int) (texture.textureRegion.height) - GameConfiguration.TILE_HEIGHT);
		}
	}

	public TextureData getTexture() {
		return texture;
	}

	public void setAnimation(AnimationGL animation) {
		this.animation = animation;
	}

	public AnimationGL getAnimation() {
		return animation;
	}
	
	public int getHeight(){
		int result = 0;
		// The texture takes precedence when both are set; with neither, the size is 0.
		if (texture != null){
			result = (int) (texture.textureRegion.height);
		} else if (animation != null){
			result = (int)animation.getCurrentFrame().textureRegion.height;
		}
		return result;
	}
	
	public int getWidth(){
		int result = 0;
		if (texture != null){
			result = (int) (texture.textureRegion.width);
		} else if (animation != null){
			result = (int)animation.getCurrentFrame().textureRegion.width;
		}
		return result;
	}
}
