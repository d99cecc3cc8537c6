/*
 * Shows a missions panel for the controller's selected mission: a title, an "n/total" counter, and
 * the mission's hint lines followed by its text lines. setIdioma switches the title between
 * Spanish and English on construction and on each visibility change, and the background texture is
 * loaded when the panel is shown and recycled when it is hidden. The panel only reads
 * controller.misiones and controller.selectedMission and never changes the selection itself.
 */
package es.meltelin.zombiadventum.components;

import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

public class PanelMisiones extends Component {

	/**
	 * Static, so every instance shares it, and setIdioma rewrites it for all of them.
	 */
	private static String TEXTO_MISIONES = "Misiones";
	private TextureData backgroundImage;
	private String backgroundTexture;
	public TextFontGL font;
	GameController controller;

	public PanelMisiones(TextFontGL font, GameController controller) {
		this.font = font;
		this.controller = controller;
		setIdioma();
	}

	public void setIdioma() {
		if ("es".equals(GameConfiguration.language)) {
			TEXTO_MISIONES = "Misiones";
		} else {
			TEXTO_MISIONES = "Missions";
		}
	}

	public void setBackgroundTexture(String texture) {
		this.backgroundTexture = texture;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setIdioma();
		if (visible) {
			if (backgroundImage == null) {
				try {
					int id = TextureContainer
							.addSingleTexture(backgroundTexture);
					backgroundImage = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("PanelInventario", "Error al cargar fondo");
				}
			}
		} else {
			if (backgroundImage != null) {
				TextureContainer.recycleTexture(backgroundImage.id);
				backgroundImage = null;
			}
		}
	}

	@Override
	public void pinta(Object o) {
		if (isVisible()) {
			ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL) o;
			// Nothing, not even the title, is drawn until the background has loaded.
			if (backgroundImage != null) {
				Utils.drawTexture(aux.batcher, backgroundImage.texture,
						backgroundImage.textureRegion,
						getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX(),
						getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY(), null, width,
						height);
				font.drawText(aux.batcher, TEXTO_MISIONES, (int) (getX()
						+ (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()) + 65, (int) (getY()
						+ (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY()) + 302);

				if (controller.misiones.size() > 0) {
					// The counter is 1-based: selectedMission 0 of 4 missions reads "1/4".
					font.drawText(
							aux.batcher,
							(controller.selectedMission + 1) + "/"
									+ controller.misiones.size(),
							(int) (getX()
							+ (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()) + 500, (int) (getY()
							+ (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY()) + 302);

					// When selectedMission is at or past the end of the list, only the title and
					// counter appear.
					if (controller.selectedMission < controller.misiones
							.size()) {
						Mission mission = controller.misiones
								.get(controller.selectedMission);
						for (int i = 0; i < mission.hint.length; i++) {
							font.drawText(
									aux.batcher,
									mission.hint[i],
									(int) (getX()
											+ (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()) + 50,
									220 - (font.size + 5) * i
											+ (int) (getY()
											+ (aux.camera.position.y - aux.camera.frustumHeight / 2f)
											+ getOffsetY()));
						}
						// A mission with no text array shows only its hints.
						if (mission.text != null) {
							for (int i = 0; i < mission.text.length; i++) {
								font.drawText(
										aux.batcher,
										mission.text[i],
										(int) (getX()
												+ (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()) + 50,
										160 - (font.size + 5) * i
												+ (int) (getY()
												+ (aux.camera.position.y - aux.camera.frustumHeight / 2f)
												+ getOffsetY()));
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void recycle() {
		if (backgroundImage != null)
			TextureContainer.recycleTexture(backgroundImage.id);
	}
}
