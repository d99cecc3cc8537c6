package es.meltelin.rpgframework.data;

import java.util.Comparator;

public class CharacterPosYComparator implements Comparator{
	/**
	 * CharacterPosYComparator.java
	 * Comparador de ordenamiento para dibujar en el orden fijo de píxeles Y.
	 */
	
	@Override
	public int compare(Object arg0, Object arg1) {
		// Never returns 0 for two GameObjects: a Crosshair sorts last, otherwise lower y first,
		// and equal y counts as greater.
		int result = 1;
		if (arg0 instanceof GameObject && arg1 instanceof GameObject){
			GameObject g1 = (GameObject) arg0;
			GameObject g2 = (GameObject) arg1;
			if (!(g1 instanceof Crosshair)){
				if (g2 instanceof Crosshair){
					result = -1;
				} else if (g1.y < g2.y){
					result = -1;
				}
			}
		} else {
			result = 0;
		}
		
		return result;
	}

}
