package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import es.meltelin.opengl.framework.Screen;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.zombiadventum.ZombiAdventum;
import es.meltelin.zombiadventum.screens.LoadScreen;
import es.meltelin.zombiadventum.screens.PlayScreen;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the Android device that runs the game, inside Robolectric: it builds the
 * ZombiAdventum activity as the manifest declares it, calls the renderer callbacks with the GPU
 * stand-in (surface created, surface changed at 800x480, one onDrawFrame a frame, with time passing
 * so the game's threads run), plays the asset sounds, and hands the GL view the input of a text
 * file, one a line, in screen pixels: tap X Y, down X Y, drag X Y, up X Y, back, wait N (frames),
 * pause, resume. It prints the current screen's class each time it changes and, on the play
 * screen, the controller's status and the current character's tile when they change.
 *
 * Started by: mvn test -Dtest=Device [-Dinput=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Device {
	public static final int WIDTH = 800, HEIGHT = 480;

	public ActivityController<ZombiAdventum> controller;
	public ZombiAdventum game;
	public final GL10 gl = GL10StandIn.create();
	/** Where the changes of screen and status are printed: the start prints them, tests don't. */
	public PrintStream out;
	private String shown = "";
	// The game the last boot started: its screen keeps its textures and the controller's thread.
	private static Device last;

	@Test
	public void start() throws Exception {
		out = System.out;
		boot();
		String input = System.getProperty("input");
		if (input == null) {
			frames(30);
			return;
		}
		for (String line : Files.readAllLines(Paths.get(input))) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "tap": touch(MotionEvent.ACTION_DOWN, w); frames(2); touch(MotionEvent.ACTION_UP, w); break;
			case "down": touch(MotionEvent.ACTION_DOWN, w); break;
			case "drag": touch(MotionEvent.ACTION_MOVE, w); break;
			case "up": touch(MotionEvent.ACTION_UP, w); break;
			case "back": game.onBackPressed(); break;
			case "wait": frames(Integer.parseInt(w[1])); continue;
			case "pause": pause(); break;
			case "resume": resume(); break;
			default: continue;
			}
			frames(2);
		}
	}

	/** Launches the activity and gives it its surface. */
	public Device boot() {
		// One game at a time, as on a device: the one left running ends first.
		if (last != null && last.game.getCurrentScreen() != null)
			last.game.getCurrentScreen().dispose();
		last = this;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		controller = Robolectric.buildActivity(ZombiAdventum.class).setup();
		game = controller.get();
		surface();
		return this;
	}

	private void surface() {
		game.onSurfaceCreated(gl, null);
		game.onSurfaceChanged(gl, WIDTH, HEIGHT);
		report();
	}

	/** Runs n frames, 20 ms apart, letting the main thread's messages through. */
	public Device frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Thread.sleep(20);
			SystemClock.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			game.onDrawFrame(gl);
			report();
		}
		return this;
	}

	/** Runs frames until the condition holds, at most n frames, and tells whether it holds. */
	public boolean until(BooleanSupplier condition, int n) throws InterruptedException {
		for (int i = 0; i < n && !condition.getAsBoolean(); i++)
			frames(1);
		return condition.getAsBoolean();
	}

	/** Runs frames until the current screen is of the given class, at most n frames. */
	public Screen until(Class<? extends Screen> type, int n) throws InterruptedException {
		until(() -> type.isInstance(game.getCurrentScreen()), n);
		return game.getCurrentScreen();
	}

	/** From the title, through the load screen, to a new game in the first slot: the play screen. */
	public Device newGame() throws InterruptedException {
		frames(5);
		tap(400, 240);
		until(LoadScreen.class, 50);
		tap(300, 120);
		until(PlayScreen.class, 300);
		return this;
	}

	public void touch(int action, String[] w) {
		touch(action, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
	}

	/** A touch on the GL view at (x, y) in screen pixels, y pointing down. */
	public void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		View view = game.findViewById(android.R.id.content);
		((android.view.ViewGroup) view).getChildAt(0).dispatchTouchEvent(event);
		event.recycle();
	}

	public Device tap(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		return frames(2);
	}

	public void pause() {
		controller.pause();
	}

	/** The activity resumes and, as a device does, the GL view gets a new surface. */
	public void resume() {
		controller.resume();
		surface();
	}

	/** The play screen's controller, or null on the other screens. */
	public GameController gameController() {
		Screen screen = game.getCurrentScreen();
		try {
			Field field = screen.getClass().getDeclaredField("controller");
			field.setAccessible(true);
			return (GameController) field.get(screen);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private void report() {
		Screen screen = game.getCurrentScreen();
		String now = screen == null ? "none" : screen.getClass().getSimpleName();
		GameController gc = gameController();
		if (gc != null && gc.getCurrentCharacter() != null) {
			GameCharacter c = gc.getCurrentCharacter();
			now += " status " + gc.getStatus() + " tile " + c.getCurrentTileX() + "," + c.getCurrentTileY();
		}
		if (!now.equals(shown) && out != null)
			out.println(now);
		shown = now;
	}
}
