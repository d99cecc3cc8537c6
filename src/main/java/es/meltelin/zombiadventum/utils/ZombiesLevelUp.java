/*
 * Level-up rules for the RPG framework: a level is gained when the death count reaches a threshold
 * of a growing sequence, each level grants 2 points, and the stat increments shrink in tiers as
 * the given upgrade value grows.
 */
package es.meltelin.zombiadventum.utils;

import es.meltelin.rpgframework.logic.CustomLevelUp;

public class ZombiesLevelUp implements CustomLevelUp {

	@Override
	public int getPointsLevelUp() {
		return getPointsLevelUp2();
	}

	
	public static int getPointsLevelUp2() {
		return 2;
	}

	@Override
	public boolean isLevelUp(int deaths) {
		return isLevelUp2(deaths);
	}
	
	/**
	 * Thresholds start at 1 and grow by 3, 6, 9, ..., giving 1, 4, 10, 19, 31; the method returns
	 * true only on an exact match, so 0 or a negative count gives false.
	 */
	public static boolean isLevelUp2(int deaths) {
		int sum = 3;
		int sumItera = sum;
		int compruebo = 1;
		boolean levelUp = false;
		while (compruebo <= deaths) {
			if (compruebo == deaths) {
				levelUp = true;
				break;
			}
			compruebo +=sumItera;
			sumItera +=sum;
			
		}

		return levelUp;
	}

	/**
	 * Returns the first threshold above deaths: 5 stops at 10, while 4 stops at 4 and then steps
	 * on to 10 because 4 is itself a threshold; 0 gives 1.
	 */
	public static int getNextLevelUp(int deaths) {
		int sum = 3;
		int sumItera = sum;
		int compruebo = 1;
		
		while (compruebo < deaths) {

			compruebo +=sumItera;
			sumItera +=sum;
			
		}
		if (isLevelUp2(deaths)) compruebo +=sumItera; 
		
		return compruebo;
	}
	
	/**
	 * A value of 29 gets 10 and 120 or more gets 2.
	 */
	public static int getHealthLevelUp(float healthUpgrade) {
		if (healthUpgrade < 30) {
			return 10;
		} else if (healthUpgrade < 60) {
			return 8;
		} else if (healthUpgrade < 90) {
			return 6;
		} else if (healthUpgrade < 120) {
			return 4;
		} else {
			return 2;
		}
	}

	public static float getMovementLevelUp(float movementUpgrade) {
		if (movementUpgrade < 3) {
			return 1.0F;
		} else if (movementUpgrade < 6) {
			return 0.8F;
		} else if (movementUpgrade < 9) {
			return 0.6F;
		} else if (movementUpgrade < 12) {
			return 0.4F;
		} else {
			return 0.2F;
		}
	}

	public static int getAccuracyLevelUp(float accuracyUpgrade) {
		if (accuracyUpgrade < 20) {
			return 5;
		} else if (accuracyUpgrade < 40) {
			return 4;
		} else if (accuracyUpgrade < 60) {
			return 2;
		} else {
			return 1;
		}
	}
}
