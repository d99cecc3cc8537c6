package es.meltelin.rpgframework.data;

import es.meltelin.opengl.framework.Sound;
import es.meltelin.opengl.framework.impl.GLGame;

import java.util.HashMap;

/**
 * Configuracion generica del juego,
 *
 */
public class GameConfiguration 
{
	/**
	 * Variable que almacena la configuracion del ancho de un tile
	 */
	public static final int TILE_WIDTH = 96;
	/**
	 * Variable que almacena la configuracion del alto de un tile
	 */
	public static final int TILE_HEIGHT = TILE_WIDTH/2;
	/**
	 * Variable que almacena la configuracion del alto de un muro sin tener en cuenta el suelo (real, sin sumarle los huecos entre los muros).
	 */
	public static final int WALL_REAL_HEIGHT = 126;
	
	/**
	 * Variable que almacena la configuracion del ancho de un muro
	 */
	public static final int WALL_WIDTH = TILE_WIDTH/2;
	/**
	 * Variable que almacena la configuracion del alto de un muro
	 */
	public static final int WALL_HEIGHT = 150;
	
	/**
	 * Indica el tiempo que tardan en recuperarse los puntos de vida y movimiento de las unidades
	 */
	public static int TIME_RECOVER_HEALTH = 120; 
	/**
	 * Indica si se debe resaltar las casillas en las que se pasa el cursor que estan ocupadas
	 */
	public static boolean HIGHLIGHT_OCCUPIED_TILES = false;
	
	/**
	 * Static with no initializer, so it is null until assigned.
	 */
	public static GLGame game;
		
	/**
	 * Indica si se debe simular la visibilidad entre casillas. Por ejemplo, ademas de no poder ver a traves
	 * de las paredes, tampoco se podra atacar a un objetivo si este esta tras un enemigo que le provea 
	 * cobertura.
	 */
	public static boolean VISIBILITY_SIMULATION = true;

	/**
	 * Indica si se deben ocultar a los enemigos fuera del area de visibilidad del equipo
	 */
	public static boolean HIDE_ENEMIES_SIMULATION = true;
	
	/**
	 * Indica si se deben descubrir las casillas vecinas de una unidad aliada.
	 */
	public static boolean DISCOVERY_SIMULATION = true;
	
	/**
	 * Indica si se puede utilizar OpenGL.
	 */
	public static boolean OPEN_GL_ENABLED = true;
	
	/**
	 * Indica el lenguaje del juego
	 */
	public static String language = "es";
	
	/**
	 * Indica el sonido que se debe reproducir cuando un personaje dispara o se 
	 * ejecuta un ataque cuerpo a cuerpo.
	 */
	public static String soundHit = null; 
	
	/**
	 * Indica si la musica esta activada
	 */
	public static boolean musicOn = true;
	
	/**
	 * Indica si el sonido esta activado
	 */
	public static boolean soundOn = true;
	
	/**
	 * Diccionario de sonidos por nombre
	 */
	public static HashMap<String, Sound> sounds = new HashMap<String, Sound>();
	
	/**
	 * Indica la precision por defecto de los enemigos
	 */
	public static int ENEMY_ACCURACY = 70;
	
	/**
	 * Indica la precision por defecto de los jugadores
	 */
	public static int FRIEND_ACCURACY = 70;
	
	/**
	 * Ancho del inventario. Posiciones totales =  WIDTH * HEIGHT
	 */
	public static int INVENTORY_WIDTH = 10; 
	
	/**
	 * Alto del inventario. Posiciones totales =  WIDTH * HEIGHT
	 */
	public static int INVENTORY_HEIGHT = 3; 
	
	/**
	 * Altura que toma un tile en su punto mas alto (1) respecto al punto bajo (0).
	 */
	public static float TILE_HEIGHT_VISION = 100.0f; 
	


	/**
	 * Not final, so it can be changed at runtime like the other non-final settings.
	 */
	public static double PROB_DROP_ITEM = 0.6;


	/**
	 * Velocidad con la que se cambian los frames de las animaciones del contenido.
	 */
	public static final float SPEED_CONTENT_ANIMATION = 0.5f;


	public static final float SPEED_FLOOR_ANIMATION = 0.5f;


	public static final float TIME_BETWEEN_FRAMES = 0.4f;


	//Tiempo actual de frame
	static public float timeCurrentFrame;


	public static final int LAPSE_BETWEEN_TICKS = 40;


	public static final int MOVE_FRAMES = 5;
	
}
