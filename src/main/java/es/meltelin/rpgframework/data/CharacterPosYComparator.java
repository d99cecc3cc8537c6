package es.meltelin.rpgframework.data;

import java.util.Comparator;

public class CharacterPosYComparator implements Comparator{
	/**
	 * CharacterPosYComparator.java
	 * Comparador de ordenamiento para dibujar en el orden fijo de píxeles Y.
	 */
	
	@Override
	public int compare(Object o1, Object o2) {
		// A Crosshair sorts last, otherwise lower y first. Equal y, or two crosshairs, compare
		// as equal, so the sort keeps their order.
		int result = 1;
		if (o1 instanceof GameObject && o2 instanceof GameObject){
			GameObject g1 = (GameObject) o1;
			GameObject g2 = (GameObject) o2;
			if (!(g1 instanceof Crosshair)){
				if (g2 instanceof Crosshair){
					result = -1;
				} else if (g1.y < g2.y){
					result = -1;
				} else if (g1.y == g2.y){
					result = 0;
				}
			} else if (g2 instanceof Crosshair){
				result = 0;
			}
		} else {
			result = 0;
		}
		
		return result;
	}

}
