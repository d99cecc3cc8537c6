package es.meltelin.rpgframework.data;

/**
 * Clase que simboliza a un tile del mapa que trasladará al equipo de protagonistas a un mapa diferente.
 *
 */
public class TravelMap {
	public String destination; //Nombre del mapa de destino
	public String nameDestination; //literal con el nombre del destino
	/**
	 * The origin is given by x and y only, while the destination also carries destz.
	 */
	public int x, y; //Posicion en el mapa del tile origen
	public int destx, desty, destz; //Posicion en el mapa del tile destino
	public int pxo,pyo,pzo; //offset origen
	public int pxf,pyf,pzf; //offset destino
	public int destpx,destpy; //para posicionar los protagonistas
}
