package es.meltelin.zombiadventum.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import device.Device;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.zombiadventum.utils.Utils;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The slot list: a saved slot continues its game, and a long press on it offers to remove it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LoadScreenTest {

	/** From the title to the slot list. */
	static LoadScreen loadScreen(Device d) throws Exception {
		d.tap(400, 240);
		return (LoadScreen) d.until(LoadScreen.class, 50);
	}

	/** The slot list with a saved game in the given slot file: any file that is not empty counts. */
	static LoadScreen savedSlots(Device d, String file) throws Exception {
		OutputStream save = d.game.getFileIO().writeFile(file);
		save.write(1);
		save.close();
		d.frames(5);
		return loadScreen(d);
	}

	@Test
	public void tappingASavedSlotContinuesItsGame() throws Exception {
		Device d = new Device().boot();
		d.frames(5);
		loadScreen(d);
		d.tap(300, 124);
		d.until(PlayScreen.class, 300);
		GameController played = d.gameController();
		// The intro conversation starts just after the screen, then taps on the dialog end it
		for (int i = 0; i < 300 && played.getStatus() != 6; i++)
			d.frames(1);
		for (int i = 0; i < 60 && played.getStatus() != 1; i++)
			d.tap(475, 142);
		// One step west with the pad, then Back and "Yes": the game saves and goes to the title
		GameCharacter tom = played.getCurrentCharacter();
		d.touch(MotionEvent.ACTION_DOWN, 134, 346);
		for (int i = 0; i < 60 && tom.getCurrentTileX() == 14; i++) {
			d.touch(MotionEvent.ACTION_MOVE, 94, 306);
			d.frames(1);
		}
		d.touch(MotionEvent.ACTION_UP, 94, 306);
		d.frames(3);
		assertEquals("status " + played.getStatus(), "13,4", tom.getCurrentTileX() + "," + tom.getCurrentTileY());
		d.game.onBackPressed();
		for (int i = 0; i < 30 && d.game.getCurrentScreen() instanceof PlayScreen; i++)
			d.tap(296, 310);
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);

		LoadScreen slots = loadScreen(d);
		assertTrue(slots.existeUno);
		assertFalse(slots.existeDos);
		d.tap(300, 124);
		d.until(PlayScreen.class, 300);
		GameController loaded = d.gameController();
		assertNotSame(played, loaded);
		assertEquals("ZombieAdvent1.sav", Utils.SavegameSelected);
		assertEquals(1, loaded.getStatus());
		assertEquals("mission_1", loaded.misiones.get(0).id);
		GameCharacter back = loaded.getCurrentCharacter();
		assertEquals("tom", back.id);
		assertEquals("13,4", back.getCurrentTileX() + "," + back.getCurrentTileY());
		assertSame(loaded.mapa.getLevelTiles()[13][4][0], back.getCurrentTile());
	}

	@Test
	public void holdingASavedSlotAsksAndYesRemovesIt() throws Exception {
		Device d = new Device().boot();
		LoadScreen slots = savedSlots(d, "ZombieAdvent2.sav");
		assertTrue(slots.existeDos);

		// Held past 2.5 s of real time, the "Remove game" panel slides in
		d.touch(MotionEvent.ACTION_DOWN, 300, 254);
		for (int i = 0; i < 400 && !(slots.borrandoPartida && slots.offsetTextoX == 0); i++)
			d.frames(1);
		assertTrue(slots.borrandoPartida);
		assertEquals(0, slots.offsetTextoX);
		// Letting go neither opens the slot nor removes it
		d.touch(MotionEvent.ACTION_UP, 300, 254);
		d.frames(5);
		assertSame(slots, d.game.getCurrentScreen());
		assertTrue(Utils.existeSaveGame("ZombieAdvent2.sav"));

		d.tap(301, 359);
		assertFalse(slots.existeDos);
		assertFalse(slots.borrandoPartida);
		assertFalse(Utils.existeSaveGame("ZombieAdvent2.sav"));
		assertSame(slots, d.game.getCurrentScreen());
	}

	@Test
	public void aLongPressThatMovesAndLiftsWhereYesWillBeRemovesNothing() throws Exception {
		Device d = new Device().boot();
		LoadScreen slots = savedSlots(d, "ZombieAdvent3.sav");
		assertTrue(slots.existeTres);

		// The third slot, held where the Yes button of the panel comes to rest
		d.touch(MotionEvent.ACTION_DOWN, 301, 359);
		for (int i = 0; i < 400 && !slots.borrandoPartida; i++)
			d.frames(1);
		assertTrue(slots.borrandoPartida);
		// The finger moves a little and lifts while the panel still slides in
		d.touch(MotionEvent.ACTION_MOVE, 303, 360);
		d.frames(1);
		d.touch(MotionEvent.ACTION_UP, 303, 360);
		d.frames(1);
		assertTrue(slots.offsetTextoX > 0);
		d.frames(30);
		assertTrue(slots.existeTres);
		assertTrue(slots.borrandoPartida);
		assertTrue(Utils.existeSaveGame("ZombieAdvent3.sav"));
	}
}
