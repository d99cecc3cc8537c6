package es.meltelin.rpgframework.logic;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.Cutscene;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.ItemContainer;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.TextDialog;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.xml.CharacterParser;
import es.meltelin.rpgframework.xml.CutsceneParser;
import es.meltelin.rpgframework.xml.ItemParser;
import es.meltelin.rpgframework.xml.TextDialogParser;
import java.io.InputStream;
import java.util.StringTokenizer;

public class GameController {
	public static String MESSAGE_NEW_FRIEND = "New Friend";

	private int status = 1;
	private int answerToStatus;
	private String question_type;
	private Cutscene currentCutscene;

	private static int i;
	private static float x, y;

	private BattlePicture battlePanel;
	public String craftingList;
	public BattleMap mapa;
	public TextDialog textDialog;
	public WorldMap world;
	public DataList<ItemContainer> containers = new DataList<>();
	private DataList<GameCharacter> playableCharacters = new DataList<>();
	private GameCharacter currentCharacter = null;
	public DataList<Mission> misiones = new DataList<>();
	public DataList<Mission> misionesCompletadas = new DataList<>();
	private boolean travelCancelled = false;
	public GameCharacter lookingAtNpc = null;
	public boolean lookingAtDoor = false;
	public TileMap lookingAtContainer = null;
	public TileMap lookingAtCrafting = null;
	GLGame game;

	public int lookingAtContainerX;
	public int lookingAtContainerY;
	public int lookingAtContainerZ;

	/**
	 * Samples the straight line from attacker to target in 40 equal steps and reports false as
	 * soon as a sampled tile holds an enemy character. Characters that are not enemies never
	 * block.
	 */
	private boolean shotClear(GameCharacter attacker, GameCharacter target) {
		float objetivoX = (float) (target.x - attacker.x);
		float objetivoY = (float) (target.y - attacker.y);
		float objetivoZ = (float) (target.getLevel() - attacker.getLevel());
		// Each step is 1/40 of the offset, e.g. dx = 8 gives 0.2 tiles per step. Levels are
		// stepped the same way, so the line climbs or drops evenly.
		objetivoX = objetivoX / 40;
		objetivoY = objetivoY / 40;
		objetivoZ = objetivoZ / 40;
		float actualX = (float) attacker.x;
		float actualY = (float) attacker.y;
		float actualZ = (float) attacker.getLevel();
		// Distance is measured in x and y only. When attacker and target share x and y, the loop
		// never runs and the shot is clear.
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
				// World coordinates minus the world offsets index the loaded tile array. A sample
				// outside it throws, the catch ends the walk, and whatever was checked so far
				// decides.
				tile = mapa.getLevelTiles()[Math.round(actualX)
						- world.getOffsetX()][Math.round(actualY)
						- world.getOffsetY()][Math.round(actualZ)
						- world.getOffsetZ()];

				// Any enemy on the way blocks the shot
				if (tile.objects.size() > 0) {
					for (int i = 0; i < tile.objects.size(); i++) {
						if (tile.objects.get(i) instanceof GameCharacter
								&& ((GameCharacter) tile.objects.get(i)).enemy) {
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
	 * count only when the lower one stands on a second-stretch stairs tile.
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
				// Other is one level below, so the stairs test uses the other character's tile.
				if (other.getLevel() == chr.getLevel() - 1) {

					if (other.currentTile.tileContent != null) {
						if (other.currentTile.tileContent
								.isSecondStrechtStairs()) {
							ret = true;
						}
						return ret;
					}
				} else if (other.getLevel() == chr.getLevel() + 1) {

					// Other is one level above, so the stairs test uses this character's tile.
					if (chr.currentTile.tileContent != null) {
						if (chr.currentTile.tileContent.isSecondStrechtStairs()) {
							ret = true;
						}
						return ret;
					}

				}
			}
			ret = true;
		} catch (Exception e) {
			// Any failure while reading tiles is logged and reported as not adjacent.
			Log.e("Controller", "Error al comprobar celdas contiguas", e);
		}

		return ret;
	}

	public void attackButton() {
		if (getStatus() == 4) {
			attack(getCurrentCharacter());
		} else if (getStatus() == 8) {
			messageAccepted();
		} else if (getStatus() == 1) {
			// Remembers who started the battle before the status change.
			startBattleBy = currentCharacter;
			changeStatus(2);
		}
	}

	GameCharacter startBattleBy;

	/**
	 * Returns true when the press was consumed by an item, door, conversation, container or
	 * crafting. It returns false when nothing applied.
	 */
	public boolean actionButton() {
		// Si hay algo en el suelo lo cogemos, si no probamos a abrir la puerta
		if (getStatus() == 4) {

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

		// After a cancelled attack the status checks below still run in the same call.
		if (getStatus() == 8) {
			cancelAttack();
		}

		if (getStatus() == 1 && isItemAtFloor()) {
			catchItemAtFloor();
		} else if (getStatus() == 1
				&& lookingAtNpc != null) {
			// Esta mirando a un NPC, iniciamos conversacion
			try {
				checkMissionTalk(lookingAtNpc);
				// The dialog asset name is built from the NPC id.
				startConversation("npg_dialog_id" + lookingAtNpc.id);
			} catch (Exception e) {
				Log.e("Conversacion", "Error al cargar conversacion", e);
			}
		} else if (getStatus() == 1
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
				changeStatus(20);
				battlePanel.showManageContainer();
				return true;
			}

			// Un crafteo
			if (lookingAtCrafting != null) {
				changeStatus(21);
				battlePanel.showCrafting();
				return true;
			}

			return false;
		} else {
			return false;
		}
		// Reached after picking up an item or starting a conversation, even if loading that
		// conversation failed.
		return true;
	}

	/**
	 * Containers are keyed by map name and x, y, z. One is created and registered on first look,
	 * so later visits return the same instance with its contents. Returns null when not looking at
	 * a container.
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

	public void startConversation(String fileName) {
		try {
			// Loads "data/<name>_<language>.xml", so each dialog needs one asset per configured
			// language.
			InputStream input = game.getFileIO().readAsset(
					"data/" + fileName + "_" + GameConfiguration.language
							+ ".xml");
			textDialog = TextDialogParser.parse(input, misiones,
					misionesCompletadas);
			// Both the player and the NPC stop moving before status 6 is entered.
			currentCharacter.setMoving(false);
			if (lookingAtNpc != null) {
				lookingAtNpc.setMoving(false);
			}
			changeStatus(6);
			input.close();
		} catch (Exception e) {
			Log.e("Conversacion", "Error al cargar conversacion", e);
		}
	}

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
			changeStatus(18);
		} catch (Exception e) {
			Log.e("Conversacion", "Error al cargar conversacion", e);
		}
	}

	public void endConversation() {
		Log.i("Controller", "Ending conversation");
		// The previous status is restored first, so the status passed to showQuestion below is the
		// restored one. Answering then returns there, not to the conversation status.
		backToPreviousStatus();

		// Si hay que empezar una misión lo indicamos
		if (textDialog.startMission != null) {
			newMission(textDialog.startMission);
		}

		// Execute all actions
		if (textDialog.actions != null && textDialog.actions.length > 0) {
			Log.i("Controller", "Tenemos acciones");

			for (int i = 0; i < textDialog.actions.length; i++) {
				// Actions run before any question is shown.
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

	public void showQuestion(String question_type,
			String[] question, Action[] yesAnswer,
			Action[] noAnswer, int backToStatus) {
		Log.i("Controller", "Tenemos pregunta");
		this.question_type = question_type;
		this.yesAnswer = yesAnswer;
		this.noAnswer = noAnswer;
		answerToStatus = backToStatus;
		changeStatus(19);
		// Only "yes_no" gets a two-answer prompt. Any other type is shown as plain text.
		if ("yes_no".equals(question_type)) {
			battlePanel.showQuestion(question);
		} else {
			battlePanel.showText(question);
		}
	}

	private Action[] yesAnswer;
	private Action[] noAnswer;

	/**
	 * Every type is checked with its own if, so exactly one block runs for a known type. Unknown
	 * types do nothing.
	 */
	public void executeAction(Action action) {
		Log.i("Controller", "Tenemos accion [" + action.type + "]");
		if ("joinCharacter".equals(action.type)) {
			String id = action.data;
			GameCharacter chr = null;
			for (int i = 0; i < world.npcs.size(); i++) {
				Log.i("Controller", "Comprobamos NPC "
						+ world.npcs.get(i).id);
				// If several NPCs share the id, the last match is used.
				if (world.npcs.get(i).id.equals(id)) {
					chr = world.npcs.get(i).character;
				}
			}
			if (chr != null) {
				chr.npc = false;
				// The new member becomes the follower of the last playable character, building a
				// chain. This needs at least one playable character.
				playableCharacters.get(playableCharacters.size() - 1).follower = chr;
				playableCharacters.add(chr);
				world.removeNpc(chr.id);
				// Show people join notification
				addNotification(MESSAGE_NEW_FRIEND, 1.5f);
			}
		}

		if ("giveItem".equals(action.type)) {
			String data = action.data;
			// Data is "item;characterId". A missing token throws outside the try.
			StringTokenizer st = new StringTokenizer(data, ";");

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

		if ("removeItem".equals(action.type)) {
			String data = action.data;
			StringTokenizer st = new StringTokenizer(data, ";");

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

		if ("cancelTravel".equals(action.type)) {
			// Sets the status field directly instead of going through changeStatus.
			travelCancelled = true;
			status = 1;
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

		if ("createEnemy".equals(action.type)) {
			String data = action.data;
			// Data is "file;id;x;y;z;lookingAt". x and y are world tile coordinates.
			StringTokenizer st = new StringTokenizer(data, ";");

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
				// One chunk is a third of the loaded array width. Example: width 60 gives chunk
				// 20, so x = 45 gives chunk 2 and offset 5. The same width is used for y.
				npc.x = Integer.parseInt(x)
						/ (mapa.getLevelTiles().length / 3);
				npc.px = Integer.parseInt(x)
						% (mapa.getLevelTiles().length / 3);
				npc.y = Integer.parseInt(y)
						/ (mapa.getLevelTiles().length / 3);
				npc.py = Integer.parseInt(y)
						% (mapa.getLevelTiles().length / 3);
				npc.pz = Integer.parseInt(z);

				// The enemy is always recorded in the world. It is only built and placed on a tile
				// when loaded.
				world.enemys.add(npc);

				// Loaded when within one chunk of the current chunk in x and y and between two
				// levels below and one above. Since && binds tighter than ||, loadAll alone also
				// loads it.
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

		if ("createNPC".equals(action.type)) {
			String data = action.data;
			// Data is "file;id;x;y;z". It is placed with the same chunk and load rules as
			// createEnemy.
			StringTokenizer st = new StringTokenizer(data, ";");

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

		if ("createItem".equals(action.type)) {
			String data = action.data;
			// Data is "item;x;y;z".
			StringTokenizer st = new StringTokenizer(data, ";");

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

				// The item is always added to the world. It is put on a tile only when its
				// coordinates fall inside the loaded array.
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
	 * Runs the current dialog's yes actions, not the ones stored by showQuestion.
	 */
	public void okQuestion() {
		// The status is restored before the actions run, so an action that changes status wins.
		changeStatus(answerToStatus);
		// Execute yes action
		if (textDialog.yesAction != null) {
			for (int i = 0; i < textDialog.yesAction.length; i++) {
				executeAction(textDialog.yesAction[i]);
			}
		}
		battlePanel.hideQuestion();
	}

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

	public TileMap lookingAtDoorTile = null;
}
