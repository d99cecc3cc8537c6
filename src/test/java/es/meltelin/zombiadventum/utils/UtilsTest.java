/*
 * Checks that a saved game and the settings come back from storage intact, and that no stored
 * setting can unlock the game. It drives the real activity on a Robolectric-hosted Device. walk
 * moves the current character by holding the on-screen pad. state renders every saved aspect of a
 * GameController as text, so a save/load round trip is checked by comparing two strings. The
 * settings test seeds shared preferences before the activity is created and restores the static
 * GameConfiguration fields in finally.
 */
package es.meltelin.zombiadventum.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import com.android.util.BillingUtils;

import device.Device;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.ItemMapStatus;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.zombiadventum.ZombiAdventum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Saved games and settings: what a save gives back, and what settings can never do (unlock). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UtilsTest {

	/** Drags the pad (screen offset dx, dy) until the current character stands on tile (x, y). */
	static void walk(Device d, GameController gc, int dx, int dy, int x, int y) throws Exception {
		// The pad is pressed at (134,346) and held at that point offset by (dx,dy), one frame at a
		// time, for at most 200 frames, stopping as soon as c stands on (x,y).
		GameCharacter c = gc.getCurrentCharacter();
		d.touch(MotionEvent.ACTION_DOWN, 134, 346);
		for (int i = 0; i < 200 && (c.getCurrentTileX() != x || c.getCurrentTileY() != y); i++) {
			d.touch(MotionEvent.ACTION_MOVE, 134 + dx, 346 + dy);
			d.frames(1);
		}
		// Releasing the pad and then running three frames lets the game handle the release before
		// the tile is checked.
		d.touch(MotionEvent.ACTION_UP, 134 + dx, 346 + dy);
		d.frames(3);
		// Comparing "x,y" strings makes a failure show both coordinates, and the message adds the
		// controller status.
		assertEquals("status " + gc.getStatus(), x + "," + y, c.getCurrentTileX() + "," + c.getCurrentTileY());
	}

	/** Everything a save must give back, as one comparable text. */
	static String state(GameController gc) {
		StringBuilder s = new StringBuilder();
		// Missions are written in list order with each target's completed flag, for example
		// "mission mission_1 true false".
		for (int i = 0; i < gc.misiones.size(); i++) {
			Mission m = gc.misiones.get(i);
			s.append("mission ").append(m.id);
			for (int j = 0; j < m.targets.length; j++)
				s.append(' ').append(m.targets[j].completed);
			s.append('\n');
		}
		s.append("done ").append(gc.misionesCompletadas.size()).append(" selected ").append(gc.selectedMission).append('\n');
		DataList<GameCharacter> party = gc.getPlayableCharacters();
		for (int i = 0; i < party.size(); i++) {
			GameCharacter c = party.get(i);
			// One line per party member: id, tile x and y, level, health and follower id, followed
			// by each item, for example "tom at 14,8,0 hp 100.0 follower jerry [item_wood 1 at
			// 0,0]". A missing follower prints as "null".
			s.append(c.id).append(" at ").append(c.getCurrentTileX()).append(',').append(c.getCurrentTileY()).append(',').append(c.getLevel())
					.append(" hp ").append(c.health).append(" follower ").append(c.getFollower() == null ? null : c.getFollower().id);
			for (int j = 0; j < c.items.size(); j++) {
				InventoryItem it = c.items.get(j);
				s.append(" [").append(it.item.resource).append(' ').append(it.item.amount).append(" at ").append(it.posX).append(',').append(it.posY).append(']');
			}
			s.append('\n');
		}
		s.append("world ").append(gc.world.mapName);
		// Map items and enemies are appended in list order, so a load that reorders them also
		// fails the comparison.
		for (int i = 0; i < gc.world.items.size(); i++) {
			ItemMapStatus it = gc.world.items.get(i);
			s.append(" item ").append(it.gameItem.item.resource).append(' ').append(it.px).append(',').append(it.py);
		}
		for (int i = 0; i < gc.world.enemys.size(); i++) {
			NPCStatus e = gc.world.enemys.get(i);
			s.append(" enemy ").append(e.id).append(' ').append(e.px).append(',').append(e.py);
		}
		s.append("\nrespawn ").append(gc.lastTravelDestination).append(' ').append(gc.lastTravelPX).append(',').append(gc.lastTravelPY);
		return s.toString();
	}

	@Test
	public void aSavedGameLoadsBackPartyInventoryMissionsAndMap() throws Exception {
		Device d = new Device().boot().newGame();
		GameController played = d.gameController();
		// The intro conversation starts just after the screen, then taps on the dialog end it
		for (int i = 0; i < 300 && played.getStatus() != 6; i++)
			d.frames(1);
		for (int i = 0; i < 60 && played.getStatus() != 1; i++)
			d.tap(475, 142);

		// Tom picks up the wood at (14,8); then Jerry is talked to and joins, as the action button
		// and the dialog's "yes" do it (Jerry wanders, so he is not walked to)
		walk(d, played, -40, 40, 14, 8);
		d.tap(740, 360);
		// Every NPC whose id is "jerry" gets checkMissionTalk with its character, so any mission
		// target for that conversation is counted.
		for (int i = 0; i < played.world.npcs.size(); i++)
			if (played.world.npcs.get(i).id.equals("jerry"))
				played.checkMissionTalk(played.world.npcs.get(i).character);
		Action join = new Action();
		join.type = "joinCharacter";
		join.data = "jerry";
		played.executeAction(join);
		// The snapshot is taken after all changes. The next checks pin it: mission_1's first
		// target is done and its second is not, the wood is in Tom's inventory and gone from
		// (14,8), and zombie1 is at 2,8.
		String before = state(played);
		assertTrue(before, before.startsWith("mission mission_1 true false\n"));
		assertTrue(before, before.contains("tom at 14,8,0 hp 100.0 follower jerry [item_wood 1 at 0,0]\njerry at "));
		assertFalse(before, before.contains("item item_wood 14,8"));
		assertTrue(before, before.contains(" enemy zombie1 2,8"));

		// The save goes through the game's FileIO, and the load fills a fresh controller, so
		// nothing is shared with the played one except what was written.
		Utils.saveGame(d.game, played, d.game.getFileIO());
		GameController loaded = new GameController(d.game);
		Utils.loadGame(loaded);

		assertEquals(before, state(loaded));
		GameCharacter tom = loaded.getCurrentCharacter();
		// The current character must be the party's first entry as the same object, and it must be
		// registered on its tile.
		assertSame(loaded.getPlayableCharacters().get(0), tom);
		assertTrue(tom.getCurrentTile().objects.contains(tom));
		// Jerry has joined, so the loaded world has no Jerry NPC of its own
		for (int i = 0; i < loaded.world.npcs.size(); i++)
			assertFalse(loaded.world.npcs.get(i).id.equals("jerry"));
	}

	@Test
	public void settingsComeBackAndNoneWrittenByHandUnlocksTheGame() {
		// Static configuration outlives the test, so the originals are kept here for the finally
		// block.
		String language = GameConfiguration.language;
		boolean music = GameConfiguration.musicOn, sound = GameConfiguration.soundOn, hide = GameConfiguration.HIDE_ENEMIES_SIMULATION;
		try {
			// A fresh install whose settings hold values no version of the game writes
			RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
					.putBoolean("musicOn", false).putBoolean("gameUnlocked", true).putBoolean("unlocked", true)
					.putBoolean(BillingUtils.SKU_UNLOCK_GAME, true).commit();
			// Billing's static state is reset so an earlier test cannot leave the game unlocked.
			BillingUtils.mHelper = null;
			BillingUtils.gameUnlocked = false;
			Robolectric.buildActivity(ZombiAdventum.class).create();
			// musicOn being false shows that the seeded preferences were read, while the unlock
			// keys were ignored.
			assertFalse(GameConfiguration.musicOn);
			assertFalse(Utils.isGameUnlocked());

			GameConfiguration.language = "es";
			GameConfiguration.musicOn = true;
			GameConfiguration.soundOn = false;
			GameConfiguration.HIDE_ENEMIES_SIMULATION = true;
			Utils.saveSettings();
			// Each field is set to the opposite of the saved value, so a load that changed nothing
			// would fail the asserts below.
			GameConfiguration.language = "en";
			GameConfiguration.musicOn = false;
			GameConfiguration.soundOn = true;
			GameConfiguration.HIDE_ENEMIES_SIMULATION = false;
			Utils.loadSettings();
			assertEquals("es", GameConfiguration.language);
			assertTrue(GameConfiguration.musicOn);
			assertFalse(GameConfiguration.soundOn);
			assertTrue(GameConfiguration.HIDE_ENEMIES_SIMULATION);
			assertFalse(Utils.isGameUnlocked());
		} finally {
			// Restoring in finally keeps a failed assert from leaking these settings into other
			// tests.
			GameConfiguration.language = language;
			GameConfiguration.musicOn = music;
			GameConfiguration.soundOn = sound;
			GameConfiguration.HIDE_ENEMIES_SIMULATION = hide;
		}
	}
}
