/*
 * Base of the UI elements: it holds position, size, visibility and the press state, and turns
 * touch events into listener calls. motion tests a touch against the bounds converted by
 * Utils.transform, then maps event types 0, 1 and 2 to press, release and move, which update
 * pressed and notify the single listener. The pointer that pressed owns the component until it is
 * lifted or leaves with a non-drag event. Subclasses supply pinta and recycle.
 */
package es.meltelin.rpgframework.view;

import android.graphics.PointF;

import es.meltelin.opengl.framework.Input;
import es.meltelin.rpgframework.logic.Utils;

public abstract class Component {
	protected ComponentListener listener;
	protected int width;
	protected int height;
	protected boolean visible = true;
	protected int x;
	protected int y;
	protected float offsetX;
	protected float offsetY;
	protected boolean pressed;
	/**
	 * -1 means no pointer owns the component; a down event inside the bounds stores its pointer
	 * id.
	 */
	protected int eventPointer = -1;
	public void addListener(ComponentListener listener){
		// Only one listener is kept; a second call replaces the first.
		this.listener = listener;
	};
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public float getOffsetX() {
		return offsetX;
	}
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}
	public float getOffsetY() {
		return offsetY;
	}
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * Comparisons are strict, so a touch exactly on an edge counts as outside; a hidden component
	 * never contains a touch.
	 */
	protected boolean insideBounds(float x, float y) {
		if (isVisible()) {
			PointF posicion = Utils.transform(getX(), getY());
			PointF dimension = Utils.transform(getWidth(), getHeight());

			if (posicion.x < x && posicion.y < y
					&& posicion.x + dimension.x > x
					&& posicion.y + dimension.y > y) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public boolean motion(float x, float y, Input.TouchEvent ev) {
		// An event inside the bounds is captured even when it triggers nothing, such as an up from
		// a pointer that does not own the component.
		boolean capturado = true;
		int motionEvent = ev.type;
		
		if (insideBounds(x, y)) {
			if (motionEvent == 0) {
				eventPointer = ev.pointer;
				// The listener gets the touch relative to the component: touch x 150 with getX 100
				// passes 50.
				press((int) x - getX(), (int) y - getY());
			}
			if (motionEvent == 1 && ev.pointer == eventPointer) {
				eventPointer = -1;
				release();
			}
			if (motionEvent == 2 && ev.pointer == eventPointer) {
				move((int) x - getX(), (int) y - getY());
			}
		} else {
			// A drag by the owning pointer outside the bounds is still captured and sent as a
			// move; any other event from it releases and ends its ownership.
			if (ev.pointer == eventPointer && pressed) {
				if (motionEvent == 2) {
					move((int) x - getX(), (int) y	- getY());
					return capturado;
				}
				eventPointer = -1;
				release();
			}
			// Returning false lets a Container pass the event on to its next child.
			capturado = false;
		}
		
		return capturado;
	}

	public void press(int x, int y) {
		pressed = true;
		if (listener != null) {
			listener.pressed(x, y);
		}
	}

	public void move(int x, int y) {
		// Dragging keeps pressed set, so a move that arrives without a prior down still marks the
		// component pressed.
		pressed = true;
		if (listener != null) {
			listener.moved(x, y);
		}
	}

	public void release() {
		pressed = false;
		if (listener != null) {
			listener.released();
		}
	}

	public abstract void pinta(Object c);
	public abstract void recycle();
}
