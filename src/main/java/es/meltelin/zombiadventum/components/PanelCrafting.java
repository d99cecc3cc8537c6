/*
 * Shows a crafting panel that lets the player step through recipes, see how much of each resource
 * the party holds, and craft the selected item. Each time the panel becomes visible, setVisible
 * loads the background texture and re-parses the recipe list the controller names; hiding it
 * releases the background again. pinta draws the recipe name and one line per required resource
 * with the party's total, and draws a create button only when every requirement is met. click
 * moves the selection with wrap-around, or, when the button area is hit and resources suffice,
 * createItem drops the new item on the current character's tile and consumes the ingredients from
 * the party.
 */
package es.meltelin.zombiadventum.components;

import es.meltelin.rpgframework.data.CraftingData;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.LanguageProperties;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;
import es.meltelin.rpgframework.xml.CraftingParser;
import es.meltelin.rpgframework.xml.ItemParser;

import java.io.InputStream;

public class PanelCrafting extends Component {

	public static final float CELL_WIDTH = 48.2f;
	public static final float CELL_HEIGHT = 48.2f;
	/**
	 * These labels are static, so every instance shares them, and setIdioma rewrites them on
	 * construction and on each visibility change.
	 */
	private static String TEXTO_CREAR = "Crear";
	private static String TEXTO_INGREDIENTES = "Recursos:";
	private static String TEXTO_TIENES = "Tienes";
	private static String MENSAJE_ITEM_CREADO = "Item creado";

	private TextureData backgroundImage;
	private String backgroundTexture;
	private TextureData buttonImage;

	public int personajeSelected = 0;
	private CraftingData[] craftingData;
	/**
	 * Index into craftingData; setVisible resets it to 0 after reloading the list, and pinta
	 * clamps it to the last recipe if the list has shrunk.
	 */
	private int craftingItemSelected = 0;
	public TextFontGL font;
	GameController controller;

	public PanelCrafting(TextFontGL font, GameController controller) {
		this.font = font;
		this.controller = controller;
		setIdioma();
	}

	public void setIdioma() {
		if ("es".equals(GameConfiguration.language)) {
			TEXTO_CREAR = "Crear";
			TEXTO_INGREDIENTES = "Recursos:";
			TEXTO_TIENES = "Tienes";
			MENSAJE_ITEM_CREADO = "Item creado";
		} else {
			TEXTO_CREAR = "Craft";
			TEXTO_INGREDIENTES = "Resources:";
			TEXTO_TIENES = "You have";
			MENSAJE_ITEM_CREADO = "Crafted";
		}
	}

	@Override
	public void pinta(Object c) {
		if (isVisible()) {
			ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL) c;
			if (backgroundImage != null) {
				// Adding the camera position minus half the frustum moves panel-local coordinates
				// to the lower-left corner of the visible area, so the panel stays fixed on screen
				// while the camera moves; every draw below uses the same offset.
				Utils.drawTexture(aux.batcher, backgroundImage.texture,
						backgroundImage.textureRegion,
						getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX(),
						getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY(), null, width,
						height);
				font.drawText(aux.batcher, TEXTO_INGREDIENTES, (int) (getX() + 73 + (int) (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()),
						(int) (getY() + 263 + (int) (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY()));
				if (craftingData != null && craftingData.length > 0) {
					if (craftingItemSelected >= craftingData.length)
						craftingItemSelected = craftingData.length - 1;
					if (craftingItemSelected < craftingData.length) {
						font.drawText(
								aux.batcher,LanguageProperties.getValue(craftingData[craftingItemSelected].name),
								(int) (getX() + 208 + (int) (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()),
								(int) (getY() + 338 + (int) (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY()));
						// Resource lines start 213 units above the panel origin and step down by
						// font.size + 5 each; with a font size of 20 the first three lines sit at
						// 213, 188 and 163.
						for (int i = 0; i < craftingData[craftingItemSelected].resources.length; i++) {
							String texto = craftingData[craftingItemSelected].resourceAmount[i] + " " + 
									LanguageProperties.getValue(craftingData[craftingItemSelected].resources[i]);
							texto = texto + ", " + TEXTO_TIENES + " " + getInventoryItemAmount(craftingData[craftingItemSelected].resources[i]);
							font.drawText(
									aux.batcher,
									texto,
									(int) (getX() + 83 + (int) (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()),
									(int) (213 - (font.size + 5) * i
											+ getY()
											+ (int) (aux.camera.position.y - aux.camera.frustumHeight / 2f)
											+ getOffsetY()));
						}
						// The button is drawn at the same 431, 338 offset that click tests, with
						// the button texture region's width and height as its size.
						if (this.playerHasEnoughResources()){
							Utils.drawTexture(aux.batcher, buttonImage.texture,
									buttonImage.textureRegion,
									getX() + 431 + (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX(),
									getY() + 338 + (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY(), null, buttonImage.textureRegion.width,
									buttonImage.textureRegion.height);
							// Centres the label on the button: half the button width plus 431,
							// minus half the text width.
							font.drawText(aux.batcher, TEXTO_CREAR, (int) ((int)(buttonImage.textureRegion.width / 2f) + 431 - font.getTextSize(TEXTO_CREAR)/2 + getX() + (int) (aux.camera.position.x - aux.camera.frustumWidth / 2f) + getOffsetX()),
									(int) (font.size / 4 + 338 + getY() + (int) (aux.camera.position.y - aux.camera.frustumHeight / 2f) + getOffsetY()));
						}
						
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the party total reaches the required amount for every resource; a
	 * recipe with no resources is always craftable.
	 */
	private boolean playerHasEnoughResources(){
		boolean ret = true;
		for (int i = 0; i < craftingData[craftingItemSelected].resources.length; i++) {
			int playerItems = getInventoryItemAmount(craftingData[craftingItemSelected].resources[i]);
			if (playerItems < craftingData[craftingItemSelected].resourceAmount[i])
				ret = false;
		}
		return ret;
	}
	/**
	 * Adds up item.amount of every carried item whose resource matches, across all playable
	 * characters not flagged as enemies; returns 0 when nobody holds it.
	 */
	private int getInventoryItemAmount(String resource){
		int ret = 0;
		for (int i = 0; i < controller.getPlayableCharacters()
				.size(); i++) {
			GameCharacter chr = controller.getPlayableCharacters()
					.get(i);
			if (!chr.enemy){
				for (int j = 0; j < chr.items.size(); j++) {
					if (chr.items.get(j).item.resource.equals(resource))
						ret += chr.items.get(j).item.amount;
				}
			}
		}		
		return ret;
	}

	@Override
	public void recycle() {
		if (backgroundImage != null)
			TextureContainer.recycleTexture(backgroundImage.id);
	}

	public void setBackgroundTexture(String texture) {
		this.backgroundTexture = texture;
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
		setIdioma();
		if (visible) {
			// The background is loaded once per visible period; a load failure is only logged and
			// leaves it null, and pinta then draws nothing at all.
			if (backgroundImage == null) {
				try {
					int id = TextureContainer
							.addSingleTexture(backgroundTexture);
					backgroundImage = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("PanelInventario", "Error al cargar fondo");
				}
			}
			// The list is re-read from the data assets on every show; if reading or parsing
			// throws, the previous craftingData is kept but the selection is still reset to 0.
			if (controller.getCraftingList() != null){
				String list = controller.getCraftingList();
				try {
					InputStream fis = GameConfiguration.game
	                        .getFileIO().readAsset("data/"+list);
					craftingData = CraftingParser.parse(fis);
	                fis.close();	
				} catch (Exception e) {
					Log.e("Crafting", "Error al cargar lista de items.", e);
				}
				craftingItemSelected = 0;
			}
		} else {
			if (backgroundImage != null) {
				TextureContainer.recycleTexture(backgroundImage.id);
				backgroundImage = null;
			}
		}

	}

	/**
	 * x and y are compared against the same panel offsets used when drawing: the two arrows span
	 * 75 to 118 and 138 to 181 horizontally, both between 328 and 370 vertically.
	 */
	public void click(int x, int y) {
		if (x > 75 && x < 118 && y > 328 && y < 370) {
			craftingItemSelected--;
			// Wraps around: with three recipes, stepping back from index 0 selects 2, and stepping
			// forward from 2 selects 0.
			if (craftingItemSelected < 0) {
				craftingItemSelected = craftingData.length - 1;
			}
		}
		if (x > 138 && x < 181 && y > 328 && y < 370) {
			craftingItemSelected++;
			if (craftingItemSelected >= craftingData.length) {
				craftingItemSelected = 0;
			}
		}
		if (x > 431 && x < 431f + buttonImage.textureRegion.width && y > 338 && y < 338f + buttonImage.textureRegion.height) {
			// The hit area is active even when the button is not drawn, so the resource check is
			// repeated here before crafting.
			if (this.playerHasEnoughResources())
				this.createItem();
		}		
	}

	private void createItem() {
		Log.i("Crafting", "Creando item");
		try {
			InputStream fis = GameConfiguration.game
	                .getFileIO().readAsset("data/"+craftingData[craftingItemSelected].generate);
	        Item item = ItemParser.parse(fis);
	        // A recipe amount of 0 is treated as 1, so a successful craft yields at least one
	        // item.
	        item.amount = craftingData[craftingItemSelected].amount;
			if (item.amount == 0)
				item.amount = 1;
			Log.i("Crafting", "Item creado");
			fis.close();
			GameItem gameItem = new GameItem();
            // The item takes the current character's tile, level and rounded position, and is
            // registered both in the world and in that tile's object list.
            gameItem.currentTile = controller.getCurrentCharacter().getCurrentTile();
            gameItem.item = item;
            gameItem.level = controller.getCurrentCharacter().getLevel();
            gameItem.x = Math.round(controller.getCurrentCharacter().x);
            gameItem.y = Math.round(controller.getCurrentCharacter().y);
            controller.world.addItem(gameItem);
            controller.getCurrentCharacter().getCurrentTile().objects.add(gameItem);
	        // Ingredients are taken after the item is placed, one unit per removeOneItemFromParty
	        // call; a recipe needing 3 of one resource and 2 of another makes five calls.
	        for (int i = 0; i < craftingData[craftingItemSelected].resources.length; i++) {
	        	for (int j = 0; j < craftingData[craftingItemSelected].resourceAmount[i]; j++) {
	        		controller.removeOneItemFromParty(craftingData[craftingItemSelected].resources[i]);
	        	} 				
			}	
	        controller.addNotification(MENSAJE_ITEM_CREADO, 1.3f);
		} catch (Exception ex) {
			Log.e("Crafting", "Error al crear objeto.",ex);
		}
	}
}
