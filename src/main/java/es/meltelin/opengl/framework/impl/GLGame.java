package es.meltelin.opengl.framework.impl;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Bundle;

import es.meltelin.opengl.framework.Audio;
import es.meltelin.opengl.framework.FileIO;
import es.meltelin.opengl.framework.Game;
import es.meltelin.opengl.framework.Graphics;
import es.meltelin.opengl.framework.Input;
import es.meltelin.opengl.framework.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLGame extends Activity implements Game, Renderer {
	private GLSurfaceView glView;
	private GLGraphics glGraphics;
	private Audio audio;
	private Input input;
	private FileIO fileIO;
	protected volatile Screen screen;
	private long startTime;
	// From onPause to the next surface: frames draw nothing.
	private volatile boolean paused;

	// Thread that runs the renderer callbacks, and the work other threads leave for it.
	private volatile Thread glThread;
	private final List<Runnable> glTasks = new ArrayList<Runnable>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		glView = new GLSurfaceView(this);
		glView.setRenderer(this);
		setContentView(glView);

		glGraphics = new GLGraphics();
		fileIO = new AndroidFileIO(this);
		audio = new AndroidAudio(this);
		input = new AndroidInput(glView);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		glThread = Thread.currentThread();
		glGraphics.setGL(gl);
		glGraphics.setSize(glView.getWidth(), glView.getHeight());
		runGLTasks();
		paused = false;

		// The first surface starts the game; a new one (context lost) lets the screen reload.
		Screen current = screen;
		if (current == null)
			current = getStartScreen();
		current.resume(this);
		screen = current;
		startTime = System.nanoTime();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		glGraphics.setSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		runGLTasks();
		if (paused)
			return;
		long now = System.nanoTime();
		float deltaTime = (now - startTime) / 1000000000.0f;
		startTime = now;

		screen.update(deltaTime);
		screen.present(deltaTime);
	}

	@Override
	protected void onPause() {
		paused = true;
		final Screen current = screen;
		if (current != null) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					current.pause();
				}
			}, false);
		}
		glView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
	}

	/**
	 * Runs the task on the GL thread: at once when called from it (or before there is one),
	 * otherwise at the start of the next frame, waiting for it if asked.
	 */
	public void runOnGLThread(Runnable task, boolean wait) {
		if (glThread == null || Thread.currentThread() == glThread) {
			task.run();
			return;
		}
		FutureTask<Object> future = new FutureTask<Object>(task, null);
		synchronized (glTasks) {
			glTasks.add(wait ? future : task);
		}
		if (wait) {
			try {
				future.get();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void runGLTasks() {
		Runnable[] tasks;
		synchronized (glTasks) {
			tasks = glTasks.toArray(new Runnable[glTasks.size()]);
			glTasks.clear();
		}
		for (Runnable task : tasks)
			task.run();
	}

	public GLGraphics getGLGraphics() {
		return glGraphics;
	}

	@Override
	public Input getInput() {
		return input;
	}

	@Override
	public FileIO getFileIO() {
		return fileIO;
	}

	@Override
	public Graphics getGraphics() {
		return null;
	}

	@Override
	public Audio getAudio() {
		return audio;
	}

	// The old screen is paused and disposed, the new one resumed, and only then made current.
	// Touches still queued for the old screen are dropped, so they don't reach the new one.
	@Override
	public void setScreen(Screen screen) {
		Screen old = this.screen;
		old.pause();
		old.dispose();
		screen.resume(this);
		input.getTouchEvents();
		this.screen = screen;
	}

	@Override
	public Screen getCurrentScreen() {
		return screen;
	}
}
