package es.meltelin.zombiadventum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import device.Device;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.zombiadventum.screens.PlayScreen;

import java.util.function.BooleanSupplier;

import org.junit.After;

/**
 * A new game in the first slot, played on the device stand-in: touches on the GL view in screen
 * pixels (y down), frames through the renderer callbacks. The HUD points are the centres of the
 * GUI rectangles PlayScreen.load places (GUI camera 800x480, y up).
 */
abstract class GameSession {
	static final int[] PAD = {134, 346}, ACTION = {740, 360}, OPTIONS = {750, 30}, DIALOG = {475, 142},
			YES = {296, 310}, NO = {503, 310}, MESSAGE_BOX = {400, 420};
	// Regions of the options menu (the menu image sits at 15,40).
	static final int[] MENU_MISSIONS = {324, 355}, MENU_MAP = {138, 155};
	// Pad pushes that walk along one map axis (the pad turns drags by 45 degrees).
	static final int[] WEST = {-40, -40}, EAST = {40, 40}, NORTH = {40, -40}, SOUTH = {-40, 40};

	Device d;
	GameController gc;
	GameCharacter tom;

	@After
	public void stopGame() {
		if (gc != null)
			gc.stop();
	}

	/** Title, slot one, and the opening cutscene up to its conversation. */
	void newGame() throws Exception {
		d = new Device().boot().newGame();
		gc = d.gameController();
		tom = gc.getCurrentCharacter();
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_CONVERSATION, 300));
	}

	/** A new game, tapped through its opening conversation into the free world. */
	void play() throws Exception {
		newGame();
		talkThrough();
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
	}

	void talkThrough() throws Exception {
		for (int i = 0; i < 40 && gc.getStatus() == GameController.STATUS_CONVERSATION; i++)
			tap(DIALOG);
	}

	/** Holds the pad pushed until the current character stands on the tile. */
	void walk(int[] push, int x, int y) throws Exception {
		GameCharacter c = gc.getCurrentCharacter();
		hold(push, () -> c.getCurrentTileX() == x && c.getCurrentTileY() == y, 300);
		assertEquals(x, c.getCurrentTileX());
		assertEquals(y, c.getCurrentTileY());
	}

	void hold(int[] push, BooleanSupplier until, int frames) throws Exception {
		d.touch(MotionEvent.ACTION_DOWN, PAD[0], PAD[1]);
		d.touch(MotionEvent.ACTION_MOVE, PAD[0] + push[0], PAD[1] + push[1]);
		d.until(until, frames);
		d.touch(MotionEvent.ACTION_UP, PAD[0] + push[0], PAD[1] + push[1]);
		d.frames(2);
	}

	/**
	 * Walks up to Jerry, who wanders a tile around (11,4): to his row along column 13, then west
	 * until he is the one faced.
	 */
	GameCharacter faceJerry() throws Exception {
		GameCharacter jerry = gc.world.getNpc("jerry").character;
		for (int i = 0; i < 10 && gc.lookingAtNpc != jerry; i++) {
			if (tom.getCurrentTileX() != 13)
				walk(tom.getCurrentTileX() > 13 ? WEST : EAST, 13, tom.getCurrentTileY());
			int row = jerry.getCurrentTileY();
			if (tom.getCurrentTileY() != row)
				walk(tom.getCurrentTileY() < row ? SOUTH : NORTH, 13, row);
			hold(WEST, () -> gc.lookingAtNpc == jerry || tom.getCurrentTileY() != jerry.getCurrentTileY()
					|| tom.getCurrentTileX() <= jerry.getCurrentTileX(), 100);
		}
		return jerry;
	}

	void talkToJerry() throws Exception {
		faceJerry();
		tap(ACTION);
		assertEquals(GameController.STATUS_CONVERSATION, gc.getStatus());
	}

	/** Taps an answer of the question panel once it has slid in. */
	void answer(int[] button) throws Exception {
		for (int i = 0; i < 40 && gc.getStatus() == GameController.STATUS_QUESTION_TEXT; i++)
			tap(button);
	}

	/** A story action as dialogs and questions hand them to the controller. */
	void act(String type, String data) {
		Action a = new Action();
		a.type = type;
		a.data = data;
		gc.executeAction(a);
	}

	void tap(int[] at) throws Exception {
		d.tap(at[0], at[1]);
	}

	/** A field of the play screen (its HUD components). */
	@SuppressWarnings("unchecked")
	<T> T hud(String name) {
		try {
			java.lang.reflect.Field f = PlayScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(d.game.getCurrentScreen());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
