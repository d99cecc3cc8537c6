package es.meltelin.zombiadventum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.android.util.BillingUtils;
import com.android.util.IabHelper;
import com.android.util.Purchase;

import device.Device;

import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.TextDialog;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.DialogGL;
import es.meltelin.zombiadventum.components.PanelTexto;
import es.meltelin.zombiadventum.screens.EndGameScreen;
import es.meltelin.zombiadventum.screens.LoadScreen;
import es.meltelin.zombiadventum.screens.MainMenuScreen;
import es.meltelin.zombiadventum.utils.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The story of a new game: the opening cutscene, Jerry's talk and question with its actions, the
 * missions and their compass, the way up to the house, and the end with its credits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StoryTest extends GameSession {

	@Test
	public void aNewGameOpensWithTheBasementCutsceneAndItsTalk() throws Exception {
		newGame();
		// The cutscene's conversation event: Tom's two lines, with the controls hidden.
		assertEquals(GameController.STATUS_CUTSCENE, gc.getPrevStatus());
		TextDialog intro = gc.textDialog;
		assertEquals(2, intro.frases.length);
		assertEquals("caja tom.png", intro.faces[0]);
		DialogGL dialog = hud("dialog");
		ButtonGL pad = hud("pad");
		d.frames(1);
		assertTrue(dialog.isVisible());
		assertSame(intro, dialog.getLines());
		assertFalse(pad.isVisible() || ((ButtonGL) hud("optionsButton")).isVisible());

		for (int i = 0; i < 40 && dialog.currentText == 0; i++)
			tap(DIALOG);
		assertEquals(1, dialog.currentText);
		assertEquals(GameController.STATUS_CONVERSATION, gc.getStatus());

		talkThrough();
		// The cutscene has no more events: back to the free world and its controls.
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		assertNull(dialog.getLines());
		assertTrue(pad.isVisible() && !dialog.isVisible());
	}

	/** The play screen's dialog reveals its lines; one set to show them whole takes taps as well. */
	@Test
	public void aDialogShowingWholeLinesIsTappedThroughToo() throws Exception {
		d = new Device().boot().newGame();
		gc = d.gameController();
		assertTrue(d.until(() -> hud("dialog") != null, 300));
		DialogGL dialog = hud("dialog");
		assertNull(dialog.getLines());
		dialog.textAnimated = false;
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_CONVERSATION, 300));
		talkThrough();
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
	}

	@Test
	public void facingJerryTheActionButtonStartsHisTalk() throws Exception {
		play();
		GameCharacter jerry = faceJerry();
		assertSame(jerry, gc.lookingAtNpc);

		tap(ACTION);
		assertEquals(GameController.STATUS_CONVERSATION, gc.getStatus());
		assertFalse(jerry.isMoving());
		TextDialog talk = gc.textDialog;
		assertArrayEquals(new String[] {"caja jerry.png", "caja tom.png"}, talk.faces);
		assertTrue(gc.misiones.get(0).targets[0].completed);
		DialogGL dialog = hud("dialog");
		d.frames(1);
		assertSame(talk, dialog.getLines());
		assertTrue(dialog.isVisible());

		for (int i = 0; i < 40 && dialog.currentText == 0; i++)
			tap(DIALOG);
		assertEquals(1, dialog.currentText);
		talkThrough();
		// After his last line, Jerry's question.
		assertEquals(GameController.STATUS_QUESTION_TEXT, gc.getStatus());
		assertArrayEquals(talk.question, ((PanelTexto) hud("panelTexto")).getTexto());
	}

	@Test
	public void anUnlockedCopyHearsOneMoreLineFromJerry() throws Exception {
		play();
		talkToJerry();
		assertEquals(2, gc.textDialog.frases.length);
		talkThrough();
		answer(NO);
		// Unlocked through the billing stand-in's test-only path: the store reports the purchase.
		IabHelper.ownedPurchases.add(new Purchase(BillingUtils.SKU_UNLOCK_GAME));
		try {
			d.pause();
			d.resume();
			d.frames(3);
			assertTrue(Utils.isGameUnlocked());
			talkToJerry();
			assertEquals(3, gc.textDialog.frases.length);
			assertEquals("And thank you for trusting me, partner.", gc.textDialog.frases[2][0]);
		} finally {
			IabHelper.ownedPurchases.clear();
			java.lang.reflect.Field unlocked = Utils.class.getDeclaredField("gameUnlocked");
			unlocked.setAccessible(true);
			unlocked.set(null, false);
		}
	}

	@Test
	public void answeringNoToTheTravelPromptKeepsTomInTheBasement() throws Exception {
		play();
		hold(SOUTH, () -> gc.getStatus() == GameController.STATUS_QUESTION_TEXT, 300);
		PanelTexto panel = hud("panelTexto");
		assertTrue(panel.isVisible());
		assertEquals(PanelTexto.QUESTION_YES_NO, panel.question_type);

		answer(NO);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		assertTrue(d.until(() -> !panel.isVisible(), 100));
		assertFalse(gc.loadingMap);
		assertEquals("world_sotano.xml", gc.world.mapName);
		// Still standing in the travel zone, Tom is not asked again.
		d.frames(10);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
	}

	@Test
	public void sayingNoToJerryRunsTheGiveItemActionOfHisQuestion() throws Exception {
		play();
		talkToJerry();
		talkThrough();
		assertFalse(tom.hasItem("Medikit"));

		answer(NO);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		assertTrue(tom.hasItem("Medikit"));
		assertEquals(1, gc.getPlayableCharacters().size());
		assertNotNull(gc.world.getNpc("jerry"));
	}

	@Test
	public void sayingYesToJerryMakesHimJoinAndFollowTom() throws Exception {
		play();
		talkToJerry();
		talkThrough();
		answer(YES);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		assertEquals(2, gc.getPlayableCharacters().size());
		GameCharacter jerry = gc.getPlayableCharacters().get(1);
		assertEquals("jerry", jerry.id);
		assertFalse(jerry.npc);
		assertSame(jerry, tom.getFollower());
		assertNull(gc.world.getNpc("jerry"));
		assertTrue(Arrays.asList(gc.notifications).contains(GameController.MESSAGE_NEW_FRIEND));

		walk(EAST, 15, tom.getCurrentTileY());
		assertTrue(d.until(() -> jerry.x > 13 && Math.hypot(tom.x - jerry.x, tom.y - jerry.y) < 2, 100));
	}

	@Test
	public void missionsComeProgressAndCompleteWithTheCompassOnTheirTargets() throws Exception {
		play();
		assertEquals(1, gc.misiones.size());
		assertEquals("mission_1", gc.misiones.get(0).id);
		GameCharacter jerry = gc.world.getNpc("jerry").character;
		assertTrue(d.until(() -> pointsAt(Math.round(jerry.x), Math.round(jerry.y)), 20));

		// Talking to Jerry does the first of its two targets; the compass turns to the zombie.
		talkToJerry();
		talkThrough();
		answer(NO);
		assertTrue(gc.misiones.get(0).targets[0].completed);
		assertFalse(gc.misiones.get(0).targets[1].completed);
		assertEquals(0, gc.misionesCompletadas.size());
		assertTrue(compassOn(2, 8));

		// A second mission, in the house: the compass points at the way there.
		act("startMission", "mission_2");
		assertEquals(2, gc.misiones.size());
		assertEquals(1, gc.selectedMission);
		assertTrue(Arrays.asList(gc.notifications).contains(GameController.MESSAGE_NEW_MISSION));
		assertTrue(compassOn(14, 14));

		// Taken up to the house, a few tiles south of the corner the mission asks for.
		TravelMap house = new TravelMap();
		house.destination = "world_casa4pisos.xml";
		house.nameDestination = "house";
		house.destpx = 25;
		house.destpy = 6;
		gc.travelTo = house;
		act("travel", null);
		assertTrue(d.until(() -> !gc.loadingMap, 200));
		assertEquals("world_casa4pisos.xml", gc.world.mapName);
		assertTrue(compassOn(25, 2));

		hold(NORTH, () -> gc.getStatus() != GameController.STATUS_FREE_WORLD, 300);
		assertEquals(1, gc.misionesCompletadas.size());
		assertEquals("mission_2", gc.misionesCompletadas.get(0).id);
		assertEquals("mission_1", gc.misiones.get(0).id);
		assertTrue(Arrays.asList(gc.notifications).contains(GameController.MESSAGE_MISSION_COMPLETED));
		// Its target's cutscene starts.
		assertTrue(gc.getStatus() == GameController.STATUS_CUTSCENE
				|| gc.getStatus() == GameController.STATUS_CONVERSATION);
	}

	@Test
	public void walkingIntoTheTravelZoneAndSayingYesTakesTomToTheHouse() throws Exception {
		play();
		hold(SOUTH, () -> gc.getStatus() == GameController.STATUS_QUESTION_TEXT, 300);
		assertArrayEquals(new String[] {"Travel to", "Four-storey house"},
				((PanelTexto) hud("panelTexto")).getTexto());

		answer(YES);
		assertTrue(d.until(() -> !gc.loadingMap, 200));
		assertEquals("world_casa4pisos.xml", gc.world.mapName);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
		assertEquals(2, tom.getCurrentTileX());
		assertEquals(27, tom.getCurrentTileY());
		assertSame(gc.mapa.getLevelTiles()[2][27][0], tom.getCurrentTile());
		assertTrue(tom.getCurrentTile().objects.contains(tom));
		d.frames(5);
		assertEquals(GameController.STATUS_FREE_WORLD, gc.getStatus());
	}

	@Test
	public void theEndCutsceneRollsTheCreditsBackToTheMainMenu() throws Exception {
		play();
		act("cutscene", "cutscene_end");
		assertTrue(d.until(() -> gc.getStatus() == GameController.STATUS_CONVERSATION, 50));
		assertEquals(1, gc.textDialog.frases.length);

		// Tom's line, pressed until the press ends the talk and the end event switches screens;
		// the finger leaves the glass only after the switch.
		for (int i = 0; i < 100 && !(d.game.getCurrentScreen() instanceof EndGameScreen); i++) {
			d.touch(MotionEvent.ACTION_DOWN, DIALOG[0], DIALOG[1]);
			d.frames(1);
			if (!(d.game.getCurrentScreen() instanceof EndGameScreen)) {
				d.touch(MotionEvent.ACTION_UP, DIALOG[0], DIALOG[1]);
				d.frames(1);
			}
		}
		assertTrue(d.game.getCurrentScreen() instanceof EndGameScreen);
		d.touch(MotionEvent.ACTION_UP, DIALOG[0], DIALOG[1]);
		// The credits rise one pixel a frame: run them through the renderer without the pause.
		java.lang.reflect.Field credit = EndGameScreen.class.getDeclaredField("textoActual");
		credit.setAccessible(true);
		int last = 0;
		for (int i = 0; i < 7000 && d.game.getCurrentScreen() instanceof EndGameScreen; i++) {
			last = credit.getInt(d.game.getCurrentScreen());
			d.game.onDrawFrame(d.gl);
		}
		assertEquals(9, last);
		// The title waits for a tap of its own.
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
		d.frames(10);
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
		d.tap(400, 240);
		assertTrue(d.game.getCurrentScreen() instanceof LoadScreen);
	}

	/** The compass, refreshed every third frame of the free world, points from Tom at the tile. */
	private boolean compassOn(int x, int y) throws Exception {
		return d.until(() -> pointsAt(x, y), 20);
	}

	private boolean pointsAt(float x, float y) {
		double bearing = Math.toDegrees(Math.atan2(y - tom.y, tom.x - x)) + 45;
		return Math.abs(Math.IEEEremainder(this.<Float>hud("compassAngle") - bearing, 360)) <= 1;
	}
}
