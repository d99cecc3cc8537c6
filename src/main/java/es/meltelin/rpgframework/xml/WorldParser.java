/*
 * Builds a WorldMap for one map from an XML stream by choosing among its missionStatus blocks
 * according to the player's mission progress. parseWorldScenarios walks every missionStatus
 * element in document order. Blocks without a default attribute are tested by checkConditions,
 * which combines mission-list lookups through isInList with an optional CheckCondition class
 * loaded by name. Blocks marked default="true" fill a fallback world instead. Both kinds of block
 * write scenario names into one shared grid and add NPCs, enemies, travel points and items to
 * their own world, with inList keeping already playable characters out of the NPC lists.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.rpgframework.data.CheckCondition;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.ItemMapStatus;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and no mutable state, so each parse depends solely on the stream, the
 * lists passed in and the asset reader reached through GameConfiguration.
 */
public class WorldParser {

	/**
	 * Attribute names looked up on missionStatus elements: the first four are read by
	 * checkConditions, and defaultAttr decides which branch of the main loop a block takes.
	 */
	public static final String missionCompletedAttr = "missionCompleted";
	public static final String missionPendingAttr = "missionPending";
	public static final String startMissionAttr = "startMission";
	public static final String checkAttr = "check";
	public static final String defaultAttr = "default";

	/**
	 * The first mission list is searched for missionPending ids and the second for
	 * missionCompleted ids; either may be null and is then treated as empty, as may
	 * playableCharacters. The whole document is parsed into a DOM before any block is read. XML,
	 * number format, array index and asset errors are not caught here and leave the method.
	 */
	public static WorldMap parseWorldScenarios(InputStream is, String mapName, DataList<Mission> misiones,
			DataList<Mission> misionesCompletadas, DataList<GameCharacter> playableCharacters) throws Exception {
		// ret stays null unless some conditional block passes checkConditions, and that null is
		// what selects the fallback world at the end.
		WorldMap ret = null;
		// Created up front so there is always a world to return. If no block has default="true",
		// mapName, scenarios and levels are never assigned to it, and it comes back with only
		// loadAll set by this method.
		WorldMap defaultWorld = new WorldMap();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		Element root = doc.getDocumentElement();

		String width = root.getAttribute("width");
		String height = root.getAttribute("height");
		String levels = root.getAttribute("levels");

		// loadAll becomes true only when the attribute reads exactly "true"; values such as "TRUE"
		// or "yes" leave it false.
		boolean loadAll = false;
		if (root.getAttribute("loadAll") != null) {
			loadAll = "true".equals(root.getAttribute("loadAll"));
		}
		// A missing or non-numeric width or height throws NumberFormatException before any block
		// is read.
		// The same array is handed to both the conditional world and the default world, so every
		// scenario cell written by any processed block shows up in whichever world is returned.
		// Cells no block sets stay null. The first index is x (bounded by width) and the second is
		// y (bounded by height). For example, width="3" height="2" allows x 0..2 and y 0..1, and
		// x="3" throws ArrayIndexOutOfBoundsException.
		String[][] maps = new String[Integer.parseInt(width)][Integer.parseInt(height)];

		// getElementsByTagName matches missionStatus elements at any depth in document order, so
		// file order decides which passing conditional block is built last.
		NodeList statusList = root.getElementsByTagName("missionStatus");
		for (int ni = 0; ni < statusList.getLength(); ni++) {
			Node nd = statusList.item(ni);

			// A block that carries a default attribute is never tested against missions, whatever
			// its value; one with default="false" is skipped entirely.
			if (nd.getAttributes().getNamedItem(defaultAttr) == null) {
				// COMPROBAR CONDICIONES PARA DEVOLVER ESTA RUTA
				if (checkConditions(nd, misiones, misionesCompletadas)) {
					// Each passing block starts a fresh WorldMap and discards the NPCs, enemies,
					// travels, items and texture built for any earlier passing block. For example,
					// if blocks A then B both pass, B's world is returned, yet grid cells set by A
					// and not overwritten by B remain.
					ret = new WorldMap();
					
					ret.mapName = mapName;

					NodeList items = ((Element) nd).getElementsByTagName("scenario");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);

						// x and y are required. A missing attribute makes getNamedItem return
						// null, so this call throws NullPointerException and aborts the parse.
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String name = item.getTextContent();

						maps[Integer.parseInt(x)][Integer.parseInt(y)] = name;

					}
					ret.setWorldScenarios(maps);
					// levels is parsed only when a block is actually used, so a bad or missing
					// levels value fails here rather than at the top.
					ret.setNumLevels(Integer.parseInt(levels));

					items = ((Element) nd).getElementsByTagName("mapTexture");
					// Only the first mapTexture under the block is used. Without one, mapTexture
					// keeps whatever value the new WorldMap starts with.
					if (items.getLength() > 0) {
						Node item = items.item(0);
						ret.mapTexture = item.getTextContent();
					}
					// NPC
					items = ((Element) nd).getElementsByTagName("npc");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String px = item.getAttributes().getNamedItem("px").getTextContent();
						String py = item.getAttributes().getNamedItem("py").getTextContent();
						String pz = item.getAttributes().getNamedItem("pz").getTextContent();
						String id = item.getAttributes().getNamedItem("id").getTextContent();
						// id and chr are read before the playable check, so they are required even
						// for NPCs that end up skipped.
						String chr = item.getAttributes().getNamedItem("chr").getTextContent();

						// Si el personaje ya esta integrado como playable, no
						// lo mostramos
						if (!inList(id, playableCharacters)) {
							// NPCs take no lookingAt attribute; unlike enemies, their facing is
							// left as NPCStatus initialises it.
							NPCStatus npc = new NPCStatus();
							npc.x = Integer.parseInt(x);
							npc.y = Integer.parseInt(y);
							npc.px = Integer.parseInt(px);
							npc.py = Integer.parseInt(py);
							npc.pz = Integer.parseInt(pz);
							
									npc.id = id;
									npc.chr = chr;
								

							ret.npcs.add(npc);
						}

					}

					// ENEMY
					items = ((Element) nd).getElementsByTagName("enemy");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String px = item.getAttributes().getNamedItem("px").getTextContent();
						String py = item.getAttributes().getNamedItem("py").getTextContent();
						String pz = item.getAttributes().getNamedItem("pz").getTextContent();
						String id = item.getAttributes().getNamedItem("id").getTextContent();
						String chr = item.getAttributes().getNamedItem("chr").getTextContent();
						// lookingAt is optional and falls back to LOOKING_DOWN; when present it
						// must parse as an integer.
						int lookingAt = GameCharacter.LOOKING_DOWN;
						if (item.getAttributes().getNamedItem("lookingAt") != null) {
							lookingAt = Integer
									.parseInt(item.getAttributes().getNamedItem("lookingAt").getTextContent());

						}

						// Enemies are not filtered against playable characters, so an enemy whose
						// id matches a playable character is still added.
						NPCStatus npc = new NPCStatus();
						npc.x = Integer.parseInt(x);
						npc.y = Integer.parseInt(y);
						npc.px = Integer.parseInt(px);
						npc.py = Integer.parseInt(py);
						npc.pz = Integer.parseInt(pz);
						npc.id = id;
						npc.chr = chr;
						npc.lookingAt = lookingAt;

						ret.enemys.add(npc);

					}

					// TRAVEL
					items = ((Element) nd).getElementsByTagName("travel");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						// Every travel attribute is required, including name_destination. All of
						// them except destination and name_destination must parse as integers.
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String pxo = item.getAttributes().getNamedItem("pxo").getTextContent();
						String pxf = item.getAttributes().getNamedItem("pxf").getTextContent();
						String pyo = item.getAttributes().getNamedItem("pyo").getTextContent();
						String pyf = item.getAttributes().getNamedItem("pyf").getTextContent();
						String pzo = item.getAttributes().getNamedItem("pzo").getTextContent();
						String pzf = item.getAttributes().getNamedItem("pzf").getTextContent();
						String destination = item.getAttributes().getNamedItem("destination").getTextContent();
						String nameDestination = item.getAttributes().getNamedItem("name_destination").getTextContent();
						String destx = item.getAttributes().getNamedItem("destx").getTextContent();
						String desty = item.getAttributes().getNamedItem("desty").getTextContent();
						String destz = item.getAttributes().getNamedItem("destz").getTextContent();
						String destpx = item.getAttributes().getNamedItem("destpx").getTextContent();
						String destpy = item.getAttributes().getNamedItem("destpy").getTextContent();

						TravelMap travel = new TravelMap();
						travel.x = Integer.parseInt(x);
						travel.y = Integer.parseInt(y);
						travel.pxo = Integer.parseInt(pxo);
						travel.pxf = Integer.parseInt(pxf);
						travel.pyo = Integer.parseInt(pyo);
						travel.pyf = Integer.parseInt(pyf);
						travel.pzo = Integer.parseInt(pzo);
						travel.pzf = Integer.parseInt(pzf);
						travel.destination = destination;
						travel.nameDestination = nameDestination;
						travel.destx = Integer.parseInt(destx);
						travel.desty = Integer.parseInt(desty);
						travel.destz = Integer.parseInt(destz);
						travel.destpx = Integer.parseInt(destpx);
						travel.destpy = Integer.parseInt(destpy);
						ret.travels.add(travel);

					}

					// ITEMS
					items = ((Element) nd).getElementsByTagName("item");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String px = item.getAttributes().getNamedItem("px").getTextContent();
						String py = item.getAttributes().getNamedItem("py").getTextContent();
						String pz = item.getAttributes().getNamedItem("pz").getTextContent();
						String file = item.getAttributes().getNamedItem("file").getTextContent();

						ItemMapStatus itemMap = new ItemMapStatus();
						itemMap.x = Integer.parseInt(x);
						itemMap.y = Integer.parseInt(y);
						itemMap.px = Integer.parseInt(px);
						itemMap.py = Integer.parseInt(py);
						itemMap.pz = Integer.parseInt(pz);
						// Each item opens and parses its own asset under data/, so a block with
						// five items reads five files. Any read or parse failure aborts the whole
						// world parse.
						InputStream item_fis = GameConfiguration.game.getFileIO().readAsset("data/" + file);
						Item itemGame = ItemParser.parse(item_fis);
						// close is reached only after ItemParser.parse returns; an exception from
						// the parser leaves this method before it runs.
						item_fis.close();
						GameItem gameItem = new GameItem();
						gameItem.item = itemGame;
						itemMap.gameItem = gameItem;
						ret.items.add(itemMap);
					}
				}

			} else {

				// load default status
				if ("true".equals(nd.getAttributes().getNamedItem(defaultAttr).getTextContent())) {

					// Every default="true" block feeds this same defaultWorld, so two such blocks
					// merge their NPCs, enemies, travels and items rather than replacing each
					// other, and the later mapTexture wins.
					defaultWorld.mapName = mapName;
					NodeList items = ((Element) nd).getElementsByTagName("scenario");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);

						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String name = item.getTextContent();

						maps[Integer.parseInt(x)][Integer.parseInt(y)] = name;

					}
					defaultWorld.setWorldScenarios(maps);
					defaultWorld.setNumLevels(Integer.parseInt(levels));

					items = ((Element) nd).getElementsByTagName("mapTexture");
					if (items.getLength() > 0) {
						Node item = items.item(0);
						defaultWorld.mapTexture = item.getTextContent();
					}

					// NPC
					items = ((Element) nd).getElementsByTagName("npc");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String px = item.getAttributes().getNamedItem("px").getTextContent();
						String py = item.getAttributes().getNamedItem("py").getTextContent();
						String pz = item.getAttributes().getNamedItem("pz").getTextContent();
						String id = item.getAttributes().getNamedItem("id").getTextContent();
						String chr = item.getAttributes().getNamedItem("chr").getTextContent();

						// Si el personaje ya esta integrado como playable, no
						// lo mostramos
						if (!inList(id, playableCharacters)) {
							NPCStatus npc = new NPCStatus();
							npc.x = Integer.parseInt(x);
							npc.y = Integer.parseInt(y);
							npc.px = Integer.parseInt(px);
							npc.py = Integer.parseInt(py);
							npc.pz = Integer.parseInt(pz);
							npc.id = id;
							npc.chr = chr;

							defaultWorld.npcs.add(npc);
						}

					}

					// ENEMY
					items = ((Element) nd).getElementsByTagName("enemy");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String px = item.getAttributes().getNamedItem("px").getTextContent();
						String py = item.getAttributes().getNamedItem("py").getTextContent();
						String pz = item.getAttributes().getNamedItem("pz").getTextContent();
						String id = item.getAttributes().getNamedItem("id").getTextContent();
						String chr = item.getAttributes().getNamedItem("chr").getTextContent();
						int lookingAt = GameCharacter.LOOKING_DOWN;
						if (item.getAttributes().getNamedItem("lookingAt") != null) {
							lookingAt = Integer
									.parseInt(item.getAttributes().getNamedItem("lookingAt").getTextContent());

						}

						NPCStatus npc = new NPCStatus();
						npc.x = Integer.parseInt(x);
						npc.y = Integer.parseInt(y);
						npc.px = Integer.parseInt(px);
						npc.py = Integer.parseInt(py);
						npc.pz = Integer.parseInt(pz);
						npc.id = id;
						npc.chr = chr;
						npc.lookingAt = lookingAt;

						defaultWorld.enemys.add(npc);

					}

					// TRAVEL
					items = ((Element) nd).getElementsByTagName("travel");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String pxo = item.getAttributes().getNamedItem("pxo").getTextContent();
						String pxf = item.getAttributes().getNamedItem("pxf").getTextContent();
						String pyo = item.getAttributes().getNamedItem("pyo").getTextContent();
						String pyf = item.getAttributes().getNamedItem("pyf").getTextContent();
						String pzo = item.getAttributes().getNamedItem("pzo").getTextContent();
						String pzf = item.getAttributes().getNamedItem("pzf").getTextContent();
						String destination = item.getAttributes().getNamedItem("destination").getTextContent();
						String nameDestination = item.getAttributes().getNamedItem("name_destination").getTextContent();
						String destx = item.getAttributes().getNamedItem("destx").getTextContent();
						String desty = item.getAttributes().getNamedItem("desty").getTextContent();
						String destz = item.getAttributes().getNamedItem("destz").getTextContent();
						String destpx = item.getAttributes().getNamedItem("destpx").getTextContent();
						String destpy = item.getAttributes().getNamedItem("destpy").getTextContent();

						TravelMap travel = new TravelMap();
						travel.x = Integer.parseInt(x);
						travel.y = Integer.parseInt(y);
						travel.pxo = Integer.parseInt(pxo);
						travel.pxf = Integer.parseInt(pxf);
						travel.pyo = Integer.parseInt(pyo);
						travel.pyf = Integer.parseInt(pyf);
						travel.pzo = Integer.parseInt(pzo);
						travel.pzf = Integer.parseInt(pzf);
						travel.destination = destination;
						travel.nameDestination = nameDestination;
						travel.destx = Integer.parseInt(destx);
						travel.desty = Integer.parseInt(desty);
						travel.destz = Integer.parseInt(destz);
						travel.destpx = Integer.parseInt(destpx);
						travel.destpy = Integer.parseInt(destpy);
						defaultWorld.travels.add(travel);

					}

					// ITEMS
					items = ((Element) nd).getElementsByTagName("item");
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						String x = item.getAttributes().getNamedItem("x").getTextContent();
						String y = item.getAttributes().getNamedItem("y").getTextContent();
						String px = item.getAttributes().getNamedItem("px").getTextContent();
						String py = item.getAttributes().getNamedItem("py").getTextContent();
						String pz = item.getAttributes().getNamedItem("pz").getTextContent();
						String file = item.getAttributes().getNamedItem("file").getTextContent();

						ItemMapStatus itemMap = new ItemMapStatus();
						itemMap.x = Integer.parseInt(x);
						itemMap.y = Integer.parseInt(y);
						itemMap.px = Integer.parseInt(px);
						itemMap.py = Integer.parseInt(py);
						itemMap.pz = Integer.parseInt(pz);
						// Items in the default block are loaded from their asset files even when a
						// conditional world is the one finally returned.
						InputStream item_fis = GameConfiguration.game.getFileIO().readAsset("data/" + file);
						Item itemGame = ItemParser.parse(item_fis);
						item_fis.close();
						GameItem gameItem = new GameItem();
						gameItem.item = itemGame;
						itemMap.gameItem = gameItem;
						defaultWorld.items.add(itemMap);

					}
				}

			}
		}
		// A passing conditional block wins over the default block regardless of where either
		// appears in the file. loadAll is copied only onto the world actually returned.
		if (ret != null) {
			Log.d("", "Devolvemos mapa de mision");
			ret.loadAll = loadAll;
			
		} else {
			Log.d("", "Devolvemos mapa por defecto");
			defaultWorld.loadAll = loadAll;
			ret = defaultWorld;
		}

		return ret;
	}

	/**
	 * Scans the playable characters linearly and returns true on the first id equal to the given
	 * one. A null list counts as empty, so every NPC is then kept.
	 */
	private static boolean inList(String id, DataList<GameCharacter> playableCharacters) {
		if (playableCharacters != null) {
			for (int i = 0; i < playableCharacters.size(); i++) {
				if (playableCharacters.get(i).id.equals(id)) {
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * A missionCompleted requirement is checked first, then missionPending; whichever is present
	 * decides, with a loaded check able to veto. With neither attribute, the block passes only if
	 * its check class loads and returns true. For example, missionCompleted="m1" with m1 in the
	 * completed list and no check attribute gives true, while a block with no attributes at all is
	 * never chosen.
	 */
	private static boolean checkConditions(Node nd, DataList<Mission> misiones,
			DataList<Mission> misionesCompletadas) {

		CheckCondition check = null;
		if (nd.getAttributes().getNamedItem(checkAttr) != null) {
			String className = nd.getAttributes().getNamedItem(checkAttr).getTextContent();
			// Cargamos la clase
			try {
				// The class is instantiated through its no-argument constructor. If the class is
				// missing, cannot be created or is not a CheckCondition, the failure is logged and
				// check stays null, which the rules below treat as absent.
				check = (CheckCondition) Class.forName(className).newInstance();

			} catch (Exception e) {
				Log.e("TextDialog", "No se encuentra la clase para condicion " + className);
			}
		}

		// This branch returns either way, so a missionPending attribute on the same block is never
		// consulted.
		if (nd.getAttributes().getNamedItem(missionCompletedAttr) != null) {
			// La mision debe estar en la lista de misiones completadas
			// si existe

			if (isInList(misionesCompletadas, nd.getAttributes().getNamedItem(missionCompletedAttr).getTextContent())) {
				// Once the mission requirement holds, a check class that failed to load does not
				// block the block; only a loaded check can turn the result false.
				return check != null ? check.check() : true;	
			} else {
				return false;
			}
		}
		if (nd.getAttributes().getNamedItem(missionPendingAttr) != null) {
			// La mision debe estar en la lista de misiones pendientes
			// si existe

			if (isInList(misiones, nd.getAttributes().getNamedItem(missionPendingAttr).getTextContent())) {
				// Same rule for pending missions: the result is true unless a loaded check says
				// otherwise.
				return check != null ? check.check() : true;
				
			} else {
				
				return false;
			}

		}
		// No hay ninguna condicion por mision
		
		return  check != null ? check.check() : false;
	}

	/**
	 * Matches missions by exact id equality and stops at the first hit; a null list means no
	 * mission is listed, so the condition fails.
	 */
	private static boolean isInList(DataList<Mission> misiones, String missionId) {

		if (misiones != null) {
			for (int i = 0; i < misiones.size(); i++) {
				if (misiones.get(i).id.equals(missionId)) {
					return true;
				}

			}
		}
		return false;

	}

}
