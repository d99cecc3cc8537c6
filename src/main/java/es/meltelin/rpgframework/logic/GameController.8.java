package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.Crosshair;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.xml.CharacterParser;

import java.io.IOException;
import java.io.InputStream;

public class GameController {
	private static int i = 0;
	private int status = 1;
	private int prevStatus = 1;
	private BattlePicture battlePanel;
	public String lastTravelDestination;
	public String lastTravelNameDestination;
	public int lastTravelPX;
	public int lastTravelPY;
	public int lastTravelX;
	public int lastTravelY;
	public int lastTravelZ;
	GameCharacter startBattleBy;
	public TravelMap travelTo;
	public BattleMap mapa;
	public WorldMap world;
	private BackgroundOperations operations = null;
	private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();
	private GameCharacter currentCharacter = null;
	private int characterIndex = 0;
	public Crosshair crosshair = new Crosshair();
	public boolean initBattle = false;
	private int initBattleCount = 0;
	public boolean loadingMap = false;
	GLGame game;

	public void messageBoxAccepted() {
		// Status 3 is handled by messageAccepted, which adds the map's enemies and starts the
		// battle.
		if (status == 3) {
			messageAccepted();
		}
		if (status == 14) {
			status = 1;
			firstCharacter();
			checkMissionKill();
		}

		if (status == 8) {
			// Subimos el punto de mira al siguiente nivel del mapa
			crosshair.currentTile.objects.remove(crosshair);
			crosshair.level++;
			// Past the top level the crosshair drops back four levels, e.g. with offsetZ 0 and a
			// map four levels deep, level 4 becomes 0.
			if (crosshair.level >= mapa.getLevelTiles()[0][0].length
					+ world.getOffsetZ()) {
				crosshair.level = crosshair.level - 4;
			}
			mapa.setLevelSelected(crosshair.level);
			// Crosshair coordinates are world coordinates; subtracting the world offsets gives
			// indices into this map's tile array.
			mapa.getLevelTiles()[crosshair.getCurrentTileX()
					- world.getOffsetX()][crosshair.getCurrentTileY()
					- world.getOffsetY()][crosshair.level - world.getOffsetZ()].objects
					.add(crosshair);
			crosshair.currentTile = mapa.getLevelTiles()[crosshair
					.getCurrentTileX() - world.getOffsetX()][crosshair
					.getCurrentTileY() - world.getOffsetY()][crosshair.level
					- world.getOffsetZ()];
			battlePanel.centerInTile(crosshair.x, crosshair.y, crosshair.level);
		}
		if (status == 17) {
			backToPreviousStatus();
		}

		if (status == 13) {
			// Viajamos al nuevo escenario
			TravelMap tr = new TravelMap();
			tr.destx = lastTravelX;
			tr.desty = lastTravelY;
			tr.destz = lastTravelZ;
			tr.destpx = lastTravelPX;
			tr.destpy = lastTravelPY;
			tr.destination = lastTravelDestination;
			tr.nameDestination = lastTravelNameDestination;

			// The background operations pick up this request and load the destination.
			operations.travelTo = tr;
			loadingMap = true;
			status = 1;

			// Removing at i shifts the next character down into slot i, so i is stepped back to
			// avoid skipping it.
			for (int i = 0; i < playableCharacters.size(); i++) {
				if (playableCharacters.get(i).enemy) {
					playableCharacters.remove(i);
					i--;
				} else {
					// Reseteamos la vida y la velocidad de movimiento
					if (playableCharacters.get(i).health <= 0)
						playableCharacters.get(i).health = 20;
					playableCharacters.get(i).movement = playableCharacters
							.get(i).getMaxMovement();
					reloadCharacter(playableCharacters.get(i));
				}
			}

			// Enemies were removed above, so the index is reset to the first remaining character.
			setCharacterIndex(0);
			return;
		}
	}

	public void messageAccepted() {
		if (status == 3) {
			// Añadimos los enemigos del mapa a la lista de personajes
			for (int i = 0; i < mapa.getLevelTiles().length; i++)
				for (int j = 0; j < mapa.getLevelTiles()[i].length; j++)
					for (int k = 0; k < mapa.getLevelTiles()[i][j].length; k++)
						if (mapa.getLevelTiles()[i][j][k] != null
								&& mapa.getLevelTiles()[i][j][k].objects.size() > 0)
							for (int cc = 0; cc < mapa.getLevelTiles()[i][j][k].objects
									.size(); cc++)
								if (mapa.getLevelTiles()[i][j][k].objects.get(cc) instanceof GameCharacter)
									if (((GameCharacter) mapa
											.getLevelTiles()[i][j][k].objects
											.get(cc)).enemy) {
										playableCharacters
												.add(((GameCharacter) mapa
														.getLevelTiles()[i][j][k].objects
														.get(cc)));
										// currentCharacter must be set here. If it is one of the
										// added enemies, characterIndex follows it to its new
										// slot.
										if (currentCharacter
												.equals(playableCharacters
														.get(playableCharacters
																.size() - 1)))
											characterIndex = playableCharacters
													.size() - 1;
									}
			initBattle = true;
			initBattleCount = 0;
			if (startBattleBy != null)
				currentCharacter = startBattleBy;
			return;
		}
		if (status == 8) {
			// El objetivo seleccionado debe ser atacado
			attack(currentCharacter, crosshair.x, crosshair.y, crosshair.level);
		}
	}

	public void reloadCharacter(GameCharacter chr) {
		Weapon wp = chr.getSelectedWeapon();

		// Enemies and NPCs reload from their own file. Other characters build the file name from
		// their resource and weapon.
		if (chr.enemy || chr.npc) {
			try {
				InputStream fis = game.getFileIO().readAsset(
						"data/" + chr.fileName);
				// recycle runs only after the asset opened, so a failed read leaves the old frames
				// in place.
				chr.recycle();
				CharacterParser.parseAnimations(fis, chr, chr.fileName);
				Log.i("Reload", "Damage Character: " + chr.attack);
				fis.close();
			} catch (IOException e) {
				Log.e("GameController", "Cargando frames de personaje", e);
			} catch (Exception e) {
				Log.e("GameController", "Cargando frames de personaje", e);
			}
		} else {
			// The generic "_any" animations are used when there is no weapon, or when neither
			// status nor prevStatus is 4 and status is not 3.
			if (wp == null
					|| !(status == 4
							|| prevStatus == 4 || status == 3)) {
				try {
					InputStream fis = game.getFileIO().readAsset(
							"data/" + chr.resource + "_any.xml");
					chr.recycle();
					CharacterParser.parseAnimations(fis, chr, chr.resource
							+ "_any.xml");
					fis.close();
				} catch (IOException e) {
					Log.e("GameController", "Cargando frames de personaje", e);
				} catch (Exception e) {
					Log.e("GameController", "Cargando frames de personaje", e);
				}
			} else {
				Log.i("Reload", "Damage Weapon: " + wp.damage);
				try {
					InputStream fis = game.getFileIO().readAsset(
							"data/" + chr.resource + "_" + wp.resource + ".xml");
					chr.recycle();
					CharacterParser.parseAnimations(fis, chr, chr.resource
							+ "_" + wp.resource + ".xml");
					Log.i("Reload", "Damage Character: " + chr.attack);
					fis.close();
				} catch (IOException e) {
					Log.e("GameController", "Cargando frames de personaje", e);
				} catch (Exception e) {
					Log.e("GameController", "Cargando frames de personaje", e);
				}
			}
		}
	}

}
