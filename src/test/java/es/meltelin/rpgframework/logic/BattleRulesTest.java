/*
 * Tests battle rules on small hand-built maps and characters. map() turns strings into a one-level
 * grid and stairs() builds a two-level one. character() makes a living level-0 character with 10
 * health, and tiles() reads a Path back from its end node into a start-to-end list. The tests
 * cover hit chance by distance, calculePath's routing around walls, doors, characters and stairs,
 * kills and level ups in finishAttack, repeated and threaded calculeVision runs, draw ordering and
 * adjacency across levels. The tests that change GameConfiguration.soundOn or start a vision
 * thread undo that in finally.
 */
package es.meltelin.rpgframework.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.CharacterPosYComparator;
import es.meltelin.rpgframework.data.Crosshair;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.Floor;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameCharacterGL;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.Path;
import es.meltelin.rpgframework.data.TileContent;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.zombiadventum.utils.ZombiesLevelUp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a battle rests on: the chance to hit, A* paths on a BattleMap, kills and level ups. */
@RunWith(RobolectricTestRunner.class)
public class BattleRulesTest {

	/** A map of floored tiles, w by h, one level; each "#" is a wall, each "D" a closed door. */
	static BattleMap map(String... rows) {
		// Indexed [x][y][level]: the width is the length of a row string and the height is the
		// number of rows.
		TileMap[][][] t = new TileMap[rows[0].length()][rows.length][1];
		for (int x = 0; x < t.length; x++)
			for (int y = 0; y < rows.length; y++) {
				t[x][y][0] = new TileMap();
				t[x][y][0].floor = new Floor();
				char c = rows[y].charAt(x);
				// Any character but '.' gets a TileContent, which free() treats as blocking unless
				// it is a door. So every other character acts as a wall, not just '#'.
				if (c != '.') {
					t[x][y][0].tileContent = new TileContent();
					if (c == 'D') {
						t[x][y][0].tileContent.setDoor(true);
						t[x][y][0].tileContent.closeDoor();
					}
				}
			}
		BattleMap m = new BattleMap(false);
		m.setLevelTiles(t);
		return m;
	}

	/** The path's tiles from the origin to its end, as "x,y". */
	static List<String> tiles(Path p) {
		List<String> ret = new ArrayList<String>();
		// Path.path is the end node and anterior leads back to the origin. Inserting at index 0
		// therefore yields origin first, and the float coordinates are rounded for the labels.
		for (Path.Nodo n = p.path; n != null; n = n.anterior)
			ret.add(0, Math.round(n.x) + "," + Math.round(n.y));
		return ret;
	}

	static boolean free(BattleMap m, int x, int y) {
		TileContent c = m.getLevelTiles()[x][y][0].tileContent;
		// Doors count as free whether open or closed, matching the planner routing through closed
		// doors.
		return c == null || c.isDoor();
	}

	static GameCharacter character(float x, float y) {
		GameCharacter c = new GameCharacterGL();
		c.setX(x);
		c.setY(y);
		c.setLevel(0);
		c.health = 10;
		return c;
	}

	/**
	 * Within 2 tiles the chance is the full accuracy. From 3 tiles to attackDistance it is
	 * (attackDistance + 1 - d) / attackDistance of it, for example 5 tiles gives 4/8. Past the
	 * range it is zero.
	 */
	@Test
	public void hitChanceIsFullUpCloseThenFallsOffToZeroPastTheRange() {
		GameController controller = new GameController(null);
		GameCharacter tom = character(0, 0);
		tom.attackDistance = 8;
		tom.accuracyUpgrade = 5;
		float acc = GameConfiguration.FRIEND_ACCURACY + 5;
		assertEquals(acc, controller.hitChance(tom, 2, 0, 0), 1e-3);
		assertEquals(acc * 6 / 8, controller.hitChance(tom, 2, 2, 0), 1e-3); // 2.83 rounds to 3
		assertEquals(acc * 4 / 8, controller.hitChance(tom, 5, 0, 0), 1e-3);
		assertEquals(acc / 8, controller.hitChance(tom, 8, 0, 0), 1e-3);
		assertEquals(0, controller.hitChance(tom, 9, 0, 0), 0);

		InventoryItem gun = new InventoryItem();
		gun.item = new Weapon();
		((Weapon) gun.item).accuracy = 80;
		((Weapon) gun.item).selected = true;
		tom.items.add(gun);
		// With a selected weapon, the weapon's 80 plus the upgrade's 5 makes the 85 used in place
		// of FRIEND_ACCURACY, here scaled by 1/8 at distance 8.
		assertEquals(85f / 8, controller.hitChance(tom, character(8, 0)), 1e-3);
	}

	@Test
	public void pathGoesRoundWallsThroughADoorWithoutCuttingCornersWithinItsCost() {
		BattleMap m = map(
				".......",
				"...#...",
				"...#...",
				"...#...",
				"...#...",
				"...D...",
				"...#...");
		Path p = new Path();
		// The arguments are the path, the start x, y and level, the goal x, y and level, a cost
		// limit and a flag. The flag decides whether live characters on the way may be crossed.
		m.calculePath(p, 1, 1, 0, 5, 1, 0, 100, false);
		List<String> path = tiles(p);
		assertTrue(p.calculated);
		assertEquals("1,1", path.get(0));
		assertEquals("5,1", path.get(path.size() - 1));
		assertEquals(path.size() - 2, p.nodoActual);
		// over the top row or through the door: never into a wall, one tile a step, no corner cut
		for (int i = 1; i < path.size(); i++) {
			int[] a = Arrays.stream(path.get(i - 1).split(",")).mapToInt(Integer::parseInt).toArray();
			int[] b = Arrays.stream(path.get(i).split(",")).mapToInt(Integer::parseInt).toArray();
			assertTrue(path.toString(), Math.abs(a[0] - b[0]) <= 1 && Math.abs(a[1] - b[1]) <= 1);
			assertTrue(path.toString(), free(m, b[0], b[1]));
			assertTrue(path.toString(), a[0] == b[0] || a[1] == b[1] || free(m, a[0], b[1]) && free(m, b[0], a[1]));
		}

		m = map(
				"...#...",
				"...#...",
				"...#...",
				"...D...");
		m.calculePath(p = new Path(), 1, 0, 0, 5, 0, 0, 100, false);
		// Column 3 is wall in rows 0 to 2, so the only way across is the closed door at (3,3).
		assertTrue(tiles(p).contains("3,3")); // a closed door is on the way

		// With a cost limit of 3 the goal is out of reach. The path is still marked calculated and
		// ends on a reached tile whose real cost is at most 3.
		m.calculePath(p = new Path(), 1, 0, 0, 5, 0, 0, 3, false);
		assertTrue(p.calculated);
		assertFalse(tiles(p).contains("5,0")); // too far for the cost: the nearest reached tile
		assertTrue(p.path.coste_real <= 3);
	}

	@Test
	public void liveCharactersBlockAPathExceptOnItsLastTile() {
		BattleMap m = map(
				"#####",
				".....",
				"#####");
		TileMap middle = m.getLevelTiles()[2][1][0];
		GameCharacter zombie = character(2, 1);
		middle.objects.add(zombie);
		Path p = new Path();
		m.calculePath(p, 0, 1, 0, 4, 1, 0, 100, false);
		// Without the flag, the living zombie at (2,1) blocks the one-tile corridor and the path
		// stops beside it.
		assertEquals(Arrays.asList("0,1", "1,1"), tiles(p));
		m.calculePath(p = new Path(), 0, 1, 0, 4, 1, 0, 100, true);
		assertEquals("4,1", tiles(p).get(4));
		// The blocked tile is the goal itself here, so the path may end on the zombie's tile.
		m.calculePath(p = new Path(), 0, 1, 0, 2, 1, 0, 100, false);
		assertEquals(Arrays.asList("0,1", "1,1", "2,1"), tiles(p)); // walking up to attack it
		zombie.health = 0;
		// At zero health the zombie no longer blocks, and the path runs the whole corridor.
		m.calculePath(p = new Path(), 0, 1, 0, 4, 1, 0, 100, false);
		assertEquals("4,1", tiles(p).get(4));
	}

	@Test
	public void killingEnemiesLevelsUpOnTheThresholdsOfTheCustomLevelUp() {
		GameController controller = new GameController(null);
		controller.customLevelUp = new ZombiesLevelUp();
		controller.mapa = map(".");
		GameCharacter tom = character(0, 0);
		tom.attack = 10;
		tom.deaths = 3;
		boolean sound = GameConfiguration.soundOn;
		// Sound is switched off while finishAttack runs and restored in finally, so the global
		// setting is unchanged for later tests.
		GameConfiguration.soundOn = false;
		try {
			for (int kill = 0; kill < 2; kill++) {
				GameCharacter zombie = character(1, 0);
				zombie.enemy = true;
				// One health against 10 attack, so each attack is a kill.
				zombie.health = 1;
				controller.attacker = tom;
				controller.attacked = zombie;
				controller.finishAttack();
				assertTrue(zombie.health <= 0);
				assertEquals(GameController.STATUS_ATTACK_FINISH, controller.getStatus());
				if (kill == 0) {
					// The first kill raises deaths from 3 to 4, a threshold of the custom
					// level-up, granting a level and two pending points.
					assertEquals(4, tom.deaths);
					assertEquals(2, tom.pendingPoints);
					assertEquals(2, tom.expLevel);
					assertTrue(Arrays.asList(controller.notifications).contains(GameController.MESSAGE_LEVEL_UP));
				}
			}
		} finally {
			GameConfiguration.soundOn = sound;
		}
		// 5 is on the engine's own table, not on the custom one that replaces it
		assertEquals(5, tom.deaths);
		assertEquals(2, tom.pendingPoints);
		assertEquals(2, tom.expLevel);
		// The custom table's next threshold after 5 deaths is 10.
		assertEquals(10, ZombiesLevelUp.getNextLevelUp(tom.deaths));
	}

	/** A 4x4 map on two floored levels, with a staircase's second stretch at (x,y) on level 0. */
	static BattleMap stairs(int x, int y, int direction) {
		// All 4x4 tiles on both levels are floored; only the one tile at (x, y) on level 0 carries
		// stair content.
		TileMap[][][] t = new TileMap[4][4][2];
		for (TileMap[][] column : t)
			for (TileMap[] tiles : column)
				for (int z = 0; z < 2; z++) {
					tiles[z] = new TileMap();
					tiles[z].floor = new Floor();
				}
		t[x][y][0].tileContent = new TileContent();
		t[x][y][0].tileContent.setStairs(TileContent.MASK_STAIRS | TileContent.MASK_STRECHT_STAIRS | direction);
		BattleMap m = new BattleMap(false);
		m.setLevelTiles(t);
		return m;
	}

	@Test
	public void pathsOffTheTopOfAStaircaseGoOnOnTheLevelAbove() {
		// a left staircase leads up going -x: one diagonal step down-left reaches the upper level
		BattleMap m = stairs(2, 1, TileContent.MASK_DIRECTION_STAIRS);
		Path p = new Path();
		// From the stair tile on level 0 a single diagonal step reaches (1,2) on level 1.
		m.calculePath(p, 2, 1, 0, 1, 2, 1, 100, false);
		assertEquals(Arrays.asList("2,1", "1,2"), tiles(p));
		assertEquals(1, p.path.z);
		// an up staircase leads up going -y: likewise one diagonal step up-left
		m = stairs(2, 2, 0);
		m.calculePath(p = new Path(), 2, 2, 0, 1, 1, 1, 100, false);
		assertEquals(Arrays.asList("2,2", "1,1"), tiles(p));
		assertEquals(1, p.path.z);
		// a zombie walking up to Tom, who stands at the top of the stairs
		m = stairs(2, 1, TileContent.MASK_DIRECTION_STAIRS);
		// Tom stands on the level-1 tile the path must end on; the wall at (1,2) takes away the
		// tile beside him.
		m.getLevelTiles()[1][2][1].tileContent = new TileContent(); // a wall beside him
		GameCharacter tom = character(1, 1);
		tom.setLevel(1);
		m.getLevelTiles()[1][1][1].objects.add(tom);
		m.calculePath(p = new Path(), 2, 1, 0, 1, 1, 1, 100, false);
		// Tom blocks any path except one that ends on his tile, so the zombie still reaches him in
		// a single step.
		assertEquals(Arrays.asList("2,1", "1,1"), tiles(p));
		assertEquals(1, p.path.z);
	}

	@Test
	public void aPathToAnUnreachableTileEndsAsNearToItAsItCan() {
		// Two columns by six rows, with the whole right column walled.
		BattleMap m = map(".#", ".#", ".#", ".#", ".#", ".#");
		Path p = new Path();
		// The goal is a wall next to the start, so the path holds only the start.
		m.calculePath(p, 0, 0, 0, 1, 0, 0, 100, false); // a wall, next to the start
		assertEquals(Arrays.asList("0,0"), tiles(p));
		m.calculePath(p = new Path(), 0, 4, 0, 1, 0, 0, 100, false);
		// From (0,4) the path climbs the free column to (0,0), the free tile beside the walled
		// goal.
		assertEquals(Arrays.asList("0,4", "0,3", "0,2", "0,1", "0,0"), tiles(p));
	}

	/** A zombie at (2,0) looking down a 5x5 room at Tom, at (2,3). */
	static GameCharacter[] zombieAndTom(BattleMap m) {
		GameCharacter zombie = character(2, 0), tom = character(2, 3);
		zombie.enemy = true;
		zombie.visionDepth = 4;
		zombie.setLookingAt(5);
		m.getLevelTiles()[2][0][0].objects.add(zombie);
		m.getLevelTiles()[2][3][0].objects.add(tom);
		return new GameCharacter[] { zombie, tom };
	}

	@Test
	public void eachVisionRunCountsTheFriendsSpottedAfresh() {
		BattleMap m = map(".....", ".....", ".....", ".....", ".....");
		GameCharacter zombie = zombieAndTom(m)[0];
		// A second run over the same tiles must give the same count, so the count is reset on each
		// run, not summed. The list overload is checked the same way.
		m.calculeVision(m.getLevelTiles(), zombie, 0, 0, 0);
		int seen = m.numFriendsSpotted;
		assertTrue(seen > 0);
		m.calculeVision(m.getLevelTiles(), zombie, 0, 0, 0);
		assertEquals(seen, m.numFriendsSpotted);
		DataList<GameCharacter> all = new DataList<GameCharacter>();
		all.add(zombie);
		m.calculeVision(m.getLevelTiles(), all, 0, 0, 0);
		m.calculeVision(m.getLevelTiles(), all, 0, 0, 0);
		assertEquals(seen, m.numFriendsSpotted);
	}

	@Test
	public void aVisionRequestMadeWhileTheLastOneRunsIsRunNext() throws Exception {
		BattleMap m = map(".....", ".....", ".....", ".....", ".....");
		TileMap[][][] t = m.getLevelTiles();
		// A map built with true runs vision on a thread named HiloVision; the tiles are reused so
		// the characters share the grid.
		m = new BattleMap(true);
		m.setLevelTiles(t);
		GameCharacter[] zombieAndTom = zombieAndTom(m);
		CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
		DataList<GameCharacter> party = new DataList<GameCharacter>() {
			@Override
			public int size() {
				// the vision thread is held inside the party's run
				if (running.getCount() > 0 && "HiloVision".equals(Thread.currentThread().getName())) {
					running.countDown();
					try {
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return super.size();
			}
		};
		party.add(zombieAndTom[1]);
		try {
			m.calculeVision(party, 0, 0, 0);
			assertTrue(running.await(5, TimeUnit.SECONDS));
			// Only the zombie's run marks tiles visible to enemies, so seeing (2,2) marked shows
			// the queued request ran after the first.
			m.calculeVision(zombieAndTom[0], 0, 0, 0); // the zombie moved meanwhile
			release.countDown();
			TileMap inFront = t[2][2][0];
			// Polls every 20 ms, up to 100 times (about two seconds), for the vision thread to
			// finish.
			for (int i = 0; i < 100 && !inFront.isVisibleByEnemies(); i++)
				Thread.sleep(20);
			assertTrue(inFront.isVisibleByEnemies());
		} finally {
			// Released again here, so a failed assertion never leaves the vision thread blocked
			// before clearAll stops it.
			release.countDown();
			t[2][0][0].objects.clear();
			t[2][3][0].objects.clear();
			m.clearAll(); // stops the vision thread
		}
	}

	@Test
	public void drawingOrderIsByYWithTheCrosshairLastAndTiesAsEqual() {
		// Equal y compares as 0 whatever x is. Crosshairs compare as equal to each other and sort
		// after every character, and a lower y sorts first.
		CharacterPosYComparator order = new CharacterPosYComparator();
		GameCharacter a = character(1, 2), b = character(3, 2);
		Crosshair x = new Crosshair(), y = new Crosshair();
		assertEquals(0, order.compare(a, a));
		assertEquals(0, order.compare(a, b));
		assertEquals(0, order.compare(b, a));
		assertEquals(0, order.compare(x, y));
		assertEquals(1, order.compare(x, a));
		assertEquals(-1, order.compare(a, x));
		b.y = 3;
		assertEquals(-1, order.compare(a, b));
		assertEquals(1, order.compare(b, a));
	}

	@Test
	public void charactersTwoLevelsApartAreNotAdjacent() {
		GameController controller = new GameController(null);
		GameCharacter tom = character(0, 0), zombie = character(1, 1);
		// Diagonal neighbours on the same level are adjacent; moving one to level 2 breaks
		// adjacency in both argument orders.
		assertTrue(controller.tilesAdjacent(tom, zombie));
		zombie.setLevel(2);
		assertFalse(controller.tilesAdjacent(tom, zombie));
		assertFalse(controller.tilesAdjacent(zombie, tom));
	}
}
