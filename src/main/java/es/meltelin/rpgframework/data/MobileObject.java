package es.meltelin.rpgframework.data;

/**
 * Objeto del mapa que se mueve.
 */
public abstract class MobileObject extends GameObject {

	/**
	 * Velocidad horizontal.
	 */
	public float velX;

	/**
	 * Velocidad vertical.
	 */
	public float velY;

	public float getVelX() {
		return velX;
	}

	public float getVelY() {
		return velY;
	}
}
