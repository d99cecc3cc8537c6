package es.meltelin.rpgframework.logic;

/**
 * Pluggable level-up rule: decides per nexo value whether a level-up applies and how many points
 * it grants.
 */
public interface CustomLevelUp {
	
	/**
	 * Determina si para un nexo se puede subir o no de nivel
	 * @param nexo
	 * @return
	 */
	boolean isLevelUp(int nexo);
	/**
	 * Determina los puntos de subida de nivel que se le dan
	 * al subir de nivel
	 * @return puntos obtenidos
	 */
	int getPointsLevelUp();
}
