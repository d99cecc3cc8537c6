/*
 * Queued touch and key events; a touch holds a type code, pixel position and pointer id.
 */
package es.meltelin.opengl.framework;

import java.util.List;

public interface Input {
	public static class TouchEvent {
		// 0 down, 1 up, 2 dragged
		public int type;
		public int x, y;
		public int pointer;
	}

	public static class KeyEvent {
	}

	public List<TouchEvent> getTouchEvents();

	public List<KeyEvent> getKeyEvents();
}
