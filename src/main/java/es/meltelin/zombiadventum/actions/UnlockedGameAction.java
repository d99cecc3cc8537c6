/*
 * Condition that is true exactly when Utils reports the game as unlocked; it keeps no state of its
 * own.
 */
package es.meltelin.zombiadventum.actions;

import es.meltelin.rpgframework.data.CheckCondition;
import es.meltelin.zombiadventum.utils.Utils;

public class UnlockedGameAction implements CheckCondition {

/**
 * Devuelve true si está desbloqueado
 */
	@Override
	public boolean check() {

		return Utils.isGameUnlocked();
	}

}
