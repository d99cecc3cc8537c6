package es.meltelin.zombiadventum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import device.Device;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.GameObject;
import es.meltelin.rpgframework.data.TargetKillCharacter;
import es.meltelin.rpgframework.data.TileContent;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.zombiadventum.screens.PlayScreen;
import es.meltelin.zombiadventum.utils.ZombiesLevelUp;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The battle jobs, played on a new game: Tom walks down to row 8 and along it, picks up the gun and
 * the ammo lying at (8,8), and opens the door at (6,8), behind which zombie1 sees him.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BattleTest {
	// Screen pixels of the HUD controls placed in PlayScreen.load (GUI rectangle centres, y down).
	static final int PAD_X = 134, PAD_Y = 346;
	static final int[] ACTION = {740, 360}, ATTACK = {630, 360}, NEXT = {750, 150}, END_TURN = {750, 90};
	static final int[] MESSAGE_BOX = {400, 410}, DIALOG = {475, 142}, YES = {296, 310}, NO = {503, 310}, OK = {400, 310};
	// Pad pushes, in screen pixels, that walk along one map axis.
	static final int[] WEST = {-60, -60}, SOUTH = {-60, 60};

	Device d;
	GameController gc;
	GameCharacter tom, zombie;

	@Test
	public void theZombieSeeingTomThroughTheOpenedDoorStartsAFight() throws Exception {
		walkToTheDoor(false);
		TileContent door = gc.mapa.getLevelTiles()[6][8][0].tileContent;
		assertFalse(door.isOpenDoor());
		assertEquals(1, gc.getPlayableCharacters().size());

		tap(ACTION);
		assertTrue(door.isOpenDoor());
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_INIT_BATTLE, 200));
		assertEquals(GameController.STATUS_ENEMY_SPOTTED_TRAVELLING, gc.getPrevStatus());
		assertSame(zombie, gc.mapa.enemiesSpotted[0]);
		assertSame(tom, zombie.target);

		tap(MESSAGE_BOX);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_ENEMY_MOVING, 20));
		assertSame(zombie, gc.getCurrentCharacter());
		assertEquals(2, gc.getPlayableCharacters().size());
		assertSame(zombie, gc.getPlayableCharacters().get(1));

		assertTrue(untilTomsTurn());
		assertTrue(zombie.x > 4);
		assertEquals(tom.getMaxMovement(), tom.movement, 0);
	}

	@Test
	public void onHisTurnTomWalksLooksAroundAndHandsOverToJerry() throws Exception {
		fight(true, false);
		GameCharacter jerry = gc.getPlayableCharacters().get(1);
		float y = tom.y;

		walk(SOUTH, 7, 9);
		assertEquals(tom.getMaxMovement() - (tom.y - y), tom.movement, 0.01);
		assertEquals(GameController.STATUS_BATTLE, gc.getStatus());

		Camera2D camera = camera();
		float camX = camera.position.x, camY = camera.position.y;
		drag(400, 200, 300, 150);
		assertEquals(camX + 100, camera.position.x, 0);
		assertEquals(camY - 50, camera.position.y, 0);

		tap(NEXT);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_BATTLE, 100));
		assertSame(jerry, gc.getCurrentCharacter());
		tap(NEXT);
		assertTrue(untilTomsTurn());
	}

	@Test
	public void theAttackButtonAimsAtTheZombieWithTheHitChance() throws Exception {
		fight(false, true);

		tap(ATTACK);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_SELECTING_TARGET, 100));
		assertEquals(GameController.STATUS_TRAVELLING_TO_TARGET, gc.getPrevStatus());
		assertSame(zombie.getCurrentTile(), gc.crosshair.getCurrentTile());
		assertTrue(zombie.getCurrentTile().objects.contains(gc.crosshair));
		assertEquals(80, gc.probHitTarget, 0);

		tap(NEXT);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_SELECTING_TARGET, 100));
		assertSame(zombie.getCurrentTile(), gc.crosshair.getCurrentTile());

		// Dragging the map takes the crosshair to the tile under the centre of the view.
		drag(400, 200, 250, 200);
		assertNotEquals(zombie.getCurrentTile(), gc.crosshair.getCurrentTile());
		float shown = gc.probHitTarget;
		assertEquals(gc.hitChance(tom, gc.crosshair.x, gc.crosshair.y, gc.crosshair.level), shown, 0);

		tap(ACTION);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_BATTLE, 100));
		assertFalse(gc.crosshair.getCurrentTile().objects.contains(gc.crosshair));
		assertEquals(tom.getMaxMovement(), tom.movement, 0);
	}

	@Test
	public void tappingTheHitBoxRaisesTheCrosshairThroughTheFourLevels() throws Exception {
		fight(false, true);
		aim();
		int level = gc.crosshair.level;
		for (int i = 1; i <= 4; i++) {
			tap(MESSAGE_BOX);
			assertEquals((level + i) % 4, gc.crosshair.level);
			assertSame(gc.mapa.getLevelTiles()[zombie.getCurrentTileX()][zombie.getCurrentTileY()][gc.crosshair.level],
					gc.crosshair.getCurrentTile());
		}
		assertEquals(GameController.STATUS_SELECTING_TARGET, gc.getStatus());
	}

	@Test
	public void theZombieDoesNotStepOntoTomInTheOpenDoorway() throws Exception {
		fight(false, false);
		// Tom steps onto the open door's tile from its south part, just over its east edge: the
		// zombie's way to him then runs through that tile.
		d.touch(MotionEvent.ACTION_DOWN, PAD_X, PAD_Y);
		d.touch(MotionEvent.ACTION_MOVE, PAD_X + SOUTH[0], PAD_Y + SOUTH[1]);
		d.until(() -> tom.y > 8.25, 100);
		d.touch(MotionEvent.ACTION_UP, PAD_X + SOUTH[0], PAD_Y + SOUTH[1]);
		d.frames(2);
		walk(WEST, 6, 8);
		assertTrue(gc.mapa.getLevelTiles()[6][8][0].tileContent.isOpenDoor());
		tap(END_TURN);
		answer(YES);
		assertTrue(untilTomsTurn());
		assertFalse(zombie.getCurrentTileX() == 6 && zombie.getCurrentTileY() == 8);
	}

	@Test
	public void firingTheGunSendsABulletAndSpendsTheAmmoAndMoves() throws Exception {
		fight(false, true);
		aim();

		tap(ATTACK);
		// The bullet is drawn on the map, tile by tile, until it hits or flies out.
		int steps = 0;
		for (int i = 0; i < 100 && gc.getStatus() == GameController.STATUS_ATTACKING_ANIMATION; i++) {
			if (gc.proyectil.getCurrentTile() != null) {
				assertTrue(gc.proyectil.getCurrentTile().objects.contains(gc.proyectil));
				assertTrue(gc.proyectil.textureData != null);
				steps++;
			}
			d.frames(1);
		}
		assertTrue(steps > 1);
		assertNotEquals(GameController.STATUS_ATTACKING_ANIMATION, gc.getStatus());
		assertNull(gc.proyectil.getCurrentTile());
		assertEquals(tom.getMaxMovement() - tom.attackMovement, tom.movement, 0);
		assertFalse(tom.hasItem("Ammo"));
		assertStruck(zombie, 20);

		assertTrue(untilTomsTurn());
		tap(ATTACK);
		assertEquals(GameController.STATUS_BATTLE, gc.getStatus());
		assertEquals(GameController.MESSAGE_NOT_ENOUGH_AMMO, gc.notifications[gc.numberNotifications - 1]);
	}

	@Test
	public void aBlowAtAnEmptyTileAfterOneAtTheZombieStrikesNobody() throws Exception {
		fight(false, false);
		// Setup: every blow Tom aims lands.
		tom.accuracyUpgrade = 100;
		tap(END_TURN);
		answer(YES);
		assertTrue(untilTomsTurn());
		assertTrue(gc.tilesAdjacent(tom, zombie));
		float health = zombie.health;
		aim();
		tap(ATTACK);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_ATTACK_FINISH, 100));
		assertTrue(zombie.health < health);
		assertTrue(untilTomsTurn());

		// A short drag takes the crosshair off the zombie to the empty tile south of Tom.
		aim();
		drag(400, 200, 440, 200);
		for (GameObject o : gc.crosshair.getCurrentTile().objects)
			assertFalse(o instanceof GameCharacter);
		health = zombie.health;
		float tomsHealth = tom.health;
		tap(ATTACK);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_ATTACK_FINISH, 100));
		assertEquals(GameController.MESSAGE_MISS, gc.notifications[gc.numberNotifications - 1]);
		assertEquals(health, zombie.health, 0);
		assertEquals(tomsHealth, tom.health, 0);
	}

	@Test
	public void endTurnAsksFirstThenGivesTheZombieItsTurnAndTomAFreshOne() throws Exception {
		fight(false, false);
		walk(SOUTH, 7, 9);
		assertTrue(tom.movement < tom.getMaxMovement());

		tap(END_TURN);
		assertEquals(GameController.STATUS_QUESTION_TEXT, gc.getStatus());
		answer(NO);
		assertEquals(GameController.STATUS_BATTLE, gc.getStatus());
		assertSame(tom, gc.getCurrentCharacter());

		tap(END_TURN);
		answer(YES);
		assertSame(zombie, gc.getCurrentCharacter());
		assertTrue(untilTomsTurn());
		assertEquals(tom.getMaxMovement(), tom.movement, 0);
	}

	@Test
	public void onItsTurnTheZombieClosesInAndStrikesTom() throws Exception {
		fight(false, false);
		// Its first turn, having started the fight, took it from (2,8) toward Tom.
		assertTrue(zombie.x > 4);
		assertEquals(0, zombie.movement, 0);
		assertFalse(gc.tilesAdjacent(zombie, tom));

		tap(END_TURN);
		answer(YES);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_ATTACK_FINISH, 400));
		assertSame(zombie, gc.getCurrentCharacter());
		assertTrue(gc.tilesAdjacent(zombie, tom));
		assertStruck(tom, 100);
		assertTrue(untilTomsTurn());
		assertEquals(tom.getMaxMovement(), tom.movement, 0);
	}

	@Test
	public void killingTheZombieLevelsTomUpDropsItsAmmoWinsTheFightAndShowsItsMessage() throws Exception {
		double drop = GameConfiguration.PROB_DROP_ITEM;
		// Setup: the zombie always drops its loot, and one blow fells it.
		GameConfiguration.PROB_DROP_ITEM = 1;
		try {
			walkToTheDoor(false);
			// Jerry's talk first, answered No: the Yes of its question would make him join.
			gc.startConversation("npg_dialog_idjerry");
			for (int i = 0; i < 40 && gc.getStatus() == GameController.STATUS_CONVERSATION; i++)
				tap(DIALOG);
			answer(NO);
			assertTrue(tom.hasItem("Medikit"));
			openTheDoor();
			zombie.health = 1;
			// Tom waits for the zombie to come next to him, then punches it until it falls.
			boolean levelUp = false;
			for (int turn = 0; turn < 30 && zombie.health > 0; turn++) {
				assertTrue(untilTomsTurn());
				while (gc.tilesAdjacent(tom, zombie) && tom.movement >= tom.attackMovement && zombie.health > 0) {
					aim();
					tap(ATTACK);
					for (int i = 0; i < 200 && gc.getStatus() != GameController.STATUS_BATTLE
							&& gc.getStatus() != GameController.STATUS_FINISH_BATTLE; i++) {
						for (int n = 0; n < gc.numberNotifications; n++)
							levelUp |= GameController.MESSAGE_LEVEL_UP.equals(gc.notifications[n]);
						d.frames(1);
					}
				}
				if (zombie.health > 0) {
					tap(END_TURN);
					answer(YES);
				}
			}
			int zx = zombie.getCurrentTileX(), zy = zombie.getCurrentTileY();
			assertTrue(zombie.health <= 0);
			assertTrue(gc.customLevelUp instanceof ZombiesLevelUp);
			assertEquals(1, tom.deaths);
			assertEquals(2, tom.expLevel);
			assertEquals(2, tom.pendingPoints);
			assertTrue(levelUp);
			GameItem loot = null;
			for (GameObject o : gc.mapa.getLevelTiles()[zx][zy][0].objects)
				if (o instanceof GameItem)
					loot = (GameItem) o;
			assertEquals("Ammo", loot.item.name);
			assertTrue(loot.item.amount >= 1 && loot.item.amount <= 3);

			assertEquals(GameController.STATUS_FINISH_BATTLE, gc.getStatus());
			assertEquals(1, gc.getPlayableCharacters().size());
			assertEquals(0, gc.world.enemys.size());
			tap(MESSAGE_BOX);
			assertSame(tom, gc.getCurrentCharacter());
			assertEquals(tom.getMaxMovement(), tom.movement, 0);
			boolean killed = false;
			for (int i = 0; i < gc.misiones.get(0).targets.length; i++)
				if (gc.misiones.get(0).targets[i] instanceof TargetKillCharacter)
					killed = gc.misiones.get(0).targets[i].completed;
			assertTrue(killed);
			// The kill target's cutscene: a message with one OK, which runs the message's own
			// action (a grenade for Tom), not the Yes of Jerry's question.
			assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_QUESTION_TEXT, 50));
			assertFalse(tom.hasItem("Grenade"));
			for (int i = 0; i < 40 && gc.getStatus() == GameController.STATUS_QUESTION_TEXT; i++)
				tap(OK);
			assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_FREE_WORLD, 50));
			assertTrue(tom.hasItem("Grenade"));
			assertEquals(1, gc.getPlayableCharacters().size());
			assertNotNull(gc.world.getNpc("jerry"));
		} finally {
			GameConfiguration.PROB_DROP_ITEM = drop;
		}
	}

	@Test
	public void losingTheFightStartsAgainAtTheLastTravelPoint() throws Exception {
		fight(false, false);
		// Setup: Tom is down to his last point of health.
		tom.health = 1;
		for (int turn = 0; turn < 30 && tom.health > 0; turn++) {
			tap(END_TURN);
			answer(YES);
			d.until(() -> tom.health <= 0 || gc.getStatus() == GameController.STATUS_BATTLE && gc.getCurrentCharacter() == tom, 400);
		}
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_GAME_OVER, 200));

		tap(MESSAGE_BOX);
		assertTrue(d.until(() -> !gc.loadingMap, 200));
		assertEquals("world_casa4pisos.xml", gc.world.mapName);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		assertEquals(1, gc.getPlayableCharacters().size());
		assertSame(tom, gc.getCurrentCharacter());
		assertEquals(2, tom.getCurrentTileX());
		assertEquals(27, tom.getCurrentTileY());
		assertTrue(tom.getCurrentTile().objects.contains(tom));
		assertEquals(20, tom.health, 1);
	}

	@Test
	public void anAllyWhoFellIsRevivedOnTheTileHeFellOnWhenTheFightIsWon() throws Exception {
		fight(true, false);
		GameCharacter jerry = gc.getPlayableCharacters().get(1);
		// Setup: one blow fells the zombie.
		zombie.health = 1;
		tap(END_TURN);
		answer(YES);
		assertTrue(untilTomsTurn());
		// Jerry steps just over into the next row and falls there (setup: his health is gone).
		tap(NEXT);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_BATTLE && gc.getCurrentCharacter() == jerry, 100));
		walk(SOUTH, jerry.getCurrentTileX(), jerry.getCurrentTileY() + 1);
		jerry.health = 0;
		for (int turn = 0; turn < 10 && zombie.health > 0; turn++) {
			tap(END_TURN);
			answer(YES);
			assertTrue(untilTomsTurn());
			while (gc.tilesAdjacent(tom, zombie) && tom.movement >= tom.attackMovement && zombie.health > 0) {
				aim();
				tap(ATTACK);
				d.until(() -> gc.getStatus() == GameController.STATUS_BATTLE || gc.getStatus() == GameController.STATUS_FINISH_BATTLE, 200);
			}
		}
		assertEquals(GameController.STATUS_FINISH_BATTLE, gc.getStatus());
		assertEquals(1, jerry.health, 0);
		assertSame(gc.mapa.getLevelTiles()[jerry.getCurrentTileX()][jerry.getCurrentTileY()][0], jerry.getCurrentTile());
		assertTrue(jerry.getCurrentTile().objects.contains(jerry));
	}

	/**
	 * A new game in the first slot, through the opening talk; Tom (and Jerry, joined by the talk's
	 * own action) walk to the door, picking up the gun and the ammo on the way.
	 */
	void walkToTheDoor(boolean withJerry) throws Exception {
		d = new Device().boot().newGame();
		gc = d.gameController();
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_CONVERSATION, 300));
		for (int i = 0; i < 40 && gc.getStatus() != GameController.STATUS_FREE_WORLD; i++)
			tap(DIALOG);
		tom = gc.getCurrentCharacter();
		zombie = gc.world.enemys.get(0).character;
		if (withJerry) {
			Action join = new Action();
			join.type = "joinCharacter";
			join.data = "jerry";
			gc.executeAction(join);
		}
		walk(SOUTH, 14, 8);
		walk(WEST, 8, 8);
		tap(ACTION);
		tap(ACTION);
		assertTrue(tom.hasItem("Gun") && tom.hasItem("Ammo"));
		// On to the closed door, which stops him at the west edge of (7,8).
		d.touch(MotionEvent.ACTION_DOWN, PAD_X, PAD_Y);
		d.touch(MotionEvent.ACTION_MOVE, PAD_X + WEST[0], PAD_Y + WEST[1]);
		d.until(() -> tom.x < 6.7, 200);
		d.touch(MotionEvent.ACTION_UP, PAD_X + WEST[0], PAD_Y + WEST[1]);
		d.frames(2);
		assertEquals(7, tom.getCurrentTileX());
		assertEquals(GameCharacter.LOOKING_LEFT, tom.getLookingAt());
	}

	/** The strike just resolved: its damage shown and taken, or a miss shown and nothing taken. */
	void assertStruck(GameCharacter c, float health) {
		String shown = gc.notifications[gc.numberNotifications - 1];
		if (c.health < health) {
			assertEquals("-" + gc.attackResult + GameController.MESSAGE_HP, shown);
			assertEquals(health - c.health, gc.attackResult, 1);
		} else {
			assertEquals(GameController.MESSAGE_MISS, shown);
		}
	}

	/** Walks to the door, armed or not, and opens it. */
	void fight(boolean withJerry, boolean armed) throws Exception {
		walkToTheDoor(withJerry);
		if (armed)
			for (int i = 0; i < tom.items.size(); i++)
				if (tom.items.get(i).item instanceof Weapon)
					((Weapon) tom.items.get(i).item).selected = true;
		openTheDoor();
	}

	/** Opens the door, accepts "Start fight" and lets the zombie, which started it, have its turn. */
	void openTheDoor() throws Exception {
		tap(ACTION);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_INIT_BATTLE, 200));
		tap(MESSAGE_BOX);
		assertTrue(untilTomsTurn());
	}

	/** Attack button: the crosshair goes on the zombie. */
	void aim() throws Exception {
		tap(ATTACK);
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_SELECTING_TARGET, 100));
		assertSame(zombie.getCurrentTile(), gc.crosshair.getCurrentTile());
	}

	/** Holds the pad pushed until the current character stands on the tile. */
	void walk(int[] push, int x, int y) throws Exception {
		GameCharacter c = gc.getCurrentCharacter();
		d.touch(MotionEvent.ACTION_DOWN, PAD_X, PAD_Y);
		d.touch(MotionEvent.ACTION_MOVE, PAD_X + push[0], PAD_Y + push[1]);
		d.until(() -> c.getCurrentTileX() == x && c.getCurrentTileY() == y, 200);
		d.touch(MotionEvent.ACTION_UP, PAD_X + push[0], PAD_Y + push[1]);
		d.frames(2);
		assertEquals(x, c.getCurrentTileX());
		assertEquals(y, c.getCurrentTileY());
	}

	/** Taps an answer of the question panel once it has slid in. */
	void answer(int[] button) throws Exception {
		for (int i = 0; i < 40 && gc.getStatus() == GameController.STATUS_QUESTION_TEXT; i++)
			tap(button);
		assertNotEquals(GameController.STATUS_QUESTION_TEXT, gc.getStatus());
	}

	boolean untilTomsTurn() throws Exception {
		return d.until(() -> gc.getStatus() == GameController.STATUS_BATTLE && gc.getCurrentCharacter() == tom, 600);
	}

	void tap(int[] at) throws Exception {
		d.tap(at[0], at[1]);
	}

	/** One finger from (x, y) to (toX, toY) on the map, a frame after each touch. */
	void drag(int x, int y, int toX, int toY) throws Exception {
		d.touch(MotionEvent.ACTION_DOWN, x, y);
		d.frames(1);
		d.touch(MotionEvent.ACTION_MOVE, toX, toY);
		d.frames(1);
		d.touch(MotionEvent.ACTION_UP, toX, toY);
		d.frames(1);
	}

	Camera2D camera() throws ReflectiveOperationException {
		java.lang.reflect.Field field = PlayScreen.class.getDeclaredField("guiCam");
		field.setAccessible(true);
		return (Camera2D) field.get(d.game.getCurrentScreen());
	}
}
