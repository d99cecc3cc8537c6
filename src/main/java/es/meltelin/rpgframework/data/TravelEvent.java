package es.meltelin.rpgframework.data;

/**
 * Clase que simboliza un evento que traslada a los protagonistas a un mapa diferente.
 *
 */
public class TravelEvent extends CutsceneEvent{
	/**
	 * All coordinates are used as set, with no range checks here.
	 */
	public int x, y, z; //posicion donde se situan dentro del mapa de destino 
	public int px, py, pz; //Offset (en pixels a partir de esa posicion)
	public String map; //Nombre del mapa
}
