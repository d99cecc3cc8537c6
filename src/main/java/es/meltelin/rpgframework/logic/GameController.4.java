package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.xml.CharacterParser;

import java.io.IOException;
import java.io.InputStream;

public class GameController {

	private static int i;

	public BattleMap mapa;

	public WorldMap world;

	//*** Combat log
	public static String MESSAGE_LEVEL_UP = "Level up!";
	
	
	private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();

	GameCharacter attacker; // Character that is attacking within the battle

	

	GLGame game;

	// General object that displays the map and the entities on it.
	private BattlePicture battlePanel;
	
	
	
	// Number of kills at which a character levels up
	public int[] deathsLevelUp = { 1, 5, 12, 22, 35, 51, 70, 92 };

	public CustomLevelUp customLevelUp = null;

	private void killedCharacter(GameCharacter attacked) {
		if (attacker != null) { // If someone killed it
			if (attacked.enemy) { // And if it was Bad, increase the experience of the attacker
				attacker.deaths++;
				
				// If the new kill count is one of the listed level-up thresholds, level up
				if (!attacker.enemy && isLevelUp(attacker.deaths)) {
					if (customLevelUp != null) {
						attacker.pendingPoints += customLevelUp.getPointsLevelUp();
					} else {
						attacker.pendingPoints += 2; // Give 2 points to spare to level up among our attributes
					}
					
					attacker.expLevel++;
					
					addNotification(MESSAGE_LEVEL_UP, 1.1F);

				} 
			}

		}
	}

	private boolean isLevelUp(int deaths) {
		// When customLevelUp is set, it replaces the deathsLevelUp table.
		if (customLevelUp == null) {
			for (int i = 0; i < deathsLevelUp.length; i++) {
				if (deaths == deathsLevelUp[i]) {
					return true;
				}
			}
		} else {
			return customLevelUp.isLevelUp(deaths);
		}
		return false;

	}

	/**
	 * Takes account of the tiles crossed between the origin point (xo,yo) up
	 * until the end (xf,yf) and looks for solid ones.
	 */
	private boolean obstaclesBetween(int xo, int yo, int zo, float xf, float yf, int zf) {

		// The path is sampled in 10 equal steps, so with xo=0 and xf=5 each step advances x by
		// 0.5. The sample points are rounded to the nearest tile, and the final step reaches
		// (xf,yf), so the target tile is checked as well.
		int subdivisions = 10;
		float deltaX = (xf - xo) / (float) subdivisions;
		float deltaY = (yf - yo) / (float) subdivisions;
		float evalX = xo;
		float evalY = yo;

		double distTemp;
		// When origin and end coincide, maxDist is 0, the loop never runs, and the result is
		// false.
		double maxDist = Math.hypot(xo - xf, yo - yf);
		double checking = Math.hypot(xo - evalX, yo - evalY);

		while (checking < maxDist) {

			evalX += deltaX;
			evalY += deltaY;

			distTemp = Math.hypot(xo - evalX, yo - evalY);

			try {

				// Only zf is used for the height. Empty tiles, stairs and open doors let the line
				// pass; any other content blocks it.
				if (mapa.getLevelTiles()[Math.round(evalX)][Math.round(evalY)][Math.round(zf)].tileContent == null
						|| mapa.getLevelTiles()[Math.round(evalX)][Math.round(evalY)][Math.round(zf)].tileContent.hasStairs()
						|| mapa.getLevelTiles()[Math.round(evalX)][Math.round(evalY)][Math.round(zf)].tileContent.isOpenDoor()) {
					// Passable tile, keep checking
				} else {
					Log.d("Explosion", "Hay obstaculo en medio.");
					return true;
				}

			} catch (Exception e) {
				// Leaving the map ends the check without an obstacle
				return false;
			}

			checking = distTemp;

		}
		return false;
	}
	
	/**
	 * Checks if the conditions to end the battle are met: all allied characters have died, or all enemies have died.
	 */
	private void checkFinishBattle() {

		boolean quedan_malos = false;
		boolean quedan_buenos = false;

		for (int i = 0; i < playableCharacters.size(); i++) {
			if (playableCharacters.get(i).health > 0) {
				if (playableCharacters.get(i).enemy) {
					quedan_malos = true;
				} else { // Living allied characters
					quedan_buenos = true;
				}
			}
		}

		if (quedan_buenos && (!quedan_malos)) {

			changeStatus(14);
			mapa.numEnemiesSpotted = 0; // Reset of the visible enemies
			// Remove enemies
			for (int i = 0; i < playableCharacters.size(); i++) {

				// Liberamos memoria
				if (playableCharacters.get(i).enemy) { // Removing a dying enemy

					// Remove from tile
					if (playableCharacters.get(i).getCurrentTile() != null) {
						playableCharacters.get(i).getCurrentTile().objects.remove(playableCharacters.get(i));
					}
					// Remove from memory
					world.removeEnemy(playableCharacters.get(i).id);
					// Stepping i back keeps the element that shifts into slot i from being
					// skipped.
					playableCharacters.remove(i);
					i--;
				} else { // Cure fighters
					// Fallen allies are revived with 1 health only after a victory, and are put
					// back on their tile using the world offsets.
					if (playableCharacters.get(i).health <= 0) {


						// Resurrection
						playableCharacters.get(i).health = 1;
						try {
							mapa.getLevelTiles()[(int) playableCharacters.get(i).x - world.getOffsetX()][(int) playableCharacters.get(i).y - world.getOffsetY()][playableCharacters.get(i).getLevel()-world.getOffsetZ()].objects.add(playableCharacters.get(i));
							playableCharacters.get(i).setCurrentTile(mapa.getLevelTiles()[(int)playableCharacters.get(i).x - world.getOffsetX()][playableCharacters.get(i).getCurrentTileY() - world.getOffsetY()][playableCharacters.get(i).getLevel() - world.getOffsetZ()], playableCharacters.get(i).getCurrentTileX(), playableCharacters.get(i).getCurrentTileY());

						} catch (Exception e) {
							Log.e("GameController", "Error al resucitar.", e);
						}

					}
				}

			}

			// Get back previous animations
			for (int i = 0; i < playableCharacters.size(); i++) {

				try {
					// Reload the character's default animations
					InputStream fis = game.getFileIO().readAsset("data/" + playableCharacters.get(i).resource + "_any.xml");
					// The character is recycled before its "_any" animations are parsed again.
					playableCharacters.get(i).recycle();
					CharacterParser.parseAnimations(fis, playableCharacters.get(i),
							playableCharacters.get(i).resource + "_any.xml");
					fis.close();

					// Refresh remaining movement points
					playableCharacters.get(i).movement = playableCharacters.get(i).getMaxMovement();
				} catch (IOException e) {
					Log.e("GameController", "Cargando frames de personaje", e);
				} catch (Exception e) {
					Log.e("GameController", "Cargando frames de personaje", e);
				}

			}

		}

		// An empty character list also ends up here, as a defeat.
		if (!quedan_buenos) {

			changeStatus(13);

		}

	}
	
	public void centerInCharacter(GameCharacter character) {
		battlePanel.centerInCharacter(character);
	}
	
}
