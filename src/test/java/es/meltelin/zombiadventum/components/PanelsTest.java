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
import es.meltelin.rpgframework.data.LanguageProperties;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.opengl.framework.Input;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentListener;
import es.meltelin.rpgframework.view.Container;
import es.meltelin.rpgframework.view.MenuGL;
import es.meltelin.rpgframework.view.TabPanelGL;
import es.meltelin.rpgframework.view.TextFontGL;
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
		BillingUtils.lastResult = null;
		BillingUtils.gameUnlocked = false;
		Field unlocked = Utils.class.getDeclaredField("gameUnlocked");
		unlocked.setAccessible(true);
		unlocked.setBoolean(null, false);
		GameConfiguration.musicOn = true;
		GameConfiguration.soundOn = true;
	}

	/** A new game in the first slot, played until the opening dialog is over (status 1). */
	void newGame() throws Exception {
		d = new Device().boot().newGame();
		ps = (PlayScreen) d.game.getCurrentScreen();
		gc = d.gameController();
		for (int i = 0; i < 300 && gc.getStatus() != 6; i++)
			d.frames(1);
		for (int i = 0; i < 40 && gc.getStatus() != 1; i++)
			d.tap(475, 142);
		assertEquals(1, gc.getStatus());
	}

	/** A field of the play screen. */
	<T> T field(String name) throws Exception {
		return get(ps, name);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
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

	void action() throws Exception {
		d.tap(ACTION_X, ACTION_Y);
		settle();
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
			// On screen, +x runs down-right and +y down-left; the pad's full speed, slowing near.
			float sx = dx - dy, sy = dx + dy, len = (float) Math.hypot(sx, sy);
			len /= Math.max(25, Math.min(95, len * 100));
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
			assertNotNull(panels[i], get(panel, "backgroundImage"));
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
		assertTrue(GameConfiguration.HIDE_ENEMIES_SIMULATION);
		assertEquals("es", GameConfiguration.language);
		assertFalse(GameConfiguration.musicOn);
		assertFalse(GameConfiguration.soundOn);
		// Leaving the panel saves them, applies the language and stops the music.
		options();
		SharedPreferences prefs = d.game.getSharedPreferences("settings", Context.MODE_PRIVATE);
		assertEquals("es", prefs.getString("language", null));
		assertTrue(prefs.getBoolean("hideEnemies", false));
		assertFalse(prefs.getBoolean("musicOn", true));
		assertFalse(prefs.getBoolean("soundOn", true));
		assertEquals("\u00bfSalir del juego?", this.<String[]>field("questionSalir")[0]);
		assertEquals("Madera", LanguageProperties.getValue("Wood"));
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
		BillingUtils.lastResult = null;
		tapSetting(210);
		assertTrue(BillingUtils.lastResult.isFailure());
		assertFalse(Utils.isGameUnlocked());
		// The launch returned: the panel and the menu are gone, back in free play.
		assertFalse(settings.isVisible());
		assertFalse(this.<Component>field("opciones").isVisible());
		assertEquals(1, gc.getStatus());
		// Settings opened again: Back closes the panel rather than asking to exit, and saves.
		options();
		tapMenu(303, 269);
		tapSetting(90);
		d.game.onBackPressed();
		settle();
		assertEquals(5, gc.getStatus());
		assertFalse(settings.isVisible());
		assertFalse(d.game.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("musicOn", true));
		options();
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
		BillingUtils.lastResult = null;
		tapPanel(437, 220);
		// The purchase is launched; the stand-in answers unpaid and nothing is granted.
		assertTrue(BillingUtils.lastResult.isFailure());
		assertEquals(0, itemsAtFeet("item_wood"));
		IabHelper.ownedPurchases.add(new Purchase(BillingUtils.SKU_BUY_WOOD));
		d.pause();
		d.resume();
		d.frames(3);
		assertEquals(5, itemsAtFeet("item_wood"));
		// Consumed, so the next resume cannot grant it again.
		assertTrue(IabHelper.ownedPurchases.isEmpty());
		// Back goes to the inventory.
		options();
		assertFalse(shop.isVisible());
		assertTrue(this.<Component>field("panelInventario").isVisible());
	}

	/** Pushes the pad one way for a few frames, as a player turns against an obstacle. */
	void face(int dx, int dy) throws Exception {
		d.touch(MotionEvent.ACTION_DOWN, PAD_X, PAD_Y);
		d.frames(1);
		d.touch(MotionEvent.ACTION_MOVE, PAD_X + 30 * (dx - dy), PAD_Y + 30 * (dx + dy));
		d.frames(3);
		d.touch(MotionEvent.ACTION_UP, PAD_X, PAD_Y);
		d.frames(2);
	}

	/** Talks to Jerry from the tile east of him and answers his question. */
	void askJerry(boolean yes) throws Exception {
		GameCharacter jerry = gc.world.npcs.get(0).character;
		// He wanders around his place: follow him until the talk starts.
		for (int i = 0; i < 5 && gc.getStatus() == 1; i++) {
			walk(jerry.getCurrentTileX() + 1, jerry.getCurrentTileY());
			face(-1, 0);
			action();
		}
		for (int i = 0; i < 40 && gc.getStatus() != 19; i++)
			d.tap(475, 142);
		settle();
		tapGui(yes ? 296 : 503, 170);
		assertEquals(1, gc.getStatus());
	}

	/** Picks up the wood that lies at (14,8). */
	InventoryItem pickWood() throws Exception {
		walk(14, 8);
		action();
		return gc.getCurrentCharacter().items.get(0);
	}

	/** The centre of a cell of the inventory grid, from the panel's corner. */
	float[] cell(int x, int y) {
		return new float[] { 58 + 49.5f * x + 25, 42 + 47 * y + 23 };
	}

	void tapCell(int x, int y) throws Exception {
		tapPanel(cell(x, y)[0], cell(x, y)[1]);
	}

	/** Presses an inventory cell, drags to another and lets go there. */
	void drag(int x, int y, int toX, int toY) throws Exception {
		int[] action = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			float[] at = i == 0 ? cell(x, y) : cell(toX, toY);
			d.touch(action[i], PANEL_X + (int) at[0], 480 - PANEL_Y - (int) at[1]);
			d.frames(2);
		}
	}

	void inventory() throws Exception {
		options();
		tapMenu(123, 117);
	}

	@Test
	public void charactersPanelShowsEachMember() throws Exception {
		newGame();
		askJerry(true);
		options();
		tapMenu(484, 228);
		PanelPersonajes panel = field("panelPersonajes");
		assertEquals(0, panel.personajeSelected);
		assertEquals("caja tom.png", panel.careto.fileName);
		// The arrows go round the party: forward, forward, back.
		tapPanel(543, 330);
		assertEquals(1, panel.personajeSelected);
		assertEquals("caja jerry.png", panel.careto.fileName);
		tapPanel(543, 330);
		assertEquals(0, panel.personajeSelected);
		tapPanel(477, 330);
		assertEquals(1, panel.personajeSelected);
	}

	@Test
	public void levelUpPointsAreSpentOnTheChosenStats() throws Exception {
		newGame();
		GameCharacter tom = gc.getCurrentCharacter();
		// As a level-up gives them.
		tom.pendingPoints += 2;
		d.frames(1);
		assertTrue(this.<Boolean>field("pintarExclamation"));
		options();
		tapMenu(484, 228);
		tapPanel(506, 166);
		tapPanel(506, 86);
		assertEquals(0, tom.pendingPoints);
		assertEquals(110, (int) tom.getMaxHealth());
		assertEquals(110, (int) tom.health);
		assertEquals(5, (int) tom.accuracyUpgrade);
		// No points left: the movement button is gone.
		tapPanel(506, 126);
		assertEquals(0, (int) tom.maxMovementUpgrade);
		options();
		options();
		assertFalse(this.<Boolean>field("pintarExclamation"));
	}

	@Test
	public void inventoryItemsAreArrangedAndEachMemberBrowsed() throws Exception {
		newGame();
		askJerry(true);
		InventoryItem wood = pickWood();
		inventory();
		drag(0, 0, 3, 2);
		assertEquals(3, wood.posX);
		assertEquals(2, wood.posY);
		PanelInventario panel = field("panelInventario");
		tapCell(3, 2);
		assertSame(wood, panel.selectedItem);
		// Jerry's inventory: the selection is dropped and his grid is empty.
		tapPanel(543, 330);
		assertEquals(1, panel.personajeSelected);
		assertNull(panel.selectedItem);
		tapCell(3, 2);
		assertNull(panel.selectedItem);
	}

	@Test
	public void itemsAreUsedAndWeaponsEquipped() throws Exception {
		newGame();
		// Turned down, Jerry gives Tom a medikit; the wood makes a bat at the bench.
		askJerry(false);
		GameCharacter tom = gc.getCurrentCharacter();
		pickWood();
		walk(13, 2);
		walk(9, 2);
		face(0, -1);
		action();
		tapPanel(487, 358);
		options();
		action();
		assertEquals(2, tom.items.size());
		inventory();
		// The medikit is at (0,0), the bat at (1,0): it cannot be laid on the medikit.
		drag(1, 0, 0, 0);
		InventoryItem held = tom.items.get(1);
		assertEquals(1, held.posX);
		tapCell(1, 0);
		tapPanel(130, 201);
		Weapon bat = tom.getSelectedWeapon();
		assertEquals("item_bat", bat.resource);
		// The medikit is used up.
		tapCell(0, 0);
		tapPanel(130, 201);
		assertEquals(1, tom.items.size());
		// Nothing selected: Disarm.
		tapPanel(186, 201);
		assertNull(tom.getSelectedWeapon());
	}

	@Test
	public void droppedItemsLieOnTheFloor() throws Exception {
		newGame();
		GameCharacter tom = gc.getCurrentCharacter();
		pickWood();
		inventory();
		tapCell(0, 0);
		tapPanel(452, 201);
		assertEquals(0, tom.items.size());
		assertEquals(1, itemsAtFeet("item_wood"));
		options();
		options();
		action();
		assertEquals(1, tom.items.size());
	}

	@Test
	public void itemsAreGivenToAnAlly() throws Exception {
		newGame();
		askJerry(true);
		InventoryItem wood = pickWood();
		inventory();
		tapCell(0, 0);
		tapPanel(291, 201);
		tapPanel(316, 255);
		assertEquals(0, gc.getPlayableCharacters().get(0).items.size());
		assertSame(wood, gc.getPlayableCharacters().get(1).items.get(0));
	}

	@Test
	public void containerStoresAndGivesBackItems() throws Exception {
		newGame();
		GameCharacter tom = gc.getCurrentCharacter();
		InventoryItem wood = pickWood();
		walk(14, 1);
		face(1, 0);
		action();
		assertEquals(20, gc.getStatus());
		// Player grid from (74,232), container grid from (74,33); PUT/GET at (74,186).
		tapPanel(99, 255);
		tapPanel(130, 206);
		assertEquals(0, tom.items.size());
		assertSame(wood, gc.getLookingAtContainer().items.get(0));
		// Closed and opened again, the container still holds it.
		options();
		action();
		assertSame(wood, gc.getLookingAtContainer().items.get(0));
		tapPanel(99, 56);
		tapPanel(130, 206);
		assertEquals(0, gc.getLookingAtContainer().items.size());
		assertEquals(1, tom.items.size());
		options();
		assertEquals(1, gc.getStatus());
	}

	@Test
	public void craftingTurnsWoodIntoABat() throws Exception {
		newGame();
		GameCharacter tom = gc.getCurrentCharacter();
		pickWood();
		walk(13, 2);
		walk(9, 2);
		face(0, -1);
		action();
		assertEquals(21, gc.getStatus());
		tapPanel(487, 358);
		assertEquals(0, tom.items.size());
		assertEquals(1, itemsAtFeet("item_bat"));
		// No wood left: no button, no second bat.
		tapPanel(487, 358);
		assertEquals(1, itemsAtFeet("item_bat"));
		options();
		assertEquals(1, gc.getStatus());
	}

	/** A touch as the game hands it to its components: type 0 down, 1 up, 2 dragged. */
	static Input.TouchEvent touch(int type, int x, int y) {
		Input.TouchEvent ev = new Input.TouchEvent();
		ev.type = type;
		ev.x = x;
		ev.y = y;
		return ev;
	}

	/** A button of the given size whose listener writes its presses and releases into log. */
	static ButtonGL button(int width, int height, final StringBuilder log) {
		ButtonGL button = new ButtonGL();
		button.setWidth(width);
		button.setHeight(height);
		button.addListener(new ComponentListener() {
			@Override
			public void pressed(int x, int y) {
				log.append("pressed " + x + "," + y + ";");
			}

			@Override
			public void released() {
				log.append("released;");
			}

			@Override
			public void moved(int x, int y) {
			}
		});
		return button;
	}

	@Test
	public void aGlMenuSlidesOpenOnAPressAndShutOnAPressBesideItsButtons() {
		MenuGL menu = new MenuGL();
		menu.setWidth(200);
		menu.addButton(button(190, 40, new StringBuilder()));
		// 75 tall, 25 of it on screen.
		assertEquals(-50, menu.getY());
		menu.motion(100, 10, touch(0, 100, 10));
		for (int i = 0; i < 10; i++)
			menu.pinta(null);
		assertEquals(0, menu.getY());
		menu.motion(100, 60, touch(0, 100, 60));
		for (int i = 0; i < 10; i++)
			menu.pinta(null);
		assertEquals(-45, menu.getY());
	}

	@Test
	public void aButtonLetGoOffItIsNotReleasedAgainByALaterLiftOverIt() {
		StringBuilder log = new StringBuilder();
		ButtonGL button = button(100, 100, log);
		button.motion(50, 50, touch(0, 50, 50));
		button.motion(150, 50, touch(2, 150, 50));
		button.motion(150, 50, touch(1, 150, 50));
		assertEquals("pressed 50,50;released;", log.toString());
		// The same finger, down elsewhere, is lifted over the button.
		button.motion(50, 50, touch(1, 50, 50));
		assertEquals("pressed 50,50;released;", log.toString());
	}

	@Test
	public void aTabPanelAwayFromTheOriginHandsContentPressesToTheTabThere() {
		TabPanelGL panel = new TabPanelGL(null, new TextFontGL(null, null, 20, 0, false));
		panel.setX(100);
		panel.setY(50);
		panel.setWidth(400);
		panel.setHeight(300);
		Container tab = new Container();
		tab.setX(20);
		tab.setY(60);
		StringBuilder log = new StringBuilder();
		ButtonGL button = button(80, 50, log);
		button.setX(10);
		button.setY(40);
		tab.addComponente(button);
		panel.addTab("Items", tab);
		// The button spans 130..210 across and 150..200 up.
		assertTrue(panel.motion(150, 170, touch(0, 150, 170)));
		assertEquals("pressed 20,20;", log.toString());
	}
}
