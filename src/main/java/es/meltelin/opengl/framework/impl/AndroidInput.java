/*
 * Records touches from the view's listener into a buffer and into per-pointer arrays, all guarded
 * by the object's lock. This keeps the UI thread that writes and the game thread that reads from
 * interleaving. Each MotionEvent becomes one TouchEvent for every pointer it affects.
 * getTouchEvents drains the buffer, while isTouchDown and getTouchX/Y report the last state seen
 * for a pointer.
 */
package es.meltelin.opengl.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import es.meltelin.opengl.framework.Input;
import es.meltelin.opengl.framework.TouchHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Touches arrive on the UI thread and are handed out once, on the GL thread, by getTouchEvents.
public class AndroidInput implements Input, TouchHandler {
	/**
	 * The arrays are indexed by pointer id, not by event index, so ids of 10 and above are
	 * dropped.
	 */
	private static final int MAX_POINTERS = 10;

	private final boolean[] isTouched = new boolean[MAX_POINTERS];
	private final int[] touchX = new int[MAX_POINTERS];
	private final int[] touchY = new int[MAX_POINTERS];
	private final List<TouchEvent> touchEventsBuffer = new ArrayList<TouchEvent>();

	public AndroidInput(View view) {
		view.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		synchronized (this) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the pointer that changed, found at getActionIndex, gets an event.
				addEvent(event, event.getActionIndex(), 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			// A cancel is reported as an up, so the pointer stops counting as touched.
			case MotionEvent.ACTION_CANCEL:
				addEvent(event, event.getActionIndex(), 1);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move carries every pointer, so each one gets a dragged event.
				for (int i = 0; i < event.getPointerCount(); i++)
					addEvent(event, i, 2);
				break;
			}
		}
		// Returning true keeps the view sending the rest of the gesture.
		return true;
	}

	private void addEvent(MotionEvent event, int index, int type) {
		int pointer = event.getPointerId(index);
		if (pointer >= MAX_POINTERS)
			return;
		TouchEvent touchEvent = new TouchEvent();
		touchEvent.type = type;
		touchEvent.pointer = pointer;
		touchEvent.x = touchX[pointer] = (int) event.getX(index);
		touchEvent.y = touchY[pointer] = (int) event.getY(index);
		// Type 1 (up) clears the touch; down and dragged set it.
		isTouched[pointer] = type != 1;
		touchEventsBuffer.add(touchEvent);
	}

	@Override
	public synchronized boolean isTouchDown(int pointer) {
		// The pointer must be 0 to 9, or the array access throws.
		return isTouched[pointer];
	}

	@Override
	public synchronized int getTouchX(int pointer) {
		return touchX[pointer];
	}

	@Override
	public synchronized int getTouchY(int pointer) {
		return touchY[pointer];
	}

	// A new list each time: a screen may still be reading the last one when the screen changes.
	@Override
	public synchronized List<TouchEvent> getTouchEvents() {
		List<TouchEvent> touchEvents = new ArrayList<TouchEvent>(touchEventsBuffer);
		touchEventsBuffer.clear();
		return touchEvents;
	}

	@Override
	public List<KeyEvent> getKeyEvents() {
		return Collections.emptyList();
	}
}
