/*
 * Boots the app before each test and checks the shell around play. The tests cover which screen
 * follows a tap or a back press, the state of a new game, music across screens and pauses, texture
 * reloads, ads against unlock, and the low-memory dialog. newGame and status step frames until the
 * controller reaches a status, and endIntro taps the dialog box until status 6 ends. Private
 * fields are read through field() by reflection. Tests that change static state (security manager,
 * owned purchases, unlock flag, music setting) put it back in finally blocks, so later tests start
 * from defaults.
 */
package es.meltelin.zombiadventum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import com.android.util.BillingUtils;
import com.android.util.IabHelper;
import com.android.util.Purchase;

import device.Device;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.Screen;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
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
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The application shell as a player meets it: launch, title, new game, back, pause, music, ads,
 * credits, the low-memory dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameStartTest {
	private Device d;

	@Before
	public void launch() throws Exception {
		d = new Device().boot();
		// Five frames let the title screen run its first frames before any test acts.
		d.frames(5);
	}

	/** Title screen -> load screen -> slot one (empty): the play screen, its controller in the intro. */
	private GameController newGame() throws Exception {
		d.newGame();
		// Status 6 is the one endIntro taps through; up to 300 frames are allowed for loading.
		return status(6, 300);
	}

	private GameController status(int status, int maxFrames) throws Exception {
		// Frames keep running while no controller exists yet or its status differs; the assert
		// after the loop reports the status reached if the limit runs out.
		for (int i = 0; i < maxFrames && (d.gameController() == null || d.gameController().getStatus() != status); i++)
			d.frames(1);
		assertEquals(status, d.gameController().getStatus());
		return d.gameController();
	}

	/** Taps the dialog box until the intro conversation is over. */
	private void endIntro(GameController gc) throws Exception {
		// Taps go to the dialog box centre, at most 30 of them, and status 1 must follow.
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
		// Booting creates the billing helper.
		assertNotNull(BillingUtils.mHelper);
	}

	@Test
	public void touchUpOnTheTitleOpensTheLoadScreen() throws Exception {
		d.touch(MotionEvent.ACTION_DOWN, 400, 240);
		d.frames(3);
		// A press alone keeps the title screen; only the release switches screens.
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
		// Starting a new game writes no save file into slot one.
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
		// Back during the intro leaves the status unchanged.
		assertEquals(6, gc.getStatus());

		endIntro(gc);
		d.game.onBackPressed();
		// Back in free play moves to status 19 within 20 frames; a second back returns to status 1
		// in the play screen.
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
		// System.exit becomes a SecurityException carrying the exit code, so the test keeps
		// running and can read it; every other permission check passes.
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
			// The security manager is removed whatever happened, so later tests can exit normally.
			System.setSecurityManager(null);
		}
		assertTrue(d.game.isFinishing());
	}

	@Test
	public void pauseAndResumeInPlayRebuildTheTexturesAndGoOn() throws Exception {
		GameController gc = newGame();
		// The texture id of Tom's current down frame is taken as a reference before the pause.
		int before = ((TextureData) gc.getCurrentCharacter().getImageDown().getCurrentFrame()).texture.textureId;

		d.pause();
		d.frames(2);
		d.resume();
		d.frames(2);

		assertEquals(6, gc.getStatus());
		int after = ((TextureData) gc.getCurrentCharacter().getImageDown().getCurrentFrame()).texture.textureId;
		// A higher id after resume shows the textures were uploaded again rather than reused.
		assertTrue(after > before);
		endIntro(gc);
	}

	@Test
	public void adsAreAskedOnlyWhileTheGameIsLocked() throws Exception {
		endIntro(newGame());
		assertFalse(Utils.isGameUnlocked());

		// Owned purchases are a static list, so the unlock item added here is cleared in finally.
		IabHelper.ownedPurchases.add(new Purchase("es.meltelin.zombiadventum.unlockgame"));
		try {
			d.game.onBackPressed();
			status(19, 20);
			// YES is tapped until the title screen appears, at most 30 times.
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
			// The unlock flag is static, so it is reset here by reflection for later tests.
			unlocked.set(null, false);
		}
	}

	@Test
	public void aNewSurfaceWithoutAPauseKeepsOneSetOfHudComponents() throws Exception {
		GameController gc = newGame();
		PlayScreen play = (PlayScreen) d.game.getCurrentScreen();
		// The HUD component count is taken before the surface is recreated.
		int components = GameStartTest.<List<?>>field(play, "componentes").size();
		// A lost GL context gives the view a new surface while the activity runs on.
		d.game.onSurfaceCreated(d.gl, null);
		// The wait ends when endLoading turns true; the reflection's checked exception is wrapped
		// because the lambda cannot throw it.
		assertTrue(d.until(() -> {
			try {
				return GameStartTest.<Boolean>field(play, "endLoading");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 100));
		// An equal count shows that reloading did not add a second set of components.
		assertEquals(components, GameStartTest.<List<?>>field(play, "componentes").size());
		endIntro(gc);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** The music of the current screen (title: music, play: m). */
	private Music music() throws Exception {
		Screen s = d.game.getCurrentScreen();
		return field(s, s instanceof PlayScreen ? "m" : "music");
	}

	private static boolean released(Music music) throws Exception {
		// A music counts as released when its player's shadow is in the END state.
		MediaPlayer player = field(music, "mediaPlayer");
		return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
	}

	/** A device pause and resume: the music a screen had is the one it plays, or it was released. */
	private Music pauseAndResumeMusic() throws Exception {
		Music before = music();
		d.pause();
		d.frames(2);
		d.resume();
		d.frames(2);
		Music after = music();
		assertTrue(after.isPlaying());
		// Either the screen kept its music object or it replaced it and released the old one.
		assertTrue(after == before || released(before));
		return after;
	}

	@Test
	public void eachScreenPlaysOneMusicAndReleasesItWhenLeft() throws Exception {
		Music title = pauseAndResumeMusic();
		d.tap(400, 240);
		d.until(LoadScreen.class, 50);
		// Leaving the title releases its music.
		assertTrue(released(title));

		// This load-screen point starts play, and the intro status follows within 300 frames.
		d.tap(300, 120);
		d.until(PlayScreen.class, 300);
		GameController gc = status(6, 300);
		Music game = pauseAndResumeMusic();
		endIntro(gc);
		d.game.onBackPressed();
		status(19, 20);
		for (int i = 0; i < 30 && !(d.game.getCurrentScreen() instanceof MainMenuScreen); i++)
			d.tap(296, 310);
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
		// Leaving play for the title releases the game music.
		assertTrue(released(game));
	}

	@Test
	public void musicTurnedOnInTheSettingsPanelSurvivesAPauseThere() throws Exception {
		// The music setting is static and read at boot, so the device is booted again after
		// turning it off.
		GameConfiguration.musicOn = false;
		try {
			d = new Device().boot();
			GameController gc = newGame();
			endIntro(gc);
			// Options button, then the menu's settings region, then the panel's music row.
			d.tap(750, 30);
			d.frames(40);
			d.tap(318, 171);
			d.frames(40);
			// With music off, the play screen holds no music object.
			assertNull(music());
			d.tap(165, 339);
			assertTrue(GameConfiguration.musicOn);

			d.pause();
			d.frames(2);
			d.resume();
			d.frames(2);
			// The music turned on in the panel is playing again after the resume.
			assertTrue(music().isPlaying());
		} finally {
			GameConfiguration.musicOn = true;
		}
	}

	@Test
	public void anEglFailureOnTheGlThreadShowsTheLowMemoryDialog() throws Exception {
		Thread glThread = new Thread() {
			@Override
			public void run() {
				// The exception stays uncaught on its own thread.
				throw new RuntimeException("eglSwapBuffers failed: EGL_BAD_ALLOC");
			}
		};
		glThread.start();
		glThread.join();
		// Idling the main looper runs what the failure posted there, and then the newest alert
		// dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Not enough memory", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void pauseAndResumeOnTheEndCreditsReloadTheirTextures() throws Exception {
		d.game.setScreen(new EndGameScreen(d.game));
		// The explosion grows for 30 frames, then the walker walks.
		d.frames(40);
		EndGameScreen credits = (EndGameScreen) d.game.getCurrentScreen();
		assertTrue(GameStartTest.<Boolean>field(credits, "walking"));
		// These are the names of the credits screen's private Texture fields.
		String[] textures = { "fondo", "panel", "explosion", "wood", "chr1" };
		int[] before = new int[textures.length];
		for (int i = 0; i < textures.length; i++)
			before[i] = GameStartTest.<Texture>field(credits, textures[i]).textureId;

		d.pause();
		d.frames(2);
		d.resume();
		d.frames(2);

		for (int i = 0; i < textures.length; i++)
			assertTrue(textures[i], GameStartTest.<Texture>field(credits, textures[i]).textureId > before[i]);
	}
}
