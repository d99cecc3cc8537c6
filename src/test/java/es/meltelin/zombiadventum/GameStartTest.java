package es.meltelin.zombiadventum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.MotionEvent;

import com.android.util.BillingUtils;
import com.android.util.IabHelper;
import com.android.util.Purchase;

import device.Device;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;
import es.meltelin.zombiadventum.screens.EndGameScreen;
import es.meltelin.zombiadventum.screens.LoadScreen;
import es.meltelin.zombiadventum.screens.MainMenuScreen;
import es.meltelin.zombiadventum.screens.PlayScreen;
import es.meltelin.zombiadventum.utils.Utils;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The application shell as a player meets it: launch, title, new game, back, pause, ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameStartTest {
	private Device d;

	@Before
	public void launch() throws Exception {
		d = new Device().boot();
		d.frames(5);
	}

	/** Title screen -> load screen -> slot one (empty): the play screen, its controller in the intro. */
	private GameController newGame() throws Exception {
		d.newGame();
		return status(6, 300);
	}

	private GameController status(int status, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames && (d.gameController() == null || d.gameController().getStatus() != status); i++)
			d.frames(1);
		assertEquals(status, d.gameController().getStatus());
		return d.gameController();
	}

	/** Taps the dialog box until the intro conversation is over. */
	private void endIntro(GameController gc) throws Exception {
		for (int i = 0; i < 30 && gc.getStatus() == 6; i++)
			d.tap(475, 142);
		assertEquals(1, gc.getStatus());
	}

	@Test
	public void launchShowsTheMainMenuWithTheGpuProbed() {
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
		// The stand-in GPU reports NPOT textures and a 2048 limit.
		assertTrue(Texture.TEXTURES_NPOT);
		assertEquals(2048, TextureContainer.ATLASING_WIDTH);
		assertNotNull(BillingUtils.mHelper);
	}

	@Test
	public void touchUpOnTheTitleOpensTheLoadScreen() throws Exception {
		d.touch(MotionEvent.ACTION_DOWN, 400, 240);
		d.frames(3);
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
		d.touch(MotionEvent.ACTION_UP, 400, 240);
		d.frames(2);
		assertTrue(d.game.getCurrentScreen() instanceof LoadScreen);
	}

	@Test
	public void newGameInAnEmptySlotStartsTheIntroCutscene() throws Exception {
		GameController gc = newGame();
		assertEquals("ZombieAdvent1.sav", Utils.SavegameSelected);
		assertEquals("Where am I?", gc.textDialog.frases[0][0]);
		assertEquals("mission_1", gc.misiones.get(0).id);
		GameCharacter tom = gc.getCurrentCharacter();
		assertEquals(14, tom.getCurrentTileX());
		assertEquals(4, tom.getCurrentTileY());
		assertFalse(Utils.existeSaveGame("ZombieAdvent1.sav"));
	}

	@Test
	public void backOnTheLoadScreenReturnsToTheMainMenu() throws Exception {
		d.tap(400, 240);
		d.until(LoadScreen.class, 50);
		d.game.onBackPressed();
		d.frames(2);
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
	}

	@Test
	public void backInPlayIsIgnoredInDialogAndAsksBeforeLeaving() throws Exception {
		GameController gc = newGame();
		d.game.onBackPressed();
		d.frames(5);
		assertEquals(6, gc.getStatus());

		endIntro(gc);
		d.game.onBackPressed();
		status(19, 20);
		d.game.onBackPressed();
		d.frames(2);
		assertEquals(1, gc.getStatus());
		assertTrue(d.game.getCurrentScreen() instanceof PlayScreen);
	}

	@Test
	public void backOnTheEndCreditsReturnsToTheMainMenu() throws Exception {
		d.game.setScreen(new EndGameScreen(d.game));
		d.frames(5);
		d.game.onBackPressed();
		d.frames(2);
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
	}

	@Test
	public void backOnTheMainMenuQuitsTheApp() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			d.game.onBackPressed();
			fail("back on the main menu must quit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(d.game.isFinishing());
	}

	@Test
	public void pauseAndResumeInPlayRebuildTheTexturesAndGoOn() throws Exception {
		GameController gc = newGame();
		int before = ((TextureData) gc.getCurrentCharacter().getImageDown().getCurrentFrame()).texture.textureId;

		d.pause();
		d.frames(2);
		d.resume();
		d.frames(2);

		assertEquals(6, gc.getStatus());
		int after = ((TextureData) gc.getCurrentCharacter().getImageDown().getCurrentFrame()).texture.textureId;
		assertTrue(after > before);
		endIntro(gc);
	}

	@Test
	public void adsAreAskedOnlyWhileTheGameIsLocked() throws Exception {
		endIntro(newGame());
		assertFalse(Utils.isGameUnlocked());

		IabHelper.ownedPurchases.add(new Purchase("es.meltelin.zombiadventum.unlockgame"));
		try {
			d.game.onBackPressed();
			status(19, 20);
			for (int i = 0; i < 30 && !(d.game.getCurrentScreen() instanceof MainMenuScreen); i++)
				d.tap(296, 310);
			MainMenuScreen title = (MainMenuScreen) d.game.getCurrentScreen();
			// Back from a game, the title asks for an ad on its third frame unless the game is
			// unlocked by then: its first frame has asked the billing service.
			assertTrue(title.showAds);
			d.frames(3);
			assertFalse(title.showAds);
			assertTrue(Utils.isGameUnlocked());
		} finally {
			IabHelper.ownedPurchases.clear();
			Field unlocked = Utils.class.getDeclaredField("gameUnlocked");
			unlocked.setAccessible(true);
			unlocked.set(null, false);
		}
	}
}
