/*
 * Base character for the framework, with eight walking animations and eight attack animations, one
 * of each for every facing code 1–8. getCurrentFrame and getCenter choose the animation from
 * lookingAt and from the attacking and moving flags. Health, movement and accuracy combine a base
 * value with an upgrade field. Accuracy comes from the first selected Weapon found in the items
 * list. The inventory helpers decrement stack amounts and drop entries that reach zero. setMoving
 * resets the walking animations and passes a stop down the follower chain.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.logic.Utils;

/**
 * Personaje del juego.
 *
 */
public abstract class GameCharacter extends MobileObject 
{
	/**
	 * Facing codes run clockwise from up (1) to up-left (8); getCenter and getCurrentFrame switch
	 * on them, and any other value falls through to their defaults (0 and null).
	 */
	public static final int LOOKING_UP = 1;
	public static final int LOOKING_UP_RIGHT = 2;
	public static final int LOOKING_RIGHT = 3;
	public static final int LOOKING_DOWN_RIGHT = 4;
	public static final int LOOKING_DOWN = 5;
	public static final int LOOKING_DOWN_LEFT = 6;
	public static final int LOOKING_LEFT = 7;
	public static final int LOOKING_UP_LEFT = 8;
	
	/**
	 * Walking animations; setMoving, getCurrentFrame, getCenter and recycle dereference them
	 * without null checks, so all eight must be assigned before any of those calls.
	 */
	private Animation imageUp;
	private Animation imageUpRight;
	private Animation imageRight;
	private Animation imageDownRight;
	private Animation imageDown;
	private Animation imageDownLeft;
	private Animation imageLeft;
	private Animation imageUpLeft;
	
	/**
	 * Attack animations, read only while attacking is true; recycle tolerates null here, but
	 * getCenter and getCurrentFrame dereference them when attacking is set.
	 */
	private Animation imageUpHit;
	private Animation imageUpRightHit;
	private Animation imageRightHit;
	private Animation imageDownRightHit;
	private Animation imageDownHit;
	private Animation imageDownLeftHit;
	private Animation imageLeftHit;
	private Animation imageUpLeftHit;
	
	public String ia;
	
	
	public String resource;
	public String name;
	
	/**
	 * Salud actual.
	 */
	public float health;
	/**
	 * Salud maxima.
	 */
	private float maxHealth;
	/**
	 * Effective maximum is base plus maxHealthUpgrade: a base of 20 with an upgrade of 5 gives 25,
	 * while getBaseMaxHealth still returns 20.
	 */
	public float getMaxHealth() {
		return maxHealth+maxHealthUpgrade;
	}
	public float getBaseMaxHealth() {
		return maxHealth;
	}
	/**
	 * Changes only the base part; any upgrade already applied stays on top of the new value.
	 */
	public void setMaxHealth(float maxHealth) {
		this.maxHealth = maxHealth;
	}
	
	
	/**
	 * Movimiento restante.
	 */
	public float movement;
	/**
	 * Movimiento maximo.
	 */
	private float maxMovement;
	/**
	 * Same base-plus-upgrade sum as health: base 6 and maxMovementUpgrade 2 give 8.
	 */
	public float getMaxMovement() {
		return maxMovement+maxMovementUpgrade;
	}
	public float getBaseMaxMovement() {
		return maxMovement;
	}
	public void setMaxMovement(float maxMovement) {
		this.maxMovement = maxMovement;
	}
	
	public int attackMovement;
	
	public Path path = new Path();
	
	public int visionDepth = 15;
	
	public int expLevel = 1;
	
	public int deaths = 0;
	
	/**
	 * Upgrade bonuses added on top of the base stats by getMaxHealth, getMaxMovement and
	 * getAccuracy.
	 */
	public float maxMovementUpgrade=0;
	public float maxHealthUpgrade=0;
	public int accuracyUpgrade=0;
	
	public int pendingPoints=0;
	
	/**
	 * Dano que hace el ataque del personaje.
	 */
	public int attack;
	/**
	 * Distancia de ataque del personaje.
	 */
	public int attackDistance;
	
	/**
	 * While true, getCenter and getCurrentFrame read the attack animations instead of the walking
	 * ones.
	 */
	public boolean attacking = false;
	
	protected boolean selected=false;
	
	
	
	/**
	 * With a selected weapon, its accuracy is truncated to int and accuracyUpgrade is added.
	 * Without one, enemies get ENEMY_ACCURACY with no upgrade and others get FRIEND_ACCURACY plus
	 * the upgrade. With the configured 70, a non-enemy with upgrade 10 gets 80.
	 */
	public int getAccuracy() {
		Weapon w = getSelectedWeapon();
		if (w != null) return (int) w.accuracy+accuracyUpgrade;
		if (enemy==true) return GameConfiguration.ENEMY_ACCURACY;
		else return GameConfiguration.FRIEND_ACCURACY+accuracyUpgrade;
	}
	/**
	 * Same choice as getAccuracy but never adds accuracyUpgrade.
	 */
	public int getBaseAccuracy() {
		Weapon w = getSelectedWeapon();
		if (w != null) return (int) w.accuracy;
		if (enemy==true) return GameConfiguration.ENEMY_ACCURACY;
		else return GameConfiguration.FRIEND_ACCURACY;
	}
	
	/**
	 * Next character in a chain; setMoving always passes a stop to it.
	 */
	public GameCharacter follower;
	
	public String face, id;
	public String fileName;
	public int startX, startY;
	
	protected int height,width;
	
	/**
	 * Horizontal centre of the frame that getCurrentFrame would pick, taken from the attack
	 * animation when attacking and from the walking animation otherwise. The drawing code
	 * subtracts it from the tile centre so the sprite is centred there; an unknown facing yields
	 * 0.
	 */
	int getCenter()
	{
		if (attacking)
		{
			switch (lookingAt) {
			case LOOKING_UP:
				return imageUpHit.getCurrentCenter();
			case LOOKING_UP_RIGHT:
				return imageUpRightHit.getCurrentCenter();
			case LOOKING_RIGHT:
				return imageRightHit.getCurrentCenter();
			case LOOKING_DOWN_RIGHT:				
				return imageDownRightHit.getCurrentCenter();
			case LOOKING_DOWN:
				return imageDownHit.getCurrentCenter();
			case LOOKING_DOWN_LEFT:
				return imageDownLeftHit.getCurrentCenter();
			case LOOKING_LEFT:
				return imageLeftHit.getCurrentCenter();				
			case LOOKING_UP_LEFT:
				return imageUpLeftHit.getCurrentCenter();
			}
		}
		else
		{
			switch (lookingAt) {
			case LOOKING_UP:
				return imageUp.getCurrentCenter();
			case LOOKING_UP_RIGHT:
				return imageUpRight.getCurrentCenter();
			case LOOKING_RIGHT:
				return imageRight.getCurrentCenter();
			case LOOKING_DOWN_RIGHT:				
				return imageDownRight.getCurrentCenter();
			case LOOKING_DOWN:
				return imageDown.getCurrentCenter();
			case LOOKING_DOWN_LEFT:
				return imageDownLeft.getCurrentCenter();
			case LOOKING_LEFT:
				return imageLeft.getCurrentCenter();				
			case LOOKING_UP_LEFT:
				return imageUpLeft.getCurrentCenter();
			}
		}
		return 0;		
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Chooses in getCurrentFrame between advancing the walking animation and holding its current
	 * frame.
	 */
	private boolean moving=false;
	
	/**
	 * @return the moving
	 */
	public boolean isMoving() {
		return moving;
	}

	/**
	 * @param moving the moving to set
	 */
	public void setMoving(boolean moving) {
		// Every walking animation is reset whichever value is passed, while the attack animations
		// are left as they are.
		this.moving = moving;
		this.imageUp.resetCurrentFrame();
		this.imageUpRight.resetCurrentFrame();
		this.imageRight.resetCurrentFrame();
		this.imageDownRight.resetCurrentFrame();
		this.imageDown.resetCurrentFrame();
		this.imageDownLeft.resetCurrentFrame();
		this.imageLeft.resetCurrentFrame();
		this.imageUpLeft.resetCurrentFrame();
		// The follower is told to stop even when this character starts moving, and that call then
		// reaches its own follower in turn.
		if (follower!=null) follower.setMoving(false);
	}

	
	/**
	 * Unlike setMoving, this sets moving directly, so frames are not reset and the follower is
	 * untouched; velX and velY also set the walking-animation step in getCurrentFrame.
	 */
	public void move(int direction, float velX, float velY) {
		this.velX = velX;
		this.velY = velY;
		setLookingAt(direction);
		if (!moving)
			moving = true;
	}
	
	/**
	 * New characters face right.
	 */
	public int lookingAt = LOOKING_RIGHT;
	/**
	 * @return the lookingAt
	 */
	public int getLookingAt() {
		return lookingAt;
	}
	/**
	 * @param lookingAt the lookingAt to set
	 */
	public void setLookingAt(int lookingAt) {
		this.lookingAt = lookingAt;
	}

	/**
	 * @return the imageRightHit
	 */
	public Animation getImageRightHit() {
		return imageRightHit;
	}
	/**
	 * @param imageRightHit the imageRightHit to set
	 */
	public void setImageRightHit(Animation imageRightHit) {
		this.imageRightHit = imageRightHit;
	}
	/**
	 * @return the imageUpHit
	 */
	public Animation getImageUpHit() {
		return imageUpHit;
	}
	/**
	 * @param imageUpHit the imageUpHit to set
	 */
	public void setImageUpHit(Animation imageUpHit) {
		this.imageUpHit = imageUpHit;
	}
	/**
	 * @return the imageUpRightHit
	 */
	public Animation getImageUpRightHit() {
		return imageUpRightHit;
	}
	/**
	 * @param imageUpRightHit the imageUpRightHit to set
	 */
	public void setImageUpRightHit(Animation imageUpRightHit) {
		this.imageUpRightHit = imageUpRightHit;
	}
	/**
	 * @return the imageDownHit
	 */
	public Animation getImageDownHit() {
		return imageDownHit;
	}
	/**
	 * @param imageDownHit the imageDownHit to set
	 */
	public void setImageDownHit(Animation imageDownHit) {
		this.imageDownHit = imageDownHit;
	}
	/**
	 * @return the imageDownRightHit
	 */
	public Animation getImageDownRightHit() {
		return imageDownRightHit;
	}
	/**
	 * @param imageDownRightHit the imageDownRightHit to set
	 */
	public void setImageDownRightHit(Animation imageDownRightHit) {
		this.imageDownRightHit = imageDownRightHit;
	}
	/**
	 * @return the imageDownLeftHit
	 */
	public Animation getImageDownLeftHit() {
		return imageDownLeftHit;
	}
	/**
	 * @param imageDownLeftHit the imageDownLeftHit to set
	 */
	public void setImageDownLeftHit(Animation imageDownLeftHit) {
		this.imageDownLeftHit = imageDownLeftHit;
	}
	/**
	 * @return the imageLeftHit
	 */
	public Animation getImageLeftHit() {
		return imageLeftHit;
	}
	/**
	 * @param imageLeftHit the imageLeftHit to set
	 */
	public void setImageLeftHit(Animation imageLeftHit) {
		this.imageLeftHit = imageLeftHit;
	}
	/**
	 * @return the imageUpLeftHit
	 */
	public Animation getImageUpLeftHit() {
		return imageUpLeftHit;
	}
	/**
	 * @param imageUpLeftHit the imageUpLeftHit to set
	 */
	public void setImageUpLeftHit(Animation imageUpLeftHit) {
		this.imageUpLeftHit = imageUpLeftHit;
	}
	
	/**
	 * @return Returns the x
	 */
	public float getX() {
		return x;
	}
	
	/**
	 * @param x the x to set
	 */
	public void setX(float x) {
		this.x = x;
	}
	
	/**
	 * @return Returns the y
	 */
	public float getY() {
		return y;
	}
	
	/**
	 * @param y the y to set
	 */
	public void setY(float y) {
		this.y = y;
	}
	
	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}
	/**
	 * @param level the level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	
	
	/**
	 * @return the imageRight
	 */
	public Animation getImageRight() {
		return imageRight;
	}
	
	/**
	 * @param imageRight the imageRight to set
	 */
	public void setImageRight(Animation imageRight) {
		this.imageRight = imageRight;
	}
	/**
	 * @return the imageUp
	 */
	public Animation getImageUp() {
		return imageUp;
	}
	/**
	 * @param imageUp the imageUp to set
	 */
	public void setImageUp(Animation imageUp) {
		this.imageUp = imageUp;
	}
	/**
	 * @return the imageUpRight
	 */
	public Animation getImageUpRight() {
		return imageUpRight;
	}
	/**
	 * @param imageUpRight the imageUpRight to set
	 */
	public void setImageUpRight(Animation imageUpRight) {
		this.imageUpRight = imageUpRight;
	}
	/**
	 * @return the imageDown
	 */
	public Animation getImageDown() {
		return imageDown;
	}
	/**
	 * @param imageDown the imageDown to set
	 */
	public void setImageDown(Animation imageDown) {
		this.imageDown = imageDown;
	}
	/**
	 * @return the imageDownRight
	 */
	public Animation getImageDownRight() {
		return imageDownRight;
	}
	/**
	 * @param imageDownRight the imageDownRight to set
	 */
	public void setImageDownRight(Animation imageDownRight) {
		this.imageDownRight = imageDownRight;
	}
	/**
	 * @return the imageDownLeft
	 */
	public Animation getImageDownLeft() {
		return imageDownLeft;
	}
	/**
	 * @param imageDownLeft the imageDownLeft to set
	 */
	public void setImageDownLeft(Animation imageDownLeft) {
		this.imageDownLeft = imageDownLeft;
	}
	/**
	 * @return the imageLeft
	 */
	public Animation getImageLeft() {
		return imageLeft;
	}
	/**
	 * @param imageLeft the imageLeft to set
	 */
	public void setImageLeft(Animation imageLeft) {
		this.imageLeft = imageLeft;
	}
	/**
	 * @return the imageUpLeft
	 */
	public Animation getImageUpLeft() {
		return imageUpLeft;
	}
	/**
	 * @param imageUpLeft the imageUpLeft to set
	 */
	public void setImageUpLeft(Animation imageUpLeft) {
		this.imageUpLeft = imageUpLeft;
	}
	
	
	/**
	 * Frame to draw. While attacking, it is the attack animation's current frame. While moving, it
	 * is the walking animation advanced by a speed-based step. Otherwise it is the walking
	 * animation's current frame. An unknown facing returns null, and the drawing code then skips
	 * the character.
	 */
	public Object getCurrentFrame()
	{
		if (attacking)
		{
			switch (lookingAt) {
			case LOOKING_UP:
				return imageUpHit.getCurrentFrame();
			case LOOKING_UP_RIGHT:
				return imageUpRightHit.getCurrentFrame();
			case LOOKING_RIGHT:
				return imageRightHit.getCurrentFrame();
			case LOOKING_DOWN_RIGHT:				
				return imageDownRightHit.getCurrentFrame();
			case LOOKING_DOWN:
				return imageDownHit.getCurrentFrame();
			case LOOKING_DOWN_LEFT:
				return imageDownLeftHit.getCurrentFrame();
			case LOOKING_LEFT:
				return imageLeftHit.getCurrentFrame();				
			case LOOKING_UP_LEFT:
				return imageUpLeftHit.getCurrentFrame();
			}
		}
		else if (moving)
		{
			// The step passed to getNextFrame is Utils.hypot of the velocity divided by 3, so
			// walking frames change faster as velocity grows.
			float speed = ((float) Utils.hypot(velX, velY))/3;
			switch (lookingAt) {
			case LOOKING_UP:
				return imageUp.getNextFrame(speed);
			case LOOKING_UP_RIGHT:
				return imageUpRight.getNextFrame(speed);
			case LOOKING_RIGHT:
				return imageRight.getNextFrame(speed);
			case LOOKING_DOWN_RIGHT:				
				return imageDownRight.getNextFrame(speed);
			case LOOKING_DOWN:
				return imageDown.getNextFrame(speed);
			case LOOKING_DOWN_LEFT:
				return imageDownLeft.getNextFrame(speed);
			case LOOKING_LEFT:
				return imageLeft.getNextFrame(speed);				
			case LOOKING_UP_LEFT:
				return imageUpLeft.getNextFrame(speed);
			}
		}
		else {
			switch (lookingAt) {
			case LOOKING_UP:
				return imageUp.getCurrentFrame();
			case LOOKING_UP_RIGHT:
				return imageUpRight.getCurrentFrame();
			case LOOKING_RIGHT:
				return imageRight.getCurrentFrame();
			case LOOKING_DOWN_RIGHT:				
				return imageDownRight.getCurrentFrame();
			case LOOKING_DOWN:
				return imageDown.getCurrentFrame();
			case LOOKING_DOWN_LEFT:
				return imageDownLeft.getCurrentFrame();
			case LOOKING_LEFT:
				return imageLeft.getCurrentFrame();				
			case LOOKING_UP_LEFT:
				return imageUpLeft.getCurrentFrame();
			}
		}
				
		return null;
	}
	
	public void setFollower(GameCharacter follower)
	{
		this.follower = follower;
	}
	
	public GameCharacter getFollower() {
		return follower;
	}
	
	
	public boolean npc = false;
	
	public boolean enemy = false;
	
	public GameCharacter target = null;
	
	/**
	 * Static scratch vector reused by every getLookAt call instead of allocating one per call.
	 */
	static Vector2 v2 = new Vector2();
	
	
	/**
	 * Maps a direction vector to a facing by its angle in degrees from Vector2.angle. It uses
	 * 45-degree sectors centred on multiples of 45 with rounded bounds, increasing from right to
	 * down-right to down. An angle of 100 lies in [67,113) and gives LOOKING_DOWN, and 350 wraps
	 * back to LOOKING_RIGHT.
	 */
	public static int getLookAt(float x, float y) {
		v2.x = x;
		v2.y = y;
		float grados = v2.angle();
		if (grados < 23)
			return GameCharacter.LOOKING_RIGHT;
		else if (grados >= 23 && grados < 67)
			return GameCharacter.LOOKING_DOWN_RIGHT;
		else if (grados >= 67 && grados < 113)
			return GameCharacter.LOOKING_DOWN;
		else if (grados >= 113 && grados < 158)
			return GameCharacter.LOOKING_DOWN_LEFT;
		else if (grados >= 158 && grados < 203)
			return GameCharacter.LOOKING_LEFT;
		else if (grados >= 203 && grados < 248)
			return GameCharacter.LOOKING_UP_LEFT;
		else if (grados >= 248 && grados < 293)
			return GameCharacter.LOOKING_UP;
		else if (grados >= 293 && grados < 338)
			return GameCharacter.LOOKING_UP_RIGHT;
		else if (grados >= 338)
			return GameCharacter.LOOKING_RIGHT;
		
		// Reached only when the angle is NaN, since the branches above cover every other float
		// value.
		return GameCharacter.LOOKING_DOWN_LEFT;
	}
	
	
	/**
	 * Nombre del item que suelta.
	 */
	public String dropItem = null;
	
	/**
	 * Cantidad maxima del item que suelta.
	 */
	public int dropItemMaxAmount = 0;
	

	/**
	 * Walking animations are recycled without checks, so this needs all eight assigned.
	 */
	@Override
	public void recycle()
	{
		imageDown.recycle();
		imageDownLeft.recycle();
		imageLeft.recycle();
		imageUpLeft.recycle();
		imageUp.recycle();
		imageUpRight.recycle();
		imageRight.recycle();
		imageDownRight.recycle();
		// Las animaciones de ataque pueden no existir
		if (imageDownHit!=null) imageDownHit.recycle();
		if (imageDownLeftHit!=null) imageDownLeftHit.recycle();
		if (imageLeftHit!=null) imageLeftHit.recycle();
		if (imageUpLeftHit!=null) imageUpLeftHit.recycle();
		if (imageUpHit!=null) imageUpHit.recycle();
		if (imageUpRightHit!=null) imageUpRightHit.recycle();
		if (imageRightHit!=null) imageRightHit.recycle();
		if (imageDownRightHit!=null) imageDownRightHit.recycle();
	}
	
	
	/**
	 * Inventory; the helpers below read each entry's item name, resource, amount and, for weapons,
	 * the selected flag.
	 */
	public DataList<InventoryItem> items = new DataList<InventoryItem>();
	
	
	/**
	 * Linear search by name, stopping at the first match; a null name throws because equals is
	 * called on it.
	 */
	public boolean hasItem(String name)
	{
		for (int i = 0; i < this.items.size(); i++)
			if (name.equals(items.get(i).item.name))
				return true;
		return false;
	}
	
	/**
	 * Removes one round from the "Ammo" stack with the smallest amount, so stacks of 5 and 2 leave
	 * 5 and 1. The strict comparison keeps the first of equal stacks. A stack reaching 0 is
	 * removed, and with no Ammo nothing changes.
	 */
	public void removeOneBullet()
	{
		int pos = -1;
		int minAmount = Integer.MAX_VALUE;
		for (int i = 0; i < this.items.size(); i++)
			if ("Ammo".equals(items.get(i).item.name) && items.get(i).item.amount<minAmount)
			{
				minAmount = items.get(i).item.amount;
				pos = i;
			}
		if (pos>=0){
			items.get(pos).item.amount--;
			if (items.get(pos).item.amount==0)
				items.remove(pos);
		}
	}
	
	
	/**
	 * Matches by resource, not by name, and acts on the first match only. An amount of 1 or less
	 * removes the entry instead of decrementing it. Returns whether anything matched.
	 */
	public boolean removeOneItem(String resource)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (resource.equals(items.get(i).item.resource))
			{
				if (items.get(i).item.amount>1)
					items.get(i).item.amount--;
				else
					items.remove(i);
				return true;
			}
		}
		return false;
	}
	
	
	public int selectedWeapon = 0;
	
	/**
	 * Obtiene el arma seleccionada
	 * @return {@link Weapon} seleccionada, null si no tiene ninguna seleccionada.
	 */
	public Weapon getSelectedWeapon()
	{
		// The first Weapon in inventory order with selected set wins, and later flagged weapons
		// are ignored.
		for (int i = 0; i < this.items.size(); i++)
			if (items.get(i).item instanceof Weapon && ((Weapon)items.get(i).item).selected)
			{
				return (Weapon) items.get(i).item;
			}
		return null;
	}
	
	/**
	 * Indica si ha sido golpeado (0 si no).
	 */
	public int hit = 0;
	

}
