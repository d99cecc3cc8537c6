package es.meltelin.rpgframework.data;

/**
 * Clase que representa a un arma y sus características.
 * 
 * Es un Item más los datos relativos al manejo del arma.
 * 
 * 
 */
public class Weapon extends Item {
	public boolean grenade = false; // Si es una granada
	public boolean selected = false; // Si está equipada
	public String soundAttack; // Sonido de la ventana de ataque
	public String soundFinishAttack; // Sonido al hacer clic para ir al
										// siguiente ataque
	public float accuracy; // Probabilidad de acertar usando esta arma
	/**
	 * Defaults to 10 points. The accuracy field above has no initializer and stays 0 until set.
	 */
	public int damage = 10; // Puntos de daño que causa
	public boolean needAmmo = false; // Necesita una munición para usarla.
}
