package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.ItemMapStatus;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.xml.WorldParser;
import java.io.InputStream;

/**
 * Keeps the current world, its map, the missions and the playable characters. It also works out
 * what the player is facing, leaving the results in the public lookingAt fields.
 */
public class GameController {
	/**
	 * Used by cambiaMapa to save the game before a map change, so it must be set before one is
	 * queued.
	 */
	private BattlePicture battlePanel;
	/** Coordenadas de la casilla hacia la que se mira. */
	public int lookingAtContainerX, lookingAtContainerY, lookingAtContainerZ;

	/** Mapa en el que se encuentra el personaje */
	public BattleMap mapa;
	/** Mapa al cual se desea cambiar. */
	public TravelMap travelTo;
	/** Mundo que contiene todos los mapas del juego. */
	public WorldMap world;
	/** Contiene las operaciones de segundo plano. */
	private BackgroundOperations operations = null;
	/** Personajes jugables del juego. */
	private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();
	/** Misiones en curso. */
	public DataList<Mission> misiones = new DataList<Mission>();
	/** Misiones completadas. */
	public DataList<Mission> misionesCompletadas = new DataList<Mission>();

	/**
	 * Indica si el personaje mira a una puerta. En caso contrario es false.
	 */
	public boolean lookingAtDoor = false;

	/**
	 * Si es diferente a null indica la casilla donde se guarda el
	 * contenedor.
	 */
	public TileMap lookingAtContainer = null;
	/** Si es diferente a null guarda la casilla de crafteo seleccionada. */
	public TileMap lookingAtCrafting = null;
	/**
	 * Indica la puerta hacia la que el personaje mira.
	 */
	public TileMap lookingAtDoorTile = null;

	/**
	 * Indica si el sistema esta cargando un mapa.
	 */
	public boolean loadingMap = false;

	/** Game en el que se ejecuta el juego. */
	GLGame game;

	/**
	 * Returns the character on the faced tile when it is first on that tile, an NPC and not an
	 * enemy; otherwise null. As a side effect it resets and refills lookingAtDoor,
	 * lookingAtDoorTile, lookingAtContainer with its absolute coordinates, and lookingAtCrafting.
	 * Only the block matching getLookingAt() runs.
	 */
	public GameCharacter lookingAt(GameCharacter chr) {
		/*
		 * Esta funcion compueba a que elemento se encuentra mirando el jugador.
		 */
		GameCharacter npc_id = null;
		// Character positions are absolute, while getLevelTiles() is indexed from the world
		// offsets. For example, tile X 12 with offset X 10 gives index 2.
		int posX = chr.getCurrentTileX();
		int posY = chr.getCurrentTileY();
		posX -= world.getOffsetX();
		posY -= world.getOffsetY();
		int posZ = chr.getLevel();
		posZ -= world.getOffsetZ();

		// These are cleared first so a result from an earlier call never survives when the player
		// now faces nothing.
		lookingAtDoor = false;
		lookingAtCrafting = null;
		lookingAtDoorTile = null;
		lookingAtContainer = null;
		// A null tile or an index outside the map here lands in the outer catch, which makes the
		// result null. Flag fields set before the failure keep their values.
		try {
			// Si el personaje esta en el segundo tramo de unas escaleras
			if (mapa.getLevelTiles()[posX][posY][posZ] != null
					&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
				if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
						.isSecondStrechtStairs()) {
					// On the second stretch of stairs, the faced tiles are one level up.
					posZ += 1;
				}
			}
			// Miramos las casillas segun la direccion del personaje
			try {
				// Direction 5 faces Y+1. Only the upper Y bound is tested here; an out-of-range X
				// or Z falls into the catch below.
				if (chr.getLookingAt() == 5) {
					posY += 1;
					if (posY < mapa.getLevelTiles()[0].length) {
						// Only the first object on the tile is examined, so a friendly NPC that is
						// not first in the list is never returned.
						if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
							if (mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0) instanceof GameCharacter) {
								if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
										.get(0)).npc == true) {
									if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
											.get(0)).enemy == false) {
										npc_id = (GameCharacter) mapa
												.getLevelTiles()[posX][posY][posZ].objects
												.get(0);
									}
								}
							}
						}
						// Once a door is found, the door, container and crafting checks of any
						// later tile are skipped. A single tile can set both container and
						// crafting.
						if (lookingAtDoor == false
								&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {

							if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
									.isDoor()) {
								lookingAtDoor = true;
								lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
							}
							if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
									.isContainer()) {
								lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
								// The container position is stored back in absolute coordinates:
								// index 3 with offset 10 gives 13.
								lookingAtContainerX = world.getOffsetX() + posX;
								lookingAtContainerY = world.getOffsetY() + posY;
								lookingAtContainerZ = world.getOffsetZ() + posZ;
							}
							if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
									.isCrafting()) {
								lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}

			try {
				// Direction 6 checks two tiles, Y+1 first and then X-1.
				if (chr.getLookingAt() == 6) {
					posY += 1;
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
						if (mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0) instanceof GameCharacter) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).npc == true) {
								if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
										.get(0)).enemy == false) {
									npc_id = (GameCharacter) mapa
											.getLevelTiles()[posX][posY][posZ].objects
											.get(0);
								}
							}
						}
					}
					if (lookingAtDoor == false
							&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isDoor()) {
							lookingAtDoor = true;
							lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isContainer()) {
							lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
							lookingAtContainerX = world.getOffsetX() + posX;
							lookingAtContainerY = world.getOffsetY() + posY;
							lookingAtContainerZ = world.getOffsetZ() + posZ;
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isCrafting()) {
							lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
						}
					}

					// If an NPC was found at Y+1, Y stays advanced and the second tile checked is
					// (X-1, Y+1). Otherwise Y is restored and it is (X-1, Y). An NPC on the second
					// tile replaces one found on the first.
					if (npc_id == null) {
						posY -= 1;
					}
					posX -= 1;
					// Comprobamos la siguiente casilla
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
						if (mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0) instanceof GameCharacter) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).npc == true) {
								if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
										.get(0)).enemy == false) {
									npc_id = (GameCharacter) mapa
											.getLevelTiles()[posX][posY][posZ].objects
											.get(0);
								}
							}
						}
					}

					if (lookingAtDoor == false
							&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isDoor()) {
							lookingAtDoor = true;
							lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isContainer()) {
							lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
							lookingAtContainerX = world.getOffsetX() + posX;
							lookingAtContainerY = world.getOffsetY() + posY;
							lookingAtContainerZ = world.getOffsetZ() + posZ;
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isCrafting()) {
							lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
						}
					}
				}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}

			try{
			// Direction 7 faces X-1.
			if (chr.getLookingAt() == 7) {
				posX -= 1;
				if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.get(0) instanceof GameCharacter) {
						if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0)).npc == true) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).enemy == false) {
								npc_id = (GameCharacter) mapa
										.getLevelTiles()[posX][posY][posZ].objects
										.get(0);
							}
						}
					}
				}

				if (lookingAtDoor == false
						&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isDoor()) {
						lookingAtDoor = true;
						lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isContainer()) {
						lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
						lookingAtContainerX = world.getOffsetX() + posX;
						lookingAtContainerY = world.getOffsetY() + posY;
						lookingAtContainerZ = world.getOffsetZ() + posZ;
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isCrafting()) {
						lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
					}
				}

			}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}

			try{
			// Direction 8 checks Y-1 and then X-1. Y stays at Y-1 for the second tile only if an
			// NPC was found on the first.
			if (chr.getLookingAt() == 8) {
				posY -= 1;
				if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.get(0) instanceof GameCharacter) {
						if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0)).npc == true) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).enemy == false) {
								npc_id = (GameCharacter) mapa
										.getLevelTiles()[posX][posY][posZ].objects
										.get(0);
							}
						}
					}
				}

				if (lookingAtDoor == false
						&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isDoor()) {
						lookingAtDoor = true;
						lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isContainer()) {
						lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
						lookingAtContainerX = world.getOffsetX() + posX;
						lookingAtContainerY = world.getOffsetY() + posY;
						lookingAtContainerZ = world.getOffsetZ() + posZ;
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isCrafting()) {
						lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
					}
				}

				if (npc_id == null) {
					posY += 1;
				}
				posX -= 1;

				if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.get(0) instanceof GameCharacter) {
						if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0)).npc == true) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).enemy == false) {
								npc_id = (GameCharacter) mapa
										.getLevelTiles()[posX][posY][posZ].objects
										.get(0);
							}
						}
					}
				}
				if (lookingAtDoor == false
						&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isDoor()) {
						lookingAtDoor = true;
						lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isContainer()) {
						lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
						lookingAtContainerX = world.getOffsetX() + posX;
						lookingAtContainerY = world.getOffsetY() + posY;
						lookingAtContainerZ = world.getOffsetZ() + posZ;
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isCrafting()) {
						lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
					}
				}
			}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}

			try{
			// Direction 1 faces Y-1. A negative index is caught below and only logged.
			if (chr.getLookingAt() == 1) {
				posY -= 1;
				if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.get(0) instanceof GameCharacter) {
						if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0)).npc == true) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).enemy == false) {
								npc_id = (GameCharacter) mapa
										.getLevelTiles()[posX][posY][posZ].objects
										.get(0);
							}
						}
					}
				}
				if (lookingAtDoor == false
						&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isDoor()) {
						lookingAtDoor = true;
						lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isContainer()) {
						lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
						lookingAtContainerX = world.getOffsetX() + posX;
						lookingAtContainerY = world.getOffsetY() + posY;
						lookingAtContainerZ = world.getOffsetZ() + posZ;
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isCrafting()) {
						lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
					}
				}
			}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}

			try{
			// Direction 2 checks Y-1 and then X+1. Y stays at Y-1 for the second tile only if an
			// NPC was found on the first.
			if (chr.getLookingAt() == 2) {
				posY -= 1;
				// At the top edge the first tile is skipped, but the second tile is still checked.
				if (posY >= 0) {
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
						if (mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0) instanceof GameCharacter) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).npc == true) {
								if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
										.get(0)).enemy == false) {
									npc_id = (GameCharacter) mapa
											.getLevelTiles()[posX][posY][posZ].objects
											.get(0);
								}
							}
						}
					}
					if (lookingAtDoor == false
							&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isDoor()) {
							lookingAtDoor = true;
							lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isContainer()) {
							lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
							lookingAtContainerX = world.getOffsetX() + posX;
							lookingAtContainerY = world.getOffsetY() + posY;
							lookingAtContainerZ = world.getOffsetZ() + posZ;
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isCrafting()) {
							lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
						}
					}
				}

				if (npc_id == null) {
					posY += 1;
				}
				posX += 1;

				// Comprobamos la siguiente casilla
				if (posX < mapa.getLevelTiles().length) {
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
						if (mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0) instanceof GameCharacter) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).npc == true) {
								if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
										.get(0)).enemy == false) {
									npc_id = (GameCharacter) mapa
											.getLevelTiles()[posX][posY][posZ].objects
											.get(0);
								}
							}
						}
					}
					if (lookingAtDoor == false
							&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isDoor()) {
							lookingAtDoor = true;
							lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isContainer()) {
							lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
							lookingAtContainerX = world.getOffsetX() + posX;
							lookingAtContainerY = world.getOffsetY() + posY;
							lookingAtContainerZ = world.getOffsetZ() + posZ;
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isCrafting()) {
							lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
						}
					}
				}
			}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}

			try{
			// Direction 3 faces X+1.
			if (chr.getLookingAt() == 3) {
				posX += 1;
				if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.get(0) instanceof GameCharacter) {
						if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0)).npc == true) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).enemy == false) {
								npc_id = (GameCharacter) mapa
										.getLevelTiles()[posX][posY][posZ].objects
										.get(0);
							}
						}
					}
				}
				if (lookingAtDoor == false
						&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isDoor()) {
						lookingAtDoor = true;
						lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isContainer()) {
						lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
						lookingAtContainerX = world.getOffsetX() + posX;
						lookingAtContainerY = world.getOffsetY() + posY;
						lookingAtContainerZ = world.getOffsetZ() + posZ;
					}
					if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
							.isCrafting()) {
						lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
					}
				}

			}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}

			try {
				// Direction 4 checks Y+1 and then X+1. Y stays at Y+1 for the second tile only if
				// an NPC was found on the first.
				if (chr.getLookingAt() == 4) {
					posY += 1;
					if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
						if (mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0) instanceof GameCharacter) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).npc == true) {
								if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
										.get(0)).enemy == false) {
									npc_id = (GameCharacter) mapa
											.getLevelTiles()[posX][posY][posZ].objects
											.get(0);
								}
							}
						}
					}
					if (lookingAtDoor == false
							&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isDoor()) {
							lookingAtDoor = true;
							lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isContainer()) {
							lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
							lookingAtContainerX = world.getOffsetX() + posX;
							lookingAtContainerY = world.getOffsetY() + posY;
							lookingAtContainerZ = world.getOffsetZ() + posZ;
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isCrafting()) {
							lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
						}
					}

					if (npc_id == null) {
						posY -= 1;
					}
					posX += 1;

					if (mapa.getLevelTiles()[posX][posY][posZ].objects.size() > 0) {
						if (mapa.getLevelTiles()[posX][posY][posZ].objects
								.get(0) instanceof GameCharacter) {
							if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
									.get(0)).npc == true) {
								if (((GameCharacter) mapa.getLevelTiles()[posX][posY][posZ].objects
										.get(0)).enemy == false) {
									npc_id = (GameCharacter) mapa
											.getLevelTiles()[posX][posY][posZ].objects
											.get(0);
								}
							}
						}
					}
					if (lookingAtDoor == false
							&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isDoor()) {
							lookingAtDoor = true;
							lookingAtDoorTile = mapa.getLevelTiles()[posX][posY][posZ];
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isContainer()) {
							lookingAtContainer = mapa.getLevelTiles()[posX][posY][posZ];
							lookingAtContainerX = world.getOffsetX() + posX;
							lookingAtContainerY = world.getOffsetY() + posY;
							lookingAtContainerZ = world.getOffsetZ() + posZ;
						}
						if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
								.isCrafting()) {
							lookingAtCrafting = mapa.getLevelTiles()[posX][posY][posZ];
						}
					}
				}
			} catch (Exception e) {
				Log.e("LookingAt", "Error mirando", e);
			}
		} catch (Exception ex) {
			Log.e("Play", "Error en accion.", ex);
			// Discards any NPC found before the failure, so a failed scan always returns null.
			npc_id = null;
		}
		// Devolvemos la identidad del PNJ
		return npc_id;
	}

	/**
	 * Establece el BattlePicture.
	 * 
	 * @param battlePanel panel de batalla
	 */
	public void setBattlePanel(BattlePicture battlePanel) {
		this.battlePanel = battlePanel;
	}

	/**
	 * Devuelve el BattlePicture.
	 * 
	 * @return panel de batalla
	 */
	public BattlePicture getBattlePanel() {
	
		return battlePanel;
	}
	/**
	 * Reads "data/" plus mapName from the assets and replaces world and mapa with the parsed
	 * result. The controller's own mission lists and playable characters are passed to the parser.
	 * The given coordinates become the world's current position.
	 */
	public WorldMap createMap(String mapName,
			int currentX, int currentY, int currentZ) throws Exception{
		InputStream fis = game.getFileIO().readAsset("data/"+mapName);
		world = WorldParser.parseWorldScenarios(fis, mapName, misiones,
				misionesCompletadas, playableCharacters);
		world.setContext(TextureContainer.context);
		world.setCurrentX(currentX);
		world.setCurrentY(currentY);
		world.setCurrentZ(currentZ);
		// Asignamos el mapa del juego
		mapa = world.getBattleMap();
		fis.close();
		return world;
	}
	/**
	 * Same load as the overload above, but the given item and enemy lists then replace whatever
	 * the parser left in world. They must therefore be assigned after parsing.
	 */
	public WorldMap createMap(String mapName,
			int currentX, int currentY, int currentZ,DataList<ItemMapStatus> items,DataList<NPCStatus> enemies) throws Exception{
		InputStream fis = game.getFileIO().readAsset("data/"+mapName);
		world = WorldParser.parseWorldScenarios(fis, mapName, misiones,
				misionesCompletadas, playableCharacters);
		world.setContext(TextureContainer.context);
		world.setCurrentX(currentX);
		world.setCurrentY(currentY);
		world.setCurrentZ(currentZ);
		world.items = items;
		world.enemys = enemies;
		// Asignamos el mapa del juego
		mapa = world.getBattleMap();
		fis.close();
		return world;
	}
	/**
	 * Queues a map change only when travelTo is set and operations has no change pending. The game
	 * is saved before travelTo is handed over, and loadingMap is raised. travelTo is not cleared
	 * here, so the pending check is what prevents a second save while the first change is still
	 * loading.
	 */
	private void cambiaMapa() {
		if (travelTo != null) {
			if (operations.travelTo == null) {
				// Guardamos la partida
				battlePanel.saveGame();
				operations.travelTo = travelTo;
				// Cargamos el mapa
				loadingMap = true;
			}
		}
	}

}
