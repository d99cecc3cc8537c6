/*
 * Builds a basement map with a two-member party through GameController, then checks how items move
 * between the floor, the party's inventories and a barrel. basement() runs before each test: it
 * boots a Device, parses Tom and Jerry from assets, gives them ids, sets them as the party, loads
 * the map and places both with put. put keeps the character's position, facing and tile in step
 * with that tile's objects list. The helpers build parsed items and inventory entries directly.
 * The tests then drive GameController, PanelInventario and PanelContenedor and check the resulting
 * lists and amounts.
 */
package es.meltelin.rpgframework.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.ItemContainer;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.xml.CharacterParser;
import es.meltelin.rpgframework.xml.ItemParser;
import es.meltelin.zombiadventum.components.PanelContenedor;
import es.meltelin.zombiadventum.components.PanelInventario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

/**
 * Items moving between the floor, the party and a container, on the basement map as a new game
 * builds it (Tom and Jerry in the party; the wood lies on (14,8), the barrel is on (15,1)).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ItemMovesTest {
	Device d;
	GameController controller;
	GameCharacter tom, jerry;

	@Before
	public void basement() throws Exception {
		// The Device must be booted first, since both parsers below read their assets through
		// d.game's FileIO.
		d = new Device().boot();
		controller = new GameController(d.game);
		DataList<GameCharacter> party = new DataList<GameCharacter>();
		party.add(tom = CharacterParser.parse(d.game.getFileIO().readAsset("data/tom_fashion_any.xml"), "tom_fashion_any.xml"));
		party.add(jerry = CharacterParser.parse(d.game.getFileIO().readAsset("data/jerry_any.xml"), "jerry_any.xml"));
		tom.id = "tom";
		jerry.id = "jerry";
		controller.setPlayableCharacters(party);
		controller.createMap("world_sotano.xml", 0, 0, 0);
		// Tom stands on (14,8), where the wood lies, so catchItemAtFloor works on that item; Jerry
		// is one tile west.
		put(tom, 14, 8, 4);
		put(jerry, 13, 8, 4);
	}

	void put(GameCharacter c, int x, int y, int look) {
		// Clears the character from its old tile first, so that one character is never listed on
		// two tiles.
		if (c.getCurrentTile() != null)
			c.getCurrentTile().objects.remove(c);
		// Map coordinates are shifted by the world offsets to index the level array; with zero
		// offsets, (14,8) is tile [14][8][0].
		TileMap tile = controller.mapa.getLevelTiles()[x - controller.world.getOffsetX()][y - controller.world.getOffsetY()][0];
		c.setX(x);
		c.setY(y);
		c.setLevel(0);
		c.setLookingAt(look);
		tile.objects.add(c);
		c.setCurrentTile(tile, x, y);
	}

	Item item(String file) throws Exception {
		return ItemParser.parse(d.game.getFileIO().readAsset("data/" + file));
	}

	/** An item as big as the whole inventory. */
	Item block() throws Exception {
		Item ret = item("item_bat.xml");
		ret.sizeX = 10;
		ret.sizeY = 3;
		return ret;
	}

	/**
	 * Adds the entry straight to the character's items at the given grid cell, without any check
	 * for room or overlap.
	 */
	InventoryItem carried(GameCharacter c, Item item, int x, int y) {
		InventoryItem inv = new InventoryItem();
		inv.item = item;
		inv.posX = x;
		inv.posY = y;
		c.items.add(inv);
		return inv;
	}

	@Test
	public void floorItemGoesToTheFirstMemberWithRoomAndCanBeDroppedAgain() throws Exception {
		int others = controller.world.items.size() - 1; // the floor items besides the wood
		carried(tom, block(), 0, 0);
		InventoryItem jerrysBlock = carried(jerry, block(), 0, 0);
		// Both inventories are filled by a block, so the wood stays on the floor and the last
		// notification says there is no room.
		controller.catchItemAtFloor();
		assertTrue(controller.isItemAtFloor());
		assertEquals(GameController.MESSAGE_NOT_ENOUGH_ROOM, controller.notifications[controller.numberNotifications - 1]);
		// With Jerry's block gone, Tom is still full and Jerry has room, so the next pick-up goes
		// to Jerry.
		jerry.items.remove(jerrysBlock);
		controller.catchItemAtFloor();
		assertEquals("item_wood", jerry.items.get(0).item.resource);
		assertEquals(others, controller.world.items.size());
		assertFalse(controller.isItemAtFloor());

		// The panel is built without its first argument, and its selection is set through fields
		// instead of touches.
		PanelInventario inventory = new PanelInventario(null, controller);
		inventory.personajeSelected = 1;
		inventory.selectedItem = jerry.items.get(0);
		inventory.dropItem(); // where Jerry stands
		assertEquals(0, jerry.items.size());
		assertEquals(others + 1, controller.world.items.size());
		// The dropped wood is appended after the other floor items, on Jerry's tile (13,8).
		assertEquals(13, controller.world.items.get(others).px);
		assertEquals(8, controller.world.items.get(others).py);

		Item wood = item("item_wood.xml");
		wood.amount = 3;
		carried(jerry, wood, 4, 1);
		// Tom moves onto the dropped wood while still full.
		put(tom, 13, 8, 4);
		controller.catchItemAtFloor(); // Tom has no room: the wood joins Jerry's stack
		assertEquals(1, jerry.items.size());
		// The dropped wood (amount 1) merges into Jerry's stack of 3, giving 4 with no new
		// inventory entry.
		assertEquals(4, wood.amount);
		assertEquals(others, controller.world.items.size());
	}

	@Test
	public void itemsPassBetweenMembersStackingAndThroughTheBarrel() throws Exception {
		Item wood = item("item_wood.xml");
		wood.amount = 2;
		InventoryItem given = carried(tom, wood, 0, 0);
		Item jerrysWood = item("item_wood.xml");
		jerrysWood.amount = 3;
		carried(jerry, item("item_bat.xml"), 0, 0);
		carried(jerry, jerrysWood, 2, 0);
		// Tom's 2 wood merge into Jerry's stack of 3 at (2,0), giving 5 and leaving Tom with
		// nothing.
		assertTrue(controller.giveItemFromTo(tom, jerry, given));
		assertEquals(0, tom.items.size());
		assertEquals(5, jerrysWood.amount);

		// The bat was added to Jerry first, so it is entry 0.
		InventoryItem bat = jerry.items.get(0);
		((Weapon) bat.item).selected = true;
		assertTrue(controller.giveItemFromTo(jerry, tom, bat));
		assertSame(bat, tom.items.get(0));
		// The same entry moves across, and its weapon's selected flag is cleared on the way.
		assertFalse(((Weapon) bat.item).selected);

		put(tom, 14, 1, 3); // facing the barrel
		// lookingAt must run before traspasar and getLookingAtContainer, because it resolves the
		// barrel that Tom faces.
		controller.lookingAt(tom);
		PanelContenedor barrel = new PanelContenedor(null, controller);
		barrel.selectedItemPlayer = bat;
		// With only selectedItemPlayer set, traspasar moves the bat from Tom into the barrel.
		barrel.traspasar();
		ItemContainer container = controller.getLookingAtContainer();
		assertEquals("world_sotano.xml", container.worldName);
		assertEquals(15, container.x);
		assertEquals(1, container.y);
		assertEquals(0, tom.items.size());
		assertSame(bat, container.items.get(0));

		controller.lookingAt(tom);
		// Looking again returns the same container instance, so the bat is still inside it.
		assertSame(container, controller.getLookingAtContainer());
		barrel.selectedItemContainer = bat;
		// With selectedItemContainer set, traspasar moves the bat back to Tom.
		barrel.traspasar();
		assertEquals(0, container.items.size());
		assertSame(bat, tom.items.get(0));
	}
}
