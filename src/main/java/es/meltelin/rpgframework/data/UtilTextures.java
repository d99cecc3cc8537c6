package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.view.TextureData;

/**
 * Esta clase sirve para definir mediante campos estaticos imagenes
 * que son necesarias en el programa.
 * 
 */
public class UtilTextures {
	/**
	 * Static fields start as null, so any code drawing with them must assign them first.
	 */
	public static TextureData bulletUp, bulletDown, bulletLeft, bulletRight,
			bulletUpLeft, bulletUpRight, bulletDownLeft, bulletDownRight; // imagenes
																			// de
																			// balas
	public static TextureData grenade, imageExplosion1, imageHit1, imageHit2; // imagenes
																				// granadas
	public static TextureData crosshair; // mira
}
