package es.meltelin.zombiadventum.utils;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.util.BillingUtils;

import es.meltelin.opengl.framework.FileIO;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.ItemContainer;
import es.meltelin.rpgframework.data.ItemMapStatus;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.xml.CharacterParser;
import es.meltelin.rpgframework.xml.MissionParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Servicios del juego: configuracion, partidas guardadas, desbloqueo y salida.
 *
 * Las partidas se guardan con FileIO en el fichero SavegameSelected como una secuencia de
 * DataOutputStream, en este orden: misiones, grupo, mapa actual, contenedores, lista de crafting
 * y ultimo viaje. loadGame lo lee en el mismo orden.
 */
public class Utils {

	/**
	 * Cuentas de Google del dispositivo, tal como las devuelve AccountManager (puede ser null).
	 */
	public static Account[] accounts;

	/**
	 * Fichero de la partida en juego ("ZombieAdvent1.sav" a "ZombieAdvent3.sav").
	 */
	public static String SavegameSelected;

	/**
	 * Only set by setGameUnlocked, which the billing inventory calls. It is not stored: each start
	 * learns it again from the inventory.
	 */
	private static volatile boolean gameUnlocked = false;

	private static final String SETTINGS = "settings";

	public static boolean isGameUnlocked() {
		return gameUnlocked || BillingUtils.gameUnlocked;
	}

	public static void setGameUnlocked() {
		gameUnlocked = true;
	}

	/**
	 * Values not stored yet keep what GameConfiguration holds.
	 */
	public static void loadSettings() {
		SharedPreferences prefs = GameConfiguration.game.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		GameConfiguration.language = prefs.getString("language", GameConfiguration.language);
		GameConfiguration.musicOn = prefs.getBoolean("musicOn", GameConfiguration.musicOn);
		GameConfiguration.soundOn = prefs.getBoolean("soundOn", GameConfiguration.soundOn);
		GameConfiguration.HIDE_ENEMIES_SIMULATION = prefs.getBoolean("hideEnemies", GameConfiguration.HIDE_ENEMIES_SIMULATION);
	}

	public static void saveSettings() {
		GameConfiguration.game.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
			.putString("language", GameConfiguration.language)
			.putBoolean("musicOn", GameConfiguration.musicOn)
			.putBoolean("soundOn", GameConfiguration.soundOn)
			.putBoolean("hideEnemies", GameConfiguration.HIDE_ENEMIES_SIMULATION)
			.apply();
	}

	/**
	 * A slot exists when its file can be read and is not empty.
	 */
	public static boolean existeSaveGame(String file) {
		try {
			InputStream is = GameConfiguration.game.getFileIO().readFile(file);
			boolean existe = is.read() != -1;
			is.close();
			return existe;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * FileIO keeps its files in the app's own files folder, where deleteFile removes them.
	 */
	public static void removeGame(String file) {
		if (!GameConfiguration.game.deleteFile(file)) {
			Log.i("Utils", "No hay partida que borrar [" + file + "]");
		}
	}

	/**
	 * Ends the activity and the process, so the static state (billing helper, texture atlas) starts
	 * afresh on the next launch.
	 */
	public static void salir() {
		GameConfiguration.game.finish();
		System.exit(0);
	}

	/**
	 * The whole save is built in memory first, so a failure leaves the slot as it was. Errors are
	 * only logged.
	 */
	public static void saveGame(GLGame game, GameController controller, FileIO fileIO) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);

			// Misiones pendientes (con el estado de sus objetivos) y completadas
			out.writeInt(controller.misiones.size());
			for (int i = 0; i < controller.misiones.size(); i++) {
				Mission m = controller.misiones.get(i);
				out.writeUTF(m.id);
				int targets = m.targets == null ? 0 : m.targets.length;
				out.writeInt(targets);
				for (int j = 0; j < targets; j++) {
					out.writeBoolean(m.targets[j].completed);
				}
			}
			out.writeInt(controller.misionesCompletadas.size());
			for (int i = 0; i < controller.misionesCompletadas.size(); i++) {
				out.writeUTF(controller.misionesCompletadas.get(i).id);
			}
			out.writeInt(controller.selectedMission);

			// Grupo, en orden; los enemigos de una batalla se recuperan con el mapa
			DataList<GameCharacter> personajes = controller.getPlayableCharacters();
			int grupo = 0;
			for (int i = 0; i < personajes.size(); i++) {
				if (!personajes.get(i).enemy) grupo++;
			}
			out.writeInt(grupo);
			for (int i = 0; i < personajes.size(); i++) {
				GameCharacter ph = personajes.get(i);
				if (ph.enemy) continue;
				out.writeUTF(ph.resource);
				writeString(out, ph.id);
				writeString(out, ph.name);
				writeString(out, ph.face);
				// The tile the character stands on, rounded as the engine rounds it
				out.writeInt(es.meltelin.rpgframework.logic.Utils.round(ph.getX()));
				out.writeInt(es.meltelin.rpgframework.logic.Utils.round(ph.getY()));
				out.writeInt(ph.getLevel());
				out.writeInt(ph.getLookingAt());
				out.writeFloat(ph.getBaseMaxHealth());
				out.writeFloat(ph.getBaseMaxMovement());
				out.writeFloat(ph.health);
				out.writeFloat(ph.movement);
				out.writeInt(ph.visionDepth);
				out.writeInt(ph.expLevel);
				out.writeInt(ph.deaths);
				out.writeInt(ph.pendingPoints);
				out.writeFloat(ph.maxHealthUpgrade);
				out.writeFloat(ph.maxMovementUpgrade);
				out.writeInt(ph.accuracyUpgrade);
				writeInventory(out, ph.items);
			}

			// Mapa actual, con sus objetos y enemigos
			out.writeUTF(controller.world.mapName);
			out.writeInt(controller.world.getCurrentX());
			out.writeInt(controller.world.getCurrentY());
			out.writeInt(controller.world.getCurrentZ());
			out.writeInt(controller.world.items.size());
			for (int i = 0; i < controller.world.items.size(); i++) {
				ItemMapStatus st = controller.world.items.get(i);
				out.writeInt(st.x);
				out.writeInt(st.y);
				out.writeInt(st.px);
				out.writeInt(st.py);
				out.writeInt(st.pz);
				writeItem(out, st.gameItem.item);
			}
			out.writeInt(controller.world.enemys.size());
			for (int i = 0; i < controller.world.enemys.size(); i++) {
				NPCStatus st = controller.world.enemys.get(i);
				out.writeUTF(st.id);
				out.writeUTF(st.chr);
				out.writeInt(st.x);
				out.writeInt(st.y);
				out.writeInt(st.px);
				out.writeInt(st.py);
				out.writeInt(st.pz);
				out.writeInt(st.lookingAt);
			}

			// Contenedores de todos los mapas
			out.writeInt(controller.containers.size());
			for (int i = 0; i < controller.containers.size(); i++) {
				ItemContainer c = controller.containers.get(i);
				out.writeUTF(c.worldName);
				out.writeInt(c.x);
				out.writeInt(c.y);
				out.writeInt(c.z);
				writeInventory(out, c.items);
			}

			writeString(out, controller.craftingList);

			// Ultimo viaje, donde se reaparece tras perder una batalla
			out.writeInt(controller.lastTravelX);
			out.writeInt(controller.lastTravelY);
			out.writeInt(controller.lastTravelZ);
			out.writeInt(controller.lastTravelPX);
			out.writeInt(controller.lastTravelPY);
			writeString(out, controller.lastTravelDestination);
			writeString(out, controller.lastTravelNameDestination);
			out.flush();

			OutputStream os = fileIO.writeFile(SavegameSelected);
			buffer.writeTo(os);
			os.close();
			Log.i("Utils", "Partida guardada en " + SavegameSelected);
		} catch (Exception e) {
			Log.e("Utils", "Error al guardar partida.", e);
		}
	}

	/**
	 * Rebuilds in the controller what a new game builds, from the slot SavegameSelected: missions
	 * first (the world depends on them), then the party (joined NPCs are left out of the world),
	 * then the map with the party on its tiles.
	 */
	public static void loadGame(GameController controller) throws Exception {
		FileIO fileIO = GameConfiguration.game.getFileIO();
		DataInputStream in = new DataInputStream(new BufferedInputStream(fileIO.readFile(SavegameSelected)));
		try {
			// Misiones
			controller.misiones = new DataList<Mission>();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String id = in.readUTF();
				InputStream is = fileIO.readAsset("data/" + id + "_" + GameConfiguration.language + ".xml");
				Mission m = MissionParser.parse(is, id);
				is.close();
				int targets = in.readInt();
				for (int j = 0; j < targets; j++) {
					m.targets[j].completed = in.readBoolean();
				}
				controller.misiones.add(m);
			}
			controller.misionesCompletadas = new DataList<Mission>();
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				Mission m = new Mission();
				m.id = in.readUTF();
				controller.misionesCompletadas.add(m);
			}
			controller.selectedMission = in.readInt();

			// Grupo: cada personaje con las animaciones de su recurso y sus valores guardados
			DataList<GameCharacter> personajes = new DataList<GameCharacter>();
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				String resource = in.readUTF();
				InputStream is = fileIO.readAsset("data/" + resource + "_any.xml");
				GameCharacter ph = CharacterParser.parse(is, resource + "_any.xml");
				is.close();
				ph.resource = resource;
				ph.id = readString(in);
				ph.name = readString(in);
				ph.face = readString(in);
				ph.setX(in.readInt());
				ph.setY(in.readInt());
				ph.setLevel(in.readInt());
				ph.setLookingAt(in.readInt());
				ph.setMaxHealth(in.readFloat());
				ph.setMaxMovement(in.readFloat());
				ph.health = in.readFloat();
				ph.movement = in.readFloat();
				ph.visionDepth = in.readInt();
				ph.expLevel = in.readInt();
				ph.deaths = in.readInt();
				ph.pendingPoints = in.readInt();
				ph.maxHealthUpgrade = in.readFloat();
				ph.maxMovementUpgrade = in.readFloat();
				ph.accuracyUpgrade = in.readInt();
				ph.items = readInventory(in);
				ph.setWidth(50);
				ph.setHeight(100);
				// The battle is not restored, so an ally who fell in it comes back as after a win
				if (ph.health <= 0) ph.health = 1;
				// Cada nuevo miembro sigue al anterior, como al unirse al grupo
				if (personajes.size() > 0) personajes.get(personajes.size() - 1).setFollower(ph);
				personajes.add(ph);
			}
			controller.setPlayableCharacters(personajes);

			// Mapa
			String mapName = in.readUTF();
			int currentX = in.readInt();
			int currentY = in.readInt();
			int currentZ = in.readInt();
			DataList<ItemMapStatus> items = new DataList<ItemMapStatus>();
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				ItemMapStatus st = new ItemMapStatus();
				st.x = in.readInt();
				st.y = in.readInt();
				st.px = in.readInt();
				st.py = in.readInt();
				st.pz = in.readInt();
				st.gameItem = new GameItem();
				st.gameItem.item = readItem(in);
				items.add(st);
			}
			DataList<NPCStatus> enemies = new DataList<NPCStatus>();
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				NPCStatus st = new NPCStatus();
				st.id = in.readUTF();
				st.chr = in.readUTF();
				st.x = in.readInt();
				st.y = in.readInt();
				st.px = in.readInt();
				st.py = in.readInt();
				st.pz = in.readInt();
				st.lookingAt = in.readInt();
				enemies.add(st);
			}
			controller.createMap(mapName, currentX, currentY, currentZ, items, enemies);
			for (int i = 0; i < personajes.size(); i++) {
				GameCharacter ph = personajes.get(i);
				TileMap tile = controller.mapa.getLevelTiles()[(int) ph.getX() - controller.world.getOffsetX()][(int) ph.getY() - controller.world.getOffsetY()][ph.getLevel() - controller.world.getOffsetZ()];
				tile.objects.add(ph);
				ph.setCurrentTile(tile, (int) ph.getX(), (int) ph.getY());
			}
			controller.mapa.setLevelSelected(controller.getCurrentCharacter().getLevel());

			// Contenedores
			controller.containers = new DataList<ItemContainer>();
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				ItemContainer c = new ItemContainer();
				c.worldName = in.readUTF();
				c.x = in.readInt();
				c.y = in.readInt();
				c.z = in.readInt();
				c.items = readInventory(in);
				controller.containers.add(c);
			}

			controller.craftingList = readString(in);

			// Ultimo viaje
			controller.lastTravelX = in.readInt();
			controller.lastTravelY = in.readInt();
			controller.lastTravelZ = in.readInt();
			controller.lastTravelPX = in.readInt();
			controller.lastTravelPY = in.readInt();
			controller.lastTravelDestination = readString(in);
			controller.lastTravelNameDestination = readString(in);
			Log.i("Utils", "Partida cargada de " + SavegameSelected);
		} finally {
			in.close();
		}
	}

	private static void writeInventory(DataOutputStream out, DataList<InventoryItem> items) throws IOException {
		out.writeInt(items.size());
		for (int i = 0; i < items.size(); i++) {
			out.writeInt(items.get(i).posX);
			out.writeInt(items.get(i).posY);
			writeItem(out, items.get(i).item);
		}
	}

	private static DataList<InventoryItem> readInventory(DataInputStream in) throws IOException {
		DataList<InventoryItem> items = new DataList<InventoryItem>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			InventoryItem it = new InventoryItem();
			it.posX = in.readInt();
			it.posY = in.readInt();
			it.item = readItem(in);
			items.add(it);
		}
		return items;
	}

	/**
	 * Every field of Item (and of Weapon) but the loaded image, which is fetched again when drawn.
	 */
	private static void writeItem(DataOutputStream out, Item item) throws IOException {
		out.writeBoolean(item instanceof Weapon);
		writeString(out, item.textureFilename);
		writeString(out, item.name);
		out.writeInt(item.maxAmount);
		out.writeInt(item.sizeX);
		out.writeInt(item.sizeY);
		out.writeInt(item.amount);
		writeString(out, item.resource);
		writeString(out, item.use);
		writeString(out, item.useOnly);
		if (item instanceof Weapon) {
			Weapon w = (Weapon) item;
			out.writeBoolean(w.grenade);
			out.writeBoolean(w.selected);
			writeString(out, w.soundAttack);
			writeString(out, w.soundFinishAttack);
			out.writeFloat(w.accuracy);
			out.writeInt(w.damage);
			out.writeBoolean(w.needAmmo);
		}
	}

	private static Item readItem(DataInputStream in) throws IOException {
		Item item = in.readBoolean() ? new Weapon() : new Item();
		item.textureFilename = readString(in);
		item.name = readString(in);
		item.maxAmount = in.readInt();
		item.sizeX = in.readInt();
		item.sizeY = in.readInt();
		item.amount = in.readInt();
		item.resource = readString(in);
		item.use = readString(in);
		item.useOnly = readString(in);
		if (item instanceof Weapon) {
			Weapon w = (Weapon) item;
			w.grenade = in.readBoolean();
			w.selected = in.readBoolean();
			w.soundAttack = readString(in);
			w.soundFinishAttack = readString(in);
			w.accuracy = in.readFloat();
			w.damage = in.readInt();
			w.needAmmo = in.readBoolean();
		}
		return item;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) out.writeUTF(s);
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
