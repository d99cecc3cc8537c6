/*
 * Drives a new game through touches and frame steps on the device set up by GameSession, then
 * checks the controller and play-screen state that results. The state checked is Tom's tile,
 * facing and motion, which tiles are visible, the item and door in front of him, HUD visibility
 * per status, and the missions and map panels. Each test builds its own game with play() or
 * newGame(), so no state carries over between tests. Moves go through walk and hold, which press,
 * drag and release the pad. HUD parts are read as private PlayScreen fields through hud().
 */
package es.meltelin.zombiadventum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.TileContent;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.TextureData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The free world of a new game in the basement: the pad, what Tom sees and faces, the floor item,
 * the door, the HUD by status, and the missions and map panels of the options menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ExploreTest extends GameSession {

	@Test
	public void thePadWalksTomTheWayItIsDraggedAndTheCameraFollows() throws Exception {
		play();
		ButtonGL pad = hud("pad");
		Camera2D camera = hud("guiCam");
		// The camera position is copied into primitives here, so the later comparison uses the
		// values from before the walk.
		float camX = camera.position.x, camY = camera.position.y;

		d.touch(MotionEvent.ACTION_DOWN, PAD[0], PAD[1]);
		d.touch(MotionEvent.ACTION_MOVE, PAD[0] + WEST[0], PAD[1] + WEST[1]);
		// Tom starts on column 14, so column 13 is the first tile west; the assert fails if he
		// does not reach it within 200 frames.
		assertTrue(d.until(() -> tom.getCurrentTileX() == 13, 200));
		assertTrue(tom.isMoving());
		assertEquals(GameCharacter.LOOKING_LEFT, tom.getLookingAt());
		// His y stays exactly 4, so the push moved him along one map axis only.
		assertEquals(4, tom.y, 0);
		// A screen drag of (-40,-40) shows as a negative x and positive y pad offset, because the
		// GUI camera's y axis points up.
		assertTrue(pad.getOffsetX() < 0 && pad.getOffsetY() > 0);
		assertTrue(camera.position.x < camX && camera.position.y > camY);

		d.touch(MotionEvent.ACTION_UP, PAD[0] + WEST[0], PAD[1] + WEST[1]);
		// Two frames let the release reach the pad and the walker before stopping is checked.
		d.frames(2);
		assertFalse(tom.isMoving());
		assertEquals(0, pad.getOffsetX(), 0);
		float x = tom.x;
		// Ten more frames with x unchanged show that no movement is left over after the stop.
		d.frames(10);
		assertEquals(x, tom.x, 0);

		// From (13,4) a south push ends on (13,5), facing down.
		walk(SOUTH, 13, 5);
		assertEquals(GameCharacter.LOOKING_DOWN, tom.getLookingAt());
	}

	@Test
	public void walkingRevealsWhatTomLooksAtAndWhatHeFaces() throws Exception {
		play();
		// The array is indexed column first, then row, then a layer index that these tests keep at
		// 0.
		TileMap[][][] tiles = gc.mapa.getLevelTiles();
		// Tom starts facing down-right: the tiles to his north are not seen yet.
		d.frames(5);
		assertFalse(tiles[14][0][0].isVisibleByFriends());

		walk(NORTH, 14, 1);
		assertTrue(d.until(() -> tiles[14][0][0].isVisibleByFriends(), 50));
		// Holding EAST turns Tom toward (15,1); hold releases the pad as soon as the controller
		// reports a container.
		hold(EAST, () -> gc.lookingAtContainer != null, 50);
		// The controller holds the tile object itself, so the same reference is expected.
		assertSame(tiles[15][1][0], gc.lookingAtContainer);
		assertEquals(15, gc.lookingAtContainerX);
		assertNull(gc.lookingAtNpc);
		// The zombie's room behind the wall stays hidden.
		assertFalse(tiles[2][8][0].isVisibleByFriends());
	}

	@Test
	public void theActionButtonPicksUpTheWoodTomStandsOn() throws Exception {
		play();
		walk(SOUTH, 14, 8);
		TileMap tile = tom.getCurrentTile();
		// The floor item is captured before pickup so reference checks can follow it afterwards.
		GameItem wood = gc.getItemAtFloor();
		assertTrue(tile.objects.contains(wood));

		tap(ACTION);
		assertFalse(tile.objects.contains(wood));
		assertFalse(gc.isItemAtFloor());
		assertEquals(1, tom.items.size());
		// The check compares the wrapped item, not the inventory entry itself.
		assertSame(wood.item, tom.items.get(0).item);
		assertTrue(tom.hasItem("Wood"));
		// The picked-up item must also have left the world's item list.
		for (int i = 0; i < gc.world.items.size(); i++)
			assertFalse(gc.world.items.get(i).gameItem == wood);
	}

	@Test
	public void theActionButtonOpensTheDoorAndInTomsTurnClosesIt() throws Exception {
		play();
		walk(SOUTH, 14, 8);
		// South to row 8, then west to column 7, leaves Tom facing the door on tile (6,8).
		walk(WEST, 7, 8);
		TileContent door = gc.mapa.getLevelTiles()[6][8][0].tileContent;
		assertTrue(gc.lookingAtDoor);
		assertFalse(door.isOpenDoor());

		tap(ACTION);
		assertTrue(door.isOpenDoor());
		// Open, it no longer cuts sight: the zombie behind it sees Tom and a fight starts.
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_INIT_BATTLE, 300));
		tap(MESSAGE_BOX);
		// The door is only closed in Tom's turn, so this waits through the battle start and any
		// turns before his.
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_BATTLE && gc.getCurrentCharacter() == tom, 600));
		assertTrue(gc.lookingAtDoor);

		tap(ACTION);
		assertFalse(door.isOpenDoor());
	}

	@Test
	public void theHudShowsTheControlsOfEachStatus() throws Exception {
		play();
		ButtonGL pad = hud("pad"), action = hud("action"), options = hud("optionsButton"), attack = hud("attack");
		ButtonGL next = hud("next"), endTurn = hud("endTurn"), messageBox = hud("messageBox");
		Component dialog = hud("dialog"), container = hud("panelContenedor");
		// One frame lets the HUD apply the visibility of the current status.
		d.frames(1);
		assertTrue(pad.isVisible() && action.isVisible() && options.isVisible() && (Boolean) hud("compassVisible"));
		assertFalse(attack.isVisible() || next.isVisible() || endTurn.isVisible() || messageBox.isVisible()
				|| dialog.isVisible());

		// The options button toggles the status, and it stays visible in both states so it can
		// close the menu again.
		tap(OPTIONS);
		assertEquals(GameController.STATUS_OPTIONS, gc.getStatus());
		assertTrue(options.isVisible());
		assertFalse(pad.isVisible() || action.isVisible() || (Boolean) hud("compassVisible"));
		tap(OPTIONS);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		Component menu = hud("opciones");
		// The menu slides out over several frames before it hides.
		assertTrue(d.until(() -> !menu.isVisible(), 100));
		assertTrue(pad.isVisible());

		walk(NORTH, 14, 1);
		hold(EAST, () -> gc.lookingAtContainer != null, 50);
		// Facing the container at (15,1), the action button opens container management.
		tap(ACTION);
		assertEquals(GameController.STATUS_MANAGE_CONTAINER, gc.getStatus());
		assertTrue(options.isVisible() && container.isVisible());
		assertFalse(pad.isVisible() || action.isVisible());
		tap(OPTIONS);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		assertTrue(pad.isVisible() && action.isVisible());

		// Back asks "Exit game?": only the question panel.
		d.game.onBackPressed();
		d.frames(1);
		assertEquals(GameController.STATUS_QUESTION_TEXT, gc.getStatus());
		assertTrue(((Component) hud("panelTexto")).isVisible());
		assertFalse(pad.isVisible() || action.isVisible() || options.isVisible());
		// NO is tapped repeatedly because the question panel has to slide in before it takes the
		// tap.
		answer(NO);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());

		// A notification slides in at the top, stays its time and goes.
		act("startMission", "mission_2");
		// The notification must be showing and have slid down within 10 frames.
		assertTrue(d.until(() -> (Boolean) hud("showingNotification") && (Integer) hud("yNotification") > 0, 10));
		assertTrue(d.until(() -> gc.numberNotifications == 0 && !(Boolean) hud("showingNotification"), 300));
	}

	@Test
	public void theMissionsPanelOpenedOnANewGameShowsAndBrowsesTheMissions() throws Exception {
		newGame();
		assertEquals(0, gc.selectedMission);
		// Through the opening talk, and into the options the moment the HUD is back.
		for (int i = 0; i < 100 && gc.getStatus() != GameController.STATUS_FREE_WORLD; i++) {
			// Down and up are sent separately, with a frame after each, until the HUD is back.
			d.touch(MotionEvent.ACTION_DOWN, DIALOG[0], DIALOG[1]);
			d.touch(MotionEvent.ACTION_UP, DIALOG[0], DIALOG[1]);
			d.frames(1);
		}
		// A frame between down and up puts the release on a later frame than the press.
		d.touch(MotionEvent.ACTION_DOWN, OPTIONS[0], OPTIONS[1]);
		d.frames(1);
		d.touch(MotionEvent.ACTION_UP, OPTIONS[0], OPTIONS[1]);
		assertEquals(GameController.STATUS_OPTIONS, gc.getStatus());
		// The test waits for the menu's slide-in to end before tapping one of its regions.
		assertTrue(d.until(() -> !(Boolean) hud("opcionesTravellingIn"), 100));
		tap(MENU_MISSIONS);
		Component panel = hud("panelMisiones"), menu = hud("opciones");
		assertTrue(d.until(() -> panel.getOffsetY() == 0 && !menu.isVisible(), 100));
		assertTrue(panel.isVisible());
		assertEquals(0, gc.selectedMission);

		// Starting mission_2 also selects it, at index 1.
		act("startMission", "mission_2");
		assertEquals(1, gc.selectedMission);
		int[] up = {562, 256}, down = {562, 322};
		// Up from 0 stays at 0, and down from 1 stays at 1, so the selection is clamped to 0..1
		// here.
		tap(up);
		assertEquals(0, gc.selectedMission);
		tap(up);
		assertEquals(0, gc.selectedMission);
		tap(down);
		assertEquals(1, gc.selectedMission);
		tap(down);
		assertEquals(1, gc.selectedMission);

		// Back closes the panel and shows the options menu again.
		d.game.onBackPressed();
		assertTrue(d.until(() -> !panel.isVisible(), 100));
		assertTrue(menu.isVisible());
	}

	@Test
	public void theMapPanelShowsTheMapOfTheWorldTomIsIn() throws Exception {
		play();
		tap(OPTIONS);
		assertTrue(d.until(() -> !(Boolean) hud("opcionesTravellingIn"), 100));
		tap(MENU_MAP);
		Component panel = hud("panelMapa"), menu = hud("opciones");
		assertTrue(d.until(() -> panel.getOffsetY() == 0 && !menu.isVisible(), 100));
		assertTrue(panel.isVisible());
		TextureData map = mapTexture(panel);
		assertEquals("map_sotano.png", gc.world.mapTexture);
		assertEquals(gc.world.mapTexture, map.fileName);
		// The map texture is loaded at 400 pixels wide.
		assertEquals(400, map.texture.width);

		// A tap at the screen centre leaves the status and the panel as they are.
		tap(new int[] {400, 240});
		assertEquals(GameController.STATUS_OPTIONS, gc.getStatus());
		assertTrue(panel.isVisible());

		d.game.onBackPressed();
		assertTrue(d.until(() -> !panel.isVisible(), 100));
		// Closing the panel drops its map texture reference.
		assertNull(mapTexture(panel));
		assertTrue(menu.isVisible());
	}

	/**
	 * The panel's own runtime class must declare the field, or a ReflectiveOperationException is
	 * thrown.
	 */
	private static TextureData mapTexture(Component panel) throws ReflectiveOperationException {
		java.lang.reflect.Field f = panel.getClass().getDeclaredField("mapTexture");
		f.setAccessible(true);
		return (TextureData) f.get(panel);
	}
}
