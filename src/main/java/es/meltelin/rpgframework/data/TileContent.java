/*
 * Per-tile content. It keeps a bit field of attributes (walkable, transparent, door and open
 * state, container, crafting, stair shape and railings), grid offsets, and either a texture or an
 * animation whose frame size gives the content's dimensions. The boolean setters each set or clear
 * one bit, and getAltura turns a position inside a stair tile into a height offset.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

public class TileContent {

	/**
	 * Each mask is a distinct bit in attributes, so flags combine freely; the stair shape bits are
	 * read only when MASK_STAIRS is set.
	 */
	public static final int MASK_STAIRS = 0x1;
	public static final int MASK_DIRECTION_STAIRS = 0x2;
	public static final int MASK_STRECHT_STAIRS = 0x4;
	public static final int MASK_STAIRS_LEFT_RAILING = 0x8;
	public static final int MASK_STAIRS_RIGHT_RAILING = 0x10;
	public static final int MASK_IS_DOOR = 0x80;
	public static final int MASK_OPEN_DOOR = 0x100;
	public static final int MASK_IS_CONTAINER = 0x200;
	public static final int MASK_WALKABLE = 0x20;

	/**
	 * All flags start cleared, so a new tile is not walkable until setWalkable(true) is called.
	 */
	private int attributes = 0;

	public void setWalkable(boolean walkable) {
		if (walkable)
			this.attributes = this.attributes | MASK_WALKABLE;
		else
			this.attributes = this.attributes & (~MASK_WALKABLE);
	}

	public boolean isWalkable() {
		return ((this.attributes & MASK_WALKABLE) != 0);
	}
	
	public void setContainer(boolean container) {
		if (container)
			this.attributes = this.attributes | MASK_IS_CONTAINER;
		else
			this.attributes = this.attributes & (~MASK_IS_CONTAINER);
	}

	public boolean isContainer() {
		return ((this.attributes & MASK_IS_CONTAINER) != 0);
	}
	
	public String craftingList = null;

	public static final int MASK_IS_CRAFTING = 0x400;

	public void setCrafting(boolean crafting) {
		if (crafting)
			this.attributes = this.attributes | MASK_IS_CRAFTING;
		else
			this.attributes = this.attributes & (~MASK_IS_CRAFTING);
	}

	public boolean isCrafting() {
		return ((this.attributes & MASK_IS_CRAFTING) != 0);
	}
	
	public static final int MASK_TRANSPARENT = 0x40;

	public void setTransparent(boolean transparent) {
		if (transparent)
			this.attributes = this.attributes | MASK_TRANSPARENT;
		else
			this.attributes = this.attributes & (~MASK_TRANSPARENT);
	}

	public boolean isTransparent() {
		return ((this.attributes & MASK_TRANSPARENT) != 0);
	}

	/**
	 * ORs the given bits in and never clears any, so bits already set stay set. For left stairs on
	 * the second flight, for example, pass MASK_STAIRS | MASK_DIRECTION_STAIRS |
	 * MASK_STRECHT_STAIRS.
	 */
	public void setStairs(int st) {
		this.attributes = this.attributes | st;
	}

	public boolean hasStairs() {
		return (this.attributes & MASK_STAIRS) != 0;
	}

	/**
	 * A clear direction bit means up stairs and a set one means left stairs; both require
	 * MASK_STAIRS.
	 */
	public boolean isUpStairs() {
		return hasStairs() && (this.attributes & MASK_DIRECTION_STAIRS) == 0;
	}

	public boolean isLeftStairs() {
		return hasStairs() && (this.attributes & MASK_DIRECTION_STAIRS) != 0;
	}

	/**
	 * A clear stretch bit marks the first flight and a set one the second; the second flight's
	 * height starts 63 higher in getAltura.
	 */
	public boolean isFirstStrechtStairs() {
		return hasStairs() && (this.attributes & MASK_STRECHT_STAIRS) == 0;
	}

	public boolean isSecondStrechtStairs() {
		return hasStairs() && (this.attributes & MASK_STRECHT_STAIRS) != 0;
	}

	public boolean isLeftRailing() {
		return hasStairs() && (this.attributes & MASK_STAIRS_LEFT_RAILING) != 0;
	}

	public boolean isRightRailing() {
		return hasStairs() && (this.attributes & MASK_STAIRS_RIGHT_RAILING) != 0;
	}

	private int contentX;
	private int contentY;

	private TextureData texture;
	private AnimationGL animation;

	public int getContentX() {
		return contentX;
	}

	public void setContentX(int contentX) {
		this.contentX = contentX;
	}

	public int getContentY() {
		return contentY;
	}

	public void setContentY(int contentY) {
		this.contentY = contentY;
	}
	
	/**
	 * A texture takes precedence over an animation; with neither, the size is 0.
	 */
	public int getHeight() {
		if (texture != null)
			return (int) texture.textureRegion.height;
		if (animation != null)
			return (int) animation.getCurrentFrame().textureRegion.height;
		return 0;
	}
	
	public int getWidth() {
		if (texture != null)
			return (int) texture.textureRegion.width;
		if (animation != null)
			return (int) animation.getCurrentFrame().textureRegion.width;
		return 0;
	}

	/**
	 * Releases the texture through TextureContainer by its id and recycles the animation, then
	 * clears both references so a second call does nothing.
	 */
	public void recycle() {
		if (texture != null) {
			TextureContainer.recycleTexture(texture.id);
			texture = null;
		}
		if (animation != null) {
			animation.recycle();
			animation = null;
		}
	}

	public void setTexture(TextureData texture) {
		this.texture = texture;
	}

	public TextureData getTexture() {
		return this.texture;
	}
	
	public void setAnimation(AnimationGL animation) {
		this.animation = animation;
	}
	
	public AnimationGL getAnimation() {
		return this.animation;
	}

	/**
	 * Height offset for a position inside a stair tile. The coordinate along the stair (y for up
	 * stairs, x for left) is mapped to 0.5 - c below 0.5 and to 1.5 - c from 0.5 on, then scaled
	 * by WALL_REAL_HEIGHT, truncated and halved. For example, c = 0.2 gives (int)(0.3 *
	 * WALL_REAL_HEIGHT) / 2. Tiles without stairs return 0.
	 */
	public int getAltura(float currentX, float currentY) {
		int altura = 0;
		if (this.isUpStairs() && isFirstStrechtStairs()) {
			if (currentY < 0.5f)
				currentY = 0.5f - currentY;
			else
				currentY = 1 - currentY + 0.5f;

			altura = (int) (GameConfiguration.WALL_REAL_HEIGHT * currentY);

			altura /= 2;
		} else if (this.isUpStairs() && isSecondStrechtStairs()) {
			if (currentY < 0.5f)
				currentY = 0.5f - currentY;
			else
				currentY = 1 - currentY + 0.5f;

			altura = (int) (GameConfiguration.WALL_REAL_HEIGHT * currentY);
			altura /= 2;
			// The second flight adds a fixed 63 on top of the first-flight formula.
			altura += 63;
		} else if (this.isLeftStairs() && isFirstStrechtStairs()) {
			// TODO: Ojo, escaleras izquierda 2 tramos
			if (currentX < 0.5f)
				currentX = 0.5f - currentX;
			else
				currentX = 1 - currentX + 0.5f;

			altura = (int) (GameConfiguration.WALL_REAL_HEIGHT * currentX);

			altura /= 2;
		} else if (this.isLeftStairs() && isSecondStrechtStairs()) {
			if (currentX < 0.5f)
				currentX = 0.5f - currentX;
			else
				currentX = 1 - currentX + 0.5f;

			altura = (int) (GameConfiguration.WALL_REAL_HEIGHT * currentX);
			altura /= 2;
			altura += 63;
		}
		return altura;
	}

	public void setDoor(boolean door) {
		if (door)
			this.attributes = this.attributes | MASK_IS_DOOR;
		else
			this.attributes = this.attributes & (~MASK_IS_DOOR);
	}

	public boolean isDoor() {
		return (this.attributes & MASK_IS_DOOR) != 0;
	}

	/**
	 * Sets the open bit without checking the door bit, and isOpenDoor reads that bit alone, so
	 * check isDoor separately where it matters.
	 */
	public void openDoor() {
		this.attributes = this.attributes | MASK_OPEN_DOOR;
	}

	public void closeDoor(){
		this.attributes = this.attributes & (~MASK_OPEN_DOOR);
	}

	public boolean isOpenDoor() {
		return (this.attributes & MASK_OPEN_DOOR) != 0;
	}
}
