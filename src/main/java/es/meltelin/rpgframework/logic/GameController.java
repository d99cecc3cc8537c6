package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.Crosshair;
import es.meltelin.rpgframework.data.Cutscene;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.ItemContainer;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.Projectile;
import es.meltelin.rpgframework.data.TargetGo2Place;
import es.meltelin.rpgframework.data.TargetKillCharacter;
import es.meltelin.rpgframework.data.TargetTalk2Character;
import es.meltelin.rpgframework.data.TextDialog;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.xml.MissionParser;

import java.io.IOException;
import java.io.InputStream;

public class GameController {

	/**
	 * These are plain ids compared only for equality. Their numbers do not follow the order of
	 * play.
	 */
	public static final int STATUS_FREE_WORLD = 1;
	public static final int STATUS_ENEMY_SPOTTED_TRAVELLING = 2;
	public static final int STATUS_INIT_BATTLE = 3;
	public static final int STATUS_BATTLE = 4;
	public static final int STATUS_OPTIONS = 5;
	public static final int STATUS_CONVERSATION = 6;
	public static final int STATUS_TRAVELLING_TO_CURRENT_CHARACTER = 7;
	public static final int STATUS_SELECTING_TARGET = 8;
	public static final int STATUS_TRAVELLING_TO_TARGET = 9;
	public static final int STATUS_ATTACKING_ANIMATION = 10;
	public static final int STATUS_ENEMY_MOVING = 11;
	public static final int STATUS_FINISH_BATTLE = 14;
	public static final int STATUS_GAME_OVER = 13;
	public static final int STATUS_NOTIFICATION = 17;
	public static final int STATUS_ATTACK_FINISH = 16;
	public static final int STATUS_CUTSCENE = 18;
	public static final int STATUS_QUESTION_TEXT = 19;
	public static final int STATUS_MANAGE_CONTAINER = 20;
	public static final int STATUS_CRAFTING = 21;
	
	private static final String IA_SMART_ZOMBI = "smart_zombi";
	private static final String IA_SOLDIER = "soldier";
	private static final String IA_STUPID_ZOMBI = "stupid_zombi";

	private int status = STATUS_FREE_WORLD;
	private int prevStatus = STATUS_FREE_WORLD;
	private BackgroundOperations operations = null;
	public DataList<ItemContainer> containers = new DataList<ItemContainer>();
	
	private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();
	private GameCharacter currentCharacter = null;
	private int characterIndex = 0;
	public WorldMap world;
	public BattleMap mapa;
	public DataList<Mission> misiones = new DataList<Mission>();
	public int selectedMission = -1;
	public DataList<Mission> misionesCompletadas = new DataList<Mission>();
	private Cutscene currentCutscene;

	public int target = 0;
	public Weapon weaponAttack;
	public TextDialog textDialog;
	public Crosshair crosshair = new Crosshair();
	public String notificationText = "";
	public TravelMap travelTo;
	public int lastTravelPX;
	public int lastTravelPY;
	public int lastTravelX;
	public int lastTravelY;
	public int lastTravelZ;
	public String lastTravelDestination;
	public String lastTravelNameDestination;
	public String craftingList;
	
	private BattlePicture battlePanel;
	private int answerToStatus;
	boolean attackMissed = false;
	public Projectile proyectil = new Projectile();
	public int[] deathsLevelUp = { 1, 5, 12, 22, 35, 51, 70, 92 };
	public CustomLevelUp customLevelUp = null;

	private static int i;
	private static GameCharacter character;
	private static int auxX;
	private static int auxY;
	public int explosionX = -1;
	public int explosionY = -1;
	public int explosionZ = -1;
	public float grenadeVelZ = 0;
	
	
	private static float x, y, delta = 0.2f;
	public static String MESSAGE_MISSION_COMPLETED = "Mission Completed";
	public static String MESSAGE_NEW_MISSION = "New Mission";
	public static String MESSAGE_NEW_FRIEND = "New Friend";
	public static String MESSAGE_LEVEL_UP = "Level up!";
	public static String MESSAGE_NOT_ENOUGH_ROOM = "Inventory full";
	public static String MESSAGE_MISS = "Miss!!";
	public static String MESSAGE_HP = " HP";
	public static String MESSAGE_NOT_ENOUGH_MOVEMENT = "No moves left";
	public static String MESSAGE_NOT_ENEMIES = "No enemies at sight";
	public static String MESSAGE_NOT_ENOUGH_AMMO = "No ammo";

	private String question_type;
	private Action[] yesAnswer;
	private Action[] noAnswer;
	private boolean travelCancelled = false;
	public float probHitTarget;
	public float timing = 0;
	public float timeFreeWorld = 0;
	private boolean recoverHealth = false;
	public int attackResult;

	Vector2 vector_aux = new Vector2();

	public boolean initBattle = false;
	private int initBattleCount = 0;

	GameCharacter attacker, attacked;
	GameCharacter startBattleBy;

	public String[] notifications = new String[10];
	public float[] timeNotification = new float[10];
	public int numberNotifications = 0;
	
	
	public GameCharacter lookingAtNpc = null;
	public boolean lookingAtDoor = false;
	public TileMap lookingAtContainer = null;
	public TileMap lookingAtCrafting = null;
	public TileMap lookingAtDoorTile = null;
	public int lookingAtContainerX;
	public int lookingAtContainerY;
	public int lookingAtContainerZ;

	public boolean loadingMap = false;
	
	public static final float ATTACK_FINISH_ANIMATION_TIME = 1.0f;
	
	GLGame game;
	private Action[] actionTravel;
	private Action[] cancelTravel;
	private String[] questionTravel;
	
	/**
	 * questionTravel has to exist before setIdioma runs, because setIdioma writes its first entry.
	 */
	public GameController(GLGame game){
		this.game = game;
		actionTravel = new Action[1];
		actionTravel[0] = new Action();
		actionTravel[0].type = "travel";
		cancelTravel = new Action[1];
		cancelTravel[0] = new Action();
		cancelTravel[0].type = "cancelTravel";
		
		questionTravel = new String[2];
		setIdioma();
	}
	public int getPrevStatus() {
		return prevStatus;
	}

	public void setPrevStatus(int prevStatus) {
		this.prevStatus = prevStatus;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Only one level of history is kept: each change overwrites prevStatus with the status being
	 * left, so a later change loses the earlier one.
	 */
	public void changeStatus(int newStatus) {
		Log.d("Controller", "Cambiamos status de [" + status + "] a [" + newStatus + "]");
		prevStatus = status;
		status = newStatus;
	}

	/**
	 * prevStatus is left as it is, so a second call does not go back any further.
	 */
	public void backToPreviousStatus() {
		status = prevStatus;
	}

	public void start() {
		operations = new BackgroundOperations();
		operations.setName("BackgroundOperations");
		operations.setPriority(4);
		operations.start();
	}

	/**
	 * This only raises the thread's stop flag and drops the reference. It does not wait for the
	 * thread to end.
	 */
	public void stop() {

		if (operations != null) {
			operations.termina = true;

			operations = null;
		}
	}

	/**
	 * The messages are static, so this changes the text for every controller. Only the Spanish
	 * branch sets the movement, enemies and ammo messages.
	 */
	public void setIdioma() {
		if ("es".equals(GameConfiguration.language)) {

			MESSAGE_MISSION_COMPLETED = "Misión completada";
			MESSAGE_NEW_MISSION = "Nueva misión";
			MESSAGE_NEW_FRIEND = "Nuevo amigo";
			MESSAGE_LEVEL_UP = "Nuevo nivel!";
			MESSAGE_NOT_ENOUGH_ROOM = "Inventario lleno";
			MESSAGE_MISS = "Fallo!";
			MESSAGE_HP = " PV";
			MESSAGE_NOT_ENOUGH_MOVEMENT = "Sin movimiento";
			MESSAGE_NOT_ENEMIES = "Sin enemigos al alcance";
			MESSAGE_NOT_ENOUGH_AMMO = "Sin munición";
			questionTravel[0] = "Viajar a";
		} else {
			MESSAGE_MISSION_COMPLETED = "Mission completed";
			MESSAGE_NEW_MISSION = "New mission";
			MESSAGE_LEVEL_UP = "Level up!";
			MESSAGE_NEW_FRIEND = "New friend";
			MESSAGE_NOT_ENOUGH_ROOM = "Inventory full";
			MESSAGE_MISS = "MISS!!";
			MESSAGE_HP = " HP";
			questionTravel[0] = "Travel to";
		}
	}
	
	public DataList<GameCharacter> getPlayableCharacters() {
		return playableCharacters;
	}

	/**
	 * Clears every selection and makes the first character current. Vision is worked out again
	 * once a map and a world are both loaded.
	 */
	public void setPlayableCharacters(DataList<GameCharacter> playableCharacters) {
		this.playableCharacters = playableCharacters;
		characterIndex = 0;
		if (playableCharacters != null) {
			for (int i = 0; i < playableCharacters.size(); i++) {
				playableCharacters.get(i).setSelected(false);
			}
			if (playableCharacters.size() > 0) {
				currentCharacter = playableCharacters.get(characterIndex);
				currentCharacter.setSelected(true);
			}
		}
		if (mapa != null && world != null) {
			mapa.calculeVision(playableCharacters, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ());
		}
	}

	public GameCharacter getCurrentCharacter() {
		return currentCharacter;
	}

	public int getCharacterIndex() {
		return characterIndex;
	}

	/**
	 * The index is not checked against the list. It must be in range whenever the list is not
	 * empty.
	 */
	public void setCharacterIndex(int characterIndex) {
		this.characterIndex = characterIndex;
		if (playableCharacters != null) {
			for (int i = 0; i < playableCharacters.size(); i++) {
				playableCharacters.get(i).setSelected(false);
			}
			if (playableCharacters.size() > 0) {
				currentCharacter = playableCharacters.get(characterIndex);
				currentCharacter.setSelected(true);
			}
		}
	}

	public void firstCharacter() {
		characterIndex = 0;
		if (playableCharacters != null) {
			for (int i = 0; i < playableCharacters.size(); i++) {
				playableCharacters.get(i).setSelected(false);
			}
			if (playableCharacters.size() > 0) {
				currentCharacter = playableCharacters.get(characterIndex);
				currentCharacter.setSelected(true);
			}
		}
	}

	/**
	 * Gives the turn to the other side. Everyone on that side gets full movement, and the first of
	 * them with health above 0 becomes current. If that side has no one alive, characterIndex
	 * stays where it was.
	 */
	public void endTurn() {
		boolean travel = true;
		boolean isCurrentEnemy = currentCharacter.enemy;
		currentCharacter.attacking = false;
		boolean alguno_vivo = false;
		
		for (int i = 0; i < playableCharacters.size(); i++) {
			playableCharacters.get(i).attacking = false;
			if (playableCharacters.get(i).enemy != isCurrentEnemy) {
				playableCharacters.get(i).movement = playableCharacters.get(i).getMaxMovement();
			}
			// This looks at the whole list, not one side, so the body below runs as long as anyone
			// on either side is alive.
			if(playableCharacters.get(i).health>0)alguno_vivo = true;
		}
		
		if(alguno_vivo){
			for (int i = 0; i < playableCharacters.size(); i++) {
				if (playableCharacters.get(i).enemy != isCurrentEnemy && playableCharacters.get(i).health > 0) {
					characterIndex = i;
					break;
				}
			}
	
			for (int i = 0; i < playableCharacters.size(); i++) {
				playableCharacters.get(i).setSelected(false);
			}
			if (playableCharacters.size() > 0) {
				currentCharacter = playableCharacters.get(characterIndex);
				currentCharacter.setSelected(true);
			}
	
			travel = true;
			if (currentCharacter.enemy) {
				// Forces the enemy to work out a new path from where it now stands.
				currentCharacter.path.calculated = false;
			}
	
			currentCharacter.attacking = false;
	
			if (travel) {
				changeStatus(STATUS_TRAVELLING_TO_CURRENT_CHARACTER);
			}
	
			// Enemies acting out of the friends' sight skip the camera travel
			if (currentCharacter.enemy && currentCharacter.getCurrentTile() != null
					&& !currentCharacter.getCurrentTile().isVisibleByFriends()  && GameConfiguration.HIDE_ENEMIES_SIMULATION) {
				changeStatus(STATUS_BATTLE);
			}
	
			currentCharacter.movement = currentCharacter.getMaxMovement();
	
			// Visibility is cleared and worked out again, so tiles are redrawn for the new
			// positions.
			if (GameConfiguration.HIDE_ENEMIES_SIMULATION) {
				mapa.resetVisibility();
				mapa.calculeVision(mapa.getLevelTiles(), playableCharacters, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ());
			}
		}
	}

	/**
	 * Moves to the next slot, wrapping at the end of the list. It recurses past characters on the
	 * other side and past dead ones. All frames read the shared characterIndex, so the outer calls
	 * settle on the index picked by the deepest call. Nothing happens when every character has
	 * health 0 or less.
	 */
	public void changeCharacter() {
		boolean travel = true;
		boolean isCurrentEnemy = currentCharacter.enemy;
		currentCharacter.attacking = false;
		boolean alguno_vivo = false;
		for (int i = 0; i < playableCharacters.size(); i++) {
			playableCharacters.get(i).attacking = false;
			if(playableCharacters.get(i).health>0)alguno_vivo = true;
		}
		if(alguno_vivo){
			characterIndex++;
			if (playableCharacters != null) {
				if (characterIndex >= playableCharacters.size()) {
					characterIndex = 0;
				}
			} else {
				characterIndex = 0;
			}
			
			// isCurrentEnemy is taken from currentCharacter, which has not changed yet, so every
			// recursive call compares against the side that started the search.
			if(playableCharacters.get(characterIndex).enemy != isCurrentEnemy){
				changeCharacter();
			}
	
			if (playableCharacters != null) {
				for (int i = 0; i < playableCharacters.size(); i++) {
					playableCharacters.get(i).setSelected(false);
				}
				if (playableCharacters.size() > 0) {
					currentCharacter = playableCharacters.get(characterIndex);
					currentCharacter.setSelected(true);
				}
			}
	
			travel = true;
			if (currentCharacter.enemy) {
				currentCharacter.path.calculated = false;
			}
	
			currentCharacter.attacking = false;
	
			if (travel) {
				changeStatus(STATUS_TRAVELLING_TO_CURRENT_CHARACTER);
			}
	
			// Enemies acting out of the friends' sight skip the camera travel
			if (currentCharacter.enemy && currentCharacter.getCurrentTile() != null
					&& !currentCharacter.getCurrentTile().isVisibleByFriends() && GameConfiguration.HIDE_ENEMIES_SIMULATION) {
				changeStatus(STATUS_BATTLE);
			}
	
			if(currentCharacter.health<=0){
				changeCharacter();
			}
	
			if (GameConfiguration.HIDE_ENEMIES_SIMULATION) {
				mapa.resetVisibility();
				mapa.calculeVision(mapa.getLevelTiles(), playableCharacters, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ());
			}
		}
	}

	
	/**
	 * The last slot in the list closes the turn. Any other slot just hands over to the next
	 * character.
	 */
	public void nextEnemyCharacter() {
		if (characterIndex == playableCharacters.size() - 1) {
			endTurn();
		} else {
			changeCharacter();
		}
	}

	public void checkMissionTalk(GameCharacter npc_id) {
		for (int i = 0; i < misiones.size(); i++) {
			if (misiones.get(i).targets != null) {
				for (int j = 0; j < misiones.get(i).targets.length; j++) {
					if (misiones.get(i).targets[j] instanceof TargetTalk2Character) {
						TargetTalk2Character t = (TargetTalk2Character) misiones.get(i).targets[j];
						if (t.characterId.equals(npc_id.id)) {
							t.completed = true;
						}
					}
				}
			}
		}
		clearCompletedMissions();
	}

	/**
	 * A kill target counts as done when its map is the loaded one and no entry in world.enemys has
	 * its id. Everyone is stopped before a cutscene so that nobody keeps walking while it plays.
	 */
	public void checkMissionKill() {
		for (int i = 0; i < misiones.size(); i++) {
			if (misiones.get(i).targets != null) {
				for (int j = 0; j < misiones.get(i).targets.length; j++) {
					if (misiones.get(i).targets[j] instanceof TargetKillCharacter) {
						Log.i("GameController", "Comprobamos mision de matar");
						TargetKillCharacter t = (TargetKillCharacter) misiones.get(i).targets[j];
						if (t.mapName.equals(world.mapName)) {
							boolean existe = false;
							for (int k = 0; k < world.enemys.size(); k++) {
								if (world.enemys.get(k) != null && world.enemys.get(k).id.equals(t.characterId))
									existe = true;

							}
							if (existe == false) {
								t.completed = true;
								if(t.cutscene != null){
									for(int c=0; c< playableCharacters.size(); c++){
										playableCharacters.get(c).setMoving(false);
									}
									for(int c=0; c<world.npcs.size(); c++){
										world.npcs.get(c).character.setMoving(false);
									}
									startCutscene(t.cutscene);
								}
							}
						}
					}
				}
			}
		}
		clearCompletedMissions();

	}

	/**
	 * The index steps back after each removal so the mission that slides into slot i is still
	 * checked. Follow-up missions are added before the completed one is removed. Because they are
	 * appended, they are checked in this same pass. A follow-up with the same id as the completing
	 * mission is skipped, since that mission is still pending at that moment.
	 */
	private void clearCompletedMissions() {
		for (int i = 0; i < misiones.size(); i++) {
			if (misiones.get(i).isCompleted()) {
				addNotification(MESSAGE_MISSION_COMPLETED, 1.5f);
				if(misiones.get(i).nextMission != null){
					for (int j = 0; j < misiones.get(i).nextMission.length; j++) {
						newMission(misiones.get(i).nextMission[j]);
					}
				}
				misionesCompletadas.add(misiones.remove(i));
				i--;
				// Selection falls back to the first pending mission, or to -1 when none is left.
				selectedMission = 0;
				if(misiones.size() < 1){
					selectedMission = -1;
				}
			}
		}
	}

	/**
	 * Loads "data/<id>_<language>.xml", for example "data/m1_es.xml". An id that is already
	 * pending is ignored, but a completed id can be loaded again. When loading fails the error is
	 * only logged, and the list and the selection stay unchanged.
	 */
	public void newMission(String id) {
		if(existPendingMission(id) == false){
			try {
				InputStream fis = game.getFileIO().readAsset("data/"+id+"_"+GameConfiguration.language+".xml");
	
				misiones.add(MissionParser.parse(fis, id));
				addNotification(MESSAGE_NEW_MISSION, 1.5f);
				fis.close();
				// The mission just added becomes the selected one.
				selectedMission = misiones.size()-1;
			} catch (IOException e) {
				Log.e("BattleController", "Error al cargar mision", e);
			} catch (Exception e) {
				Log.e("BattleController", "Error al cargar mision2", e);
			}
		}
	}

	private boolean existPendingMission(String id) {
		boolean exists = false;
		for (int i = 0; i < misiones.size(); i++) {
			if (misiones.get(i).id.equals(id)) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * The area test is inclusive on every bound: x and y against the map box, and the character
	 * level against min_mapz..max_mapz. A conversation and a cutscene can both start from one
	 * target.
	 */
	public void checkMissionGo2Place(GameCharacter chr) {
		for (int i = 0; i < misiones.size(); i++) {
			if (misiones.get(i).targets != null) {
				for (int j = 0; j < misiones.get(i).targets.length; j++) {
					if (misiones.get(i).targets[j] instanceof TargetGo2Place) {
						TargetGo2Place t = (TargetGo2Place) misiones.get(i).targets[j];
						if(t.max_mapx >= chr.x && t.min_mapx <= chr.x
								&& t.max_mapy >= chr.y &&t. min_mapy <= chr.y
								&& t.max_mapz >= chr.getLevel() && t.min_mapz <= chr.getLevel()
								&& t.world.equals(world.mapName)) {
								
							t.completed = true;
							if(t.conversation != null){
								startConversation(t.conversation);
							}
							if(t.cutscene != null){
								for(int c=0; c< playableCharacters.size(); c++){
									playableCharacters.get(c).setMoving(false);
								}
								for(int c=0; c<world.npcs.size(); c++){
									if(world.npcs.get(c).character != null){
										world.npcs.get(c).character.setMoving(false);
									}
								}
								startCutscene(t.cutscene);
							}
						}

					}
				}
			}
		}
		clearCompletedMissions();

	}

	

	/**
	 * Cycles through the spotted enemies and wraps to 0. For example, with 3 spotted, target goes
	 * 2 -> 0.
	 */
	public void nextTarget() {
		if (mapa.numEnemiesSpotted > 0) {
			target++;
			if (target >= mapa.numEnemiesSpotted) {
				target = 0;
			}
			crosshair.x = mapa.enemiesSpotted[target].x;
			crosshair.y = mapa.enemiesSpotted[target].y;
			crosshair.level = mapa.enemiesSpotted[target].level;
			// The crosshair is taken off its old tile before it is added to the new one, so it
			// sits in only one tile's object list.
			if (crosshair.getCurrentTile() != null) {
				crosshair.getCurrentTile().objects.remove(crosshair);
			}
			(mapa.enemiesSpotted[target].getCurrentTile().objects).add(crosshair);
			crosshair.setCurrentTile(mapa.enemiesSpotted[target].getCurrentTile(),
					mapa.enemiesSpotted[target].getCurrentTileX(), mapa.enemiesSpotted[target].getCurrentTileY());

			changeStatus(STATUS_TRAVELLING_TO_TARGET);
		}
	}

	public void cancelAttack() {
		changeStatus(STATUS_TRAVELLING_TO_CURRENT_CHARACTER);
		if (crosshair.getCurrentTile() != null) {
			crosshair.getCurrentTile().objects.remove(crosshair);
		}
	}

	/**
	 * The ammo check comes before the movement check, so a character with no ammo gets the ammo
	 * message even when it also has too little movement.
	 */
	public void attack(GameCharacter attacker) {
		Log.i("Atacando", "["+attacker.movement+"]>=["+attacker.attackMovement+"] ?");
		if (attacker.getSelectedWeapon() != null && attacker.getSelectedWeapon().needAmmo && !attacker.hasItem("Ammo")) {
			showNotEnoughAmmoNotification();
		} else if(attacker.movement >= attacker.attackMovement ){
			int modZ = 0;
			// On the upper stretch of a staircase the search starts one level higher.
			if(attacker.getCurrentTile() != null && attacker.getCurrentTile().tileContent != null && attacker.getCurrentTile().tileContent.isSecondStrechtStairs()){
				modZ = 1;
			}
			// Positions are passed relative to the world offset.
			mapa.enemiesAtSight(attacker.getCurrentTileX()-world.getOffsetX(), attacker.getCurrentTileY()-world.getOffsetY(),
					attacker.getLevel()-world.getOffsetZ() + modZ, attacker.attackDistance, characterIndex);
			Log.i("Atacando", "Enemigos a la vista: "+mapa.numEnemiesSpotted);
			int numEnemiesSpotted = mapa.numEnemiesSpotted;
			if(mapa.numEnemiesSpotted > 0){
	
				target = 0;
				crosshair.x = mapa.enemiesSpotted[target].x;
				crosshair.y = mapa.enemiesSpotted[target].y;
				crosshair.level = mapa.enemiesSpotted[target].level;
				if(crosshair.getCurrentTile() != null){
					crosshair.getCurrentTile().objects.remove(crosshair);
				}
				(mapa.enemiesSpotted[target].getCurrentTile().objects).add(crosshair);
				crosshair.setCurrentTile(mapa.enemiesSpotted[target].getCurrentTile(), mapa.enemiesSpotted[target].getCurrentTileX(), mapa.enemiesSpotted[target].getCurrentTileY());
	
				changeStatus(STATUS_TRAVELLING_TO_TARGET);
				probHitTarget = hitChance(attacker, mapa.enemiesSpotted[target]);
			}else{
				target = 0;
				crosshair.level = currentCharacter.getLevel();
				crosshair.x = currentCharacter.x;
				crosshair.y = currentCharacter.y;
				currentCharacter.getCurrentTile().objects.add(crosshair);
				crosshair.setCurrentTile(currentCharacter.getCurrentTile(), currentCharacter.getCurrentTileX(), currentCharacter.getCurrentTileY());
				changeStatus(STATUS_SELECTING_TARGET);
				probHitTarget = hitChance(attacker, attacker.getX(), attacker.getY(), attacker.getLevel());
				showNotEnemiesNotification();
			}
		}else{
			showNotEnoughMovementNotification();
		}
	}

	private void showNotEnoughMovementNotification() {
		addNotification(MESSAGE_NOT_ENOUGH_MOVEMENT,1.4f);
	}

}
