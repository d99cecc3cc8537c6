package es.meltelin.zombiadventum;

import android.view.MotionEvent;

import device.Device;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.zombiadventum.screens.LoadScreen;
import es.meltelin.zombiadventum.screens.PlayScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BattleTest {

	Device d;
	GameController gc;
	int last = -1;

	void f(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			d.frames(1);
			if (gc != null && gc.getStatus() != last) {
				last = gc.getStatus();
				GameCharacter c = gc.getCurrentCharacter();
				System.out.println("  status " + last + " cur " + c.id + " " + c.x + "," + c.y + " hp " + c.health + " mv " + c.movement + " notif " + gc.numberNotifications + " " + gc.notifications[0]);
			}
		}
	}

	@Test
	public void explore() throws Exception {
		System.setProperty("robolectric.logging", "stdout");
		long t0 = System.currentTimeMillis();
		d = new Device().boot();
		d.frames(5); d.tap(400, 240); d.until(LoadScreen.class, 50); d.tap(300, 120);
		d.until(PlayScreen.class, 300);
		for (int i = 0; i < 300; i++) { d.frames(1); gc = d.gameController(); if (gc != null && gc.getStatus() == 6) break; }
		for (int i = 0; i < 40 && gc.getStatus() != 1; i++) { d.tap(475, 142); }
		es.meltelin.rpgframework.log.Log.logEnabled = true;
		org.robolectric.shadows.ShadowLog.stream = System.out;
		TravelMap t = new TravelMap();
		t.destination = "world_sotano.xml"; t.destpx = 7; t.destpy = 8;
		gc.travelTo = t;
		Action a = new Action(); a.type = "travel";
		gc.executeAction(a);
		System.out.println("loading " + gc.loadingMap);
		java.lang.reflect.Field fo = GameController.class.getDeclaredField("operations"); fo.setAccessible(true);
		Thread th = (Thread) fo.get(gc);
		System.out.println("ops " + th + " alive " + (th == null ? null : th.isAlive() + " " + th.getState()));
		for (StackTraceElement e : th.getStackTrace()) System.out.println("   " + e);
		for (int i = 0; i < 100 && gc.loadingMap; i++) f(1);
		GameCharacter c = gc.getCurrentCharacter();
		System.out.println("placed " + c.x + "," + c.y + " status " + gc.getStatus() + " t " + (System.currentTimeMillis() - t0));
		d.touch(MotionEvent.ACTION_DOWN, 134, 346);
		d.touch(MotionEvent.ACTION_MOVE, 124, 336);
		f(1);
		d.touch(MotionEvent.ACTION_UP, 124, 336);
		f(2);
		System.out.println("nudged " + c.x + "," + c.y + " look " + c.lookingAt + " door " + gc.lookingAtDoor);
		d.tap(740, 360);
		f(100);
		System.out.println("t " + (System.currentTimeMillis() - t0));
		d.tap(400, 410);
		f(400);
		System.out.println("t " + (System.currentTimeMillis() - t0));
	}
}
