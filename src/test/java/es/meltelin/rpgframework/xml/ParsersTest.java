/*
 * Checks each data parser on a shipped asset or inline text, then on a variant that breaks it and
 * must throw a given exception type. data() opens a file under the app's data assets, and xml()
 * wraps a string as UTF-8 bytes, so inline cases need no files. missions() builds bare Mission
 * lists that carry only ids. Passing them in one mission-list argument or the other selects
 * between a file's default block and its conditional block. The world, map, animated-floor and
 * character tests boot a Device first, because those parsers reach the game's FileIO or texture
 * atlas. The cutscene test changes the static GameConfiguration.language and restores it in a
 * finally block.
 */
package es.meltelin.rpgframework.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.ConversationEvent;
import es.meltelin.rpgframework.data.CraftingData;
import es.meltelin.rpgframework.data.Cutscene;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.EndGameEvent;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameCharacterGL;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.QuestionEvent;
import es.meltelin.rpgframework.data.TargetKillCharacter;
import es.meltelin.rpgframework.data.TargetTalk2Character;
import es.meltelin.rpgframework.data.TextDialog;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.Device;

/**
 * Each data parser of the engine on the shipped file of its format (or a small inline one), and
 * on the same format with one required element left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ParsersTest {

	/**
	 * Every name is resolved under the data/ folder of the application's assets.
	 */
	static InputStream data(String name) throws Exception {
		return RuntimeEnvironment.getApplication().getAssets().open("data/" + name);
	}

	/**
	 * Lets a test feed a parser a literal document instead of a file.
	 */
	static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Each Mission gets only an id; the parsers are given these lists to decide which conditional
	 * block applies.
	 */
	static DataList<Mission> missions(String... ids) {
		DataList<Mission> list = new DataList<Mission>();
		for (String id : ids) {
			Mission m = new Mission();
			m.id = id;
			list.add(m);
		}
		return list;
	}

	/** Default block, the conditional block that replaces it, a joined NPC left out, a missing id. */
	@Test
	public void world() throws Exception {
		new Device().boot(); // world items are read through the game's FileIO
		// mission_1 is in the third argument and the party is empty, so the default block is read,
		// with its NPC, enemy, floor item and travel.
		WorldMap w = WorldParser.parseWorldScenarios(data("world_sotano.xml"), "world_sotano.xml", missions("mission_1"),
				missions(), new DataList<GameCharacter>());
		assertEquals("sotano", w.getWorldScenarios()[0][0]);
		assertEquals(4, w.getNumLevels());
		assertEquals("jerry_any.xml", w.npcs.get(0).chr);
		assertEquals(3, w.enemys.get(0).lookingAt);
		assertEquals("zombie1", w.enemys.get(0).id);
		assertEquals("item_wood", w.items.get(0).gameItem.item.resource);
		assertEquals(14, w.items.get(0).px);
		assertEquals(13, w.travels.get(0).pxo);
		assertEquals(27, w.travels.get(0).destpy);
		assertEquals("world_casa4pisos.xml", w.travels.get(0).destination);

		// The party holds a character with id jerry, so Jerry's NPC entry is left out of the
		// world.
		DataList<GameCharacter> party = new DataList<GameCharacter>();
		GameCharacter jerry = new GameCharacterGL();
		jerry.id = "jerry";
		party.add(jerry);
		// With mission_1 moved to the fourth argument, the conditional block replaces the default:
		// no NPCs, enemies or items, and only the travel point.
		w = WorldParser.parseWorldScenarios(data("world_sotano.xml"), "world_sotano.xml", missions(),
				missions("mission_1"), party);
		assertEquals("world_sotano.xml", w.mapName);
		assertEquals(0, w.npcs.size());
		assertEquals(0, w.enemys.size());
		assertEquals(0, w.items.size());
		assertEquals(1, w.travels.size());

		// A default block whose npc element has no id, parsed with a null party, must throw
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> WorldParser.parseWorldScenarios(xml(
				"<world width='1' height='1' levels='1'><missionStatus default='true'><scenario x='0' y='0'>s</scenario>"
						+ "<npc x='0' y='0' px='1' py='1' pz='0' chr='jerry_any.xml'/></missionStatus></world>"),
				"w.xml", missions(), missions(), null));
	}

	/** The shipped basement: header, floors, walls, the door, the container and the bench; a lost header line. */
	@Test
	public void scenarioMap() throws Exception {
		new Device().boot(); // textures go to the game's atlas
		// The basement map is a line-based key=value file, not XML.
		BattleMap map = MapParser.parseMap(data("sotano_0"));
		TileMap[][][] t = map.getLevelTiles();
		// The map is 16 by 16 tiles with a single level.
		assertEquals(16, t.length);
		assertEquals(16, t[0].length);
		assertEquals(1, t[0][0].length);
		assertEquals("floor_sotano.png", t[14][4][0].floor.getTexture().fileName);
		// A tile with only a floor has no tileContent.
		assertNull(t[14][4][0].tileContent);
		assertFalse(t[6][3][0].tileContent.isWalkable());
		assertTrue(t[6][8][0].tileContent.isDoor());
		assertFalse(t[6][8][0].tileContent.isOpenDoor());
		assertTrue(t[15][1][0].tileContent.isContainer());
		assertTrue(t[9][1][0].tileContent.isCrafting());
		// The bench tile keeps the name of its crafting list, which crafting() parses below.
		assertEquals("crafting_bench.xml", t[9][1][0].tileContent.craftingList);
		assertEquals("bench.png", t[9][1][0].tileContent.getTexture().fileName);

		// Unlike the valid header at 293, this header has no altitude line, and parsing must fail
		// with NumberFormatException.
		assertThrows(NumberFormatException.class,
				() -> MapParser.parseMap(xml("width=2\nheight=2\nt.0.0.0.0.f.t=floor_sotano.png\n")));
	}

	/** A floor with both a texture and an animation, through a pause and a resume of the play screen. */
	@Test
	public void animatedFloorGetsFreshFramesAfterAPause() throws Exception {
		new Device().boot();
		// The same tile key with both the .t and .a suffixes gives the floor a static texture and
		// an animation.
		BattleMap map = MapParser.parseMap(xml("width=1\nheight=1\naltitude=1\nt.0.0.0.0.f.t=floor_sotano.png\n"
				+ "t.0.0.0.0.f.a=floor_casa.png\n"));
		// Finishes the pending texture loads, so the animation's current frame has real texture
		// data.
		TextureContainer.endLoading();
		TileMap tile = map.getLevelTiles()[0][0][0];
		TextureData frame = tile.floor.getAnimation().getCurrentFrame();
		TextureContainer.recycleAll(); // PlayScreen.limpiaPausa, then GameController.unloadTextures
		tile.unloadTextures();
		tile.reload(); // GameController.reloadTextures on resume
		TextureContainer.endLoading();
		TextureData now = tile.floor.getAnimation().getCurrentFrame();
		// After unload and reload the animation holds a new frame object, still for floor_casa.png
		// and with its texture loaded.
		assertNotSame(frame, now);
		assertEquals("floor_casa.png", now.fileName);
		assertNotNull(now.texture);
	}

	/** The shipped zombie: names, drops, 16 animations and stats; stats without vision. */
	@Test
	public void character() throws Exception {
		new Device().boot(); // frames go to the game's atlas
		// The second argument is what ends up in fileName.
		GameCharacter c = CharacterParser.parse(data("zombi_any.xml"), "zombi_any.xml");
		assertEquals("zombi_any.xml", c.fileName);
		assertEquals("zombi", c.resource);
		assertEquals("stupid_zombi", c.ia);
		assertEquals("item_ammo", c.dropItem);
		assertEquals(3, c.dropItemMaxAmount);
		// getCurrentCenter is read from the up-left animation built by the parser.
		assertEquals(25, c.getImageUpLeft().getCurrentCenter());
		assertEquals("characters/zombi.png", ((TextureData) c.getImageDownLeftHit().getCurrentFrame()).fileName);
		assertEquals(4f, c.movement, 0f);
		assertEquals(20f, c.getMaxHealth(), 0f);
		assertEquals(6, c.attack);
		assertEquals(1, c.attackDistance);
		assertEquals(2, c.attackMovement);
		assertEquals(6, c.visionDepth);

		// The stats block lists every stat except visionDepth, and parsing must then throw
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> CharacterParser.parse(xml("<character><stats><maxMovement>4</maxMovement>"
				+ "<maxHealth>20</maxHealth><attack>6</attack><attackDistance>1</attackDistance>"
				+ "<attackMovement>2</attackMovement></stats></character>"), "x.xml"));
	}

	/** A weapon and a plain item; without <weapon> the weapon fields are not read. */
	@Test
	public void item() throws Exception {
		// The shipped bat has a weapon element, so it is parsed as a Weapon with damage, accuracy
		// and attack sound.
		Item bat = ItemParser.parse(data("item_bat.xml"));
		assertTrue(bat instanceof Weapon);
		assertEquals("item_bat", bat.resource);
		assertEquals(1, bat.sizeX);
		assertEquals(12, ((Weapon) bat).damage);
		assertEquals(80, ((Weapon) bat).accuracy, 0f);
		assertEquals("sound_punch.ogg", ((Weapon) bat).soundFinishAttack);
		Item wood = ItemParser.parse(data("item_wood.xml"));
		assertFalse(wood instanceof Weapon);
		assertEquals("item_wood.png", wood.textureFilename);
		assertTrue(wood.maxAmount > 1);

		// damage sits outside any weapon element, so its non-numeric value is never read; a plain
		// Item comes back with sizeX left at 0.
		Item noWeapon = ItemParser.parse(xml("<item><resource>item_x</resource><damage>zz</damage></item>"));
		assertFalse(noWeapon instanceof Weapon);
		assertEquals(0, noWeapon.sizeX);
	}

	/** The first mission: hint and text lines, next mission, both targets; a target without type. */
	@Test
	public void mission() throws Exception {
		// The mission id is taken from the second argument.
		Mission m = MissionParser.parse(data("mission_1_en.xml"), "mission_1");
		assertEquals("mission_1", m.id);
		assertArrayEquals(new String[] { "Talk to Jerry.", "Kill the zombie behind the door." }, m.hint);
		assertEquals(2, m.text.length);
		assertArrayEquals(new String[] { "mission_2" }, m.nextMission);
		assertEquals("jerry", ((TargetTalk2Character) m.targets[0]).characterId);
		assertEquals("world_sotano.xml", ((TargetTalk2Character) m.targets[0]).mapName);
		assertEquals("zombie1", ((TargetKillCharacter) m.targets[1]).characterId);

		// A target element without a type attribute must throw NullPointerException.
		assertThrows(NullPointerException.class, () -> MissionParser.parse(xml(
				"<mission><hint>h</hint><target><map id='z' world='w.xml'/></target></mission>"), "m"));
	}

	/** Events in order, a question in the current language only; createItem without file. */
	@Test
	public void cutscene() throws Exception {
		Cutscene end = CutsceneParser.parse(data("cutscene_end.xml"));
		assertEquals(2, end.events.size());
		assertEquals("ending", ((ConversationEvent) end.events.get(0)).conversationId);
		assertTrue(end.events.get(1) instanceof EndGameEvent);

		// The language is static, so it is saved here and put back in finally, keeping other tests
		// unaffected even if an assertion fails.
		String language = GameConfiguration.language;
		GameConfiguration.language = "en";
		try {
			Cutscene q = CutsceneParser.parse(xml("<cutscene><event><question type='yes_no'>"
					+ "<textQuestion language='es'>Seguir?</textQuestion><textQuestion language='en'>Go on?</textQuestion>"
					+ "<yes><actionQuestion type='cutscene' data='cutscene_end'/></yes><no/></question></event></cutscene>"));
			QuestionEvent ev = (QuestionEvent) q.events.get(0);
			// Of the two textQuestion elements, only the one for language en is kept.
			assertArrayEquals(new String[] { "Go on?" }, ev.text);
			assertEquals("cutscene_end", ev.yesAnswer[0].data);
			// An empty no element gives an empty answer array, not null.
			assertEquals(0, ev.noAnswer.length);
		} finally {
			GameConfiguration.language = language;
		}

		// A createItem event without a file attribute must throw NullPointerException.
		assertThrows(NullPointerException.class, () -> CutsceneParser.parse(xml(
				"<cutscene><event><createItem x='1' y='1' z='0'/></event></cutscene>")));
	}

	/** Jerry's dialog; a conditional dialog replaces the default; a text without charFace. */
	@Test
	public void dialog() throws Exception {
		// With both mission lists empty, Jerry's default dialog is read.
		TextDialog d = TextDialogParser.parse(data("npg_dialog_idjerry_en.xml"), missions(), missions());
		assertEquals(2, d.frases.length);
		assertEquals("A zombie is behind that door.", d.frases[0][1]);
		assertArrayEquals(new String[] { "caja jerry.png", "caja tom.png" }, d.faces);
		assertEquals("yes_no", d.question_type);
		assertEquals("joinCharacter", d.yesAction[0].type);
		assertEquals("item_medikit3;tom", d.noAction[0].data);

		String two = "<dialogs><dialog default='true'><text charFace='a.png'>Hi</text></dialog>"
				+ "<dialog missionCompleted='mission_1' startMission='mission_2'><text charFace='b.png'>Done</text>"
				+ "<action type='giveItem' data='item_ammo;tom'/></dialog></dialogs>";
		// mission_1 in the second list argument leaves the default dialog in place, so the first
		// face is a.png.
		assertEquals("a.png", TextDialogParser.parse(xml(two), missions("mission_1"), missions()).faces[0]);
		// mission_1 in the third list argument matches missionCompleted, so that dialog replaces
		// the default and brings its startMission and giveItem action.
		d = TextDialogParser.parse(xml(two), missions(), missions("mission_1"));
		assertEquals("b.png", d.faces[0]);
		assertEquals("mission_2", d.startMission);
		assertEquals("giveItem", d.actions[0].type);

		// A text element without a charFace attribute must throw NullPointerException.
		assertThrows(NullPointerException.class, () -> TextDialogParser.parse(xml(
				"<dialogs><dialog default='true'><text>Hi</text></dialog></dialogs>"), missions(), missions()));
	}

	/** The bench list; amounts default to 1; an entry without <resources> keeps no resource list. */
	@Test
	public void crafting() throws Exception {
		// The bench lists one recipe, the bat made from one piece of wood.
		CraftingData[] list = CraftingParser.parse(data("crafting_bench.xml"));
		assertEquals(1, list.length);
		assertEquals("craft_bat", list[0].name);
		assertEquals("item_bat.xml", list[0].generate);
		assertEquals(1, list[0].amount);
		assertArrayEquals(new String[] { "item_wood" }, list[0].resources);
		assertArrayEquals(new int[] { 1 }, list[0].resourceAmount);

		// The first recipe has no amount on generate and none on its first resource, so both
		// default to 1; the second recipe has no resources element.
		list = CraftingParser.parse(xml("<crafting><item><name>n</name><generate>g.xml</generate>"
				+ "<resources><resource>r</resource><resource amount='3'>s</resource></resources></item>"
				+ "<item><name>m</name><generate amount='2'>h.xml</generate></item></crafting>"));
		assertEquals(1, list[0].amount);
		assertArrayEquals(new int[] { 1, 3 }, list[0].resourceAmount);
		assertEquals(2, list[1].amount);
		// Without a resources element the resource list stays null rather than empty.
		assertNull(list[1].resources);
	}
}
