/*
 * Checks the GL framework the way the booted game drives it, under Robolectric with an 800x480
 * landscape configuration. Each test works on a freshly booted Device and its game. Touches
 * injected through the device reach a test screen's update, which maps them through a GUI camera.
 * Screen switches are recorded in a shared log, and textures, atlases, fonts and files are built
 * from the game's assets and storage. Tests that change static settings (the NPOT flag, the atlas
 * size) put the old values back in finally, because those statics outlive the test.
 */
package es.meltelin.opengl.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;

import device.Device;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.OverlapTester;
import es.meltelin.opengl.framework.math.Rectangle;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The GL framework's rules as the booted game uses them: touches, screens, textures, files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GLFrameworkTest {
	/**
	 * The booted device; every test reaches the game through d.game and injects input and frames
	 * through d.
	 */
	private Device d;

	@Before
	public void boot() {
		// A new device is booted before every test, so each test starts from its own game
		// instance.
		d = new Device().boot();
	}

	/** Reads the touches in update and maps them with a GUI camera made as the game's screens make it. */
	static class TouchScreen extends GLScreen {
		/**
		 * One GUI unit per view pixel: the width is 800 and the height is 800 divided by the
		 * view's aspect ratio.
		 */
		final Camera2D guiCam;
		final List<Integer> types = new ArrayList<Integer>();
		final List<Vector2> points = new ArrayList<Vector2>();

		TouchScreen(GLGame game) {
			super(game);
			// On the 800x480 view the height is 800 / (800 / 480f) = 480, so touchToWorld keeps x
			// and flips y; for example (739, 413) becomes (739, 480 - 413 = 67).
			guiCam = new Camera2D(glGraphics, 800, 800 / (glGraphics.getWidth() / (float) glGraphics.getHeight()));
		}

		@Override
		public void update(float deltaTime) {
			// Only the events pending since the last frame are returned, so a later frame with no
			// new touches adds nothing to the lists.
			for (Input.TouchEvent event : game.getInput().getTouchEvents()) {
				// Each event gets a fresh Vector2, because touchToWorld rewrites the vector it is
				// given in place.
				Vector2 point = new Vector2().set(event.x, event.y);
				guiCam.touchToWorld(point);
				types.add(event.type);
				points.add(point);
			}
		}

		@Override
		public void present(float deltaTime) {
		}

		@Override
		public void pause() {
		}

		@Override
		public void dispose() {
		}

		@Override
		public void onBackPressed() {
		}
	}

	@Test
	public void touchOnGLViewReachesUpdateOnceInGuiCoordinates() throws Exception {
		TouchScreen screen = new TouchScreen(d.game);
		d.game.setScreen(screen);
		// In GUI coordinates this spans x 707 to 772 and y 40 to 95.
		Rectangle button = new Rectangle(707, 40, 65, 55);

		// The down touch maps to (739, 67), inside the button. The move maps to x 700, left of it,
		// and the up maps to y 480 - 445 = 35, below it.
		d.touch(MotionEvent.ACTION_DOWN, 739, 413);
		d.touch(MotionEvent.ACTION_MOVE, 700, 413);
		d.touch(MotionEvent.ACTION_UP, 739, 445);
		d.frames(1);

		// The events arrive in the order they were injected, with the type codes 0, 2, 1 for down,
		// move and up.
		assertEquals(Arrays.asList(0, 2, 1), screen.types);
		assertEquals(739, screen.points.get(0).x, 0.01f);
		assertEquals(67, screen.points.get(0).y, 0.01f);
		assertTrue(OverlapTester.pointInRectangle(button, screen.points.get(0)));
		assertFalse(OverlapTester.pointInRectangle(button, screen.points.get(1)));
		assertFalse(OverlapTester.pointInRectangle(button, screen.points.get(2)));

		// A second frame with no touches must not deliver the same events again.
		d.frames(1);
		assertEquals(3, screen.points.size());

		// A camera that is not 1:1 with the view scales the pixel and adds its offset.
		Camera2D zoomed = new Camera2D(d.game.getGLGraphics(), 400, 240);
		zoomed.position.set(1000, 500);
		Vector2 point = new Vector2().set(739, 413);
		zoomed.touchToWorld(point);
		// Scale is 400/800 = 0.5, so x = (1000 - 200) + 739 * 0.5 = 1169.5 and y = (500 - 120) +
		// (480 - 413) * 0.5 = 413.5.
		assertEquals(800 + 369.5f, point.x, 0.01f);
		assertEquals(380 + 33.5f, point.y, 0.01f);
	}

	/**
	 * Records pause, resume and dispose calls in a shared log under its name. Resume also logs
	 * which screen the game reports as current at that moment, and toString makes that entry show
	 * the name.
	 */
	static class LoggingScreen extends Screen {
		final String name;
		final List<String> log;

		LoggingScreen(Game game, String name, List<String> log) {
			super(game);
			this.name = name;
			this.log = log;
		}

		@Override
		public void update(float deltaTime) {
		}

		@Override
		public void present(float deltaTime) {
		}

		@Override
		public void pause() {
			log.add(name + " pause");
		}

		@Override
		public void resume(Game game) {
			log.add(name + " resume, current " + game.getCurrentScreen());
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public void dispose() {
			log.add(name + " dispose");
		}

		@Override
		public void onBackPressed() {
		}
	}

	@Test
	public void setScreenPausesAndDisposesOldThenResumesNewBeforeItIsCurrent() {
		List<String> log = new ArrayList<String>();
		Screen a = new LoggingScreen(d.game, "a", log);
		Screen b = new LoggingScreen(d.game, "b", log);
		d.game.setScreen(a);
		// Setting the first screen logs its own resume, so the log is cleared to keep only the
		// switch.
		log.clear();

		d.game.setScreen(b);

		// B's resume still sees a as current, so the game changes its current screen only after
		// resuming the new one.
		assertEquals(Arrays.asList("a pause", "a dispose", "b resume, current a"), log);
		assertSame(b, d.game.getCurrentScreen());
	}

	@Test
	public void textureFromAssetHasTheImageSizeWithOrWithoutNpot() {
		// The NPOT flag is a global static, so it is saved here and restored in finally.
		boolean npot = Texture.TEXTURES_NPOT;
		try {
			for (boolean supported : new boolean[] { true, false }) {
				Texture.TEXTURES_NPOT = supported;
				// The same 400x112 image is loaded with non-power-of-two support both on and off.
				// Either way the texture must report the image's own size and get a non-zero GL
				// id.
				Texture texture = new Texture(d.game, "images/panelMensaje.png");
				assertEquals(400, texture.width);
				assertEquals(112, texture.height);
				assertTrue(texture.textureId != 0);
			}
		} finally {
			Texture.TEXTURES_NPOT = npot;
		}
	}

	@Test
	public void fileWrittenIsReadBackFromTheAppsOwnStorage() throws IOException {
		FileIO fileIO = d.game.getFileIO();
		byte[] data = { 1, 2, 3, 42 };
		OutputStream out = fileIO.writeFile("fw_slot");
		out.write(data);
		out.close();

		InputStream in = fileIO.readFile("fw_slot");
		// The buffer is larger than the four bytes written, so n tells how many came back and
		// copyOf trims the rest.
		byte[] read = new byte[8];
		int n = in.read(read);
		in.close();
		assertArrayEquals(data, Arrays.copyOf(read, n));
		// The file must land directly in the app's files directory under the given name.
		assertTrue(new File(d.game.getFilesDir(), "fw_slot").isFile());

		try {
			// Reading a name that was never written must throw IOException rather than return a
			// stream.
			fileIO.readFile("fw_none");
			fail("a missing file must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void anAtlasGoesUpWithItsEntriesOnlyAndHoldsItsFirstRowWhole() throws Exception {
		// The game sizes its atlases from the device; these images are laid out in 512x512 ones.
		int width = TextureContainer.ATLASING_WIDTH, height = TextureContainer.ATLASING_HEIGHT;
		TextureContainer.ATLASING_WIDTH = 512;
		TextureContainer.ATLASING_HEIGHT = 512;
		try {
			// Clears anything loaded by earlier tests, so ids and atlases start empty.
			TextureContainer.recycleAll();
			// One 48x46 image, drawn at (1, 1), with a single texture added beside it.
			TextureData ammo = TextureContainer.getTexture(TextureContainer.addTexture("item_ammo.png"));
			TextureData tom = TextureContainer.getTexture(TextureContainer.addSingleTexture("caja tom.png"));
			Texture own = tom.texture;
			TextureContainer.endLoading();
			// The 46-pixel image at y offset 1 gives an atlas 47 rows high. That is the used space
			// only, so v2 reaching 1 ends the region on the texture's last row.
			assertEquals(47, ammo.texture.height);
			assertEquals(1, ammo.textureRegion.v2, 0.001f);
			// The single texture keeps its own Texture object through endLoading, spanning its
			// full width (u2 = 1).
			assertSame(own, tom.texture);
			assertEquals(1, tom.textureRegion.u2, 0.001f);

			// An atlas that check() emptied of its pending image fills up, by a row break that
			// does not fit, or by a row too short for the next image.
			String[][] loads = { { "panelTexto.png", "map_casa4pisos.png", "caja jerry.png" },
					{ "panelTexto.png", "map_casa4pisos.png", "boton_question.png", "caja jerry.png" } };
			for (String[] load : loads) {
				TextureContainer.recycleAll();
				TextureContainer.addTexture("item_ammo.png");
				// The ammo image is added and check() is called before the single texture, so the
				// atlas under test already holds it.
				TextureContainer.check();
				int single = TextureContainer.addSingleTexture("caja tom.png");
				own = TextureContainer.getTexture(single).texture;
				int[] ids = new int[load.length];
				for (int i = 0; i < load.length; i++)
					ids[i] = TextureContainer.addTexture(load[i]);
				// All but the last went up in the full atlas; the last opens the next one.
				Texture atlas = TextureContainer.getTexture(ids[0]).texture;
				assertNotNull(atlas);
				for (int i = 1; i < load.length - 1; i++)
					assertSame(atlas, TextureContainer.getTexture(ids[i]).texture);
				// The last image has no texture yet, because it belongs to an atlas that has not
				// been uploaded.
				assertNull(TextureContainer.getTexture(ids[load.length - 1]).texture);
				// Flushing a full atlas must leave the separately loaded single texture untouched.
				assertSame(own, TextureContainer.getTexture(single).texture);
			}
		} finally {
			// Releases every texture before the atlas size is restored, so no atlas built at
			// 512x512 leaks into other tests.
			TextureContainer.recycleAll();
			TextureContainer.ATLASING_WIDTH = width;
			TextureContainer.ATLASING_HEIGHT = height;
		}
	}

	@Test
	public void fontMeasuresAndDrawsTabsNewlinesAndThreeByteCharacters() {
		Typeface tf = Typeface.createFromAsset(d.game.getAssets(), "fonts/Qarmic_sans_Abridged.ttf");
		TextFontGL font = new TextFontGL(tf, d.game, 20, Color.BLACK, false);
		// The width of the plain text is the reference that the ellipsis, tab and newline variants
		// must match.
		int plain = font.getTextSize("Wait ok");
		assertTrue(plain > 0);
		// An ellipsis, a tab or a newline takes no room, and the characters after it still count.
		assertEquals(plain, font.getTextSize("Wait\u2026 ok"));
		assertEquals(plain, font.getTextSize("Wait\t ok\n"));
		SpriteBatcher batcher = new SpriteBatcher(d.game.getGLGraphics(), 50);
		// Curly quotes and an ellipsis, each three bytes in UTF-8, mixed with a tab, are drawn
		// into a 50-sprite batcher. Only the absence of an exception is checked.
		font.drawText(batcher, "\u201cWait\u2026\tok\u201d", 0, 0);
		font.dispose();
	}
}
