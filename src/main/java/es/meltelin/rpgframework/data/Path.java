/*
 * Stores a computed route as a chain of nodes linked backwards through anterior, with a cursor
 * counting steps from the head.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.logic.Utils;

public class Path {

	public class Nodo {
		public float x;
		public float y;
		public int z;
		public float coste_real;
		public Nodo anterior;

		/**
		 * Nodes match when Utils.round gives equal x and equal y and z is identical.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof Nodo) {
				Nodo aux = (Nodo) o;
				if (Utils.round(aux.x) == Utils.round(x)
						&& Utils.round(aux.y) == Utils.round(y) && aux.z == z)
					return true;
			}
			return false;
		}
	}

	public boolean calculated = false;
	public Nodo path;
	public int nodoActual = -1;

	/**
	 * Walks nodoActual links back from path, so 0 or -1 returns path itself. Walking past the
	 * chain's end yields null, because the exception from following null is swallowed.
	 */
	public Nodo getNodoActual() {
		Nodo ret = path;
		try {

			for (int i = 0; i < nodoActual; i++) {
				ret = ret.anterior;
			}
		} catch (Exception e) {
		}
		return ret;
	}
}
