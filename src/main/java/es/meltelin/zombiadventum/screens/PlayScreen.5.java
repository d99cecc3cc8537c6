/*
 * Play screen that keeps its on-screen controls in step with the numeric status reported by a
 * GameController, and can also pick a random loading background. changeFondo releases any previous
 * background texture before loading a new one, so only one is held at a time. reloadStatus reads
 * the controller status and, for each status it handles, sets the visibility of the pad, options,
 * action, attack, dialog, message box and next controls, the compass flag and the global
 * tile-highlight flag. The controls, dialog, panelTexto and controller must be assigned before
 * reloadStatus runs.
 */
package es.meltelin.zombiadventum.screens;

import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.DialogGL;
import es.meltelin.zombiadventum.components.PanelTexto;

public class PlayScreen extends GLScreen implements BattlePicture {

	ButtonGL pad;
	ButtonGL optionsButton;
	ButtonGL next;
	/**
	 * Opacity of the fade overlay; the status 5 branch sets it to 0.75 when no options submenu is
	 * chosen.
	 */
	float fadingAlpha = 0.0f;
	boolean fadingOn = false;
	boolean fadingOut = false;
	/**
	 * action, attack, panelTexto and messageBox start null and are dereferenced in reloadStatus,
	 * so they must be assigned before it is first called.
	 */
	private ButtonGL action = null;
	private ButtonGL attack = null;
	private PanelTexto panelTexto = null;
	private ButtonGL messageBox = null;
	private boolean compassVisible = true; // mostrar o no la brujula
	DialogGL dialog = null;
	int lastFrame = 0; // Control de los fotogramas para no redibujar
						// constantemente el compass

	private int[] componenteCapturado = new int[10];

	/**
	 * Selects which menu the status 5 branch opens: 1 options, 2 missions, 3 characters, 4
	 * inventory, 5 map, 6 settings, 7 buy; 0 opens none.
	 */
	private int submenu = 0;

	public Texture fondo;
	public TextureRegion fondoRegion;

	GameController controller;

	// Elige al azar una de las imagenes de fondo de carga
	private void changeFondo() {
		// Disposing the old texture first keeps repeated calls from holding every loaded
		// background.
		if (fondo != null)
			fondo.dispose();
		// Rounding gives 0 to 5, but 0 and 5 are half as likely as the rest: random 0.05 gives
		// 0.25, which rounds to 0, and random 0.95 gives 4.75, which rounds to 5. So 0 and 5 each
		// get a 0.1 chance and 1 to 4 get 0.2 each.
		int r = (int) Math.round(Math.random() * 5);
		switch (r) {
		case 0:
			fondo = new Texture(glGame,
					"images/pantalla carga vigilantes2.png");
			// The region covers the whole texture, from (0,0) to its full width and height.
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 1:
			fondo = new Texture(glGame, "images/pantalla carga soldados.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 2:
			fondo = new Texture(glGame,
					"images/pantalla carga soldadossisi.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 3:
			fondo = new Texture(glGame,
					"images/pantalla carga vigi verde.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 4:
			fondo = new Texture(glGame, "images/pantalla carga zombis.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 5:
			fondo = new Texture(glGame, "images/pantalla carga soldados2.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		}
	}

	// Ajusta la visibilidad de los controles segun el estado del controlador
	private void reloadStatus() {

		// These are separate ifs, not else-if, and getStatus() is called again for each test. If a
		// call inside one branch changes the status, a later branch can also run in the same pass.
		if (controller.getStatus() == 1) {
			// Highlighting of occupied tiles is a global setting written by every branch; only
			// statuses 11, 4, 8 and 17 turn it on.
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(true);
			optionsButton.setVisible(true);
			action.setVisible(true);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = true;
			// The compass angle is recomputed only when lastFrame leaves remainder 1 mod 3 (1, 4,
			// 7, ...), not on every call.
			if (lastFrame % 3 == 1)
				updateCompassAngle();
		}

		if (controller.getStatus() == 18) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 6) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			// Lines are loaded from the controller only when the dialog has none, so text already
			// shown is not replaced on later calls.
			if (dialog.getLines() == null)
				dialog.setLines(controller.textDialog);
			for (int i = 0; i < componenteCapturado.length; i++)
				componenteCapturado[i] = -1;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(true);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// Textures are reloaded on every pass while status 6 lasts, after the lines are set.
			dialog.reloadTextures();
		}
		if (controller.getStatus() == 2) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 11) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 4) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			// Status 4 is the only branch that shows pad, action, attack and next together with
			// highlighting on.
			pad.setVisible(true);
			optionsButton.setVisible(true);
			action.setVisible(true);
			dialog.setVisible(false);
			attack.setVisible(true);
			messageBox.setVisible(false);
			next.setVisible(true);
			compassVisible = false;
		}

		if (controller.getStatus() == 10) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 16) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 3) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			dialog.setVisible(false);
			attack.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 14) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 13) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 5) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			// Statuses 5, 20 and 21 leave only the options button visible.
			optionsButton.setVisible(true);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// The previous status is saved before entrarEnOpciones and written back after it, so
			// the options entry does not change what the controller records as previous.
			if (submenu == 1) {
				int prev = controller.getPrevStatus();
				entrarEnOpciones();
				controller.setPrevStatus(prev);
			} else {
				// Any other submenu value stops fading and sets a fixed 0.75 alpha.
				fadingAlpha = 0.75f;
				fadingOn = false;
				fadingOut = false;
			}
			// Submenus 2 to 7 are checked after the fade step; at most one matches, since submenu
			// holds a single value.
			if (submenu == 4)
				entrarEnMenuInventario();
			if (submenu == 2)
				entrarEnMenuMisiones();
			if (submenu == 3)
				entrarEnMenuPersonajes();
			if (submenu == 6)
				entrarEnMenuSettings();
			if (submenu == 5)
				entrarEnMenuMapa();
			if (submenu == 7)
				entrarEnMenuComprar();
		}

		if (controller.getStatus() == 20) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(true);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// Unlike the menu branches, statuses 20 and 21 reopen their panel on every pass
			// without checking a submenu value.
			showManageContainer();
		}
		
		if (controller.getStatus() == 21) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(true);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			showCrafting();
		}

		if (controller.getStatus() == 19) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// question_type 2 shows the panel text as a question; any other value shows it as
			// plain text.
			if (panelTexto.question_type == 2)
				showQuestion(panelTexto.getTexto());
			else
				showText(panelTexto.getTexto());
		}

		if (controller.getStatus() == 7) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;

			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == 9) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			// Status 9 shows action, message box and next but no attack; status 8 below adds
			// attack and highlighting.
			action.setVisible(true);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(true);
			compassVisible = false;
		}

		if (controller.getStatus() == 8) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(true);
			attack.setVisible(true);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(true);
			compassVisible = false;
		}

		if (controller.getStatus() == 17) {
			// Status 17 shows only the message box and next, with tile highlighting on.
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(true);
			compassVisible = false;
		}

	}

}
