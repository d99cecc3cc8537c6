/*
 * A game event that, when executed, marks the stored character as not moving.
 */
package es.meltelin.rpgframework.logic;

import es.meltelin.rpgframework.data.GameCharacter;

public class StopCharacterEvent extends GameEvent {
	
	public GameCharacter character;
	
	public StopCharacterEvent(GameCharacter character) {
		this.character = character;
	}

	@Override
	public void execute() {
		// A null character here throws when the event runs.
		character.setMoving(false);
	}

}
