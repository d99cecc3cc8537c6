/*
 * Runs the game logic for one GLGame: tick advances whatever state the volatile status field
 * names, and the input methods (attackButton, actionButton, the question answers,
 * messageBoxAccepted) switch states through changeStatus, which keeps the outgoing one in
 * prevStatus. world and mapa are built by createMap or by the BackgroundOperations thread; while
 * that thread swaps them, loadingMap is true and tick returns at once. The tile grid is indexed by
 * world coordinates minus the world offsets, and many positions are written as a cell of length/3
 * tiles plus an offset inside it. Cutscenes, conversations, missions and items are read from XML
 * assets under data/, and their actions flow into executeAction. start launches the worker thread,
 * and tick, attacks and questions call into the view given to setBattlePanel.
 */
package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.CenterInCharacterEvent;
import es.meltelin.rpgframework.data.CenterInTileEvent;
import es.meltelin.rpgframework.data.ChangeCharacterEvent;
import es.meltelin.rpgframework.data.CloseDoorEvent;
import es.meltelin.rpgframework.data.ConversationEvent;
import es.meltelin.rpgframework.data.CreateCharacterEvent;
import es.meltelin.rpgframework.data.CreateDoorEvent;
import es.meltelin.rpgframework.data.CreateEnemyEvent;
import es.meltelin.rpgframework.data.CreateItemEvent;
import es.meltelin.rpgframework.data.CreateMissionEvent;
import es.meltelin.rpgframework.data.Crosshair;
import es.meltelin.rpgframework.data.Cutscene;
import es.meltelin.rpgframework.data.CutsceneEvent;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.EndGameEvent;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.GameObject;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.ItemContainer;
import es.meltelin.rpgframework.data.ItemMapStatus;
import es.meltelin.rpgframework.data.LanguageProperties;
import es.meltelin.rpgframework.data.LookCharacterEvent;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.MoveCharacterEvent;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.OpenDoorEvent;
import es.meltelin.rpgframework.data.Path;
import es.meltelin.rpgframework.data.Projectile;
import es.meltelin.rpgframework.data.QuestionEvent;
import es.meltelin.rpgframework.data.RemoveCharacterEvent;
import es.meltelin.rpgframework.data.TargetGo2Place;
import es.meltelin.rpgframework.data.TargetKillCharacter;
import es.meltelin.rpgframework.data.TargetTalk2Character;
import es.meltelin.rpgframework.data.TeleportCharacterEvent;
import es.meltelin.rpgframework.data.TextDialog;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.TravelEvent;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.UtilTextures;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.xml.CharacterParser;
import es.meltelin.rpgframework.xml.CutsceneParser;
import es.meltelin.rpgframework.xml.ItemParser;
import es.meltelin.rpgframework.xml.MissionParser;
import es.meltelin.rpgframework.xml.TextDialogParser;
import es.meltelin.rpgframework.xml.WorldParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Holds the running game state: the current world, its map, the missions and the playable
 * characters. It works out what the player is facing, leaving the results in the public lookingAt
 * fields, moves items between characters, floor tiles and containers, and hands map loading,
 * follower paths and enemy vision to a background thread.
 *
 * On the battle map it drives turns: falling through floorless tiles, clearing the projectile and
 * crosshair from every tile, removing the dead with random item drops, and running enemy AI for
 * currentCharacter. It resolves attacks (hit chance, projectile setup, grenade scatter and ammo
 * use) and holds the state of the attack in progress: attacker, target, weapon, the shared
 * projectile, and the result shown afterwards. The same projectile and vector_aux are reused for
 * every attack.
 */
public class GameController {

	/**
	 * Values stored in status. They are only compared for equality, so the gaps in the numbering
	 * carry no meaning. tick tests them one after another within a single pass, so a state entered
	 * earlier in the pass can be handled later in the same pass. For example, the camera pan sets
	 * STATUS_BATTLE, and the battle block then runs in that same tick.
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
	
	/**
	 * executeIA compares GameCharacter.ia against these three strings with equals. Any other value
	 * selects no routine, so such an enemy takes no AI action on its turn.
	 */
	private static final String IA_SMART_ZOMBI = "smart_zombi";
	private static final String IA_SOLDIER = "soldier";
	private static final String IA_STUPID_ZOMBI = "stupid_zombi";

	/**
	 * status 1 selects the mode in which only NPCs block and the mission, scrolling and follower
	 * handling run after a tile change.
	 * Status 1 and 4 are the only states where floor items can be seen or picked up. The worker
	 * scans enemy vision only in status 1 and calls changeStatus(2) when an enemy spots the party.
	 */
	private volatile int status = STATUS_FREE_WORLD;
	/**
	 * changeStatus sets this to the status being left, and backToPreviousStatus restores it.
	 * reloadCharacter and giveItemFromTo read it to tell whether a battle was under way when a
	 * menu opened. The direct writes to status in the cancelTravel action, in messageBoxAccepted
	 * and in the worker thread leave it unchanged.
	 */
	private int prevStatus = STATUS_FREE_WORLD;
	/** Contiene las operaciones de segundo plano. */
	private BackgroundOperations operations = null;
	/**
	 * Holds the containers opened so far on every map. getLookingAtContainer finds an entry by map
	 * name and world x, y, z, and it creates and appends an empty entry the first time a container
	 * tile is used.
	 */
	public DataList<ItemContainer> containers = new DataList<ItemContainer>();
	
	/** Personajes jugables del juego. */
	private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();
	/**
	 * The selection methods set this to playableCharacters.get(characterIndex) and mark only that
	 * character as selected. characterIndex is also passed to the vision and sight queries as the
	 * acting character's slot. messageAccepted can replace this field with startBattleBy without
	 * touching the index, so the two can differ until the next selection call.
	 */
	private GameCharacter currentCharacter = null;
	//Indice del personaje actual
	private int characterIndex = 0;
	/** Escena de mundo que se está jugando. */
	/** Mundo que contiene todos los mapas del juego. */
	public WorldMap world;
	/** Escena de combate que se está jugando. */
	/** Mapa en el que se encuentra el personaje */
	public BattleMap mapa;
	/** Misiones en curso. */
	public DataList<Mission> misiones = new DataList<Mission>();
	/**
	 * Index into misiones of the mission shown as selected, or -1 when there is none. newMission
	 * points it at the mission it has just appended. clearCompletedMissions resets it to 0 after a
	 * removal, and to -1 once the list is empty.
	 */
	public int selectedMission = -1;
	/** Misiones completadas. */
	public DataList<Mission> misionesCompletadas = new DataList<Mission>();
	/**
	 * The cutscene played by the STATUS_CUTSCENE branch of tick, which advances its currentEvent
	 * and sets this field to null after the last event.
	 */
	private Cutscene currentCutscene;

	/**
	 * Index into mapa.enemiesSpotted of the enemy the crosshair is on. attack resets it to 0, and
	 * nextTarget steps it forward modulo numEnemiesSpotted.
	 */
	public int target = 0;
	/**
	 * The weapon captured when the attack starts. finishAttack and the result timer in tick read
	 * it after the attacker's selection may have changed; for example, a thrown grenade has
	 * already left the inventory. The timer clears it when the result delay ends.
	 */
	public Weapon weaponAttack;
	/**
	 * The conversation parsed by startConversation. endConversation reads its startMission,
	 * actions and question.
	 */
	public TextDialog textDialog;
	/**
	 * The only crosshair instance. It moves between tile object lists, so each placement must
	 * first remove it from its old tile, as attack, nextTarget and messageBoxAccepted do.
	 */
	public Crosshair crosshair = new Crosshair();
	public String notificationText = "";
	/** Mapa al cual se desea cambiar. */
	public TravelMap travelTo;
	/**
	 * The destination of the last completed map load, written by the worker thread. The game-over
	 * branch of messageBoxAccepted rebuilds a TravelMap from these fields to load that map again.
	 */
	public int lastTravelPX;
	public int lastTravelPY;
	public int lastTravelX;
	public int lastTravelY;
	public int lastTravelZ;
	public String lastTravelDestination;
	public String lastTravelNameDestination;
	/**
	 * When a newCraftingList action has set this, getCraftingList returns it in preference to the
	 * list of the crafting tile being faced.
	 */
	public String craftingList;
	
	// General object that displays the map and the entities on it.
	private BattlePicture battlePanel;
	/**
	 * The status that okQuestion and the answer methods switch back to. showQuestion stores it
	 * before it changes to STATUS_QUESTION_TEXT.
	 */
	private int answerToStatus;
	/**
	 * Outcome of the roll for the current attack. In finishAttack's single-target branch, true
	 * halves the damage dealt to a character who was still struck. The ranged and melee branches
	 * of attack set it for both outcomes. The grenade branch sets it only on a miss, and the
	 * grenade branch of finishAttack does not read it.
	 */
	boolean attackMissed = false;
	public Projectile proyectil = new Projectile();
	// Number of kills at which a character levels up
	public int[] deathsLevelUp = { 1, 5, 12, 22, 35, 51, 70, 92 };
	/**
	 * When set, this replaces both the threshold table and the fixed two points per level:
	 * isLevelUp and killedCharacter defer to it.
	 */
	public CustomLevelUp customLevelUp = null;

	/**
	 * A static counter used by the fall loop and the party loop at the start of tick. The other
	 * loops declare their own i, which hides this one.
	 */
	private static int i;
	/**
	 * Static and shared across instances; moveCharacter works on whichever character is stored
	 * here. tick assigns it just before each moveCharacter call, which takes no character
	 * argument, so that assignment must come first.
	 */
	private static GameCharacter character;
	//Movimiento
	private static int auxX;
	/**
	 * The rounded tile of the candidate step, set by moveCharacter alongside x and y. The NPC loop
	 * in tick declares local float auxX and auxY that hide these fields.
	 */
	private static int auxY;
	/**
	 * Tile where the last grenade landed. These stay -1 until a grenade lands, and are then set to
	 * its rounded world position.
	 */
	public int explosionX = -1;
	public int explosionY = -1;
	public int explosionZ = -1;
	public float grenadeVelZ = 0;
	
	
	/**
	 * x and y are the candidate position for the step in progress; static, and overwritten on every
	 * moveCharacter call, as are auxX and auxY. delta is the speed scale applied to every step
	 * together with the frame delta, and the scale factor in the enemy stuck test of status 11.
	 */
	private static float x, y, delta = 0.2f;
	//*** Combat log
	public static String MESSAGE_MISSION_COMPLETED = "Mission Completed";
	/**
	 * These strings are static and not final, so setIdioma overwrites them for every instance. The
	 * English branch does not assign MESSAGE_NOT_ENOUGH_MOVEMENT, MESSAGE_NOT_ENEMIES or
	 * MESSAGE_NOT_ENOUGH_AMMO, so those keep whatever value they last held.
	 */
	public static String MESSAGE_NEW_MISSION = "New Mission";
	public static String MESSAGE_NEW_FRIEND = "New Friend";
	public static String MESSAGE_LEVEL_UP = "Level up!";
	public static String MESSAGE_NOT_ENOUGH_ROOM = "Inventory full";
	public static String MESSAGE_MISS = "Miss!!";
	public static String MESSAGE_HP = " HP";
	public static String MESSAGE_NOT_ENOUGH_MOVEMENT = "No moves left";
	public static String MESSAGE_NOT_ENEMIES = "No enemies at sight";
	public static String MESSAGE_NOT_ENOUGH_AMMO = "No ammo";

	/**
	 * Kind of the question on screen. "yes_no" shows a yes/no panel and any other value shows
	 * plain text. cancelQuestion runs the yes actions for "ok" and the no actions for every other
	 * kind.
	 */
	private String question_type;
	private Action[] yesAnswer;
	private Action[] noAnswer;
	/**
	 * The cancelTravel action sets this so that tick does not ask again while the character stays
	 * on the same travel tile. It is cleared when the character leaves travel tiles or reaches a
	 * different one.
	 */
	private boolean travelCancelled = false;
	/**
	 * Hit chance on the same 0 to 100 scale that attack compares its roll against. hitChance
	 * writes it as a side effect, including 0 when the target is out of range.
	 */
	public float probHitTarget;
	/**
	 * Seconds accumulated by tick after the 0.03 clamp, reset when an attack result starts
	 * showing. STATUS_ATTACK_FINISH waits until this exceeds ATTACK_FINISH_ANIMATION_TIME.
	 */
	public float timing = 0;
	/*
	 * Contador de tiempo
	 */
	public float timeFreeWorld = 0;
	/**
	 * Latch for regeneration. It is set when the whole-second count of timeFreeWorld is a multiple
	 * of TIME_RECOVER_HEALTH, and cleared once it no longer is. Each multiple therefore heals the
	 * party by 1 only once, however many frames fall inside that second.
	 */
	private boolean recoverHealth = false;
	/**
	 * Damage of the last attack as shown in the notification. For a grenade it is the sum of the
	 * shares dealt to every character caught.
	 */
	public int attackResult;

	// Auxiliar data used by the controller in differents methods
	Vector2 vector_aux = new Vector2();

	/**
	 * messageAccepted sets these once the enemies have joined the list. tick then counts
	 * initBattleCount up from 0 and acts only when it passes 2, that is on the fourth tick in
	 * STATUS_INIT_BATTLE. At that point it reloads weapons and enters STATUS_BATTLE.
	 */
	public boolean initBattle = false;
	private int initBattleCount = 0;

	// Character that is attacking within the battle
	GameCharacter attacker, attacked;
	/**
	 * The character that started the battle: either the current character, through attackButton,
	 * or the spotting enemy, through the worker. messageAccepted makes it currentCharacter, and
	 * tick clears it when the battle begins.
	 */
	GameCharacter startBattleBy;

	/**
	 * Parallel fixed arrays holding up to ten on-screen messages and their display times, with
	 * numberNotifications counting the filled slots. Both add and remove lock on the notifications
	 * array.
	 */
	public String[] notifications = new String[10];
	public float[] timeNotification = new float[10];
	public int numberNotifications = 0;
	
	
	/**
	 * The non-enemy NPC the current character faces, as returned by lookingAt each tick.
	 * actionButton starts a conversation with it, and the conversation and cutscene starters stop
	 * it moving.
	 */
	public GameCharacter lookingAtNpc = null;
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
	/** Coordenadas de la casilla hacia la que se mira. */
	public int lookingAtContainerX;
	public int lookingAtContainerY;
	public int lookingAtContainerZ;

	/**
	 * Indica si el sistema esta cargando un mapa.
	 */
	public boolean loadingMap = false;
	
	/**
	 * Seconds the attack result stays on screen before tick moves on.
	 */
	public static final float ATTACK_FINISH_ANIMATION_TIME = 1.0f;
	
	/** Game en el que se ejecuta el juego. */
	GLGame game;
	/**
	 * Prebuilt one-action answers for the travel question. Yes runs a "travel" action, which calls
	 * cambiaMapa, and no runs "cancelTravel". questionTravel holds the prompt from setIdioma in
	 * slot 0 and the destination name, filled by tick, in slot 1.
	 */
	private Action[] actionTravel;
	private Action[] cancelTravel;
	private String[] questionTravel;
	
	/**
	 * The travel arrays are built before setIdioma runs, because setIdioma writes
	 * questionTravel[0] and would fail if the array did not exist yet.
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
	 * Called twice in a row, as endTurn can do, this leaves prevStatus at the intermediate state
	 * rather than the state before the first call.
	 */
	public void changeStatus(int newStatus) {
		Log.d("Controller", "Cambiamos status de [" + status + "] a [" + newStatus + "]");
		prevStatus = status;
		status = newStatus;
	}

	/**
	 * prevStatus is left unchanged, so a second call has no further effect.
	 */
	public void backToPreviousStatus() {
		status = prevStatus;
	}

	/**
	 * Launches the worker thread. Until this runs, no map load, follower path or idle enemy vision
	 * check happens in the background.
	 */
	public void start() {
		operations = new BackgroundOperations();
		operations.setName("BackgroundOperations");
		operations.setPriority(4);
		operations.start();
	}

	/**
	 * Only asks the thread to end, and does not join it. run checks termina once per pass, so a
	 * map load already under way completes first.
	 */
	public void stop() {

		if (operations != null) {
			operations.termina = true;

			operations = null;
		}
	}

	/**
	 * Any language other than "es" takes the English branch. tick calls this before each travel
	 * question, so questionTravel[0] follows a language changed while the game runs.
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
	 * Replaces the party, clears every selection flag, selects slot 0, and recomputes vision for
	 * the new list when a map and world are loaded. With a null list, currentCharacter keeps its
	 * previous value.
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
	 * The index must lie inside the list; when the list is not empty, get fails for an
	 * out-of-range value.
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
	 * Passes the turn to the other side. Each character on the side not now acting gets full
	 * movement, and the first living one becomes current, with the camera travelling to it.
	 * Nothing changes when no character on either side is alive.
	 */
	public void endTurn() {
		boolean travel = true;
		boolean isCurrentEnemy = currentCharacter.enemy;
		currentCharacter.attacking = false;
		boolean alguno_vivo = false;
		
		// Movement is refilled for the side about to act before the new current character is
		// chosen, so that character starts its turn with its maximum.
		for (int i = 0; i < playableCharacters.size(); i++) {
			playableCharacters.get(i).attacking = false;
			if (playableCharacters.get(i).enemy != isCurrentEnemy) {
				playableCharacters.get(i).movement = playableCharacters.get(i).getMaxMovement();
			}
			if(playableCharacters.get(i).health>0)alguno_vivo = true;
		}
		
		if(alguno_vivo){
			// If the other side has no living member, characterIndex keeps its old value and the
			// same character is selected again.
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
			// An enemy's stored path leads toward its old target. Marking it uncalculated makes
			// its AI search again from the new position.
			if (currentCharacter.enemy) {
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
	
			// Visibility is rebuilt for the new turn, so that isVisibleByFriends reflects current
			// positions before the hidden-enemy tests run again.
			if (GameConfiguration.HIDE_ENEMIES_SIMULATION) {
				mapa.resetVisibility();
				mapa.calculeVision(mapa.getLevelTiles(), playableCharacters, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ());
			}
		}
	}

	/**
	 * Moves to the next slot, wrapping at the end of the list. It recurses past characters on the
	 * other side and past dead ones. All frames read the shared characterIndex, so the outer calls
	 * settle on the index picked by the deepest call. Nothing happens when every character on the
	 * current side has health 0 or less.
	 */
	public void changeCharacter() {
		boolean travel = true;
		boolean isCurrentEnemy = currentCharacter.enemy;
		currentCharacter.attacking = false;
		boolean alguno_vivo = false;
		// Unlike endTurn, alguno_vivo here counts only living characters on the acting side.
		for (int i = 0; i < playableCharacters.size(); i++) {
			playableCharacters.get(i).attacking = false;
			if(playableCharacters.get(i).health>0 && playableCharacters.get(i).enemy == isCurrentEnemy)alguno_vivo = true;
		}
		if(alguno_vivo){
			characterIndex++;
			if (playableCharacters != null) {
				// Wraps to the start of the list; for example, with five characters, index 4
				// becomes 0.
				if (characterIndex >= playableCharacters.size()) {
					characterIndex = 0;
				}
			} else {
				characterIndex = 0;
			}
			
			// The recursive call reads the same isCurrentEnemy value, because currentCharacter is
			// not replaced until after the call returns.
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
	
			// A dead character on the acting side is skipped by stepping again. alguno_vivo showed
			// that a living member of that side exists, so the stepping reaches one.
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
	 * Ends the turn when the acting character holds the last slot, and otherwise steps to the next
	 * slot on the same side. messageAccepted appends enemies after the party, so the last slot
	 * normally holds an enemy.
	 */
	public void nextEnemyCharacter() {
		if (characterIndex == playableCharacters.size() - 1) {
			endTurn();
		} else {
			changeCharacter();
		}
	}

	/**
	 * Marks as completed every talk target, across all pending missions, whose characterId equals
	 * this character's id. clearCompletedMissions then moves any finished mission.
	 */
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
	 * A kill target counts as done when no entry of world.enemys on the target's map carries its
	 * character id. Removal from world.enemys, as done by removeDeadCharacters and
	 * checkFinishBattle, is therefore what completes it. If the target has a cutscene, the party
	 * and the NPCs are stopped first.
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
	 * Each completed mission moves to misionesCompletadas, and i steps back after each removal so
	 * the next element is not skipped. Follow-up missions are appended before the removal and are
	 * checked later in the same loop.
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
				selectedMission = 0;
				if(misiones.size() < 1){
					selectedMission = -1;
				}
			}
		}
	}

	/**
	 * Loads data/<id>_<language>.xml and appends the mission, unless a pending mission already has
	 * that id. Completed missions are not consulted, so an id can be added again after completion.
	 * Load errors are logged, and the selected mission changes only on success.
	 */
	public void newMission(String id) {
		if(existPendingMission(id) == false){
			try {
				InputStream fis = game.getFileIO().readAsset("data/"+id+"_"+GameConfiguration.language+".xml");
	
				misiones.add(MissionParser.parse(fis, id));
				addNotification(MESSAGE_NEW_MISSION, 1.5f);
				fis.close();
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
	 * A place target completes when the character's x, y and level lie inside the target's
	 * inclusive ranges on the named map. It can start both a conversation and a cutscene; the
	 * cutscene's status is set last, so the cutscene runs first.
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
	 * Cycles through the enemies found by the last enemiesAtSight call; with three spotted, index
	 * 2 wraps to 0. The crosshair moves onto that enemy's tile, and tick pans the camera there.
	 * Nothing happens when none were spotted.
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
			if (crosshair.getCurrentTile() != null) {
				crosshair.getCurrentTile().objects.remove(crosshair);
			}
			(mapa.enemiesSpotted[target].getCurrentTile().objects).add(crosshair);
			crosshair.setCurrentTile(mapa.enemiesSpotted[target].getCurrentTile(),
					mapa.enemiesSpotted[target].getCurrentTileX(), mapa.enemiesSpotted[target].getCurrentTileY());

			changeStatus(STATUS_TRAVELLING_TO_TARGET);
		}
	}

	/**
	 * Detaches the crosshair and sends the camera back to the current character. No movement has
	 * been spent at this stage.
	 */
	public void cancelAttack() {
		changeStatus(STATUS_TRAVELLING_TO_CURRENT_CHARACTER);
		if (crosshair.getCurrentTile() != null) {
			crosshair.getCurrentTile().objects.remove(crosshair);
		}
	}

	/**
	 * First step of a player attack. It refuses when the selected weapon needs ammunition and no
	 * "Ammo" item is carried, or when movement is below attackMovement. Otherwise it searches for
	 * enemies within attackDistance, and either targets the first one found or lets the player aim
	 * freely from the attacker's own tile.
	 */
	public void attack(GameCharacter attacker) {
		Log.i("Atacando", "["+attacker.movement+"]>=["+attacker.attackMovement+"] ?");
		if (attacker.getSelectedWeapon() != null && attacker.getSelectedWeapon().needAmmo && !attacker.hasItem("Ammo")) {
			showNotEnoughAmmoNotification();
		} else if(attacker.movement >= attacker.attackMovement ){
			// On the second stretch of stairs the attacker counts as one level higher, so the
			// search starts from the level above.
			int modZ = 0;
			if(attacker.getCurrentTile() != null && attacker.getCurrentTile().tileContent != null && attacker.getCurrentTile().tileContent.isSecondStrechtStairs()){
				modZ = 1;
			}
			mapa.enemiesAtSight(attacker.getCurrentTileX()-world.getOffsetX(), attacker.getCurrentTileY()-world.getOffsetY(),
					attacker.getLevel()-world.getOffsetZ() + modZ, attacker.attackDistance, characterIndex);
			Log.i("Atacando", "Enemigos a la vista: "+mapa.numEnemiesSpotted);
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
				// With no enemy in range, the crosshair starts on the attacker's tile and
				// STATUS_SELECTING_TARGET lets the player move it. The chance shown is the one for
				// that starting point.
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

	private void showNotEnemiesNotification()
	{
		addNotification(MESSAGE_NOT_ENEMIES, 1.4f);
	}
	
	private void showNotEnoughAmmoNotification()
	{
		addNotification(MESSAGE_NOT_ENOUGH_AMMO, 1.4f);
	}
	
	public float hitChance(GameCharacter attacker,GameCharacter attacked)
	{
		return hitChance(attacker,attacked.getX(),attacked.getY(),attacked.getLevel());
	}
	
	/**
	 * Within a rounded distance of 2, the full accuracy applies; beyond attackDistance the chance
	 * is 0; in between it falls linearly. For example, accuracy 80 with attackDistance 8 gives 10
	 * per tile, so a rounded distance of 5 gives (8 - 5 + 1) * 10 = 40. Only x and y count, and
	 * targetZ is not used.
	 */
	public float hitChance(GameCharacter attacker,float targetX,float targetY,int targetZ)
	{
		float probHit=0;
		double distancia=Math.hypot(targetX-attacker.getX(), targetY-attacker.getY());
		
		if(Math.round(distancia)<=2)
		{
			probHitTarget=attacker.getAccuracy();
			probHit=attacker.getAccuracy();
		}
		else
		{
			if(Math.round(distancia)>attacker.attackDistance)
			{
				probHitTarget=0;
			}
			else
			{
				float aux_prob=(float)attacker.getAccuracy()/(float)attacker.attackDistance;
				probHitTarget=(float)((((double)attacker.attackDistance-(double)Math.round(distancia))+1)*aux_prob);
				probHit=probHitTarget;
			}
		}
		
		return probHit;
	}
	
	/**
	 * Launches an attack toward a world position and switches to STATUS_ATTACKING_ANIMATION; tick
	 * then calls attackAnimation each frame until finishAttack. Nothing happens when the target
	 * rounds to the attacker's own tile. Movement is charged, enemies with no target take a
	 * non-enemy attacker as target, and the shared projectile is prepared as a grenade, a ranged
	 * shot or a melee blow.
	 */
	public void attack(GameCharacter attacker,float targetX,float targetY,float targetZ)
	{
		if(Math.round(attacker.x)!=Math.round(targetX) 
				|| Math.round(attacker.y)!=Math.round(targetY)
				|| attacker.getLevel()!=Math.round(targetZ))
		{
			removeCrosshair();
			
			if(crosshair.getCurrentTile()!=null)
			{
				crosshair.getCurrentTile().objects.remove(crosshair);
			}
			
			// An out-of-range target is logged and the attack still goes ahead. In that case, as
			// when the tile holds no character, attacked keeps what attack(attacker, attacked) set,
			// or null.
			try
			{
				if(mapa.getLevelTiles()[Math.round(targetX)-world.getOffsetX()][Math.round(targetY)-world.getOffsetY()][Math.round(targetZ)-world.getOffsetZ()].objects.size()>0 &&
						mapa.getLevelTiles()[Math.round(targetX)-world.getOffsetX()][Math.round(targetY)-world.getOffsetY()][Math.round(targetZ)-world.getOffsetZ()].objects.get(0) instanceof GameCharacter)
				{
					attacked=(GameCharacter)(mapa.getLevelTiles()[Math.round(targetX)-world.getOffsetX()][Math.round(targetY)-world.getOffsetY()][Math.round(targetZ)-world.getOffsetZ()].objects.get(0));
				}
			}
			catch(Exception e)
			{
				Log.e("Controller", "Error mirando tile destino: ",e);
			}
			
			changeStatus(STATUS_ATTACKING_ANIMATION);
			attacker.attacking=true;
			weaponAttack=attacker.getSelectedWeapon();
							
			Log.d("Controller","Atacando personaje en ["+attacker.getX()+"]["+attacker.getY()+"]["+attacker.getLevel()+"] a ["+targetX+"]["+targetY+"]["+targetZ+"]");
			
			battlePanel.centerInCharacter(attacker);
			
			this.attacker=attacker;
			
			// The cost is deducted once, here, whether the attack hits or not.
			attacker.movement-=attacker.attackMovement;
			
			// The projectile starts on the attacker's rounded tile. A ranged attack made from the
			// second stretch of stairs starts one level up, matching the level used for the enemy
			// search.
			proyectil.x=Math.round(attacker.getX());
			proyectil.y=Math.round(attacker.getY());
			proyectil.z=attacker.getLevel();
			
			if(attacker.attackDistance>1 && attacker.getCurrentTile()!=null && attacker.getCurrentTile().tileContent!=null)
			{
				if(attacker.getCurrentTile().tileContent.isSecondStrechtStairs())
				{
					proyectil.z++;
				}
			}
			
			proyectil.targetX=targetX;
			proyectil.targetY=targetY;
			proyectil.targetZ=targetZ;
						
			attacker.setLookingAt(GameCharacter.getLookAt(proyectil.targetX - proyectil.x, proyectil.targetY - proyectil.y));
			
			// One roll from 0 to 100 decides the outcome: the attack hits when the roll is at most
			// the hit chance. The same roll also sets how far a miss strays.
			double probTirado=Math.random()*100;
			// Each enemy without a target is pointed at this non-enemy attacker, so its next
			// searchTargets call starts from it.
			if(!attacker.enemy)
			{
				for(int i=0;i<playableCharacters.size();i++)
				{
					GameCharacter chr_en=playableCharacters.get(i);
					if(chr_en.enemy && chr_en.target==null)
					{
						chr_en.target=attacker;
					}
				}
			}
				
			boolean grenade=false;
			
			if(attacker.getSelectedWeapon()!=null && attacker.getSelectedWeapon().grenade)
				grenade=true;
				
			// The thrown grenade leaves the inventory. The selected grenade item is removed, any
			// other grenade item becomes selected, and if none is left, reloadCharacter refreshes
			// the attacker's animations.
			if(grenade)
			{
				for(int i=0;i<attacker.items.size();i++)
				{
					if(attacker.items.get(i).item instanceof Weapon && ((Weapon)attacker.items.get(i).item).grenade && ((Weapon)attacker.items.get(i).item).selected)
					{
						attacker.items.remove(i);
						break;
					}
				}
				
				boolean nuevaGranada=false;
				
				for(int i=0;i<attacker.items.size();i++)
				{
					if(attacker.items.get(i).item instanceof Weapon && ((Weapon)attacker.items.get(i).item).grenade)
					{
						((Weapon)(attacker.items.get(i).item)).selected=true;
						nuevaGranada=true;
						break;
					}
				}
				
				if(!nuevaGranada)
				{
					reloadCharacter(attacker);
				}
				
				proyectil.textureData=UtilTextures.grenade;
				mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()].objects.add(proyectil);
				proyectil.setCurrentTile(mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()]
						,Math.round(proyectil.x)-world.getOffsetX(),Math.round(proyectil.y)-world.getOffsetY());
				
				// Local copies of the explosion tile shadow the fields until they are written back
				// below.
				int explosionX=Math.round(proyectil.targetX);
				int explosionY=Math.round(proyectil.targetY);
				int explosionZ=Math.round(proyectil.targetZ);
				
				// On a miss, the landing tile is pushed off target on x and y by up to cuadros
				// tiles, where cuadros = (roll - chance) / 15 + 1, capped at 3. For example, a
				// roll of 70 against a chance of 40 gives 2 + 1 = 3, so each axis moves by up to
				// three tiles in a random direction.
				if(probTirado>hitChance(attacker, targetX, targetY, Math.round(targetZ)))
				{
					attackMissed=true;
					int cuadros=(int)(((float)(probTirado-hitChance(attacker, proyectil.targetX, proyectil.targetY, Math.round(proyectil.targetZ))))/15f)+1;
					if(cuadros>3)
						cuadros=3;
					
					if(Math.random()>0.5)
						explosionX=(int)(explosionX+(Math.random()*cuadros));
					else
						explosionX=(int)(explosionX-(Math.random()*cuadros));
					
					if(Math.random()>0.5)
						explosionY=(int)(explosionY+(Math.random()*cuadros));
					else
						explosionY=(int)(explosionY-(Math.random()*cuadros));
				}
				
				this.explosionX=explosionX;
				this.explosionY=explosionY;
				this.explosionZ=explosionZ;
				proyectil.targetX=explosionX;
				proyectil.targetY=explosionY;
				proyectil.targetZ=explosionZ;
				
				// The grenade flies 0.1 tiles per frame, and totalFrames is the number of such
				// steps needed; 3 tiles give 30 frames. velZ spreads the level change evenly over
				// those frames.
				float distancia=(float)Math.hypot(proyectil.x-proyectil.targetX, proyectil.y-proyectil.targetY);
				
				vector_aux.x=proyectil.targetX-proyectil.x;
				vector_aux.y=proyectil.targetY-proyectil.y;
				vector_aux.nor();
				vector_aux.mul(0.1f);
				
				proyectil.velX=vector_aux.x;
				
				proyectil.velY=vector_aux.y;
				
				int frames=Math.round(distancia/vector_aux.len());
				proyectil.totalFrames=frames;
				proyectil.currentFrame=0;
				if(frames>0)
					proyectil.velZ=((proyectil.targetZ-proyectil.z)/frames);
			}
			else
			{
				// Shots other than grenades start with no sprite, so a melee blow draws nothing.
				proyectil.textureData=null;
				
				if(probTirado<=hitChance(attacker, targetX, targetY, Math.round(targetZ)))
				{
					attackMissed=false;
					Log.i("Controller","Acierto en ["+proyectil.targetX+"]["+proyectil.targetY+"]["+proyectil.targetZ+"]");
				}
				else
				{
					// A missed shot strays by up to fallo tiles on each axis, where fallo = (roll
					// - chance) / 5, capped at 4; a roll of 60 against 45 gives 3. Half the time
					// the target level also drops by up to fallo / 5, but never to -0.5 or below,
					// so it still rounds to level 0.
					float fallo=((float)(probTirado-hitChance(attacker, targetX, targetY, Math.round(targetZ))))/5f;
					if(fallo>4)
						fallo=4;
					
					if(Math.random()>0.5)
						proyectil.targetX=(float)(proyectil.targetX+(Math.random()*fallo));
					else
						proyectil.targetX=(float)(proyectil.targetX-(Math.random()*fallo));
					
					if(Math.random()>0.5)
						proyectil.targetY=(float)(proyectil.targetY+(Math.random()*fallo));
					else
						proyectil.targetY=(float)(proyectil.targetY-(Math.random()*fallo));
					
					if(!(Math.random()>0.5))
						proyectil.targetZ=(float)(proyectil.targetZ-((Math.random()*fallo)/5));
					
					if(proyectil.targetZ<=-0.5f)
					{
						proyectil.targetZ=-0.49f;
					}
					
					// Facing is recomputed toward the strayed point, and the bullet sprite chosen
					// below follows this facing.
					attacker.setLookingAt(GameCharacter.getLookAt(proyectil.targetX - proyectil.x, proyectil.targetY - proyectil.y));
					
					attackMissed=true;
					Log.i("Controller","Fallo ["+probTirado+"][prob. "+hitChance(attacker, targetX, targetY, Math.round(targetZ))+"] en ["+proyectil.targetX+"]["+proyectil.targetY+"]["+proyectil.targetZ+"]");
				}
				
				// A ranged shot is placed on the grid and moves 0.2 tiles per frame. totalFrames
				// stays 0 because attackAnimation ends a ranged shot on a hit, the range limit, a
				// floor or an obstacle, not on a frame count.
				if(attacker.attackDistance>1)
				{
					// Bullet sprite by facing direction
					if(attacker.getLookingAt()==GameCharacter.LOOKING_DOWN)
						proyectil.textureData=UtilTextures.bulletDown;
					
					if(attacker.getLookingAt()==GameCharacter.LOOKING_DOWN_LEFT)
						proyectil.textureData=UtilTextures.bulletDownLeft;
					
					if(attacker.getLookingAt()==GameCharacter.LOOKING_LEFT)
						proyectil.textureData=UtilTextures.bulletLeft;
					
					if(attacker.getLookingAt()==GameCharacter.LOOKING_UP_LEFT)
						proyectil.textureData=UtilTextures.bulletUpLeft;
					
					if(attacker.getLookingAt()==GameCharacter.LOOKING_UP)
						proyectil.textureData=UtilTextures.bulletUp;
					
					if(attacker.getLookingAt()==GameCharacter.LOOKING_UP_RIGHT)
						proyectil.textureData=UtilTextures.bulletUpRight;
					
					if(attacker.getLookingAt()==GameCharacter.LOOKING_RIGHT)
						proyectil.textureData=UtilTextures.bulletRight;
					
					if(attacker.getLookingAt()==GameCharacter.LOOKING_DOWN_RIGHT)
						proyectil.textureData=UtilTextures.bulletDownRight;
					
					mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()].objects.add(proyectil);
					proyectil.setCurrentTile(mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()]
							,Math.round(proyectil.x)-world.getOffsetX(),Math.round(proyectil.y)-world.getOffsetY());
					
					float distancia=(float)Math.hypot(proyectil.x-proyectil.targetX, proyectil.y-proyectil.targetY);
					
					vector_aux.x=proyectil.targetX-proyectil.x;
					vector_aux.y=proyectil.targetY-proyectil.y;
					vector_aux.nor();
					vector_aux.mul(0.2f);
					
					proyectil.velX=vector_aux.x;
					proyectil.velY=vector_aux.y;
					proyectil.totalFrames=0;
					proyectil.currentFrame=0;
					int frames=Math.round(distancia/vector_aux.len());
					
					if(frames>0)
						proyectil.velZ=((proyectil.targetZ-proyectil.z)/frames);
					
					Log.i("Controller","Velocidad de proyectil ["+proyectil.velX+"]["+proyectil.velY+"]["+proyectil.velZ+"]");
					
					// Only non-enemy attackers spend a bullet, matching the ammunition check,
					// which is made only in the player's attack flow.
					if(!attacker.enemy && attacker.getSelectedWeapon()!=null && attacker.getSelectedWeapon().needAmmo)
					{
						attacker.removeOneBullet();
					}
				}
				else
				{
					// A missed melee blow clears attacked, so finishAttack reports a miss. On a
					// hit, attacked keeps the value set by attack(attacker, attacked) or by the
					// tile lookup above.
					if(attackMissed)
					{
						attacked=null;
					}
				}
			}
			
			if(GameConfiguration.soundOn && weaponAttack!=null && weaponAttack.soundAttack!=null)
			{
				GameConfiguration.sounds.get(weaponAttack.soundAttack).play(1);
			}
		}
	}
	
	/**
	 * Attacks a character by aiming at its position. For melee, the victim is fixed in advance;
	 * ranged and grenade attacks find their victim in flight. A victim on the second stretch of
	 * stairs below the attacker is aimed at one level higher.
	 */
	public void attack(GameCharacter attacker,GameCharacter attacked)
	{
		if(attacked.getCurrentTile()!=null)
			proyectil.targetZ=proyectil.targetZ+((attacked.getCurrentTile().alturaTileUnder+attacked.getCurrentTile().getAlturaPiso(attacked.getX()-((int)attacked.getX()), attacked.getY()-((int)attacked.getY())))/(float)GameConfiguration.WALL_REAL_HEIGHT);
		
		if(attacker.attackDistance==1)
		{
			this.attacked=attacked;
		}
		
		int modZ=0;
		
		if(attacked.getCurrentTile()!=null && attacked.getCurrentTile().tileContent!=null)
		{
			if(attacked.getCurrentTile().tileContent.isSecondStrechtStairs() && attacked.getLevel()<attacker.getLevel())
			{
				modZ=1;
			}
		}
		attack(attacker,attacked.getX(),attacked.getY(),(attacked.getLevel()+modZ));
	}

    /**
     * Advances the attack in progress by one frame. Each branch calls finishAttack once the attack
     * resolves, and any exception raised while walking the grid counts as a miss with no victim.
     */
    private void attackAnimation() {
        try {
        boolean isGrenade=false;
        if(weaponAttack!=null && weaponAttack.grenade)
        	isGrenade=true;
        
        // The grenade moves a fixed 0.1 tiles toward its target each frame, with the camera and
        // the selected level following it.
        if (isGrenade) {
            // Lanzamiento desde un punto a otro
            mapa.setLevelSelected(Math.round(this.proyectil.z));
            this.battlePanel.centerInTile(this.proyectil.x, this.proyectil.y, this.proyectil.z);
            
            float distancia = (float) Math.hypot(this.proyectil.x - this.proyectil.targetX, this.proyectil.y - this.proyectil.targetY);
            
            vector_aux.x = this.proyectil.targetX - this.proyectil.x;
            vector_aux.y = this.proyectil.targetY - this.proyectil.y;
            vector_aux.nor().mul(0.1f);
            
            // Step (Only refresh ...)
            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.remove(this.proyectil);
            this.proyectil.x += vector_aux.x;
            this.proyectil.y += vector_aux.y;
            
            // Leaving the grid on any axis ends the throw as a miss with no victim.
            if (Math.round(this.proyectil.x) - this.world.getOffsetX() >= this.mapa.getLevelTiles().length
                    || Math.round(this.proyectil.x) - this.world.getOffsetX() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.y) - this.world.getOffsetY() >= this.mapa.getLevelTiles()[0].length
                    || Math.round(this.proyectil.y) - this.world.getOffsetY() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }
            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.add(this.proyectil);
            this.proyectil.setCurrentTile(
                    this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()],
                    Math.round(this.proyectil.x) - this.world.getOffsetX(), Math.round(this.proyectil.y) - this.world.getOffsetY());

            // Obstaculos (si para la trayectoria horizontal)
            boolean verATraves = false;
            // A tile whose content texture is taller than TILE_HEIGHT_VISION, and that is neither
            // stairs nor an open door, stops the grenade. The grenade is stepped back and its
            // target reset to where it now stands, so it lands there.
            if (this.proyectil.getCurrentTile() != null && this.proyectil.getCurrentTile().tileContent != null) {
                if (this.proyectil.getCurrentTile().tileContent.getTexture() != null
                        && this.proyectil.getCurrentTile().tileContent
                        .getTexture().textureRegion.height <= GameConfiguration.TILE_HEIGHT_VISION) {
                    verATraves = true;
                }
                if(!verATraves && !this.proyectil.getCurrentTile().tileContent.hasStairs() && (!this.proyectil.getCurrentTile().tileContent.isDoor() || !this.proyectil.getCurrentTile().tileContent.isOpenDoor())){
                    // Choca contra un obstaculo al no estar en escaleras ni muy bajo
                    this.proyectil.x -= vector_aux.x;
                    this.proyectil.y -= vector_aux.y;
                    this.proyectil.targetX = this.proyectil.x;
                    this.proyectil.targetY = this.proyectil.y;
                    this.proyectil.targetZ = this.proyectil.z;
                }
            }
            
            
            // z closes a share of its remaining gap each frame, the share being one over the
            // number of 0.1 steps still left to the target, so z arrives together with x and y.
            int num_frames = Math.round(distancia / vector_aux.len());
            if(num_frames>0) {
                this.proyectil.z += (this.proyectil.targetZ - this.proyectil.z)/num_frames;
            }
            // The explosion tile is the rounded position at the moment currentFrame reaches
            // totalFrames.
            if (this.proyectil.currentFrame >= this.proyectil.totalFrames) {
                this.explosionX = Math.round(this.proyectil.x);
                this.explosionY = Math.round(this.proyectil.y);
                this.explosionZ = Math.round(this.proyectil.z);
                finishAttack();
            }
        } else if (this.attacker.attackDistance > 1) {

            // Lanzamiento recto
            mapa.setLevelSelected(Math.round(this.proyectil.z));
            this.battlePanel.centerInTile(this.proyectil.x, this.proyectil.y, this.proyectil.z);

            // A ranged shot moves by its fixed velocity each frame. It ends on leaving the grid,
            // going past attackDistance from the attacker, crossing a floor between levels,
            // meeting a living character other than the attacker, or entering a solid tile.
            float prevZ = this.proyectil.z;

            // Step (Only refresh ...)
            if(this.proyectil.currentTile!=null)
        		this.proyectil.currentTile.objects.remove(this.proyectil);
            // The z bound is tested before the old tile is indexed, since a z outside the grid
            // would make that lookup fail.
            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length) {
                // Salir del mapa en Z
                this.attackMissed = true;
                finishAttack();
                return;
            }
            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.remove(this.proyectil);
            this.proyectil.x += this.proyectil.velX;
            this.proyectil.y += this.proyectil.velY;
            this.proyectil.z += this.proyectil.velZ;
            
            if (Math.round(this.proyectil.x) - this.world.getOffsetX() >= this.mapa.getLevelTiles().length
                    || Math.round(this.proyectil.x) - this.world.getOffsetX() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.y) - this.world.getOffsetY() >= this.mapa.getLevelTiles()[0].length
                    || Math.round(this.proyectil.y) - this.world.getOffsetY() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }
            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.add(this.proyectil);
            this.proyectil.setCurrentTile(
                    this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()],
                    Math.round(this.proyectil.x) - this.world.getOffsetX(), Math.round(this.proyectil.y) - this.world.getOffsetY());

            // Range is measured from the attacker on x and y only, so climbing levels does not use
            // up range.
            float distancia = (float) Math.hypot(
                    (this.proyectil.x) - this.attacker.getX(), (this.proyectil.y) - this.attacker.getY());
            if (distancia > this.attacker.attackDistance) {
                // Límite de distancia completada
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            // Tile superior 
            if (Math.round(prevZ) != Math.round(this.proyectil.z)) {
                // When the shot changes level, rising into a tile that has a floor, or sinking out
                // of a tile that has a floor, counts as hitting that floor.
                TileMap tilePrev = this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                        .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(prevZ) - this.world.getOffsetZ()];
                TileMap tileNew = this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                        .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z) - this.world.getOffsetZ()];
                
                if (this.proyectil.z > prevZ) {
                    if (tileNew.floor != null) {
                        this.attackMissed = true;
                        this.attacked = null;
                        finishAttack();
                        return;
                    }
                } else {
                    // Descendiendo
                    if (tilePrev.floor != null) {
                        this.attackMissed = true;
                        this.attacked = null;
                        finishAttack();
                        return;
                    }
                }
            }

            // The tile the shot now occupies is searched for a living character other than the
            // attacker. The first one found becomes the victim, whichever side it is on.
            int i;
            // Personajes alcanzados en el tile
            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.size() > 0) {
                for (i = 0; i < this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].objects.size(); i++) {
                    if (!this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()].objects.get(i).equals(this.attacker)
                            && this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()].objects.get(i) instanceof GameCharacter
                            && ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()].objects.get(i)).health > 0) {
                        // Alcanza un personaje
                        this.attacked = ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                                - this.world.getOffsetX()][Math.round(this.proyectil.y)
                                - this.world.getOffsetY()][Math.round(this.proyectil.z)
                                - this.world.getOffsetZ()].objects.get(i));
                        finishAttack();
                        return;
                    }
                }
            }

            // Tile inferior en escalera (si la hay no estamos en suelo) 
            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].floor == null
                    && Math.round(this.proyectil.z) - this.world.getOffsetZ() - 1 >= 0
                    && this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y) - this.world.getOffsetY()][Math
                                    .round(this.proyectil.z) - this.world.getOffsetZ() - 1].tileContent != null
                    && this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].tileContent.isSecondStrechtStairs()) {
                // When the shot's tile has no floor, a character on second-stretch stairs one
                // level below also counts as struck. This matches the way attack and tilesAdjacent
                // treat that stretch as one level up.
                for (i = 0; i < this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ() - 1].objects.size(); i++) {
                    if (!this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].objects.get(i).equals(this.attacker)
                            && this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].objects.get(i) instanceof GameCharacter
                            && ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].objects.get(i)).health > 0) {
                        // Alcanza un personaje (inferior escalera)
                        this.attacked = ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                                - this.world.getOffsetX()][Math.round(this.proyectil.y)
                                - this.world.getOffsetY()][Math.round(this.proyectil.z)
                                - this.world.getOffsetZ() - 1].objects.get(i));
                        finishAttack();
                        return;
                    }
                }
            }

            // Obstaculos (si para la trayectoria horizontal)
            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].tileContent != null) {
                // Tall content that is neither stairs nor an open door stops the shot as a miss.
                // No return follows, but finishAttack has already changed status, so tick does not
                // call this method again for this shot.
                boolean verATraves = false;
                if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                        .round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent
                        .getTexture() != null
                        && this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent
                        .getTexture().textureRegion.height <= GameConfiguration.TILE_HEIGHT_VISION) {
                    verATraves = true;
                }
                if (!verATraves && !this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent.hasStairs()) {
                	if(!this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent.isOpenDoor()){
                	
                    // Choca contra un obstaculo al no estar en escaleras ni muy bajo
                    this.attackMissed = true;
                    this.attacked = null;
                    finishAttack();
                	}
                }
            }
        } else {
            // Golpe cuerpo a cuerpo
            if (Math.round(this.proyectil.targetX) - this.world.getOffsetX() >= this.mapa.getLevelTiles().length
                    || Math.round(this.proyectil.targetX) - this.world.getOffsetX() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.targetY) - this.world.getOffsetY() >= this.mapa.getLevelTiles()[0].length
                    || Math.round(this.proyectil.targetY) - this.world.getOffsetY() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.targetZ) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length
                    || Math.round(this.proyectil.targetZ) - this.world.getOffsetZ() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            // Melee resolves in a single frame. The target tile is searched for a living character
            // other than the attacker, and the first one found is hit.
            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX) - this.world.getOffsetX()][Math
                    .round(this.proyectil.targetY) - this.world.getOffsetY()][Math
                            .round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.size() > 0) {
                for (int i = 0; i < this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                        - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                        - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                        - this.world.getOffsetZ()].objects.size(); i++) {
                    if (!this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                            - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                            - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.get(i).equals(this.attacker)
                            && this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                            - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                            - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.get(i) instanceof GameCharacter
                            && ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                            - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                            - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.get(i)).health > 0) {
                        // Alcanza un personaje
                        this.attacked = ((GameCharacter) this.mapa.getLevelTiles()[Math
                                .round(this.proyectil.targetX)
                                - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                                - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                                - this.world.getOffsetZ()].objects.get(i));
                        this.attackMissed = false;
                        finishAttack();
                        return;
                    }
                }
            }
            finishAttack();
        }
        } catch (Exception e) {
            // Reset de ataque (Salirse del mapa ...)
            attackMissed = true;
            attacked = null;
            finishAttack();
        }
    }

    
    

    /**
     * Finished the attack calculating the result, damage receipt, starting
     * animations and effects.
     */
    public void finishAttack() {
        boolean isGrenade = false;
        // attacking stays true while the result shows; the timer in tick clears it when the delay
        // ends.
        attacker.attacking = true;
        // The projectile is removed from every tile, then from its recorded tile, then from the
        // tile its coordinates round to, so no stray copy remains on the grid.
        removeProjectiles();
        if(proyectil!=null && proyectil.currentTile!=null)
    		proyectil.currentTile.objects.remove(proyectil);
        try {
            // Delete the projectile from the current tile
            this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                    - this.world.getOffsetX()][Math.round(this.proyectil.y)
                    - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.remove(this.proyectil);
        } catch (Exception e) {
        	Log.e("FinishAttack", "Error quitando proyectil", e);
        }
        // A weapon's damage replaces the character's own attack value; the two are not added
        // together.
        int damage = this.attacker.attack;
        Log.i("AttackFinish", "Damage character: "+damage);

        if (weaponAttack != null) {
            // Weapon Attack
            damage = this.weaponAttack.damage;
            Log.i("AttackFinish", "Damage weapon: "+damage);
            isGrenade = this.weaponAttack.grenade;
            if (weaponAttack.soundFinishAttack != null && GameConfiguration.soundOn) {
                GameConfiguration.sounds.get(weaponAttack.soundFinishAttack).play(1.0f);
            }
        }
        
        // Every living character within one level of the explosion and at most 5 tiles away on x
        // and y takes damage / distance, with distances under 1 counted as 1. Damage 30 gives 30
        // at the centre and 10 at 3 tiles. No side is excluded, so the attacker and allies are
        // caught too.
        if (isGrenade) {
        	
        	this.attackResult=0;
	            // Explosion !!!
            for (int i = 0; i < this.playableCharacters.size(); i++) {
                GameCharacter ch = playableCharacters.get(i);
                if (ch.health <= 0) continue;
                if (ch.getLevel() > this.explosionZ + 1
                    || ch.getLevel() < this.explosionZ - 1 ) continue;
            	
            	double distancia = Math.hypot((ch.getX()) - this.explosionX, (ch.getY()) - this.explosionY);
                if(distancia<1)
                	distancia=1;
                if(distancia>5)
                	continue;
                
                // A character is left unhurt when obstaclesBetween reports something between it
                // and the explosion. The explosion and the character are both given in tile-array
                // coordinates.
                if( obstaclesBetween(this.explosionX - this.world.getOffsetX(),
                                        this.explosionY - this.world.getOffsetY(),
                                        this.explosionZ - this.world.getOffsetZ(),
                                        ((ch.getX()) - this.world.getOffsetX()),
                                        (ch.getY()) - this.world.getOffsetY(),
                                        ch.getLevel() - this.world.getOffsetZ()) )
                        continue;


            	// Each share is subtracted with compound assignment, and attackResult sums the
            	// same shares. For example, 30 at distance 2.5 gives 12.
            	ch.health -= (damage / distancia);
            	this.attackResult+=(damage/distancia);
            	if(ch.health<=0) { 
            		this.killedCharacter(ch);
            	}
        		// hit picks one of two hit animations at random; tick resets it to 0 when the
        		// result delay ends.
        		if(Math.random()<0.5f) {
					ch.hit=1;
				} else {
					ch.hit=2;
				}
        		
            }
            
	            
           	this.addNotification((-this.attackResult)+MESSAGE_HP, 0.8f);
        	changeStatus(STATUS_ATTACK_FINISH); // show attack result
        	this.timing = 0f;
        	
        } else if (this.attacked != null) {

            // Damage is random between half and the full damage, and is halved again when the roll
            // missed but a character was still struck. Damage 20 gives 10 up to just under 20, or
            // 5 up to just under 10.
            double i_aleatorio = Math.random() * (damage / 2);

            // Attack success
            double hitDamage = damage / 2.0f + (float) i_aleatorio;
            if (this.attackMissed) {
                // Reducir el daño si no ha impactado directamente en el punto de impacto
            	hitDamage = hitDamage / 2;
            }

            this.attacked.health -= hitDamage;
            if (this.attacked.health <= 0) {
                // Les matamos 
            	this.killedCharacter(this.attacked);
            }
            // The shown result is the damage truncated to a whole number.
            this.attackResult = (int) hitDamage;
			if(Math.random()<0.5f) {
				this.attacked.hit=1;
			} else {
				this.attacked.hit=2;
			}
			this.addNotification((-this.attackResult)+MESSAGE_HP, 0.8f);
			if(weaponAttack==null && GameConfiguration.soundOn && GameConfiguration.soundHit!=null) {
                GameConfiguration.sounds.get(GameConfiguration.soundHit).play(1.0f);
			}

            changeStatus(STATUS_ATTACK_FINISH); // show attack result
            this.timing = 0f;
            
        } else {
            this.attackResult = 0;
            if (this.attacker.attackDistance == 1) {
                // Miss message
                this.addNotification(GameController.MESSAGE_MISS, 0.8f);
                changeStatus(STATUS_ATTACK_FINISH); // show attack result
                this.timing = 0f;
            } else {
                this.addNotification(GameController.MESSAGE_MISS, 0.8f);
                changeStatus(STATUS_ATTACK_FINISH); // show attack result
            }
        }
        
        // The projectile object is kept and reused. It is detached from its tile, loses its
        // texture, and is parked at -1 on every axis. attacked is cleared too, so the next attack
        // starts with no target of its own.
        if(proyectil.getCurrentTile()!=null) {
        	proyectil.getCurrentTile().objects.remove(proyectil);
    		proyectil.currentTile=null;
        }
        proyectil.textureData = null;
        proyectil.x=-1;
        proyectil.y=-1;
        proyectil.z=-1;
        attacked = null;
        
    }

	/**
	 * The kill is credited to the attacker field. Only the death of an enemy counts: the
	 * attacker's deaths rises, and a non-enemy attacker levels up when isLevelUp accepts the new
	 * count. Enemy attackers also gain deaths but never level up.
	 */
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

	/**
	 * Levels up only on an exact match, so each threshold fires once as the count passes through
	 * it. With the default table, kill 5 levels up and kill 6 does not.
	 */
	private boolean isLevelUp(int deaths) {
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

		// The line is sampled in ten equal steps, all on level zf, until a sample is at least as
		// far from the origin as the end point. An empty tile, stairs or an open door let the line
		// pass, and any other content blocks it. A line of zero length checks nothing.
		int subdivisions = 10;
		float deltaX = (xf - xo) / subdivisions;
		float deltaY = (yf - yo) / subdivisions;
		float evalX = xo;
		float evalY = yo;

		double distTemp;
		double maxDist = Math.hypot(xo - xf, yo - yf);
		double checking = Math.hypot(xo - evalX, yo - evalY);

		while (checking < maxDist) {

			evalX += deltaX;
			evalY += deltaY;

			distTemp = Math.hypot(xo - evalX, yo - evalY);

			try {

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

		// On victory, each enemy is taken off its tile, out of world.enemys and out of the list.
		// Fallen party members return with 1 health on their recorded tile. Every remaining
		// character then reloads its _any animations and gets full movement.
		if (quedan_buenos && (!quedan_malos)) {

			changeStatus(STATUS_FINISH_BATTLE);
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
					playableCharacters.remove(i);
					i--;
				} else { // Cure fighters
					if (playableCharacters.get(i).health <= 0) {


						// Resurrection
						playableCharacters.get(i).health = 1;
						try {
							mapa.getLevelTiles()[playableCharacters.get(i).getCurrentTileX() - world.getOffsetX()][playableCharacters.get(i).getCurrentTileY() - world.getOffsetY()][playableCharacters.get(i).getLevel()-world.getOffsetZ()].objects.add(playableCharacters.get(i));
							playableCharacters.get(i).setCurrentTile(mapa.getLevelTiles()[playableCharacters.get(i).getCurrentTileX() - world.getOffsetX()][playableCharacters.get(i).getCurrentTileY() - world.getOffsetY()][playableCharacters.get(i).getLevel() - world.getOffsetZ()], playableCharacters.get(i).getCurrentTileX(), playableCharacters.get(i).getCurrentTileY());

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

		// Game over applies whether or not enemies remain, so when both sides are empty the result
		// is game over.
		if (!quedan_buenos) {

			changeStatus(STATUS_GAME_OVER);

		}

	}
	
	public void centerInCharacter(GameCharacter character) {
		battlePanel.centerInCharacter(character);
	}

	/**
	 * The per-frame update. It pauses entirely while loadingMap is set. Regeneration uses the
	 * unclamped frame time; seconds is then capped at 0.03 so that a long frame cannot move
	 * characters too far. The status blocks follow in a fixed order, each testing status again,
	 * and any exception in them is logged and ends the frame.
	 */
	public void tick(float seconds) {
		
		if (loadingMap)
			return;
		
		//Actualizamos contadores de tiempo
		if (status==STATUS_FREE_WORLD) {
			
			timeFreeWorld += seconds;
			
			if (!recoverHealth) {
				// Healing fires whenever the whole-second count is a multiple of
				// TIME_RECOVER_HEALTH. With 10, that is during seconds 0, 10, 20 and so on, each
				// time adding 1 health up to the maximum.
				if (((int)timeFreeWorld) % GameConfiguration.TIME_RECOVER_HEALTH==0) {
					recoverHealth = true;
					Log.d("Controller","Recovering health");
					for (int i=0;i<playableCharacters.size();i++) {
						playableCharacters.get(i).health += 1;
						if (playableCharacters.get(i).health>playableCharacters.get(i).getMaxHealth()) {
							playableCharacters.get(i).health = playableCharacters.get(i).getMaxHealth();
						}
					}
				}
			} else {
				if (((int)timeFreeWorld) % GameConfiguration.TIME_RECOVER_HEALTH!=0) {
					recoverHealth = false;
				}				
			}
		}
		
		// The unclamped frame time is published before the clamp.
		GameConfiguration.timeCurrentFrame = seconds;
		
		if (seconds>0.03f)
			seconds = 0.03f;	
		
		timing+=seconds;		
		
		// A character with z above 0 is falling. z drops by 4 per tick whatever the frame time,
		// and on landing checkFall decides whether the fall continues to the level below.
		for (i=0;i<this.playableCharacters.size();i++) {
			if (playableCharacters.get(i).z > 0 ) {
				playableCharacters.get(i).z -= 4.0f;
				if (playableCharacters.get(i).z<=0) {
					playableCharacters.get(i).z = 0;
					checkFall(playableCharacters.get(i));
				}
			}
		}
		
		try {
			if (status==STATUS_FREE_WORLD) {
				if (playableCharacters!=null) {
					for (i=0;i<playableCharacters.size();i++) {
						character = playableCharacters.get(i);
						
						//Movimiento del personaje
						if (!(character.z>0) && character.isMoving()) {
							synchronized (world) {
								moveCharacter(seconds);
							}
						}
						
						// Only the current character drives vision, facing detection, camera
						// centring and the travel prompt.
						if (getCurrentCharacter().equals(character)) {
							mapa.calculeVision(character, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ());
							lookingAtNpc = lookingAt(character);
							battlePanel.centerInCharacter(character);
							
							//Comprobamos si estamos en un punto de viaje
							TravelMap travelTo = world.checkTravel((int)character.x, (int)character.y, character.level);
							if (travelTo!=null) {
								if (travelTo.equals(this.travelTo)) {
									if (!travelCancelled) {
										setIdioma();
										questionTravel[1] = LanguageProperties.getValue(travelTo.nameDestination);
										showQuestion("yes_no", questionTravel, actionTravel, cancelTravel, status);
										this.travelTo = travelTo;
									}
								} else {
									questionTravel[1] = LanguageProperties.getValue(travelTo.nameDestination);
									setIdioma();
									showQuestion("yes_no", questionTravel, actionTravel, cancelTravel, status);
									this.travelTo = travelTo;
									travelCancelled = false;
								}
							} else {
								this.travelTo = null;
								travelCancelled = false;
							}
						}
						
						//El seguidor va detrás del personaje
						if (character.getFollower()!=null) {
							// Follower behaviour depends on distance. Within 1.5 the follower
							// stops. Under 4 on the same level it steps straight toward its
							// leader. Beyond 25 it is moved onto the leader's tile. Otherwise it
							// follows a path from the worker thread, also recomputed at random
							// about once every 500 frames.
							double distancia = Utils.hypot(character.getX()-character.getFollower().getX(), character.getY()-character.getFollower().getY());
							if (distancia>1.5) {
								if (distancia<4 && character.getLevel()==character.getFollower().getLevel()) {
									float velX = character.getX()-character.getFollower().getX();
									float velY = character.getY()-character.getFollower().getY();
									character.getFollower().path.calculated = false;
									int lookAt = GameCharacter.getLookAt(velX, velY);
									character.getFollower().move(lookAt, 10*velX, 10*velY);
								} else if (distancia>25) {
									//Demasiado lejos: lo llevamos junto al personaje
									character.getFollower().getCurrentTile().objects.remove(character.getFollower());
									character.getFollower().setCurrentTile(character.getCurrentTile(), character.getCurrentTileX(), character.getCurrentTileY());
									character.getFollower().getCurrentTile().objects.add(character.getFollower());
									character.getFollower().x = character.x;
									character.getFollower().y = character.y;
									character.getFollower().level = character.getLevel();
								} else {
									// setCalculePathFollower ignores a request while another is
									// pending. Until the worker fills the path, this branch does
									// not move the follower.
									if (!character.getFollower().path.calculated || Math.random()>0.998) {
										operations.setCalculePathFollower(character);
									}
									if (character.getFollower().path.calculated) {
										Path.Nodo n = character.getFollower().path.getNodoActual();
										if (n!=null) {
											// Nodes already reached are skipped, at most two per
											// frame. nodoActual counts down toward the end of the
											// path, and a value below 1 ends it.
											if (Utils.round(n.x)==character.getFollower().getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==character.getFollower().getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==character.getFollower().getLevel()-world.getOffsetZ()) {
												character.getFollower().path.nodoActual--;
												n = n.anterior;
												if (character.getFollower().path.nodoActual<1) {
													n = null;
												} else if (Utils.round(n.x)==character.getFollower().getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==character.getFollower().getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==character.getFollower().getLevel()-world.getOffsetZ()) {
													character.getFollower().path.nodoActual--;
													n = n.anterior;
													if (character.getFollower().path.nodoActual<1) {
														n = null;
													}
												}
											}
											if (n!=null) {
												// Node coordinates are grid indices, so the
												// follower's world position is shifted by the
												// offsets before the direction is taken. The
												// direction is scaled to length 25 before move.
												float velX = n.x - (character.getFollower().getX()-world.getOffsetX());
												float velY = n.y - (character.getFollower().getY()-world.getOffsetY());
												int lookAt = GameCharacter.getLookAt(velX, velY);
												vector_aux.x = velX;
												vector_aux.y = velY;
												vector_aux.nor().mul(25);
												velX = vector_aux.x;
												velY = vector_aux.y;
												character.getFollower().move(lookAt, velX, velY);
												
												//Si están las puertas cerradas, las abrimos
												if (mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent!=null && 
													!mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isOpenDoor() &&
													mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isDoor()) {
													mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.openDoor();
												}
												
												if (Utils.round(n.x)==character.getFollower().getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==character.getFollower().getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==character.getFollower().getLevel()-world.getOffsetZ()) {
													character.getFollower().path.nodoActual--;
												}
											} else {
												character.getFollower().path.calculated = false;
											}
										}
									}
								}
							} else {
								character.getFollower().path.calculated = false;
								character.getFollower().setMoving(false);
							}
						}
					}
				}
				
				//Movimiento de los npcs
				for (int i=0;i<world.npcs.size();i++) {
					// An NPC walks toward path.path, a single target node. It stops within 0.15
					// tiles of it, or when moveCharacter leaves it where it was. An idle NPC
					// begins a stroll with a 0.5% chance per frame, if mapa.puedoAndar allows the
					// step.
					if (world.npcs.get(i).character!=null) {
						GameCharacter npc = world.npcs.get(i).character;
						if (npc.isMoving()) {
							if (Utils.hypot(npc.x-npc.path.path.x, npc.y-npc.path.path.y)<0.15) {
								npc.setMoving(false);
							} else {
								float velX = npc.path.path.x - npc.getX();
								float velY = npc.path.path.y - npc.getY();
								int lookAt = GameCharacter.getLookAt(velX, velY);
								vector_aux.x = velX;
								vector_aux.y = velY;
								vector_aux = vector_aux.nor().mul(3);
								npc.move(lookAt, vector_aux.x, vector_aux.y);
								character = npc;
								float auxX = character.getX();
								float auxY = character.getY();
								synchronized (world) {
									moveCharacter(seconds);
								}
								//Si no ha podido avanzar, lo paramos
								if (auxX==character.getX() && auxY==character.getY()) {
									npc.setMoving(false);
								}
							}
						} else if (Math.random()>0.995) {
							//Paseo aleatorio alrededor de su posición inicial
							int desplX = (int)Math.round(Math.random()*2-1);
							int desplY = (int)Math.round(Math.random()*2-1);
							int newX = npc.startX + desplX;
							int newY = npc.startY + desplY;
							if (mapa.puedoAndar(npc.x-world.getOffsetX(), npc.y-world.getOffsetY(), npc.getLevel()-world.getOffsetZ(), newX-world.getOffsetX(), newY-world.getOffsetY(), null, false)) {
								float velX = newX - npc.getX();
								float velY = newY - npc.getY();
								int lookAt = GameCharacter.getLookAt(velX, velY);
								Log.i("GameController", "Movemos NPC a [" + velX + "," + velY + "]");
								vector_aux.x = velX;
								vector_aux.y = velY;
								vector_aux = vector_aux.nor().mul(3);
								npc.move(lookAt, vector_aux.x, vector_aux.y);
								npc.path.path = npc.path.new Nodo();
								npc.path.path.x = newX;
								npc.path.path.y = newY;
							}
						}
					}
				}
			}   
			
			// Pans the camera to the current character, aiming one level higher on the second
			// stretch of stairs. A hidden enemy under HIDE_ENEMIES_SIMULATION gets no pan, and the
			// battle resumes at once.
			if (status == STATUS_TRAVELLING_TO_CURRENT_CHARACTER) {
				
				int level = currentCharacter.getLevel();
				if (currentCharacter.getCurrentTile().tileContent!=null && currentCharacter.getCurrentTile().tileContent.isSecondStrechtStairs()) {
					level++;
				}				
				
				boolean moviendo = false;
				boolean ejecuto = true;
				//Los enemigos ocultos no se enseñan
				if (currentCharacter.enemy && currentCharacter.getCurrentTile()!=null && !currentCharacter.getCurrentTile().isVisibleByFriends() && GameConfiguration.HIDE_ENEMIES_SIMULATION) {
					ejecuto = false;
				}
				if (ejecuto) {
					moviendo = battlePanel.travelling(currentCharacter.getCurrentTileX()-world.getOffsetX(), currentCharacter.getCurrentTileY()-world.getOffsetY(), level-world.getOffsetZ());
				}
				if (!moviendo) {
					changeStatus(STATUS_BATTLE);
				}				
			}
				
			// The end-of-battle check runs before the turn logic, and when it changes status the
			// turn block below is skipped.
			if (status == STATUS_BATTLE) {								
				 
				checkFinishBattle();
			}       
			
			// Enemy turns hand over to STATUS_ENEMY_MOVING. Player characters move while movement
			// remains, paying the distance they actually travel, with movement floored at 0.
			if (status == STATUS_BATTLE) {
				character = currentCharacter;
				if (character.enemy) {
					changeStatus(STATUS_ENEMY_MOVING);
				} else {
					//Movimiento del personaje
					if (character.isMoving()) {
						synchronized (world) {
							if (character.movement>0) {
								float movement = moveCharacter(seconds);
								battlePanel.centerInCharacter(character);
								character.movement -= movement;
								if (character.movement<0) {
									character.movement = 0;
								}
							}
						}
					}
					lookingAtNpc = lookingAt(character);
				}
			}
			
			// Each frame the AI runs before the move, so it can retarget or attack. A step shorter
			// than a quarter of the expected speed * delta * seconds counts as stuck and ends the
			// turn. With speed 8, delta 0.2 and seconds 0.03, the expected step is 0.048 tiles, so
			// anything under 0.012 ends it.
			if (status == STATUS_ENEMY_MOVING) {
				

				character = currentCharacter;
				boolean centrar = true;
				if (currentCharacter.enemy && 
						 currentCharacter.getCurrentTile()!=null && !currentCharacter.getCurrentTile().isVisibleByFriends() && GameConfiguration.HIDE_ENEMIES_SIMULATION) {
						centrar = false;
					
				}					
					executeIA();
						
						//Movimiento del personaje
					if (currentCharacter.isMoving()) {
						synchronized (world) {
							if (currentCharacter.movement>0) {
								double vel = Utils.hypot(currentCharacter.velX, currentCharacter.velY);
								float movement = moveCharacter(seconds);
								if (centrar)
									battlePanel.centerInCharacter(currentCharacter);
								currentCharacter.movement -= movement;
								//Vamos descontando los puntos de movimiento. El bucle termina cuando
								//ya no puede moverse más
								if (currentCharacter.movement<=0 || movement<seconds*vel*delta/4) {							
									currentCharacter.movement = 0;							
								}
							}
						}
					}
					
					
						
					if (currentCharacter.movement<=0) {
						currentCharacter.movement = 0;										
						currentCharacter.setMoving(false);
						nextEnemyCharacter();
					}
			}
			
			// A battle start pans to the first spotted enemy. When the pan ends, status becomes
			// STATUS_INIT_BATTLE and everyone stops; the battle proper starts after
			// messageAccepted adds the enemies.
			if (status==STATUS_ENEMY_SPOTTED_TRAVELLING) {
				
				int level = mapa.enemiesSpotted[0].getLevel();
				if (mapa.enemiesSpotted[0].getCurrentTile().tileContent!=null && mapa.enemiesSpotted[0].getCurrentTile().tileContent.isSecondStrechtStairs()) {
					level++;
				}				
				
				boolean moviendo = battlePanel.travelling(mapa.enemiesSpotted[0].getCurrentTileX()-world.getOffsetX(), mapa.enemiesSpotted[0].getCurrentTileY()-world.getOffsetY(), level-world.getOffsetZ());
				if (!moviendo) {
					changeStatus(STATUS_INIT_BATTLE);
					initBattle = false;
					initBattleCount = 0;
					for (int i=0;i<this.playableCharacters.size();i++) {
						this.playableCharacters.get(i).setMoving(false);
					}
				}				
			}
			
			// Pans to the targeted enemy, then lets the player confirm the attack or pick another
			// target.
			if (status == STATUS_TRAVELLING_TO_TARGET) {
				int level = mapa.enemiesSpotted[target].getLevel();
				if (mapa.enemiesSpotted[target].getCurrentTile().tileContent!=null && mapa.enemiesSpotted[target].getCurrentTile().tileContent.isSecondStrechtStairs()) {
					level++;
				}				
				
				boolean moviendo = battlePanel.travelling(mapa.enemiesSpotted[target].getCurrentTileX()-world.getOffsetX(), mapa.enemiesSpotted[target].getCurrentTileY()-world.getOffsetY(), level-world.getOffsetZ());
				if (!moviendo) {
					changeStatus(STATUS_SELECTING_TARGET);
				
				}
			}
			
			if (status == STATUS_ATTACKING_ANIMATION) {
				attackAnimation();
			}
			
			// After the delay, a grenade gets one extra delay: its explosion tile is cleared and
			// timing reset, so this block resumes only after another full delay. Then hit marks
			// and attack flags are cleared, the dead are removed with possible drops, and the same
			// character continues if alive, or the next one takes over.
			if (status == STATUS_ATTACK_FINISH && timing>ATTACK_FINISH_ANIMATION_TIME) {
				if (weaponAttack!=null && weaponAttack.grenade && explosionX!=-1 && explosionY!=-1 && explosionZ!=-1) {
					explosionX = -1;
					explosionY = -1;
					explosionZ = -1;
					timing = 0;
				}
				if (timing>ATTACK_FINISH_ANIMATION_TIME) {
					attacker.attacking = false;
					currentCharacter.attacking = false;
					explosionX = -1;
					explosionY = -1;
					explosionZ = -1;
					weaponAttack = null;
					for (int i=0;i<this.playableCharacters.size();i++) {
						playableCharacters.get(i).hit = 0;
						playableCharacters.get(i).attacking = false;
					}
					removeProjectiles();
					removeDeadCharacters();
					explosionX = -1;
					explosionY = -1;
					explosionZ = -1;
					weaponAttack = null;
					attacker.attacking = false;
					currentCharacter.attacking = false;
					// checkFinishBattle runs first, so victory or game over takes priority over
					// resuming the turn.
					if (currentCharacter.health>0) {
						checkFinishBattle();
						if (status == STATUS_ATTACK_FINISH) {
							changeStatus(STATUS_TRAVELLING_TO_CURRENT_CHARACTER);
						}
					} else {
						checkFinishBattle();
						if (status == STATUS_ATTACK_FINISH) {
							changeCharacter();
						}
					}
				}
			}
			
			if (status == STATUS_INIT_BATTLE && initBattle) {
				if (this.initBattleCount>2) {
		
					// status is STATUS_INIT_BATTLE here, so reloadCharacter loads weapon
					// animations for each party member who holds a weapon.
					for (int i=0;i<this.playableCharacters.size();i++) {
						if (playableCharacters.get(i).getSelectedWeapon()!=null)
							reloadCharacter(playableCharacters.get(i));							
					}			
		
					battlePanel.centerInCharacter(currentCharacter);	
					
					currentCharacter.movement = currentCharacter.getMaxMovement();
		       	
					startBattleBy = null;
					changeStatus(STATUS_BATTLE);

				} else
					initBattleCount++;
			}  		
			
			// Plays the cutscene one event at a time. Most events take a single frame, while
			// camera moves and walks keep the index until they finish. Only the event fetched at
			// the start of the frame is handled, so an increment never runs the next event in the
			// same frame.
			if (status == STATUS_CUTSCENE) {
				if (currentCutscene!=null) {
					if (currentCutscene.currentEvent<currentCutscene.events.size()) {
						CutsceneEvent ev = currentCutscene.events.get(currentCutscene.currentEvent);
						if (ev instanceof CenterInTileEvent) {
							CenterInTileEvent c = (CenterInTileEvent)ev;
							
							// Positions are a cell of mapa.getLevelTiles().length/3 tiles plus a
							// tile offset. With a 48-wide grid a cell spans 16 tiles, so x 1 and
							// px 5 give tile 21.
							boolean moviendo = battlePanel.travelling(c.x * (mapa.getLevelTiles().length/3) + c.px, c.y * (mapa.getLevelTiles().length/3) + c.py, c.pz - world.getOffsetZ());
							if (!moviendo) {
								currentCutscene.currentEvent++;
							}							
						}
						
						if (ev instanceof CreateDoorEvent) {
							CreateDoorEvent c = (CreateDoorEvent)ev;
							try {
								Log.i("Cutscene", "Creando puerta a [" + c.x + "][" + c.y + "][" + c.z + "]");
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.setDoor(true);
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.setWalkable(true);
								Log.i("Cutscene","Creando puerta a [" + mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.isDoor());
								
							} catch (Exception e) {
								Log.e("Cutscene","Error creando puerta");
							}
							currentCutscene.currentEvent++;
						}
						if (ev instanceof OpenDoorEvent) {
							OpenDoorEvent c = (OpenDoorEvent)ev;
							try {
								Log.i("Cutscene","Abriendo puerta a [" + c.x + "][" + c.y + "][" + c.z + "]");
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.openDoor();
								Log.i("Cutscene","Abriendo puerta a [" + mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.isOpenDoor());
							} catch (Exception e) {
								Log.e("Cutscene","Error abriendo puerta");
							}
							currentCutscene.currentEvent++;
						}
						if (ev instanceof CloseDoorEvent) {
							CloseDoorEvent c = (CloseDoorEvent)ev;
							try {
								Log.i("Cutscene","Cerrando puerta a [" + c.x + "][" + c.y + "][" + c.z + "]");
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.closeDoor();
								Log.i("Cutscene","Cerrando puerta a [" + mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.isOpenDoor());
							} catch (Exception e) {
								Log.e("Cutscene","Error cerrando puerta");
							}
							currentCutscene.currentEvent++;
						}						
						if (ev instanceof LookCharacterEvent) {
							LookCharacterEvent m = (LookCharacterEvent)ev;
							// The character is looked up by id among NPCs, then among enemies,
							// then in the party. An unknown id simply lets the event pass.
							GameCharacter gc = null;
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando npc [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									break;
								}
							}
							if (gc==null)
								for (int i=0;i<world.enemys.size();i++) {
									Log.i("Cutscene","Buscando npc [" + world.enemys.get(i).id + "]");
									if (m.id.equals(world.enemys.get(i).id)) {
										gc = world.enemys.get(i).character;
										break;
									}
								}	
							if (gc==null)
								for (int i=0;i<this.playableCharacters.size();i++) {
									if (m.id.equals(this.playableCharacters.get(i).id)) {
										gc = this.playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								gc.setLookingAt(m.look);
							}								
							currentCutscene.currentEvent++;
						}						
						if (ev instanceof EndGameEvent) {
							battlePanel.endGame();
							currentCutscene.currentEvent++;
						}						
						if (ev instanceof CenterInCharacterEvent) {
							CenterInCharacterEvent m = (CenterInCharacterEvent)ev;
							Log.i("Cutscene","Evento de centrar a [" + m.id + "]");
							GameCharacter gc = null;
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando npc [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									break;
								}
							}
							if (gc==null)
							for (int i=0;i<world.enemys.size();i++) {
								Log.i("Cutscene","Buscando npc [" + world.enemys.get(i).id + "]");
								if (m.id.equals(world.enemys.get(i).id)) {
									gc = world.enemys.get(i).character;
									break;
								}
							}									
							if (gc==null)
								for (int i=0;i<this.playableCharacters.size();i++) {
									if (m.id.equals(this.playableCharacters.get(i).id)) {
										gc = this.playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								boolean moviendo = battlePanel.travelling(gc.x, gc.y, gc.getLevel());
								if (!moviendo) {
									currentCutscene.currentEvent++;
								}
							} else {
								currentCutscene.currentEvent++;
							}
						}
						
						
						if (ev instanceof ConversationEvent) {
							ConversationEvent c = (ConversationEvent)ev;
							startConversation(c.conversationId);
							currentCutscene.currentEvent++;
						}
						
						if (ev instanceof CreateMissionEvent) {
							CreateMissionEvent c = (CreateMissionEvent)ev;
							newMission(c.missionId);
							currentCutscene.currentEvent++;
						}
						
						if (ev instanceof QuestionEvent) {
							QuestionEvent c = (QuestionEvent)ev;
							showQuestion(c.questionType, c.text, c.yesAnswer, c.noAnswer, STATUS_CUTSCENE);
							currentCutscene.currentEvent++;
						}
						
						// Removes the character from the NPC and enemy records and from every tile
						// on the grid, recycling its resources. The index steps back after each
						// removal so no object is skipped.
						if (ev instanceof RemoveCharacterEvent) {
							RemoveCharacterEvent r = (RemoveCharacterEvent)ev;
							world.removeNpc(r.id);
							world.removeEnemy(r.id);
							for (int i=0;i<mapa.getLevelTiles().length;i++) {
								for (int j=0;j<mapa.getLevelTiles()[i].length;j++) {
									for (int k=0;k<mapa.getLevelTiles()[i][j].length;k++) {
										// Quito personajes
										if (mapa.getLevelTiles()[i][j][k]!=null) {
											for (int ci=0;ci<mapa.getLevelTiles()[i][j][k].objects.size();ci++) {
												if (mapa.getLevelTiles()[i][j][k].objects.get(ci) instanceof GameCharacter) {
													GameCharacter gc =  (GameCharacter)mapa.getLevelTiles()[i][j][k].objects.get(ci);
													if (r.id.equals(gc.id)) {														
														gc.recycle();
														
														mapa.getLevelTiles()[i][j][k].objects.remove(ci);
														ci--;
													}
												}
											}
										}
									}
								}
							}							
							currentCutscene.currentEvent++;
						}
						
						
						// Cambiar personajes del grupo
						
						if (ev instanceof ChangeCharacterEvent) {
							// Swaps a party member's resource name, then reloads its animations
							// from the files for the new resource.
							ChangeCharacterEvent c = (ChangeCharacterEvent)ev;
							String id = c.id;
							String resource = c.resource;
							GameCharacter gc = null;
							for (int i=0;i<playableCharacters.size();i++) {
								if (id.equals(this.playableCharacters.get(i).id)) {
									gc = this.playableCharacters.get(i);
									break;
								}
							}
							if (gc!=null) {
								gc.resource = resource;
								reloadCharacter(gc);
							}
							currentCutscene.currentEvent++;
						}						
						
						
						
						// The record stores the position as cell and offset; with 16-tile cells,
						// 21 becomes cell 1 and offset 5. The character itself is loaded and
						// placed only when its cell is within one of the current cell and its
						// level is from two below to one above the current level, or when
						// world.loadAll is set.
						if (ev instanceof CreateCharacterEvent) {
							CreateCharacterEvent c = (CreateCharacterEvent)ev;
							Log.i("Cutscene","Evento de crear a " + c.id);
							String npc_file = c.file;
							String npc_id = c.id;
							int x = c.x;
							int y = c.y;
							int z = c.z;				
							
							try {
	
								//Creamos el npc	
								NPCStatus npc = new NPCStatus();		
								npc.chr = npc_file + ".xml";
								npc.id = npc_id;
								npc.x = x / (mapa.getLevelTiles().length/3);
								npc.px = x % (mapa.getLevelTiles().length/3);
								npc.y = y / (mapa.getLevelTiles().length/3);
								npc.py = y % (mapa.getLevelTiles().length/3);
								npc.pz = z;
								Log.i("Cutscene","Creado npc en [" + npc.x + "][" + npc.px + "][" + npc.y + "][" + npc.py + "][" + npc.pz + "]");
								
								world.npcs.add(npc);
								
								if ((npc.x>=world.getCurrentX()-1)  && 
																		   (npc.x<=world.getCurrentX()+1) &&  
																		   (npc.y>=world.getCurrentY()-1) && 
																		   (npc.y<=world.getCurrentY()+1) &&
																		   (npc.pz>=world.getCurrentZ()-2) &&
																		   (npc.pz<=world.getCurrentZ()+1) 		
								 	||
							 		(world.loadAll)) {
										InputStream fis;
										
										fis = game.getFileIO().readAsset("data/" + npc_file + ".xml");
										GameCharacter chr = CharacterParser.parse(fis,npc_file + ".xml");
										fis.close();								
									
										chr.id = npc_id;
										chr.enemy = false;
										chr.npc = true;
										
										chr.x = x;
										chr.y = y;
										chr.setLevel(z);
										
										npc.character = chr;
										
										chr.startX = x;
										chr.startY = y;	
										
										mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()].objects.add(chr);
										chr.setCurrentTile(mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()],x,y);
								}
						
		
							} catch (Exception e) {
								Log.e("Controller", "Error al generar npc.", e);
							}
							
							currentCutscene.currentEvent++;
						}	
						
						// Same as character creation, with enemy set and the facing applied.
						// startX and startY are not set here.
						if (ev instanceof CreateEnemyEvent) {
							CreateEnemyEvent c = (CreateEnemyEvent)ev;
							String npc_file = c.file;
							String npc_id = c.id;
							int look = c.look;
							int x = c.x;
							int y = c.y;
							int z = c.z;			
							
							try {
	
								//Creamos el enemigo	
								NPCStatus npc = new NPCStatus();		
								npc.chr = npc_file + ".xml";
								npc.id = npc_id;
								npc.lookingAt = look;
								npc.x = x / (mapa.getLevelTiles().length/3);
								npc.px = x % (mapa.getLevelTiles().length/3);
								npc.y = y / (mapa.getLevelTiles().length/3);
								npc.py = y % (mapa.getLevelTiles().length/3);
								npc.pz = z;
								
								world.enemys.add(npc);
								
								if ((npc.x>=world.getCurrentX()-1)  && 
																		   (npc.x<=world.getCurrentX()+1) &&  
																		   (npc.y>=world.getCurrentY()-1) && 
																		   (npc.y<=world.getCurrentY()+1) &&
																		   (npc.pz>=world.getCurrentZ()-2) &&
																		   (npc.pz<=world.getCurrentZ()+1) 		
									||
								    (world.loadAll)) {
										InputStream fis;	
											
										fis = game.getFileIO().readAsset("data/" + npc_file + ".xml");
										GameCharacter chr = CharacterParser.parse(fis,npc_file + ".xml");
										fis.close();								
									
										chr.id = npc_id;
										chr.enemy = true;
										chr.npc = true;
										chr.setLookingAt(look);
										
										chr.x = x;
										chr.y = y;
										chr.setLevel(z);
										
										npc.character = chr;
										
										mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()].objects.add(chr);
										chr.setCurrentTile(mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()],x,y);
								}
						
		
							} catch (Exception e) {
								Log.e("Controller", "Error al generar enemy.", e);
							}
							
							currentCutscene.currentEvent++;
						}							
						
						// Starts a map change without saving. Loading continues on the worker
						// thread while tick pauses.
						if (ev instanceof TravelEvent) {
							TravelEvent t = (TravelEvent)ev;
							this.travelTo = new TravelMap();
							this.travelTo.destination = t.map;
							this.travelTo.destx = t.x;
							this.travelTo.desty = t.y;
							this.travelTo.destz = t.z;
							this.travelTo.destpx = t.px;
							this.travelTo.destpy = t.py;
							cambiaMapa(false);	
							currentCutscene.currentEvent++;
						}
						
						if (ev instanceof CreateItemEvent) {
							CreateItemEvent c = (CreateItemEvent)ev;
							String item = c.file;
							int x = c.x;
							int y = c.y;
							int z = c.z;						
							try {	
								InputStream fis;	
								fis = game.getFileIO().readAsset("data/" + item + ".xml");
								Item itemm = ItemParser.parse(fis);	
								fis.close();
								GameItem inv = new GameItem();												

								itemm.image = TextureContainer.getTexture(TextureContainer.addTexture(itemm.textureFilename));
								inv.item = itemm;			
								inv.x = x;
								inv.y = y;
								inv.level = z;
								
								world.addItem(inv);
								
								if (((inv.x - world.getOffsetX()>=0 && inv.x - world.getOffsetX()<mapa.getLevelTiles().length) &&
									(inv.y - world.getOffsetY()>=0 && inv.y - world.getOffsetY()<mapa.getLevelTiles()[0].length) &&
									(inv.level - world.getOffsetZ()>=0 && inv.level - world.getOffsetZ()<mapa.getLevelTiles()[0][0].length)) ||
									world.loadAll ) {									
									inv.currentTile = mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()];
									mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()].objects.add(inv);
								}
							} catch (Exception e) {
								Log.e("Controller", "Error al generar item.", e);
							}						
							
							currentCutscene.currentEvent++;
						}	
		
						//TeleportCharacterEvent
						if (ev instanceof TeleportCharacterEvent) {
							// Moves a character instantly to cell and offset coordinates and
							// invalidates its path. For NPCs and enemies, the start position and
							// the world record are updated too.
							TeleportCharacterEvent m = (TeleportCharacterEvent)ev;
							Log.i("Cutscene","Evento de teleportar a [" + m.id + "] a [" + m.x + "][" + m.y + "][" + m.px + "][" + m.py + "][" + m.pz + "]");
							GameCharacter gc = null;
							boolean isNpc = false;
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									isNpc = true;
									break;
								}
							}
							if (gc==null)
								for (int i=0;i<world.enemys.size();i++) {
									Log.i("Cutscene","Buscando [" + world.enemys.get(i).id + "]");
									if (m.id.equals(world.enemys.get(i).id)) {
										gc = world.enemys.get(i).character;
										isNpc = true;
										break;
									}
								}									
							if (gc==null)
								for (int i=0;i<playableCharacters.size();i++) {
									if (m.id.equals(playableCharacters.get(i).id)) {
										gc = playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								int x = m.x * (mapa.getLevelTiles().length/3) + m.px;
								int y = m.y * (mapa.getLevelTiles()[0].length/3) + m.py;
								int z = m.pz;
								//Recalculamos el camino
								gc.path.calculated = false;
								//Retiramos el objeto del tile anterior, y lo estableces en el nuevo
								gc.getCurrentTile().objects.remove(gc);
								
								TileMap tile = mapa.getLevelTiles()[x - world.getOffsetX()][y  - world.getOffsetY()][z - world.getOffsetZ()];
								
								gc.setCurrentTile(tile, x, y);
								tile.objects.add(gc);
								
								gc.x = x;
								gc.y = y;
								gc.setLevel(z);
								if (isNpc) {
									gc.startX = x;
									gc.startY = y;
									if (gc.enemy) {
										for (int i=0;i<world.enemys.size();i++) {
											if (m.id.equals(world.enemys.get(i).id)) {
												world.enemys.get(i).x = m.x;
												world.enemys.get(i).y = m.y;
												world.enemys.get(i).px = m.px;
												world.enemys.get(i).py = m.py;
												world.enemys.get(i).pz = m.pz;
											}
										}
									} else {
										for (int i=0;i<world.npcs.size();i++) {
											if (m.id.equals(world.npcs.get(i).id)) {
												world.npcs.get(i).x = m.x;
												world.npcs.get(i).y = m.y;
												world.npcs.get(i).px = m.px;
												world.npcs.get(i).py = m.py;
												world.npcs.get(i).pz = m.pz;
											}
										}									
									}										
								}
							} 
							currentCutscene.currentEvent++;
						}							
						// Walks a character toward a destination, one frame at a time, along a
						// path limited to 30 that is computed here. The event ends only when the
						// character reaches the destination or runs out of path nodes, and each
						// ending returns from tick at once, skipping the rest of that frame.
						if (ev instanceof MoveCharacterEvent) {
							MoveCharacterEvent m = (MoveCharacterEvent)ev;
							Log.i("Cutscene","Evento de mover a [" + m.id + "] a [" + m.x + "][" + m.y + "][" + m.px + "][" + m.py + "][" + m.pz + "]");
							GameCharacter gc = null;
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									break;
								}
							}
							if (gc==null)
								for (int i=0;i<world.enemys.size();i++) {
									Log.i("Cutscene","Buscando [" + world.enemys.get(i).id + "]");
									if (m.id.equals(world.enemys.get(i).id)) {
										gc = world.enemys.get(i).character;
										break;
									}
								}									
							if (gc==null)
								for (int i=0;i<playableCharacters.size();i++) {
									if (m.id.equals(playableCharacters.get(i).id)) {
										gc = playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								
								// The destination is cell * length/3 + offset on both axes and is
								// compared with the rounded position.
								if (Utils.round(gc.x)==m.x*(mapa.getLevelTiles().length/3)+m.px && Utils.round(gc.y)==m.y*(mapa.getLevelTiles().length/3)+m.py && gc.getLevel()==m.pz) {
									Log.i("Cutscene","Llegamos a destino [" + gc.x + "][" + gc.y  + "][" + gc.level + "]");
									//Si hemos llegado a destino, continuamos con el siguiente evento
									currentCutscene.currentEvent++;
									gc.setMoving(false);
									gc.path.calculated = false;
									return;
								}
								
								if (!gc.path.calculated ) {										
									mapa.calculePath(gc.path, gc.getCurrentTileX()-world.getOffsetX(),gc.getCurrentTileY()-world.getOffsetY(),gc.getLevel()-world.getOffsetZ(), m.x*(mapa.getLevelTiles().length/3)+m.px-world.getOffsetX(),m.y*(mapa.getLevelTiles().length/3)+m.py-world.getOffsetY(),m.pz-world.getOffsetZ(), 30f, false);								
								}									
	
								if (gc.path.calculated) {
									Path.Nodo n = gc.path.getNodoActual();
									
									if (n!=null) {
										if ((Utils.round(n.x)==gc.getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==gc.getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==gc.getLevel() - world.getOffsetZ())) {
											
												gc.path.nodoActual--;
												
												n = n.anterior;
												if (gc.path.nodoActual<1) {						
													currentCutscene.currentEvent++;
													gc.path.calculated = false;
													gc.setMoving(false);
													return;
												} 
												
												if ((Utils.round(n.x)==gc.getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==gc.getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==gc.getLevel() - world.getOffsetZ())) {															
													gc.path.nodoActual--;
													n = n.anterior;
													if (gc.path.nodoActual<1) {		
														gc.path.calculated = false;
														currentCutscene.currentEvent++;
														gc.setMoving(false);
														return;
													} 																					
												}											
											}
											
										if (n!=null) {	
											float velX = n.x - (gc.getX()-world.getOffsetX());
											float velY = n.y - (gc.getY()-world.getOffsetY());
											
											int lookAt = GameCharacter.getLookAt(velX, velY);
											vector_aux.x = velX;
											vector_aux.y = velY;
											// The direction is scaled to length 15 before move,
											// against 8 for the AI and 25 for followers.
											vector_aux.nor().mul(15);
											velX = vector_aux.x;
											velY = vector_aux.y;
											
											gc.move(lookAt, velX, velY);
											
											if (m.follow)
												battlePanel.centerInCharacter(gc);
											
											character = gc;
											moveCharacter(seconds);
											
											//Si están las puertas cerradas, las abrimos 
											if (mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent!=null && 
												mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isDoor() &&
												!mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isOpenDoor() ){
												
												mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.openDoor();
												
											}									
																				
												if ((Utils.round(n.x)==gc.getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==gc.getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==gc.getLevel()-world.getOffsetZ())) {
												gc.path.nodoActual--;
											}
											} else {
												gc.path.calculated = false;
												gc.setMoving(false);
												return;
											}									
									}
								} 
							} else {
								Log.i("Cutscene","El character es null");
								//Si personaje es null, siguiente evento.
								currentCutscene.currentEvent++;
							}									
							
						}										
						
						
					} else {
						//Cerramos la cutscene
						currentCutscene = null;
						changeStatus(STATUS_FREE_WORLD);
					}
				} else {
					changeStatus(STATUS_FREE_WORLD);
				}
			}               	
			
		} catch (Exception e ) {
			Log.e("Controlador", "Error en controlador: ", e);
		}
	}

	/**
	 * Called when a fall lands. A tile with neither floor nor content drops the character one
	 * level and restarts the fall from WALL_REAL_HEIGHT, so tick repeats this until it reaches a
	 * floor or content.
	 */
	private void checkFall(GameCharacter gameCharacter) {
		TileMap tile = gameCharacter.getCurrentTile();
		Log.d("MoveCharacter", "Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
		if (tile!=null) {
			Log.d("MoveCharacter", "2Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
			if(tile.floor==null) {
				Log.d("MoveCharacter", "3Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
				if (tile.tileContent==null) {
					Log.d("MoveCharacter", "4Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
					gameCharacter.setLevel(gameCharacter.getLevel()-1);
					gameCharacter.getCurrentTile().objects.remove(gameCharacter);
					gameCharacter.setCurrentTile(mapa.getLevelTiles()[gameCharacter.getCurrentTileX()-world.getOffsetX()][gameCharacter.getCurrentTileY()-world.getOffsetY()][gameCharacter.getLevel()-world.getOffsetZ()], gameCharacter.getCurrentTileX(), gameCharacter.getCurrentTileY());
					gameCharacter.getCurrentTile().objects.add(gameCharacter);
					gameCharacter.z = GameConfiguration.WALL_REAL_HEIGHT;
				}
			}
		}
	}

	/**
	 * Clears every copy of the projectile from every tile, not only its recorded one. remove is
	 * looped because a list may hold the same object more than once.
	 */
	private void removeProjectiles() {
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
			for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
				for (int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
					if (mapa.getLevelTiles()[x][y][z]!=null) {
						while(mapa.getLevelTiles()[x][y][z].objects.remove(proyectil)) {};
					}
				}
			}
		}
	}
	
	/**
	 * Same whole-grid sweep as removeProjectiles, for the crosshair.
	 */
	private void removeCrosshair() {
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
			for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
				for (int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
					if (mapa.getLevelTiles()[x][y][z]!=null) {
						while (mapa.getLevelTiles()[x][y][z].objects.remove(crosshair)) {};
					}
				}
			}
		}
	}

	/**
	 * True while the current cutscene event is a camera move. Other events, and a finished or
	 * absent cutscene, give false.
	 */
	public boolean isTravellingCutscene() {
		return currentCutscene != null && currentCutscene.currentEvent < currentCutscene.events.size() && (currentCutscene.events.get(currentCutscene.currentEvent) instanceof CenterInTileEvent || currentCutscene.events.get(currentCutscene.currentEvent) instanceof CenterInCharacterEvent);
	}

	/**
	 * Takes each dead character off the grid. A dead character with a dropItem leaves it on its
	 * tile with probability PROB_DROP_ITEM. Dead enemies leave world.enemys and the list, with the
	 * index stepping back after each removal. Dead party members stay in the list, off the grid,
	 * until checkFinishBattle revives them.
	 */
	private void removeDeadCharacters() {
		for(int i=0; i<playableCharacters.size(); i++) {
			if (playableCharacters.get(i).health<=0 && playableCharacters.get(i).getCurrentTile()!=null) {
				if (playableCharacters.get(i).dropItem!=null && Math.random()<GameConfiguration.PROB_DROP_ITEM) {
					GameItem gameItem = new GameItem();
					gameItem.x = Math.round(getPlayableCharacters().get(i).x);
					gameItem.y = Math.round(getPlayableCharacters().get(i).y);
					gameItem.level = getPlayableCharacters().get(i).getLevel();
					gameItem.currentTile = getPlayableCharacters().get(i).getCurrentTile();
					gameItem.currentTile.objects.add(gameItem);
					gameItem.item = loadItem(playableCharacters.get(i).dropItem, playableCharacters.get(i).dropItemMaxAmount);
					world.addItem(gameItem);
				}
				playableCharacters.get(i).getCurrentTile().objects.remove(playableCharacters.get(i));
				playableCharacters.get(i).setCurrentTile(null, playableCharacters.get(i).getCurrentTileX(), playableCharacters.get(i).getCurrentTileY());
				if (playableCharacters.get(i).enemy) {
					world.removeEnemy(playableCharacters.get(i).id);
					playableCharacters.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * The amount is the rounded value of a random number from 0 to dropItemMaxAmount, with 0
	 * raised to 1. For 4, the amount 1 comes up three eighths of the time and 4 one eighth. A load
	 * failure returns null.
	 */
	private Item loadItem(String resource, int dropItemMaxAmount) {
		Item item;
		try {
			InputStream fis = game.getFileIO().readAsset("data/"+ resource + ".xml");
			item = ItemParser.parse(fis);
			item.amount = (int) Math.round(Math.random() * dropItemMaxAmount);
			if (item.amount == 0) item.amount = 1;
			fis.close();
		} catch (Exception ex) {
			Log.e("Controller", "Error al cargar item.", ex);
			item = null;
		}
		return item;
	}

	/**
	 * Runs the routine for the character's ia while at least 1 movement point remains, and
	 * otherwise ends its movement. A dead target is dropped first, so the routines start from a
	 * living target or none.
	 */
	private void executeIA() {
		if (currentCharacter.movement>=1) {
			if (currentCharacter.target!=null) {
				if (currentCharacter.target.health<=0)
					currentCharacter.target = null;
			}
			//Si es un zombi ejecuta la IA
			if (IA_STUPID_ZOMBI.equals(currentCharacter.ia)) {
				executeZombiIA();
			}
			//Si es un zombi ejecuta la IA
			if (IA_SMART_ZOMBI.equals(currentCharacter.ia)) {
				executeSmartZombiIA();
			}
			if (IA_SOLDIER.equals(currentCharacter.ia)) {
				executeSoldierIA();
			}
		}else {
			currentCharacter.movement = 0;
			currentCharacter.setMoving(false);
		}
	}

	/**
	 * Walks straight at the target with no pathfinding. Within attackDistance, it attacks if
	 * range, adjacency for melee and movement allow, and otherwise ends its turn. Having no target
	 * also ends the turn.
	 */
	private void executeZombiIA() {
		searchTargets();

		if (currentCharacter.target != null) {
			//Calculamos si estamos lo suficiente cerca para atacar al enemigo
			if (Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY()) <= currentCharacter.attackDistance) {
				//Si está lo suficientemente cerca para atacar lo atacamos
				currentCharacter.setMoving(false);
				//Nos quedamos con la distancia de x e y al objetivo
				float distancia = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
				//Le sumamos la diferencia de niveles entre el target y su enemigo
				distancia += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
				// The level difference is added to the flat distance, so a target two tiles away
				// and one level up counts as 3.
				boolean puedo_atacar = false;
				//Comprobamos si estamos a distancia del ataque
				if (Math.round(distancia)<= currentCharacter.attackDistance) puedo_atacar = true;
				//Comprobamos si es casilla a distancia
				if (currentCharacter.attackDistance==1) {
					puedo_atacar = tilesAdjacent(currentCharacter, currentCharacter.target);
				}
				// An attack needs attackMovement points left; otherwise the turn ends here.
				if (currentCharacter.movement<currentCharacter.attackMovement) puedo_atacar = false;
				if (puedo_atacar) {
					//Si está a distancia de ataque ataque	
					attack(currentCharacter, currentCharacter.target);
				}else {
					//Si no acabamos el turno
					currentCharacter.movement = 0;
				}
			}else {
				float velX = currentCharacter.target.getX() - currentCharacter.getX();
				float velY = currentCharacter.target.getY() - currentCharacter.getY();
				int lookAt = GameCharacter.getLookAt(velX,velY);
				vector_aux.x = velX;
				vector_aux.y = velY;
				//Normalizamos la dirección y la escalamos a 8.
				vector_aux = vector_aux.nor().mul(8);
				currentCharacter.move(lookAt, vector_aux.x, vector_aux.y);		
			}
		}else {
			//Si no hemos encontrado objetivo acabamos el turno.
			currentCharacter.movement = 0;
		}
	}
	
	/**
	 * Runs vision from the current enemy, then picks the nearest living spotted friend by flat
	 * distance, starting from friendsSpotted[0]. The current target is replaced only by a nearer
	 * one. A dead result is dropped at the end.
	 */
	private void searchTargets() {
		//Compobamos si vemos alguna amigo
		mapa.calculeVision(currentCharacter, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ(), 2, characterIndex);
		if (mapa.numFriendsSpotted>0) {
			//Buscamos el más cernano.
			GameCharacter newTarget = mapa.friendsSpotted[0];
			for(int i=1; i<mapa.numFriendsSpotted; i++) {
				if (mapa.friendsSpotted[i].health>0 && Utils.hypot(currentCharacter.getX()-mapa.friendsSpotted[i].getX(), currentCharacter.getY()-mapa.friendsSpotted[i].getY())<Utils.hypot(currentCharacter.getX()-newTarget.getX(), currentCharacter.getY()-newTarget.getY())) {
					newTarget = mapa.friendsSpotted[i];
				}
			}
			
			//Comprobamos si el encontrado es más cercano
			if (currentCharacter.target!=null) {
				if (Utils.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY())>Utils.hypot(currentCharacter.getX()-newTarget.getX(), currentCharacter.getY()-newTarget.getY())) {
					currentCharacter.target = newTarget;
				}
			}else { //Si nuestro target era null lo guardamos
				currentCharacter.target = newTarget;
			}
		}
		//Comprobaciones de seguridad.
		if (currentCharacter.target!=null) {
			if (currentCharacter.target.health<=0) {
				currentCharacter.target = null;
			}
		}
	}

	/**
	 * Attacks in range like the stupid zombie, but only on the same level. Otherwise it follows a
	 * path of length up to min(2 * movement, 15) toward the target, one node at a time, opening
	 * closed doors on the way.
	 */
	private void executeSmartZombiIA() {
		searchTargets();

		if (currentCharacter.target != null) {
			//Nos quedamos con la distancia de x e y al objetivo
			float distancia = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
			//Le sumamos la diferencia de niveles entre el target y su enemigo
			distancia += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
			boolean puedo_atacar = false;
			//Comprobamos si estamos a distancia del ataque
			if (Math.round(distancia)<= currentCharacter.attackDistance) puedo_atacar = true;
			//Comprobamos si es casilla a distancia
			if (currentCharacter.attackDistance==1) {
				puedo_atacar = tilesAdjacent(currentCharacter, currentCharacter.target);
			}
			if (currentCharacter.movement<currentCharacter.attackMovement) puedo_atacar = false;
			if (puedo_atacar) {
				Log.i("Controller", "Smart zombi attacking");
				currentCharacter.setMoving(false);
				//Si estamos en el mismo nivel le atacamos
				if (currentCharacter.getLevel()==currentCharacter.target.getLevel())
					attack(currentCharacter, currentCharacter.target);
				else //Si no acabamos el turno.
					currentCharacter.movement = 0;
			}else {
				//Si no estamos inicializados debemos hacer una búsqueda.
				if (!currentCharacter.path.calculated) {
					Log.i("GameController", "Calculando IA smartZombi");
					float mov = currentCharacter.movement*2;
					if (mov>15) mov = 15;
					mapa.calculePath(currentCharacter.path, currentCharacter.getCurrentTileX()-world.getOffsetX(), currentCharacter.getCurrentTileY()-world.getOffsetY(), currentCharacter.getLevel()-world.getOffsetZ(), 
							currentCharacter.target.getX()-world.getOffsetX(), currentCharacter.target.getY()-world.getOffsetY(), currentCharacter.target.getLevel()-world.getOffsetZ(), mov, false);
				}
				if (currentCharacter.path.calculated) {
					//Si hemos llegado al destino
					Path.Nodo celda = currentCharacter.path.path;
					// path.path is the destination node, and each node's anterior links back
					// toward the start. Standing on the destination means the path is used up, so
					// the routine attacks if in range and otherwise ends the turn.
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && Math.round(celda.z)==currentCharacter.getLevel()-world.getOffsetZ()) {
						Log.i("GameController", "Hemos llegado al destino.");
						//Comprobamos la distancia al enemigo
						float distancia1 = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
						//Le sumamos la diferencia de niveles entre el target y su enemigo
						distancia1 += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
						Log.d("Controller", "Distancia al objetivo: "+distancia1);
						if (Math.round(distancia1)<= currentCharacter.attackDistance) {
							Log.i("Controller", "Smart zombi attacking");
							currentCharacter.setMoving(false);
							//Si estamos en el mismo nivel le atacamos
							if (currentCharacter.getLevel()==currentCharacter.target.getLevel())
								attack(currentCharacter, currentCharacter.target);
							else //Si no acabamos el turno.
								currentCharacter.movement = 0;
						}else {
							currentCharacter.movement = 0;
							return;
						}
						
					}
					//Si nadie nos ha reseteado el nodo actual, ahora es el último
					if (currentCharacter.path.nodoActual==-1) {
						// A nodoActual of -1 means unset, and it becomes the chain length minus
						// one. With five nodes it is 3, three anterior hops from the destination,
						// which is the node just after the start.
						int nodoActual = 0;
						Path.Nodo aux = currentCharacter.path.path;
						while (aux.anterior!=null) {
							aux = aux.anterior;
							nodoActual++;
						}
						nodoActual -= 1;
						currentCharacter.path.nodoActual = nodoActual;
					}
					//Obtenemos el nodo actual del camino
					for(int i=0; i<currentCharacter.path.nodoActual; i++) {
						// The current node is found again every frame by walking anterior
						// nodoActual times from the destination.
						celda = celda.anterior;
					}
					//Si hemos llegado al nodo actual pasamos al siguiente
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && celda.z==currentCharacter.getLevel()-world.getOffsetZ()) {
						currentCharacter.path.nodoActual -=1;
						Log.d("Controller", "Cambiamos al paso ["+currentCharacter.path.nodoActual+"] del camino.");
						//Si hemos llegado al destino salimos para continuar con el turno que nos queda
						if (currentCharacter.path.nodoActual<0) {
							return;
						}
						celda = currentCharacter.path.path;
						for(int j=0; j<currentCharacter.path.nodoActual; j++) {
							celda = celda.anterior;
						}
					}
					//Nos movemos 
					float velX = celda.x - (currentCharacter.getX()-world.getOffsetX());
					float velY = celda.y - (currentCharacter.getY()-world.getOffsetY());
					int lookAt = GameCharacter.getLookAt(velX,velY);
					//Si nuestra ruta original tiene una puerta abrimos la puerta
					if (mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent!=null && 
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isDoor() &&
						!mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isOpenDoor()) {
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.openDoor();
					}
					vector_aux.x = velX;
					vector_aux.y = velY;
					//Normalizamos la dirección y la escalamos a 8.
					vector_aux = vector_aux.nor().mul(8);
					currentCharacter.move(lookAt, vector_aux.x, vector_aux.y);	
				}else {
					currentCharacter.movement = 0;
				}
			}
		}else {
			//Si no hemos encontrado objetivo acabamos el turno.
			currentCharacter.movement = 0;
		}
	}

	/**
	 * Like the smart zombie, but a ranged attack also needs the target's tile to be visible to
	 * this character's slot and no other enemy on the line of fire, and it attacks across levels
	 * too.
	 */
	private void executeSoldierIA() {
		searchTargets();
		
		if (currentCharacter.target != null) {
			//Nos quedamos con la distancia de x e y al objetivo
			float distancia = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
			//Le sumamos la diferencia de niveles entre el target y su enemigo
			distancia += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
			boolean puedo_atacar = false;
			//Comprobamos si estamos a distancia del ataque
			if (Math.round(distancia)<= currentCharacter.attackDistance) puedo_atacar = true;
			//Comprobamos si es casilla a distancia
			if (currentCharacter.attackDistance==1) {
				puedo_atacar = tilesAdjacent(currentCharacter, currentCharacter.target);
			}else if(!currentCharacter.target.getCurrentTile().isVisibleByCharacter(characterIndex)) { //Comprobamos línea de tiro
				// characterIndex is this enemy's own slot while it acts, so the visibility test is
				// made from its point of view.
				Log.d("Soldier", "No tengo linea de tiro.");
				puedo_atacar = false;
			}else if (!shotClear(currentCharacter, currentCharacter.target)) { //Compruebo si hay alguino por medio
				Log.d("Soldier", "Algun compañero en la línea de tiro.");
				puedo_atacar = false;
			}
			if (currentCharacter.movement<currentCharacter.attackMovement) puedo_atacar = false;
			if (puedo_atacar) {
				Log.i("Controller", "Soldier attacking");
				currentCharacter.setMoving(false);
				attack(currentCharacter, currentCharacter.target);
			}else {
				//Si no estamos inicializados debemos hacer una búsqueda.
				if (!currentCharacter.path.calculated) {
					Log.i("GameController", "Calculando IA soldier");
					float mov = currentCharacter.movement*2;
					if (mov>15) mov = 15;
					mapa.calculePath(currentCharacter.path, currentCharacter.getCurrentTileX()-world.getOffsetX(), currentCharacter.getCurrentTileY()-world.getOffsetY(), currentCharacter.getLevel()-world.getOffsetZ(), 
							currentCharacter.target.getX()-world.getOffsetX(), currentCharacter.target.getY()-world.getOffsetY(), currentCharacter.target.getLevel()-world.getOffsetZ(), mov, false);
				}
				if (currentCharacter.path.calculated) {
					//Si hemos llegado al destino
					Path.Nodo celda = currentCharacter.path.path;
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && Math.round(celda.z)==currentCharacter.getLevel()-world.getOffsetZ()) {
						Log.i("GameController", "Hemos llegado al destino.");
						//Comprobamos la distancia al enemigo
						float distancia1 = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
						//Le sumamos la diferencia de niveles entre el target y su enemigo
						distancia1 += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
						Log.d("Controller", "Distancia al objetivo: "+distancia1);
						if (Math.round(distancia1)<= currentCharacter.attackDistance) {
							Log.i("Controller", "Smart zombi attacking");
							currentCharacter.setMoving(false);
							//Si estamos en el mismo nivel le atacamos
							if (currentCharacter.getLevel()==currentCharacter.target.getLevel())
								attack(currentCharacter, currentCharacter.target);
							else //Si no acabamos el turno.
								currentCharacter.movement = 0;
						}else {
							currentCharacter.movement = 0;
							return;
						}
						
					}
					//Si nadie nos ha reseteado el nodo actual, ahora es el último
					if (currentCharacter.path.nodoActual==-1) {
						int nodoActual = 0;
						Path.Nodo aux = currentCharacter.path.path;
						while (aux.anterior!=null) {
							aux = aux.anterior;
							nodoActual++;
						}
						nodoActual -= 1;
						currentCharacter.path.nodoActual = nodoActual;
					}
					//Obtenemos el nodo actual del camino
					for(int i=0; i<currentCharacter.path.nodoActual; i++) {
						celda = celda.anterior;
					}
					//Si hemos llegado al nodo actual pasamos al siguiente
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && celda.z==currentCharacter.getLevel()-world.getOffsetZ()) {
						currentCharacter.path.nodoActual -=1;
						Log.d("Controller", "Cambiamos al paso ["+currentCharacter.path.nodoActual+"] del camino.");
						//Si hemos llegado al destino salimos para continuar con el turno que nos queda
						if (currentCharacter.path.nodoActual<0) {
							return;
						}
						celda = currentCharacter.path.path;
						for(int j=0; j<currentCharacter.path.nodoActual; j++) {
							celda = celda.anterior;
						}
					}
					//Nos movemos 
					float velX = celda.x - (currentCharacter.getX()-world.getOffsetX());
					float velY = celda.y - (currentCharacter.getY()-world.getOffsetY());
					int lookAt = GameCharacter.getLookAt(velX,velY);
					//Si nuestra ruta original tiene una puerta abrimos la puerta
					if (mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent!=null && 
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isDoor() &&
						!mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isOpenDoor()) {
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.openDoor();
					}
					vector_aux.x = velX;
					vector_aux.y = velY;
					//Normalizamos la dirección y la escalamos a 8.
					vector_aux = vector_aux.nor().mul(8);
					currentCharacter.move(lookAt, vector_aux.x, vector_aux.y);	
				}else {
					currentCharacter.movement = 0;
				}
			}
		}else {
			//Si no hemos encontrado objetivo acabamos el turno.
			currentCharacter.movement = 0;
		}
	}

	/**
	 * Samples the straight line from attacker to target in 40 equal steps and reports false as
	 * soon as a sampled tile holds an enemy character other than the attacker and the target.
	 * Characters that are not enemies never block.
	 */
	private boolean shotClear(GameCharacter attacker, GameCharacter target) {
		float objetivoX = target.x - attacker.x;
		float objetivoY = target.y - attacker.y;
		float objetivoZ = target.getLevel() - attacker.getLevel();
		// Forty steps are taken whatever the length, so a long shot is sampled sparsely; at 20
		// tiles, one sample every half tile. A sample outside the grid ends the walk, and the shot
		// then counts as clear.
		objetivoX = objetivoX / 40;
		objetivoY = objetivoY / 40;
		objetivoZ = objetivoZ / 40;
		float actualX = attacker.x;
		float actualY = attacker.y;
		float actualZ = attacker.getLevel();
		double distanciaObjetivo = Math.hypot((target.x - attacker.x),
				(target.y - attacker.y));
		TileMap tile;
		double actualDistance = Math.hypot((attacker.x - actualX),
				(attacker.y - actualY));
		boolean shotclear = true;
		while (actualDistance < distanciaObjetivo) {
			actualX += objetivoX;
			actualY += objetivoY;
			actualZ += objetivoZ;

			actualDistance = Math.hypot((attacker.x - actualX),
					(attacker.y - actualY));

			try {
				tile = mapa.getLevelTiles()[Math.round(actualX)
						- world.getOffsetX()][Math.round(actualY)
						- world.getOffsetY()][Math.round(actualZ)
						- world.getOffsetZ()];

				// Any enemy on the way blocks the shot
				if (tile.objects.size() > 0) {
					for (int i = 0; i < tile.objects.size(); i++) {
						if (tile.objects.get(i) instanceof GameCharacter
								&& ((GameCharacter) tile.objects.get(i)).enemy
								&& tile.objects.get(i) != attacker && tile.objects.get(i) != target) {
							return false;
						}
					}
				}
			} catch (Exception e1) {
				break;
			}
		}

		return shotclear;
	}

	/**
	 * Adjacent means both x and y differ by at most 1 after rounding. Characters one level apart
	 * count only when the lower one stands on a second-stretch stairs tile, and characters two or
	 * more levels apart never do.
	 */
	public boolean tilesAdjacent(GameCharacter chr, GameCharacter other) {
		boolean ret = false;
		if (other == null) {
			return ret;
		}
		if (Math.abs(Math.round(chr.x) - Math.round(other.x)) > 1) {
			return ret;
		}
		if (Math.abs(Math.round(chr.y) - Math.round(other.y)) > 1) {
			return ret;
		}

		try {
			if (chr.getLevel() != other.getLevel()) {
				if (other.getLevel() == chr.getLevel() - 1) {

					if (other.currentTile.tileContent != null) {
						if (other.currentTile.tileContent
								.isSecondStrechtStairs()) {
							ret = true;
						}
						return ret;
					}
				} else if (other.getLevel() == chr.getLevel() + 1) {

					if (chr.currentTile.tileContent != null) {
						if (chr.currentTile.tileContent.isSecondStrechtStairs()) {
							ret = true;
						}
						return ret;
					}

				}
				return ret;
			}
			ret = true;
		} catch (Exception e) {
			Log.e("Controller", "Error al comprobar celdas contiguas", e);
		}

		return ret;
	}

	/**
	 * In battle, the attack button starts aiming. While selecting a target, it fires at the
	 * crosshair. In the free world, it starts a battle led by the current character.
	 */
	public void attackButton() {
		if (getStatus() == STATUS_BATTLE) {
			attack(getCurrentCharacter());
		} else if (getStatus() == STATUS_SELECTING_TARGET) {
			messageAccepted();
		} else if (getStatus() == STATUS_FREE_WORLD) {
			startBattleBy = currentCharacter;
			changeStatus(STATUS_ENEMY_SPOTTED_TRAVELLING);
		}
	}

	/**
	 * Returns true when the press was used. In battle it picks up a floor item or toggles the
	 * faced door. While selecting a target it cancels the attack. In the free world the priority
	 * is floor item, faced NPC, door, container, then crafting station.
	 */
	public boolean actionButton() {
		// Si hay algo en el suelo lo cogemos, si no probamos a abrir la puerta
		if (getStatus() == STATUS_BATTLE) {

			if (isItemAtFloor()) {
				catchItemAtFloor();
				return true;
			} else if (lookingAtDoor) {
				if (!lookingAtDoorTile.tileContent.isOpenDoor()) {
					lookingAtDoorTile.tileContent.openDoor();
				} else {
					lookingAtDoorTile.tileContent.closeDoor();
				}
				return true;
			}
		}

		if (getStatus() == STATUS_SELECTING_TARGET) {
			cancelAttack();
		}

		if (getStatus() == STATUS_FREE_WORLD && isItemAtFloor()) {
			catchItemAtFloor();
		} else if (getStatus() == STATUS_FREE_WORLD
				&& lookingAtNpc != null) {
			// Esta mirando a un NPC, iniciamos conversacion
			try {
				checkMissionTalk(lookingAtNpc);
				// The conversation asset name is "npg_dialog_id" followed by the NPC id;
				// startConversation adds the language suffix.
				startConversation("npg_dialog_id" + lookingAtNpc.id);
			} catch (Exception e) {
				Log.e("Conversacion", "Error al cargar conversacion", e);
			}
		} else if (getStatus() == STATUS_FREE_WORLD
				&& lookingAtNpc == null) {
			if (lookingAtDoor) {
				if (!lookingAtDoorTile.tileContent.isOpenDoor()) {
					lookingAtDoorTile.tileContent.openDoor();
				} else {
					lookingAtDoorTile.tileContent.closeDoor();
				}
				return true;
			}

			// Un contenedor
			if (lookingAtContainer != null) {
				changeStatus(STATUS_MANAGE_CONTAINER);
				battlePanel.showManageContainer();
				return true;
			}

			// Un crafteo
			if (lookingAtCrafting != null) {
				changeStatus(STATUS_CRAFTING);
				battlePanel.showCrafting();
				return true;
			}

			return false;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns the container kept for the faced container tile, matched by map name and world
	 * coordinates, creating and registering an empty one on first use. Returns null when no
	 * container tile is faced.
	 */
	public ItemContainer getLookingAtContainer() {
		ItemContainer ret = null;
		if (lookingAtContainer != null) {
			// Buscamos el contenedor ya registrado en esa posicion
			for (int i = 0; i < containers.size(); i++) {
				ItemContainer container = containers.get(i);
				if (container.worldName.equals(world.mapName)
						&& container.x == lookingAtContainerX
						&& container.y == lookingAtContainerY
						&& container.z == lookingAtContainerZ) {
					ret = container;
					return ret;
				}
			}

			// No esta registrado, lo creamos
			ret = new ItemContainer();
			ret.worldName = world.mapName;
			ret.x = lookingAtContainerX;
			ret.y = lookingAtContainerY;
			ret.z = lookingAtContainerZ;
			containers.add(ret);
		}
		return ret;
	}

	/**
	 * Reads data/<name>_<language>.xml, and the parser receives both mission lists. If loading
	 * fails before changeStatus runs, status stays as it was.
	 */
	public void startConversation(String fileName) {
		try {
			InputStream input = game.getFileIO().readAsset(
					"data/" + fileName + "_" + GameConfiguration.language
							+ ".xml");
			textDialog = TextDialogParser.parse(input, misiones,
					misionesCompletadas);
			currentCharacter.setMoving(false);
			if (lookingAtNpc != null) {
				lookingAtNpc.setMoving(false);
			}
			changeStatus(STATUS_CONVERSATION);
			input.close();
		} catch (Exception e) {
			Log.e("Conversacion", "Error al cargar conversacion", e);
		}
	}

	/**
	 * Unlike conversations, cutscene files have no language suffix. A load failure leaves status
	 * unchanged.
	 */
	public void startCutscene(String fileName) {
		try {
			InputStream input = game.getFileIO()
					.readAsset("data/" + fileName + ".xml");
			currentCutscene = CutsceneParser.parse(input);
			input.close();
			currentCharacter.setMoving(false);
			if (lookingAtNpc != null) {
				lookingAtNpc.setMoving(false);
			}
			changeStatus(STATUS_CUTSCENE);
		} catch (Exception e) {
			Log.e("Conversacion", "Error al cargar conversacion", e);
		}
	}

	/**
	 * Restores the status saved when the conversation started, then starts any mission and runs
	 * the dialog's actions in order. The question comes last, so its answers return to the
	 * restored status.
	 */
	public void endConversation() {
		Log.i("Controller", "Ending conversation");
		backToPreviousStatus();

		// Si hay que empezar una misión lo indicamos
		if (textDialog.startMission != null) {
			newMission(textDialog.startMission);
		}

		// Execute all actions
		if (textDialog.actions != null && textDialog.actions.length > 0) {
			Log.i("Controller", "Tenemos acciones");

			for (int i = 0; i < textDialog.actions.length; i++) {
				executeAction(textDialog.actions[i]);
			}
		}

		// if question launch question
		if (textDialog.question != null) {
			showQuestion(textDialog.question_type,
					textDialog.question, textDialog.yesAction,
					textDialog.noAction, status);

		}
	}

	/**
	 * The answer methods restore answerToStatus before running the chosen actions, so any status
	 * an action sets takes precedence.
	 */
	public void showQuestion(String question_type,
			String[] question, Action[] yesAnswer,
			Action[] noAnswer, int backToStatus) {
		Log.i("Controller", "Tenemos pregunta");
		this.question_type = question_type;
		this.yesAnswer = yesAnswer;
		this.noAnswer = noAnswer;
		answerToStatus = backToStatus;
		changeStatus(STATUS_QUESTION_TEXT);
		if ("yes_no".equals(question_type)) {
			battlePanel.showQuestion(question);
		} else {
			battlePanel.showText(question);
		}
	}

	/**
	 * Runs one action chosen by its type string. data must hold every semicolon-separated field
	 * that the type reads, since tokens are taken without checks.
	 */
	public void executeAction(Action action) {
		Log.i("Controller", "Tenemos accion [" + action.type + "]");
		// The NPC becomes the follower of the last party member and is appended, extending the
		// chain that the free-world loop walks. It is also removed from world.npcs.
		if ("joinCharacter".equals(action.type)) {
			String id = action.data;
			GameCharacter chr = null;
			for (int i = 0; i < world.npcs.size(); i++) {
				Log.i("Controller", "Comprobamos NPC "
						+ world.npcs.get(i).id);
				if (world.npcs.get(i).id.equals(id)) {
					chr = world.npcs.get(i).character;
				}
			}
			if (chr != null) {
				chr.npc = false;
				playableCharacters.get(playableCharacters.size() - 1).follower = chr;
				playableCharacters.add(chr);
				world.removeNpc(chr.id);
				// Show people join notification
				addNotification(MESSAGE_NEW_FRIEND, 1.5f);
			}
		}

		// data is item;characterId. The item is given from no one, so it stacks or takes the first
		// free spot; if it does not fit, nothing is added.
		if ("giveItem".equals(action.type)) {
			StringTokenizer st = new StringTokenizer(action.data, ";");

			String item = st.nextToken();
			String id = st.nextToken();

			GameCharacter chr = null;
			for (int i = 0; i < playableCharacters.size(); i++) {
				if (playableCharacters.get(i).id.equals(id)) {
					chr = playableCharacters.get(i);
				}
			}
			if (chr != null) {
				try {
					InputStream fis = game.getFileIO().readAsset(
							"data/" + item + ".xml");
					Item itemData = ItemParser.parse(fis);
					fis.close();
					InventoryItem inv = new InventoryItem();

					inv.item = itemData;
					giveItemFromTo(null, chr, inv);
				} catch (Exception e) {
					Log.e("Controller", "Error al generar item.", e);
				}

			}
		}

		// data is item;characterId, and one unit of the item is removed from that character.
		if ("removeItem".equals(action.type)) {
			StringTokenizer st = new StringTokenizer(action.data, ";");

			String item = st.nextToken();
			String id = st.nextToken();

			GameCharacter chr = null;
			for (int i = 0; i < playableCharacters.size(); i++) {
				if (playableCharacters.get(i).id.equals(id)) {
					chr = playableCharacters.get(i);
				}
			}
			if (chr != null) {
				chr.removeOneItem(item);
			}
		}

		if ("travel".equals(action.type)) {
			cambiaMapa();
		}

		// Sets status directly, without changeStatus, and keeps the refusal so tick stops asking
		// on this tile.
		if ("cancelTravel".equals(action.type)) {
			travelCancelled = true;
			status = STATUS_FREE_WORLD;
		}

		if ("exitGame".equals(action.type)) {
			battlePanel.exitGame(true);
		}

		if ("nextCharacter".equals(action.type)) {
			endTurn();
		}

		if ("startMission".equals(action.type)) {
			newMission(action.data);
		}

		if ("newCraftingList".equals(action.type)) {
			this.craftingList = action.data;
		}

		if ("cutscene".equals(action.type)) {
			startCutscene(action.data);
		}

		// data is file;id;x;y;z;facing in world tiles. Recording and optional placement follow the
		// same rules as CreateEnemyEvent.
		if ("createEnemy".equals(action.type)) {
			StringTokenizer st = new StringTokenizer(action.data, ";");

			String enemy = st.nextToken();
			String enemy_id = st.nextToken();
			String x = st.nextToken();
			String y = st.nextToken();
			String z = st.nextToken();
			String looking = st.nextToken();
			try {

				NPCStatus npc = new NPCStatus();
				npc.chr = enemy + ".xml";
				npc.id = enemy_id;
				npc.lookingAt = Integer.parseInt(looking);
				npc.x = Integer.parseInt(x)
						/ (mapa.getLevelTiles().length / 3);
				npc.px = Integer.parseInt(x)
						% (mapa.getLevelTiles().length / 3);
				npc.y = Integer.parseInt(y)
						/ (mapa.getLevelTiles().length / 3);
				npc.py = Integer.parseInt(y)
						% (mapa.getLevelTiles().length / 3);
				npc.pz = Integer.parseInt(z);

				world.enemys.add(npc);

				if (npc.x >= world.getCurrentX() - 1
						&& npc.x <= world.getCurrentX() + 1
						&& npc.y >= world.getCurrentY() - 1
						&& npc.y <= world.getCurrentY() + 1
						&& npc.pz >= world.getCurrentZ() - 2
						&& npc.pz <= world.getCurrentZ() + 1 || world.loadAll) {

					InputStream fis = game.getFileIO().readAsset(
							"data/" + enemy + ".xml");
					GameCharacter chr = CharacterParser.parse(fis, enemy
							+ ".xml");
					fis.close();

					chr.id = enemy_id;
					chr.enemy = true;
					chr.npc = true;
					chr.setLookingAt(Integer.parseInt(looking));
					chr.x = Float.parseFloat(x);
					chr.y = Float.parseFloat(y);
					chr.setLevel(Integer.parseInt(z));
					npc.character = chr;
					mapa.getLevelTiles()[Integer.parseInt(x)
							- world.getOffsetX()][Integer.parseInt(y)
							- world.getOffsetY()][Integer.parseInt(z)
							- world.getOffsetZ()].objects.add(chr);
					chr.setCurrentTile(
							mapa.getLevelTiles()[Integer.parseInt(x)
									- world.getOffsetX()][Integer.parseInt(y)
									- world.getOffsetY()][Integer.parseInt(z)
									- world.getOffsetZ()],
							Integer.parseInt(x), Integer.parseInt(y));

				}

			} catch (Exception e) {
				Log.e("Controller", "Error al generar item.", e);
			}

		}

		// data is file;id;x;y;z. Rules as for CreateCharacterEvent, without setting startX and
		// startY.
		if ("createNPC".equals(action.type)) {
			StringTokenizer st = new StringTokenizer(action.data, ";");

			String npc_file = st.nextToken();
			String npc_id = st.nextToken();
			Log.i("Controller", "Creando NPC [" + npc_id + "]");
			String x = st.nextToken();
			String y = st.nextToken();
			String z = st.nextToken();
			try {
				NPCStatus npc = new NPCStatus();
				npc.chr = npc_file + ".xml";
				npc.id = npc_id;
				npc.x = Integer.parseInt(x)
						/ (mapa.getLevelTiles().length / 3);
				npc.px = Integer.parseInt(x)
						% (mapa.getLevelTiles().length / 3);
				npc.y = Integer.parseInt(y)
						/ (mapa.getLevelTiles().length / 3);
				npc.py = Integer.parseInt(y)
						% (mapa.getLevelTiles().length / 3);
				npc.pz = Integer.parseInt(z);

				world.npcs.add(npc);

				if (npc.x >= world.getCurrentX() - 1
						&& npc.x <= world.getCurrentX() + 1
						&& npc.y >= world.getCurrentY() - 1
						&& npc.y <= world.getCurrentY() + 1
						&& npc.pz >= world.getCurrentZ() - 2
						&& npc.pz <= world.getCurrentZ() + 1 || world.loadAll) {

					InputStream fis = game.getFileIO().readAsset(
							"data/" + npc_file + ".xml");
					GameCharacter chr = CharacterParser.parse(fis, npc_file
							+ ".xml");
					fis.close();

					chr.id = npc_id;
					chr.enemy = false;
					chr.npc = true;
					chr.x = Float.parseFloat(x);
					chr.y = Float.parseFloat(y);
					chr.setLevel(Integer.parseInt(z));
					npc.character = chr;
					mapa.getLevelTiles()[Integer.parseInt(x)
							- world.getOffsetX()][Integer.parseInt(y)
							- world.getOffsetY()][Integer.parseInt(z)
							- world.getOffsetZ()].objects.add(chr);
					chr.setCurrentTile(
							mapa.getLevelTiles()[Integer.parseInt(x)
									- world.getOffsetX()][Integer.parseInt(y)
									- world.getOffsetY()][Integer.parseInt(z)
									- world.getOffsetZ()],
							Integer.parseInt(x), Integer.parseInt(y));

				}

			} catch (Exception e) {
				Log.e("Controller", "Error al generar item.", e);
			}

		}

		// data is file;x;y;z. Rules as for CreateItemEvent.
		if ("createItem".equals(action.type)) {
			StringTokenizer st = new StringTokenizer(action.data, ";");

			String item = st.nextToken();
			String x = st.nextToken();
			String y = st.nextToken();
			String z = st.nextToken();
			try {
				InputStream fis = game.getFileIO().readAsset(
						"data/" + item + ".xml");
				Item itemData = ItemParser.parse(fis);
				fis.close();
				GameItem inv = new GameItem();

				itemData.image = TextureContainer
						.getTexture(TextureContainer
								.addTexture(itemData.textureFilename));

				inv.item = itemData;
				inv.x = Float.parseFloat(x);
				inv.y = Float.parseFloat(y);
				inv.level = Integer.parseInt(z);

				world.addItem(inv);

				if (inv.x - world.getOffsetX() >= 0
						&& inv.x - world.getOffsetX() < mapa.getLevelTiles().length
						&& inv.y - world.getOffsetY() >= 0
						&& inv.y - world.getOffsetY() < mapa.getLevelTiles()[0].length
						&& inv.level - world.getOffsetZ() >= 0
						&& inv.level - world.getOffsetZ() < mapa
								.getLevelTiles()[0][0].length
						|| world.loadAll) {
					inv.currentTile = mapa.getLevelTiles()[Integer.parseInt(x)
							- world.getOffsetX()][Integer.parseInt(y)
							- world.getOffsetY()][Integer.parseInt(z)
							- world.getOffsetZ()];
					mapa.getLevelTiles()[Integer.parseInt(x)
							- world.getOffsetX()][Integer.parseInt(y)
							- world.getOffsetY()][Integer.parseInt(z)
							- world.getOffsetZ()].objects.add(inv);
				}

			} catch (Exception e) {
				Log.e("Controller", "Error al generar item.", e);
			}

		}
	}

	/**
	 * Runs the yes actions that showQuestion stored for this message.
	 */
	public void okQuestion() {
		changeStatus(answerToStatus);
		// Execute yes action
		if (yesAnswer != null) {
			for (int i = 0; i < yesAnswer.length; i++) {
				executeAction(yesAnswer[i]);
			}
		}
		battlePanel.hideQuestion();
	}

	/**
	 * Same steps as okQuestion.
	 */
	public void answerYesQuestion() {
		changeStatus(answerToStatus);

		// Execute yes action
		if (yesAnswer != null) {
			for (int i = 0; i < yesAnswer.length; i++) {
				executeAction(yesAnswer[i]);
			}
		}
		battlePanel.hideQuestion();
	}

	public void answerNoQuestion() {
		changeStatus(answerToStatus);
		// Execute no action
		if (noAnswer != null) {
			for (int i = 0; i < noAnswer.length; i++) {
				executeAction(noAnswer[i]);
			}
		}
		battlePanel.hideQuestion();
	}

	/**
	 * Dismissing an "ok" message runs its yes actions; dismissing any other question counts as
	 * answering no.
	 */
	public void cancelQuestion() {
		changeStatus(answerToStatus);
		// Execute no action or ok action

		if ("ok".equals(question_type)) {
			if (yesAnswer != null) {
				for (int i = 0; i < yesAnswer.length; i++) {
					executeAction(yesAnswer[i]);
				}
			}
		} else {
			if (noAnswer != null) {
				for (int i = 0; i < noAnswer.length; i++) {
					executeAction(noAnswer[i]);
				}
			}
		}
		battlePanel.hideQuestion();
	}

	/**
	 * Closes a message box according to status. The checks run in sequence, so after the
	 * finish-battle branch sets free world, the later checks see that status.
	 */
	public void messageBoxAccepted() {
		if (status == STATUS_INIT_BATTLE) {
			messageAccepted();
		}
		if (status == STATUS_FINISH_BATTLE) {
			status = STATUS_FREE_WORLD;
			firstCharacter();
			checkMissionKill();
		}

		// Each press while aiming raises the crosshair one level and wraps around at the top.
		if (status == STATUS_SELECTING_TARGET) {
			// Subimos el punto de mira al siguiente nivel del mapa
			crosshair.currentTile.objects.remove(crosshair);
			crosshair.level++;
			// Past the top level the crosshair drops back by the map's depth, e.g. with offsetZ 0
			// and a map four levels deep, level 4 becomes 0.
			if (crosshair.level >= mapa.getLevelTiles()[0][0].length
					+ world.getOffsetZ()) {
				crosshair.level = crosshair.level - mapa.getLevelTiles()[0][0].length;
			}
			mapa.setLevelSelected(crosshair.level);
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
		if (status == STATUS_NOTIFICATION) {
			backToPreviousStatus();
		}

		// Reloads the last travelled map through the worker, without saving. Enemies leave the
		// list, dead party members return with 20 health, and everyone gets full movement and
		// reloaded animations.
		if (status == STATUS_GAME_OVER) {
			// Viajamos al nuevo escenario
			TravelMap tr = new TravelMap();
			tr.destx = lastTravelX;
			tr.desty = lastTravelY;
			tr.destz = lastTravelZ;
			tr.destpx = lastTravelPX;
			tr.destpy = lastTravelPY;
			tr.destination = lastTravelDestination;
			tr.nameDestination = lastTravelNameDestination;

			operations.travelTo = tr;
			loadingMap = true;
			status = STATUS_FREE_WORLD;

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

			setCharacterIndex(0);
			return;
		}
	}

	/**
	 * In STATUS_INIT_BATTLE, every enemy found on the grid is appended to playableCharacters after
	 * the party, which is why enemies occupy the higher slots. While aiming, accepting fires at
	 * the crosshair position.
	 */
	public void messageAccepted() {
		if (status == STATUS_INIT_BATTLE) {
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
										// currentCharacter may still be unset here. If it is one
										// of the added enemies, characterIndex follows it to its
										// new slot.
										if (playableCharacters
												.get(playableCharacters
														.size() - 1)
												.equals(currentCharacter))
											characterIndex = playableCharacters
													.size() - 1;
									}
			initBattle = true;
			initBattleCount = 0;
			if (startBattleBy != null)
				currentCharacter = startBattleBy;
			return;
		}
		if (status == STATUS_SELECTING_TARGET) {
			// El objetivo seleccionado debe ser atacado
			attack(currentCharacter, crosshair.x, crosshair.y, crosshair.level);
		}
	}

	/**
	 * Rebuilds a character's animations after recycling them. Enemies and NPCs reread their own
	 * file. Party members read <resource>_<weapon>.xml when they hold a weapon during or just
	 * after a battle, and <resource>_any.xml otherwise.
	 */
	public void reloadCharacter(GameCharacter chr) {
		Weapon wp = chr.getSelectedWeapon();

		if (chr.enemy || chr.npc) {
			try {
				InputStream fis = game.getFileIO().readAsset(
						"data/" + chr.fileName);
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
			if (wp == null
					|| !(status == STATUS_BATTLE
							|| prevStatus == STATUS_BATTLE || status == STATUS_INIT_BATTLE)) {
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

    /**
     * Drops the oldest message, shifts the rest down one slot and empties the last slot; the count
     * never goes below 0.
     */
    public void removeNotification() {
		synchronized (notifications) {
	    	numberNotifications--;
	    	if (numberNotifications<0) numberNotifications = 0;
	    	for (int i = 0;i<notifications.length-1;i++) {
	    		notifications[i] = notifications[i+1];
	    		timeNotification[i] = timeNotification[i+1];
	    	}
	    	notifications[notifications.length-1] =  null;
	    	timeNotification[timeNotification.length-1] = 0;
		}
    }

    /**
     * A message equal to the newest queued one is ignored, so the same notice raised on
     * consecutive frames shows once. When all ten slots are full, new messages are dropped.
     */
    public void addNotification(String notification,float time)
    {
        synchronized (notifications)
        {
                if (numberNotifications<notifications.length) {
                    if ((numberNotifications>0)&&(notification.equals(notifications[numberNotifications-1]))) return;
                    notifications[numberNotifications] = notification;
                    timeNotification[numberNotifications] = time;
                    numberNotifications++;
                }
        }
    }

    /**
     * Moves the static character by velocity * 0.2 * frame time and returns the distance actually
     * covered, which battle code subtracts from movement. Each axis is cancelled separately when
     * it would enter a blocked tile, so a character slides along walls. On a tile change it
     * handles stairs and floorless tiles and moves the character between tile lists.
     */
    private float moveCharacter(float delta)
    {
        // A falling character does not move.
        if (character.z>0) return 0;
            x = character.getX() + character.getVelX()*this.delta*delta;
            y = character.getY() + character.getVelY()*this.delta*delta;
        auxX = Utils.round(x);
        auxY = Utils.round(y);
        // A character whose recorded tile lies outside the loaded grid is not moved.
        if (((character.getCurrentTileX()-world.getOffsetX())<0)||((character.getCurrentTileX()-world.getOffsetX())>=mapa.getLevelTiles().length)) return 0;
        if (((character.getCurrentTileY()-world.getOffsetY())<0)||((character.getCurrentTileY()-world.getOffsetY())>=mapa.getLevelTiles()[0].length)) return 0;
        if (((character.getLevel()-world.getOffsetZ())<0)||((character.getLevel()-world.getOffsetZ())>=mapa.getLevelTiles()[0][0].length)) return 0;
        TileMap old = character.currentTile;
            if (old==null) old = mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
            if ((character.getCurrentTileX()!=auxX)||(character.getCurrentTileY()!=auxY)) {
                // A step outside the world bounds is dropped on both axes.
                if ((auxX<0)||(auxY<0)||(auxX>=world.getSizeX())||(auxY>=world.getSizeY())) {
                    x = character.getX();
                    y = character.getY();
                    auxX = Utils.round(x);
                    auxY = Utils.round(y);
                } else {
                    int auxLevel = character.getLevel()-world.getOffsetZ();
                    if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel]!=null) {
                        if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent!=null) {
                            // Leaving the second stretch of stairs backwards (toward lower x on
                            // left stairs, lower y on up stairs) tests the destination one level
                            // higher.
                            if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isLeftStairs()&&(mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                if (auxX<character.getCurrentTileX()) {
                                    auxLevel++;
                                }
                            } else if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isUpStairs()&&(mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                if (auxY<character.getCurrentTileY()) {
                                    auxLevel++;
                                }
                            }
                        }
                    }
                    // Keeps the level index inside the grid.
                    if (auxLevel>=mapa.getLevelTiles()[0][0].length) {
                        auxLevel = mapa.getLevelTiles()[0][0].length-1;
                    }
                    if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel]!=null) {
                        // Railings hold only the current non-enemy character, which cannot step
                        // sideways through a railing side while on stairs.
                        if (old.tileContent!=null&&(old.tileContent.hasStairs())) {
                            //Comprobamos si nos quiere obligar a recorrer todos los penjaos de una.
                            if (old.tileContent.isUpStairs()) {
                                if ((auxX<character.getCurrentTileX())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isLeftRailing()) {
                                        x = character.getX();
                                        auxX = Utils.round(x);
                                    }
                                }
                                if ((auxX>character.getCurrentTileX())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isRightRailing()) {
                                        x = character.getX();
                                        auxX = Utils.round(x);
                                    }
                                }
                            }
                            if (old.tileContent.isLeftStairs()) {
                                if ((auxY>character.getCurrentTileY())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isLeftRailing()) {
                                        y = character.getY();
                                        auxY = Utils.round(y);
                                    }
                                }
                                if ((auxY<character.getCurrentTileY())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isRightRailing()) {
                                        y = character.getY();
                                        auxY = Utils.round(y);
                                    }
                                }
                            }
                        }

                        // A destination with content other than an open door: stairs may be
                        // entered only from permitted sides, and non-walkable content, including a
                        // closed door, blocks each axis that changes.
                        if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent!=null&&!mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isOpenDoor()) {
                            if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.hasStairs()) {
                                 if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isUpStairs()&&(mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                     if (auxY>=character.getCurrentTileY()) {
                                         //Si se mueve hacia arriba, hay que chequear si desde el current tile se puede pillar los penjaos a su izquierda o la derecha, porque si salimos de unas escaleras, no podemos.
                                         if (old.tileContent!=null) {
                                             boolean cancelar = false;
                                             if ((auxX<character.getCurrentTileX())&&(old.tileContent.isLeftRailing())) {
                                                    cancelar = true;
                                             }
                                             if ((auxX>character.getCurrentTileX())&&(old.tileContent.isRightRailing())) {
                                                    cancelar = true;
                                             }
                                             if (!old.tileContent.hasStairs()) cancelar = true;
                                             if ((!character.enemy)&&(cancelar)) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                             }
                                         } else {
                                             if ((!character.enemy)&&(character.equals(currentCharacter))) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                             }
                                         }
                                     }
                                 } else if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isLeftStairs()&&(mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                     if (auxX>=character.getCurrentTileX()) {
                                         //Si se mueve hacia la derecha, hay que chequear si desde el current tile se puede pillar los penjaos a su arriba o abajo, porque si salimos de unas escaleras, no podemos.
                                         if (old.tileContent!=null) {
                                             boolean cancelar = false;
                                             if ((auxY>character.getCurrentTileY())&&(old.tileContent.isLeftRailing())) {
                                                    cancelar = true;
                                             }
                                             if ((auxY<character.getCurrentTileY())&&(old.tileContent.isRightRailing())) {
                                                    cancelar = true;
                                             }
                                             if (!old.tileContent.hasStairs()) cancelar = true;
                                             if ((!character.enemy)&&(cancelar)) {
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                             }
                                         } else {
                                             if ((!character.enemy)&&(character.equals(currentCharacter))) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                             }
                                         }
                                     }
                                 }
                            } else {
                                if (!mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isWalkable()) {
                                    if (!mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isDoor()) {
                                        if (auxX!=character.getCurrentTileX()) {
                                            // An axis is cancelled only when the tile reached by
                                            // moving along that axis alone has content, so a
                                            // diagonal step past a corner keeps its free
                                            // component.
                                            if (mapa.getLevelTiles()[auxX-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                            }
                                        }
                                        if (auxY!=character.getCurrentTileY()) {
                                            if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                            }
                                        }
                                    } else {
                                        if (!mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isOpenDoor()) {
                                            if (auxX!=character.getCurrentTileX()) {
                                                if (mapa.getLevelTiles()[auxX-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                    x = character.getX();
                                                    auxX = Utils.round(x);
                                                }
                                            }
                                            if (auxY!=character.getCurrentTileY()) {
                                                if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                    y = character.getY();
                                                    auxY = Utils.round(y);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A tile without content or with an open door is blocked only by
                            // characters standing on it. With status other than 1 any character
                            // blocks; with status 1 only an NPC blocks, whoever is moving.
                            boolean mover = true;
                            ArrayList<GameObject> listchr = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].objects;
                            if (status!=STATUS_FREE_WORLD) {
                                if (listchr.size()>0) {
                                    for (int i = 0;i<listchr.size();i++) {
                                           if (listchr.get(i) instanceof GameCharacter) mover=false;
                                    }
                                }
                            } else {
                                if (listchr.size()>0) {
                                    for (int i = 0;i<listchr.size();i++){
                                        if (listchr.get(i) instanceof GameCharacter) {
                                                if (!character.npc&&((GameCharacter)listchr.get(i)).npc) mover=false;
                                                if (character.npc&&((GameCharacter)listchr.get(i)).npc) mover=false;
                                        }
                                    }
                                }
                            }
                            if (!mover) {
                                if (auxX!=character.getCurrentTileX()) {
                                    x = character.getX();
                                    auxX = Utils.round(x);
                                }
                                if (auxY!=character.getCurrentTileY()) {
                                    y = character.getY();
                                    auxY = Utils.round(y);
                                }
                            }
                        }//Si la celda no existe, no lo podemos pisar
                    } else {
                        x = character.getX();
                        y = character.getY();
                        auxX = Utils.round(x);
                        auxY = Utils.round(y);
                    }
                }
            }
            // The distance is measured after every cancellation, so a fully blocked step returns
            // 0.
            float rx = (float)Utils.hypot(x-character.getX(),y-character.getY());
            float px = character.getX();
            float py = character.getY();
            character.setX(x);
            character.setY(y);
            if ((character.getCurrentTileX()!=auxX)||(character.getCurrentTileY()!=auxY)) {
                TileMap tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                // Stepping off the second stretch of stairs moves the character up one level when
                // a level exists above. At the top of the grid the move is undone by writing px
                // and py straight into the fields, keeping the old tile and returning 0.
                if ((old!=null)&&(old.tileContent!=null)) {
                    if ((old.tileContent.isSecondStrechtStairs())) {
                        //Si estamos encima de unas escaleras, habría que mover al personaje a un slot superior
                        if ((auxY>=character.getCurrentTileY())&&(auxX==character.getCurrentTileX())) {
                                if ((auxX>=character.getCurrentTileX())&&(auxY==character.getCurrentTileY())) {
                                } else {
                                    //Y habriamos cambiado de nivel, ya no estaríamos encima de las escaleras, ya no habria que mediar.
                                    if (character.getLevel()-world.getOffsetZ()+1<mapa.getLevelTiles()[0][0].length) {
                                        character.setLevel(character.getLevel()+1);
                                        tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                                    } else {
                                        //No nos podemos mover...
                                        character.x = px;
                                        character.y = py;
                                        x = character.getX();
                                        y = character.getY();
                                        auxX = Utils.round(x);
                                        auxY = Utils.round(y);
                                        tile = old;
                                        rx = 0;
                                    }
                                }
                        } else {
                            if (character.getLevel()-world.getOffsetZ()+1<mapa.getLevelTiles()[0][0].length) {
                                character.setLevel(character.getLevel()+1);
                                tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                            } else {
                                //No nos podemos mover...
                                character.x = px;
                                character.y = py;
                                x = character.getX();
                                y = character.getY();
                                auxX = Utils.round(x);
                                auxY = Utils.round(y);
                                tile = old;
                                rx = 0;
                            }
                        }
                          
                    }
                }
                //una cosita, si en el tile pisado lo tenemos que hacer realmente en un objeto inferior... lo comprobamos
                if (tile!=null) {
                    // On a floorless tile, an empty cell below makes the character drop a level
                    // and start falling from WALL_REAL_HEIGHT. A cell below that holds stairs
                    // moves the character down without a fall.
                    if (tile.floor==null) {
                        if (character.getLevel()-world.getOffsetZ()-1>=0) {
                            Log.d("Controller","Buscamos celda inferior ["+(auxX-world.getOffsetX())+"]["+(auxY-world.getOffsetY())+"]["+(character.getLevel()-world.getOffsetZ()-1)+"]");
                            TileMap tile2 = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()-1];
                            // A missing cell below holds nothing to step down onto.
                            if (tile2!=null && tile2.tileContent==null) {
                                character.setLevel(character.getLevel()-1);
                                tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                                if (tile.tileContent==null) {
                                    Log.d("MoveCharacter","Caemos a ["+auxX+"]["+auxY+"]["+character.getLevel()+"]");
                                    character.z = GameConfiguration.WALL_REAL_HEIGHT;
                                }
                            } else if (tile2!=null && tile2.tileContent.hasStairs()) {
                                character.setLevel(character.getLevel()-1);
                                tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                            }
                        }
                    }
                    // The level shown follows the current character, one higher on the second
                    // stretch of stairs.
                    if (tile.tileContent!=null) {
                        if (tile.tileContent.isSecondStrechtStairs()) {
                            if (getCurrentCharacter().equals(character)) {
                                mapa.setLevelSelected((character.getLevel()+1));
                            }
                        } else {
                            if (getCurrentCharacter().equals(character)) {
                                mapa.setLevelSelected(character.getLevel());
                            }
                        }
                    } else {
                        if (getCurrentCharacter().equals(character)) {
                            mapa.setLevelSelected(character.getLevel());
                        }
                    }
                }
                // The tile lists change under the lock on mapa. Removal loops until no copy
                // remains, and the add is guarded so the character sits on its new tile once.
                synchronized(mapa) {
                    if (character.getCurrentTile()!=null) while (character.getCurrentTile().objects.remove(character));
                    character.setCurrentTile (tile,auxX,auxY);
                    if (tile!=null) {
                        while (character.getCurrentTile().objects.remove(character));
                        if (!tile.objects.contains(character)) tile.objects.add(character);
                    }
                }
                // Enemies refresh their vision after each tile change.
                if (character.enemy) mapa.calculeVision(character,world.getOffsetX(),world.getOffsetY(),world.getOffsetZ(),2,characterIndex);
                if (status==STATUS_FREE_WORLD) {
                    if (getCurrentCharacter().equals(character)) {
                        checkMissionGo2Place(character);
                        int desplX = 0;
                        int desplY = 0;
                        // desplX is -1 when the tile lies before getOffsetCenterX, and +1 when it
                        // is a full cell or more past it. With a 48-wide grid a cell is 16 tiles,
                        // so 16 past the centre start shifts one cell right. desplY uses the same
                        // x-based cell length. world.move then recentres on the neighbouring cell.
                        if (character.getCurrentTileX()-world.getOffsetCenterX()<0) desplX--;
                        if (character.getCurrentTileX()-world.getOffsetCenterX()>=mapa.getLevelTiles().length/3) desplX++;
                        if (character.getCurrentTileY()-world.getOffsetCenterY()<0) desplY--;
                        if (character.getCurrentTileY()-world.getOffsetCenterY()>=mapa.getLevelTiles().length/3) desplY++;

                        // A follower on a different level from its leader is put on the leader's
                        // tile, one level up if the leader stands on the second stretch of stairs.
                        // The follower's own follower is handled the same way.
                        if (character.getFollower()!=null) {
                            //Recolocamos al seguid0r
                            if (character.getFollower().getLevel()!=character.getLevel()) {
                                Log.i("Controller","Acercando seguidor ["+character.getFollower().getLevel()+"] ["+character.getLevel()+"]");
                                while(character.getFollower().getCurrentTile().objects.remove(character.getFollower()));
                                character.getFollower().setCurrentTile(character.getCurrentTile(),character.getCurrentTileX(),character.getCurrentTileY());
                                while(character.getFollower().getCurrentTile().objects.remove(character.getFollower()));
                                character.getFollower().getCurrentTile().objects.add(character.getFollower());
                                character.getFollower().x = Utils.round(character.x);
                                character.getFollower().y = Utils.round(character.y);
                                character.getFollower().setLevel(character.getLevel());
                                //Si estamos pisando unas escaleras ahora, subimos al seguidor
                                if (character.currentTile.tileContent!=null) {
                                    if (character.currentTile.tileContent.isSecondStrechtStairs()) {
                                        character.getFollower().setLevel(character.getLevel()+1);
                                    }
                                }
                                character.getFollower().setMoving(false);
                            }
                            if (character.getFollower().getFollower()!=null) {
                                if (character.getFollower().getFollower().getLevel()!=character.getFollower().getLevel()) {
                                    while(character.getFollower().getFollower().getCurrentTile().objects.remove(character.getFollower().getFollower()));
                                    character.getFollower().getFollower().setCurrentTile(character.getFollower().getCurrentTile(),character.getFollower().getCurrentTileX(),character.getFollower().getCurrentTileY());
                                    character.getFollower().getFollower().getCurrentTile().objects.add(character.getFollower().getFollower());
                                    character.getFollower().getFollower().x = Utils.round(character.getFollower().x);
                                    character.getFollower().getFollower().y = Utils.round(character.getFollower().y);
                                    character.getFollower().getFollower().setLevel(character.getFollower().getLevel());
                                    if (character.currentTile.tileContent!=null) {
                                        if (character.currentTile.tileContent.isSecondStrechtStairs()) {
                                            character.getFollower().getFollower().setLevel(character.getLevel()+1);
                                        }
                                    }                                      
                                    character.getFollower().getFollower().setMoving(false);
                                }
                            }
                        }
                        world.move(world.getCurrentX()+desplX,world.getCurrentY()+desplY,character.getLevel());
                    } else if (!character.npc&&!character.enemy&&(getCurrentCharacter().getLevel()!=character.getLevel())) {
                        // Any other party member ending up on a different level from the current
                        // character is pulled onto the current character's tile.
                        Log.i("Controller","Acercando seguidor ["+character.getLevel()+"] ["+getCurrentCharacter().getLevel()+"]");
                        while(character.getCurrentTile().objects.remove(character));
                        character.setCurrentTile(getCurrentCharacter().getCurrentTile(),getCurrentCharacter().getCurrentTileX(), getCurrentCharacter().getCurrentTileY());
                        while(character.getCurrentTile().objects.remove(character));
                        character.getCurrentTile().objects.add(character);
                        character.x = Utils.round(getCurrentCharacter().x);
                        character.y = Utils.round(getCurrentCharacter().y);
                        character.setLevel(getCurrentCharacter().getLevel());
                        character.setMoving(false);
                    }
                }
            }
            return rx;
      }

    /**
     * Returns the list set by an action if there is one, otherwise the faced crafting tile's list,
     * or null when no crafting tile is faced.
     */
    public String getCraftingList() {
        if (craftingList!=null) return craftingList;
        if (lookingAtCrafting==null) return null;
        return lookingAtCrafting.tileContent.craftingList;
    }

	/**
	 * Returns the faced NPC and sets the door, container and crafting fields for the faced tiles.
	 * Straight directions check one neighbour; diagonals check the vertical neighbour, then a
	 * second tile. Each direction has its own try, so a grid edge only cancels that direction. The
	 * NPC must be the first object on its tile, an npc and not an enemy.
	 */
	public GameCharacter lookingAt(GameCharacter chr) {
		/*
		 * Esta funcion compueba a que elemento se encuentra mirando el jugador.
		 */
		GameCharacter npc_id = null;
		int posX = chr.getCurrentTileX();
		int posY = chr.getCurrentTileY();
		posX -= world.getOffsetX();
		posY -= world.getOffsetY();
		int posZ = chr.getLevel();
		posZ -= world.getOffsetZ();

		// Every output is reset first, so a door or container no longer faced does not persist.
		lookingAtDoor = false;
		lookingAtCrafting = null;
		lookingAtDoorTile = null;
		lookingAtContainer = null;
		try {
			// Si el personaje esta en el segundo tramo de unas escaleras
			if (mapa.getLevelTiles()[posX][posY][posZ] != null
					&& mapa.getLevelTiles()[posX][posY][posZ].tileContent != null) {
				if (mapa.getLevelTiles()[posX][posY][posZ].tileContent
						.isSecondStrechtStairs()) {
					// On the second stretch of stairs, the faced tiles are looked for one level
					// higher.
					posZ += 1;
				}
			}
			// Miramos las casillas segun la direccion del personaje
			try {
				if (chr.getLookingAt() == GameCharacter.LOOKING_DOWN) {
					posY += 1;
					if (posY < mapa.getLevelTiles()[0].length) {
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

			try {
				if (chr.getLookingAt() == GameCharacter.LOOKING_DOWN_LEFT) {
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

					// If no NPC was found straight below, the second check uses the tile to the
					// left on the character's own row. If one was found, it uses the diagonal
					// tile. The first door found is kept.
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
			if (chr.getLookingAt() == GameCharacter.LOOKING_LEFT) {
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
			if (chr.getLookingAt() == GameCharacter.LOOKING_UP_LEFT) {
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
			if (chr.getLookingAt() == GameCharacter.LOOKING_UP) {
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
			if (chr.getLookingAt() == GameCharacter.LOOKING_UP_RIGHT) {
				posY -= 1;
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
			if (chr.getLookingAt() == GameCharacter.LOOKING_RIGHT) {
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
				if (chr.getLookingAt() == GameCharacter.LOOKING_DOWN_RIGHT) {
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
	 * Parses data/<mapName>, sets the current cell and level, and takes the battle map; the stream
	 * is closed even when parsing fails.
	 */
	public WorldMap createMap(String mapName,
			int currentX, int currentY, int currentZ) throws Exception{
		InputStream fis = game.getFileIO().readAsset("data/"+mapName);
		try {
		world = WorldParser.parseWorldScenarios(fis, mapName, misiones,
				misionesCompletadas, playableCharacters);
		world.setContext(TextureContainer.context);
		world.setCurrentX(currentX);
		world.setCurrentY(currentY);
		world.setCurrentZ(currentZ);
		// Asignamos el mapa del juego
		mapa = world.getBattleMap();
		} finally {
			fis.close();
		}
		return world;
	}
	/**
	 * Same as the other createMap, then replaces the world's item and enemy records with the given
	 * lists, overriding whatever the parser set.
	 */
	public WorldMap createMap(String mapName,
			int currentX, int currentY, int currentZ,DataList<ItemMapStatus> items,DataList<NPCStatus> enemies) throws Exception{
		InputStream fis = game.getFileIO().readAsset("data/"+mapName);
		try {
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
		} finally {
			fis.close();
		}
		return world;
	}
	/**
	 * Saves, then hands travelTo to the worker, unless a load is already pending there.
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

    /**
     * Same as cambiaMapa(), but saves only when store is true.
     */
    private void cambiaMapa(boolean store) {
    	if(travelTo!=null && operations.travelTo==null) {
    		if(store) battlePanel.saveGame();
    		operations.travelTo = travelTo;
    		loadingMap = true;
    	}
    }

    /**
     * Only a non-enemy current character, in the free world or in battle, sees floor items, and
     * only on its own tile.
     */
    public boolean isItemAtFloor() {
    	if((status==STATUS_FREE_WORLD) || (status==STATUS_BATTLE))
    		if(!currentCharacter.enemy) {
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem)
    						return true;
    			}
    		}
    	return false;
    }

    public GameItem getItemAtFloor() {
    	if((status==STATUS_FREE_WORLD) || (status==STATUS_BATTLE))
    		if(!currentCharacter.enemy) {
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem)
    						return (GameItem) tile.objects.get(i);
    			}
    		}
    	return null;
    }

    /**
     * In battle, the current character picks up the first item on its tile. A stackable item
     * merges into the first matching stack with room; otherwise it takes the first free spot,
     * scanned row by row. In the free world the same tile is used, but each party member is tried
     * in turn. If nothing fits, or no item is there, the inventory-full notice appears.
     */
    public void catchItemAtFloor() {
    	if(status==STATUS_BATTLE) {
    		if(!currentCharacter.enemy) {
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem) {
    						// intentamos coger objeto
    						GameItem item = (GameItem) tile.objects.get(i);
    						if(item.item.maxAmount>1) {
    							for(int j=0; j<currentCharacter.items.size(); j++) {
    								InventoryItem inv = currentCharacter.items.get(j);
    								if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
    									// Si cabe en el primer espacio...
    									inv.item.amount+=item.item.amount;
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    						// valido ends false if any cell of the item's sizeX by sizeY rectangle
    						// is taken or lies outside the grid.
    						for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++)  {
    							for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++) {
    								boolean valido = true;
    								for(int ii=x; ii<item.item.sizeX+x; ii++)
    									for(int jj=y; jj<item.item.sizeY+y; jj++)
    										if((!valido) || (!isCellAvailable(currentCharacter, ii, jj)))
    											valido = false;
    										else
    											valido = true;
    								if(valido) {
    									InventoryItem inv = new InventoryItem();
    									inv.item = item.item;
    									inv.posX = x;
    									inv.posY = y;
    									currentCharacter.items.add(inv);
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    					}
    			}
    		}
    	} else if(status==STATUS_FREE_WORLD) {
	    	for(int ci=0; ci<playableCharacters.size(); ci++) {
    			GameCharacter chr = playableCharacters.get(ci);
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem) {
    						// intentamos coger objeto
    						GameItem item = (GameItem) tile.objects.get(i);
    						if(item.item.maxAmount>1) {
    							for(int j=0; j<chr.items.size(); j++) {
    								InventoryItem inv = chr.items.get(j);
    								if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
    									// Si cabe en el primer espacio...
    									inv.item.amount+=item.item.amount;
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    						for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++)  {
    							for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++) {
    								boolean valido = true;
    								for(int ii=x; ii<item.item.sizeX+x; ii++)
    									for(int jj=y; jj<item.item.sizeY+y; jj++)
    										if((!valido) || (!isCellAvailable(chr, ii, jj)))
    											valido = false;
    										else
    											valido = true;
    								if(valido) {
    									InventoryItem inv = new InventoryItem();
    									inv.item = item.item;
    									inv.posX = x;
    									inv.posY = y;
    									chr.items.add(inv);
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    					}
    			}
	    	}
    	}
    	addNotification(MESSAGE_NOT_ENOUGH_ROOM, 1.2f);
    }

    /**
     * A cell is free when it is inside the grid and under no item's rectangle; an item at posX 2
     * with sizeX 3 covers columns 2 to 4.
     */
    private boolean isCellAvailable(GameCharacter chr, int x, int y) {
    	if((x>=GameConfiguration.INVENTORY_WIDTH) || (y>=GameConfiguration.INVENTORY_HEIGHT))
    		return false;
    	else {
			for(int i=0; i<chr.items.size(); i++) {
				InventoryItem item = chr.items.get(i);
				if((item.posX<=x) && ((item.posX+item.item.sizeX-1)>=x))
					if((item.posY<=y) && ((item.posY+item.item.sizeY-1)>=y)) {
						return false;
					}
			}
			return true;
    	}
    }

    /**
     * Same test as for a character, applied to a container's items.
     */
    private boolean isCellAvailable(ItemContainer container, int x, int y) {
    	if((x>=GameConfiguration.INVENTORY_WIDTH) || (y>=GameConfiguration.INVENTORY_HEIGHT))
    		return false;
    	else {
			for(int i=0; i<container.items.size(); i++) {
				InventoryItem item = container.items.get(i);
				if((item.posX<=x) && ((item.posX+item.item.sizeX-1)>=x))
					if((item.posY<=y) && ((item.posY+item.item.sizeY-1)>=y)) {
						return false;
					}
			}
			return true;
    	}
    }

    /**
     * Moves an item into a character's inventory, from another character or from no one when from
     * is null. A stack merge is tried first, then the first free spot scanning column by column. A
     * selected weapon that leaves its owner during battle reloads the owner, and the moved weapon
     * ends unselected. Returns false, changing nothing, when the item does not fit.
     */
    public boolean giveItemFromTo(GameCharacter from, GameCharacter to, InventoryItem item) {
		if(item.item.maxAmount>1) {
			for(int j=0; j<to.items.size(); j++) {
				InventoryItem inv = to.items.get(j);
				if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
					// Si cabe en el primer espacio...
					inv.item.amount+=item.item.amount;
					if(from!=null)
						from.items.remove(item);
					if((from!=null) && (prevStatus==STATUS_BATTLE) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							reloadCharacter(from);
						}
					}
					if(item.item instanceof Weapon)
						((Weapon)item.item).selected = false;
					return true;
				}
			}
		}
		for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++)  {
			for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++) {
				boolean valido = true;
				for(int ii=x; ii<item.item.sizeX+x; ii++)
					for(int jj=y; jj<item.item.sizeY+y; jj++)
						if((!valido) || (!isCellAvailable(to, ii, jj)))
							valido = false;
						else
							valido = true;
				if(valido) {
					if(from!=null)
						from.items.remove(item);
					to.items.add(item);
					item.posX = x;
					item.posY = y;
					if((from!=null) && (prevStatus==STATUS_BATTLE) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							reloadCharacter(from);
						}
					}
					if(item.item instanceof Weapon)
						((Weapon)item.item).selected = false;
					return true;
				}
			}
		}
		Log.d("GiveItem", "No se puede entregar objeto.");
		return false;
    }

    /**
     * Same placement rules into a container. When the item takes a free spot, a selected weapon is
     * unselected and its former owner reloaded whatever the status.
     */
    public boolean giveItemFromTo(GameCharacter from, ItemContainer to, InventoryItem item) {
		if(item.item.maxAmount>1) {
			for(int j=0; j<to.items.size(); j++) {
				InventoryItem inv = to.items.get(j);
				if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
					// Si cabe en el primer espacio...
					inv.item.amount+=item.item.amount;
					if(from!=null)
						from.items.remove(item);
					if((from!=null) && (prevStatus==STATUS_BATTLE) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							reloadCharacter(from);
						}
					}
					if(item.item instanceof Weapon)
						((Weapon)item.item).selected = false;
					return true;
				}
			}
		}
		for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++)  {
			for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++) {
				boolean valido = true;
				for(int ii=x; ii<item.item.sizeX+x; ii++)
					for(int jj=y; jj<item.item.sizeY+y; jj++)
						if((!valido) || (!isCellAvailable(to, ii, jj)))
							valido = false;
						else
							valido = true;
				if(valido) {
					if(from!=null)
						from.items.remove(item);
					to.items.add(item);
					item.posX = x;
					item.posY = y;
					if((from!=null) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							((Weapon)item.item).selected = false;
							reloadCharacter(from);
						}
					}
					return true;
				}
			}
		}
		Log.d("GiveItem", "No se puede entregar objeto.");
		return false;
    }

    /**
     * use holds action;value, and only recoverHealth is handled, adding value up to maximum
     * health. The notice shows the full value even when the cap reduced the gain.
     */
    public void useItem(GameCharacter chr, Item item) {
    	if(item.use!=null) {
    		StringTokenizer st = new StringTokenizer(item.use, ";");
    		String action = st.nextToken();
    		if("recoverHealth".equals(action)) {
    			String valor = st.nextToken();
    			chr.health+=Integer.parseInt(valor);
    			if(chr.health>chr.getMaxHealth())
    				chr.health=chr.getMaxHealth();
    			addNotification("+"+Integer.parseInt(valor)+" "+MESSAGE_HP, 1.2f);
    		}
    	}
    }

    /**
     * Removes one unit from the first non-enemy member who holds it.
     */
    public void removeOneItemFromParty(String resource) {
    	for(int i=0; i<playableCharacters.size(); i++) {
    		GameCharacter chr = playableCharacters.get(i);
    		if(!chr.enemy)
    			if(chr.removeOneItem(resource))
    				break;
    	}
    }

    /**
     * Recreates resources released by unloadTextures: character animations, inventory, world item
     * and container images, and every tile, calling TextureContainer.endLoading between groups.
     */
    public void reloadTextures() {
    	for(int i=0; i<playableCharacters.size(); i++) {
    		reloadCharacter(playableCharacters.get(i));
    		for(int j=0; j<playableCharacters.get(i).items.size(); j++) {
    			try {
					int id = TextureContainer.addTexture(playableCharacters.get(i).items.get(j).item.textureFilename);
					playableCharacters.get(i).items.get(j).item.image = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading inventario", e);
				}
    		}
    	}
		for(int i=0; i<world.npcs.size(); i++) {
			if(world.npcs.get(i).character!=null) {
				reloadCharacter(world.npcs.get(i).character);
    		}
		}
		for(int i=0; i<world.enemys.size(); i++) {
			if(world.enemys.get(i).character!=null) {
				reloadCharacter(world.enemys.get(i).character);
			}
		}
		TextureContainer.endLoading();
		for(int i=0; i<world.items.size(); i++) {
			if(world.items.get(i).gameItem!=null) {
    			try {
					int id = TextureContainer.addTexture(world.items.get(i).gameItem.item.textureFilename);
					world.items.get(i).gameItem.item.image = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading item", e);
				}
    		}
		}
		TextureContainer.endLoading();
		for(int i=0; i<containers.size(); i++) {
			for(int j=0; j<containers.get(i).items.size(); j++) {
    			try {
					int id = TextureContainer.addTexture(containers.get(i).items.get(j).item.textureFilename);
					containers.get(i).items.get(j).item.image = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading item", e);
				}
			}
		}
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
    		for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
    			for(int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
    				if(mapa.getLevelTiles()[x][y][z]!=null) {
    					mapa.getLevelTiles()[x][y][z].reload();
    				}
    			}
    		}
    	}
		TextureContainer.endLoading();
    }

    /**
     * Counterpart of reloadTextures, recycling the same groups in the same order.
     */
    public void unloadTextures() {
    	for(int i=0; i<playableCharacters.size(); i++) {
    		playableCharacters.get(i).recycle();
    		for(int j=0; j<playableCharacters.get(i).items.size(); j++) {
    			try {
					playableCharacters.get(i).items.get(j).recycle();
				} catch (Exception e) {
					Log.e("Reloading", "Error unloading inventario", e);
				}
    		}
    	}
		for(int i=0; i<world.npcs.size(); i++) {
			if(world.npcs.get(i).character!=null) {
				world.npcs.get(i).character.recycle();
    		}
		}
		for(int i=0; i<world.enemys.size(); i++) {
			if(world.enemys.get(i).character!=null) {
				world.enemys.get(i).character.recycle();
			}
		}
		TextureContainer.endLoading();
		for(int i=0; i<world.items.size(); i++) {
			if(world.items.get(i).gameItem!=null) {
    			try {
    				world.items.get(i).gameItem.recycle();
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading item", e);
				}
    		}
		}
		TextureContainer.endLoading();
		for(int i=0; i<containers.size(); i++) {
			for(int j=0; j<containers.get(i).items.size(); j++) {
    			try {
					containers.get(i).items.get(j).recycle();
				} catch (Exception e) {
					Log.e("Reloading", "Error unloading item", e);
				}
			}
		}
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
    		for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
    			for(int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
    				if(mapa.getLevelTiles()[x][y][z]!=null) {
    					mapa.getLevelTiles()[x][y][z].unloadTextures();
    				}
    			}
    		}
    	}
		TextureContainer.endLoading();
    }

    /**
    * Clase interna para ejecutar cargas de mapas en segundo plano.
    * Mientras no se cargan mapas ni se calculan caminos, se calcula la visibilidad de los enemigos.
    */
    public class BackgroundOperations extends Thread {

    	/**
    	 * Set from the game thread to request a load. run clears it once the new map is in place,
    	 * and cambiaMapa treats a non-null value as a load still pending.
    	 */
    	public TravelMap travelTo = null;
    	public boolean termina=false;

    	/**
    	 * One follower request at a time: set by setCalculePathFollower and cleared by run after
    	 * the path is computed.
    	 */
    	private GameCharacter calculePathFollower;

    	/**
    	 * Round-robin position in world.enemys for the idle vision checks.
    	 */
    	private int enemyIndex = -1;
    	int ticks = 0;

    	public void setCalculePathFollower(GameCharacter calculePathFollower) {
			if(this.calculePathFollower==null)
				this.calculePathFollower = calculePathFollower;
		}

		@Override
    	public void run() {
    		while(!termina) {
        	    try {
        	    	// One task per pass, in priority order: map load, follower path, then an enemy
        	    	// vision check every fourth pass while in the free world, after three 150 ms
        	    	// sleeps.
        	    	if(travelTo!=null) {
        	    		// Descarga mapa original
        	    		for(int i=0; i<playableCharacters.size(); i++) {
        	    			// The party is lifted off the old grid before it is cleared, so no
        	    			// party member stays in the old tile lists.
        	    			GameCharacter s = playableCharacters.get(i);
        	    			if(s.getCurrentTile()!=null)
        	    				s.getCurrentTile().objects.remove(s);
        	    		}
        	    		mapa.clearAll();
        	    		mapa = null;
        	    		world.clearAll();
        	    		world = null;
        	    		TextureContainer.check();

        	    		// Cargamos mapa destino
        	    		InputStream fis = game.getFileIO().readAsset("data/"+travelTo.destination);
        				world = WorldParser.parseWorldScenarios(fis, travelTo.destination, misiones, misionesCompletadas, playableCharacters);
        				world.setContext(TextureContainer.context);
        				Log.i("GameController", "Cargando mapa destino en ["+travelTo.destx+","+travelTo.desty+","+travelTo.destz+"]");
        				fis.close();
        				world.setCurrentX(travelTo.destx);
        				world.setCurrentY(travelTo.desty);
        				world.setCurrentZ(travelTo.destz);
        				lastTravelX = travelTo.destx;
        				lastTravelY = travelTo.desty;
        				lastTravelZ = travelTo.destz;
        				lastTravelPX = travelTo.destpx;
        				lastTravelPY = travelTo.destpy;
        				lastTravelDestination = travelTo.destination;
        				lastTravelNameDestination = travelTo.nameDestination;
        				mapa = world.getBattleMap();

        				// destx and desty select the cell and destpx and destpy the tile inside
        				// it; with 16-tile cells, destx 2 and destpx 3 give x 35.
        				int ancho = mapa.getLevelTiles().length/3;

    					for(int i=0; i<playableCharacters.size(); i++) {
    						GameCharacter s = playableCharacters.get(i);
	    					s.x = travelTo.destpx + (travelTo.destx*ancho);
	    					s.y = travelTo.desty * ancho + travelTo.destpy;

	    					s.setLevel(travelTo.destz);
	        				s.setCurrentTileX(travelTo.destpx + (travelTo.destx*ancho));
	        				s.setCurrentTileY(travelTo.destpy + (travelTo.desty*ancho));
	        				mapa.getLevelTiles()[(int) s.getX()-world.getOffsetX()][(int) s.getY()-world.getOffsetY()][s.getLevel()-world.getOffsetZ()].objects.add(s);
	        				s.setCurrentTile(mapa.getLevelTiles()[(int) s.getX()-world.getOffsetX()][(int) s.getY()-world.getOffsetY()][s.getLevel()-world.getOffsetZ()], (int) s.getX(), (int) s.getY());
    					}
        				mapa.setLevelSelected(travelTo.destz);
        				// Clearing loadingMap lets tick resume. status is written directly, so no
        				// question or battle state carries over the load.
        				loadingMap = false;
        				status = STATUS_FREE_WORLD;
        				travelTo = null;
        	    	} else if(calculePathFollower!=null) {
        	    		Log.i("Controller.Operations", "Calculando camino para seguidor atascado.");
        	    		boolean calculated_previously = calculePathFollower.getFollower().path.calculated;
        	    		mapa.calculePath(calculePathFollower.getFollower().path,
        	    				calculePathFollower.getFollower().getCurrentTileX()-world.getOffsetX(),
        	    				calculePathFollower.getFollower().getCurrentTileY()-world.getOffsetY(),
        	    				calculePathFollower.getFollower().getLevel()-world.getOffsetZ(),
        	    				calculePathFollower.getX()-world.getOffsetX(),
        	    				calculePathFollower.getY()-world.getOffsetY(),
        	    				calculePathFollower.getLevel()-world.getOffsetZ(), 12.0f, true);
        	    		if(calculated_previously)
        	    			calculePathFollower.getFollower().path.nodoActual--;
        	    		calculePathFollower = null;
        	    	} else {
    					// A checked enemy that sees a party member becomes enemiesSpotted[0] and
    					// startBattleBy, targets the current character, and starts the pan that
    					// opens a battle.
    					if(ticks>2) {
    						if(getStatus()==STATUS_FREE_WORLD) {
	    						ticks=0;
	    						enemyIndex++;
	    						if(enemyIndex>world.enemys.size())
	    							enemyIndex=0;
	    						if((world.enemys.get(enemyIndex)!=null) && (world.enemys.get(enemyIndex).character!=null)) {
		    						mapa.calculeVision(world.enemys.get(enemyIndex).character, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ(), 2, 4);
		    						if(mapa.numFriendsSpotted>0) {
		    							mapa.enemiesSpotted[0] = world.enemys.get(enemyIndex).character;
		    							world.enemys.get(enemyIndex).character.target = getCurrentCharacter();
		    							changeStatus(STATUS_ENEMY_SPOTTED_TRAVELLING);
		    							startBattleBy = world.enemys.get(enemyIndex).character;
		    						}
	    						}
    						}
    					} else {
    						sleep(150L);
    						ticks++;
    					}
        	    	}
        	    } catch (Exception ex) {
        	    	// A failure is logged and the loop retries after 250 ms. A failed load leaves
        	    	// travelTo set, so the next pass tries the load again.
        	    	Log.e("CargadorMapa", "Error al cargar mapa.", ex);
        	    	try {
	        			sleep(250);
        	    	} catch (InterruptedException ie) {
        	    		// No hacer nada...
        	    	}
        	    }
    		}
    	}
    }

}
