/*
 * Shows a map panel with a world-map image and a small sprite for each playable character placed
 * on it. setVisible loads the background and the map image named by the current world when the
 * panel is shown, and recycles both when it is hidden. pinta draws the background, then the map
 * near the right edge, then projects each character's tile position onto the map and draws its
 * current animation frame there, scaled to 16 units wide.
 */
package es.meltelin.zombiadventum.components;

import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

public class PanelMapa extends Component {

	private TextureData backgroundImage;
	private String backgroundTexture;
	private TextureData buttonImage;
	private TextureData mapTexture;
	private String worldTextureString;
	public TextFontGL font;
	GameController controller;

	public PanelMapa(TextFontGL font, GameController controller) {
		this.font = font;
		this.controller = controller;
		if ("es".equals(GameConfiguration.language)) {
		} else {
		}
	}

	@Override
	public void pinta(Object c) {
		if (isVisible()) {
			ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL) c;
			if (backgroundImage != null) {
				Utils.drawTexture(aux.batcher, backgroundImage.texture,
						backgroundImage.textureRegion,
						getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX(),
						getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY(), null, width,
						height);
				if (mapTexture != null) {
					// The map is drawn at its natural size, 40 units plus 400 in from the panel's
					// right edge and 30 up from its bottom; the character markers below are placed
					// relative to width - 240 horizontally and 220 vertically.
					Utils.drawTexture(aux.batcher, mapTexture.texture,
							mapTexture.textureRegion,
							getWidth()-40 - 400 + getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX(),
							30 + getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY(), null, mapTexture.textureRegion.width,
							mapTexture.textureRegion.height);
					for (int i = 0; i < controller.getPlayableCharacters().size(); i++) {
						GameCharacter chr = controller.getPlayableCharacters().get(i);
						if (chr != null){
							 // Isometric projection: a tile at (x, y) maps to 48(x - y) across and
							 // 24(x + y) along the other axis, each level shifts it by
							 // WALL_REAL_HEIGHT, and the sign of the vertical value is then
							 // flipped.
							 float desplazamientoDerecho = (-chr.y) * 48;
							 float desplazamientoInferior = (chr.x) * 24;
			                 
			                 float posX = (chr.x) * 48 + desplazamientoDerecho;
			                 float posY = (chr.y) * 24 + desplazamientoInferior;
			                 
			                 posY -= (chr.getLevel() * GameConfiguration.WALL_REAL_HEIGHT);
			                 posY = -posY;
			                 
			                 float desplazamientoDerecho2 = 0;
			                 float posX2 = controller.world.getSizeTilesX() * 48 + desplazamientoDerecho2;
			                 // The scale maps a world width of sizeTilesX * 48 onto 400 units and
			                 // is then halved; for a 50-tile world the factor is 400 / 2400 / 2 =
			                 // 1/12, so a character at (10, 4) on level 0 projects to 288 and -336
			                 // and ends up offset by 24 and -28 from the marker origin.
			                 float proporcion = 400f / posX2;
			                 posX = (proporcion/2f)*posX;
			                 posY = (proporcion/2f)*posY;
			                 
							TextureData textData = (TextureData)chr.getCurrentFrame();
							if (textData != null){
								long milis = System.currentTimeMillis();
								milis = milis % (milis/1000l);
								milis = milis-500l;
								int offsety = 0;
								if (milis < 0){
									offsety = 3;
								}
								Utils.drawTexture(aux.batcher, textData.texture,
										textData.textureRegion, getWidth()-40 - 200 + posX + getX()
												+ (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX(),
										offsety + 30-10 + 200 + posY + getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2f)
												+ getOffsetY(),
										null, 16, (16f * textData.textureRegion.height / textData.textureRegion.width));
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

	public void setBackgroundTexture(String texture) {
		this.backgroundTexture = texture;
	}
	
	public void setWorldTexture(String texture) {
		this.worldTextureString = texture;
	}

	public void setButtonImage(TextureData buttonImage) {
		this.buttonImage = buttonImage;
	}

	public TextureData getButtonImage() {
		return buttonImage;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			if (backgroundImage == null) {
				try {
					int id = TextureContainer
							.addSingleTexture(backgroundTexture);
					backgroundImage = TextureContainer.getTexture(id);
					TextureContainer.endLoading();
				} catch (Exception e) {
					Log.e("PanelMapa", "Error al cargar fondo");
				}
			}
			// The map image is the one the current world names in mapTexture; like the background,
			// it is loaded once per visible period, a failure is only logged, and it is released
			// when the panel is hidden.
			if (mapTexture == null) {
				try {
					int id = TextureContainer
							.addSingleTexture(controller.world.mapTexture);
					mapTexture = TextureContainer.getTexture(id);
					TextureContainer.endLoading();
				} catch (Exception e) {
					Log.e("PanelMapa", "Error al cargar mapa");
				}
			}
		} else {
			if (backgroundImage != null) {
				TextureContainer.recycleTexture(backgroundImage.id);
				backgroundImage = null;
			}
			if (mapTexture != null) {
				TextureContainer.recycleTexture(mapTexture.id);
				mapTexture = null;
			}			
		}

	}

	public void click(int x, int y) {
		
	}
}
