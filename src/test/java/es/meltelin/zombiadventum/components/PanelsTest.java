package es.meltelin.zombiadventum.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.android.util.BillingUtils;
import com.android.util.IabHelper;
import com.android.util.Purchase;

import device.Device;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.zombiadventum.screens.LoadScreen;
import es.meltelin.zombiadventum.screens.MainMenuScreen;
import es.meltelin.zombiadventum.screens.PlayScreen;
import es.meltelin.zombiadventum.utils.Utils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The options menu and its panels, played from a new game through the device: taps on the GL view
 * in screen pixels, frames through the renderer callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PanelsTest {
	// Screen pixels of the options button and the action button; the pad's centre.
	static final int OPTIONS_X = 750, OPTIONS_Y = 30, ACTION_X = 740, ACTION_Y = 360, PAD_X = 134, PAD_Y = 346;
	// Where the options menu and the panels sit in the GUI camera (y up).
	static final int MENU_X = 15, MENU_Y = 40, PANEL_X = 15, PANEL_Y = 31;

	Device d;
	GameController gc;
	PlayScreen ps;

	@After
	public void restore() throws Exception {
		IabHelper.ownedPurchases.clear();
		BillingUtils.gameUnlocked = false;
		Field unlocked = Utils.class.getDeclaredField("gameUnlocked");
		unlocked.setAccessible(true);
		unlocked.setBoolean(null, false);
		GameConfiguration.HIDE_ENEMIES_SIMULATION = true;
		GameConfiguration.musicOn = true;
		GameConfiguration.soundOn = true;
	}

	/** A new game in the first slot, played until the opening dialog is over (status 1). */
	void newGame() throws Exception {
		d = new Device().boot();
		d.frames(5);
		d.tap(400, 240);
		d.until(LoadScreen.class, 50);
		d.tap(300, 120);
		d.until(PlayScreen.class, 300);
		ps = (PlayScreen) d.game.getCurrentScreen();
		gc = d.gameController();
		for (int i = 0; i < 300 && gc.getStatus() != 6; i++)
			d.frames(1);
		for (int i = 0; i < 40 && gc.getStatus() != 1; i++)
			d.tap(475, 142);
		assertEquals(1, gc.getStatus());
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {
		Field f = PlayScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(ps);
	}

	/** Runs frames until no menu or panel is sliding. */
	void settle() throws Exception {
		for (int i = 0; i < 300; i++) {
			boolean sliding = false;
			for (Field f : PlayScreen.class.getDeclaredFields())
				if (f.getName().contains("Travelling")) {
					f.setAccessible(true);
					sliding |= f.getBoolean(ps);
				}
			if (!sliding)
				return;
			d.frames(1);
		}
	}

	/** A tap at a point of the GUI camera, then the slides it starts. */
	void tapGui(float x, float y) throws Exception {
		d.tap(Math.round(x), 480 - Math.round(y));
		settle();
	}

	/** A tap on the options menu, at a point given from its corner. */
	void tapMenu(float x, float y) throws Exception {
		tapGui(MENU_X + x, MENU_Y + y);
	}

	/** A tap on the open panel, at a point given from its corner. */
	void tapPanel(float x, float y) throws Exception {
		tapGui(PANEL_X + x, PANEL_Y + y);
	}

	void options() throws Exception {
		d.tap(OPTIONS_X, OPTIONS_Y);
		settle();
	}

	/** Holds the pad towards (x, y) until the current character stands there. */
	void walk(float x, float y) throws Exception {
		GameCharacter c = gc.getCurrentCharacter();
		d.touch(MotionEvent.ACTION_DOWN, PAD_X, PAD_Y);
		d.frames(1);
		for (int i = 0; i < 400; i++) {
			float dx = x - c.x, dy = y - c.y;
			if (Math.abs(dx) < 0.1f && Math.abs(dy) < 0.1f)
				break;
			// On screen, +x runs down-right and +y down-left.
			float sx = dx - dy, sy = dx + dy, len = (float) Math.hypot(sx, sy) / 50f;
			d.touch(MotionEvent.ACTION_MOVE, PAD_X + Math.round(sx / len), PAD_Y + Math.round(sy / len));
			d.frames(1);
		}
		d.touch(MotionEvent.ACTION_UP, PAD_X, PAD_Y);
		d.frames(2);
	}

	@Test
	public void optionsMenuOpensEachPanelAndCloses() throws Exception {
		newGame();
		options();
		Component opciones = field("opciones");
		assertEquals(5, gc.getStatus());
		assertTrue(opciones.isVisible());
		// Regions of menu_opciones, from its corner: inventory, map, missions, settings, characters.
		String[] panels = { "panelInventario", "panelMapa", "panelMisiones", "panelSettings", "panelPersonajes" };
		float[][] at = { { 123, 117 }, { 123, 285 }, { 309, 85 }, { 303, 269 }, { 484, 228 } };
		for (int i = 0; i < panels.length; i++) {
			tapMenu(at[i][0], at[i][1]);
			Component panel = field(panels[i]);
			assertTrue(panels[i], panel.isVisible());
			assertFalse(opciones.isVisible());
			// In status 5 the options button is Back: the panel leaves, the menu returns.
			options();
			assertFalse(panels[i], panel.isVisible());
			assertTrue(opciones.isVisible());
			assertEquals(5, gc.getStatus());
		}
		options();
		assertFalse(opciones.isVisible());
		assertEquals(1, gc.getStatus());
	}

	@Test
	public void exitSavesAndGoesToTheMainMenu() throws Exception {
		newGame();
		assertFalse(Utils.existeSaveGame(Utils.SavegameSelected));
		options();
		tapMenu(485, 51);
		assertEquals(19, gc.getStatus());
		// Yes, on the question panel (414x220, centred).
		tapGui(296, 170);
		d.until(MainMenuScreen.class, 50);
		assertTrue(d.game.getCurrentScreen() instanceof MainMenuScreen);
		assertTrue(Utils.existeSaveGame(Utils.SavegameSelected));
	}

	/** Settings rows, from the panel's corner: the button of the row with this base. */
	void tapSetting(int base) throws Exception {
		tapPanel(150, base + 20);
	}

	@Test
	public void settingsToggleAndPersist() throws Exception {
		newGame();
		assertEquals("en", GameConfiguration.language);
		options();
		tapMenu(303, 269);
		tapSetting(170);
		tapSetting(130);
		tapSetting(90);
		tapSetting(50);
		assertFalse(GameConfiguration.HIDE_ENEMIES_SIMULATION);
		assertEquals("es", GameConfiguration.language);
		assertFalse(GameConfiguration.musicOn);
		assertFalse(GameConfiguration.soundOn);
		// Leaving the panel saves them, applies the language and stops the music.
		options();
		SharedPreferences prefs = d.game.getSharedPreferences("settings", Context.MODE_PRIVATE);
		assertEquals("es", prefs.getString("language", null));
		assertFalse(prefs.getBoolean("hideEnemies", true));
		assertFalse(prefs.getBoolean("musicOn", true));
		assertFalse(prefs.getBoolean("soundOn", true));
		assertEquals("\u00bfSalir del juego?", this.<String[]>field("questionSalir")[0]);
		assertNull(field("m"));
		tapMenu(303, 269);
		tapSetting(90);
		options();
		assertNotNull(field("m"));
	}

	@Test
	public void unlockIsOfferedAndOnlyAPaidPurchaseUnlocks() throws Exception {
		newGame();
		options();
		tapMenu(303, 269);
		PanelSettings settings = field("panelSettings");
		assertFalse(settings.unlockedGame);
		tapSetting(210);
		assertFalse(Utils.isGameUnlocked());
		IabHelper.ownedPurchases.add(new Purchase(BillingUtils.SKU_UNLOCK_GAME));
		d.pause();
		d.resume();
		d.frames(3);
		assertTrue(Utils.isGameUnlocked());
		options();
		tapMenu(303, 269);
		assertTrue(settings.isVisible());
		assertTrue(settings.unlockedGame);
	}

	int itemsAtFeet(String resource) {
		int n = 0;
		for (Object o : gc.getCurrentCharacter().getCurrentTile().objects)
			if (o instanceof GameItem && ((GameItem) o).item.resource.equals(resource))
				n += ((GameItem) o).item.amount;
		return n;
	}

	@Test
	public void shopOffersPacksAndDeliversOnlyPaidOnes() throws Exception {
		newGame();
		options();
		tapMenu(123, 117);
		// Nothing selected: Buy, then the wood pack's Buy.
		tapPanel(486, 201);
		Component shop = field("panelComprar");
		assertTrue(shop.isVisible());
		tapPanel(437, 220);
		d.pause();
		d.resume();
		d.frames(3);
		assertEquals(0, itemsAtFeet("item_wood"));
		IabHelper.ownedPurchases.add(new Purchase(BillingUtils.SKU_BUY_WOOD));
		d.pause();
		d.resume();
		d.frames(3);
		assertEquals(5, itemsAtFeet("item_wood"));
		// The pack was consumed: the next resume grants nothing more.
		d.pause();
		d.resume();
		d.frames(3);
		assertEquals(5, itemsAtFeet("item_wood"));
	}
}
