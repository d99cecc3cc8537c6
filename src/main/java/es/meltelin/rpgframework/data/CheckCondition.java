package es.meltelin.rpgframework.data;

public interface CheckCondition {
	/**
	 * CheckCondition.java
	 * Interfaz que contiene el método check(), usado para condiciones en un evento.
	 */
	
	public boolean check();
}
