/*
 * Shows a shop panel with eight item icons in two columns, a buy button beside each one and a
 * translated title, and turns taps on those buttons into in-app purchase requests. setVisible
 * controls the lifecycle. Showing the panel refreshes the language strings, loads the item
 * textures and loads the background if it is missing. Hiding it recycles the background and clears
 * the field. pinta draws only while the panel is visible and the background exists, and click
 * tests taps against the same layout numbers that pinta uses. Both methods dereference the item
 * textures and buttonImage, so setButtonImage and setVisible(true) must run before either is used.
 */
package es.meltelin.zombiadventum.components;

import com.android.util.BillingUtils;

import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

/**
 * Drawing and hit testing use fixed pixel offsets measured from the panel origin: columns at x 70
 * and 300, rows at y 270, 200, 130 and 60.
 */
public class PanelComprar extends Component {
		
	/**
	 * Holds the file name only; it is read in setVisible when the panel is shown and no background
	 * is loaded.
	 */
	private String backgroundTexture;
	/**
	 * Null while the panel is hidden or when loading failed; pinta draws nothing at all while it
	 * is null.
	 */
	private TextureData backgroundImage;	
	/**
	 * Supplied from outside; its width and height set the button size, the label placement and the
	 * click areas.
	 */
	private TextureData buttonImage;
	public TextFontGL font;
	GameController controller;
	
	/**
	 * BUY and TITULO are static, so setIdioma on any instance changes the labels every instance
	 * draws.
	 */
	private static String BUY = "Comprar";
	private static String TITULO = "Comprar artículos";

	/**
	 * Filled by loadItems each time the panel is shown; green_plant's width also sets the x
	 * position of every button in both columns.
	 */
	TextureData green_plant;	
	TextureData red_plant;
	TextureData chemical;	
	TextureData wood;	
	TextureData metal;
	TextureData ammo;
	TextureData medikit;
	TextureData grenade;
	
	
	/**
	 * Sets the language strings at once so the labels are correct even before the first setVisible
	 * call.
	 */
	public PanelComprar(TextFontGL font ,GameController controller){
		this.font = font;
		this.controller = controller;
		setIdioma();
	}
	
	public void setIdioma(){
		// The literal is the receiver of equals, so a null language does not throw and falls
		// through to English like any value other than "es".
		if("es".equals(GameConfiguration.language)){
			BUY = "Comprar";
			TITULO = "Comprar artículos";
		}else{
			BUY = "Buy";
			TITULO = "Buy items";
		}
		
	}
	
	@Override
	public void pinta(Object c) {
		// A hidden panel draws nothing, not even the title.
		if(!isVisible()) return;
		// The caller must pass a ComponentDrawingSettingsGL; any other object makes the cast throw
		// ClassCastException.
		ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL)c;
		if(backgroundImage!=null){
			// The camera position minus half the frustum gives the bottom-left corner of the view,
			// so the panel stays fixed on screen. For example, a camera at (1000, 240) with an
			// 800x480 frustum gives an origin of (600, 0), and the panel is drawn at x 600 +
			// getX() + getOffsetX().
			Utils.drawTexture(aux.batcher, backgroundImage.texture, backgroundImage.textureRegion,
					getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(), 
					null, width,height);
			
			// Each icon is drawn at its own texture size; the medikit alone sits at x 50 instead
			// of 70.
			Utils.drawTexture(aux.batcher, green_plant.texture, green_plant.textureRegion,
					getX()+70+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+270+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, green_plant.textureRegion.width, green_plant.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, red_plant.texture, red_plant.textureRegion,
					getX()+300+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+270+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, red_plant.textureRegion.width, red_plant.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, chemical.texture, chemical.textureRegion,
					getX()+70+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+200+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, chemical.textureRegion.width, chemical.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, wood.texture, wood.textureRegion,
					getX()+300+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+200+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, wood.textureRegion.width, wood.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, metal.texture, metal.textureRegion,
					getX()+70+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+130+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, metal.textureRegion.width, metal.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, ammo.texture, ammo.textureRegion,
					getX()+300+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+130+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, ammo.textureRegion.width, ammo.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, medikit.texture, medikit.textureRegion,
					getX()+50+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+60+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, medikit.textureRegion.width, medikit.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, grenade.texture, grenade.textureRegion,
					getX()+300+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+60+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, grenade.textureRegion.width, grenade.textureRegion.height);
					
			
			// Each button starts 5 px to the right of green_plant's width, added to the column x.
			// With a 48 px icon, the buttons start at 123 and 353 in every row.
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+70+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+270+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+300+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+270+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+70+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+200+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+300+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+200+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+70+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+130+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+300+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+130+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+70+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+60+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
					green_plant.textureRegion.width+300+5+getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(),
					getY()+60+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),
					null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
			
			// Centres the label on its button: button start, plus half the button width, minus
			// half the text width. With a 48 px icon, a 100 px button and a 40 px label, x = 48 +
			// 70 + 5 + 50 - 20 = 153. The y value lifts the text by a quarter of the button
			// height.
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 70 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+270
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 300 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+270
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 70 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+200
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 300 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+200
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 70 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+130
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 300 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+130
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 70 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+60
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			font.drawText(aux.batcher, BUY,
					(int)green_plant.textureRegion.width + 300 + 5 + (int)(buttonImage.textureRegion.width/2)
					- font.getTextSize(BUY)/2
					+ (int) (getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4+60
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			// The title is centred on the whole panel width and placed 330 px plus a quarter of
			// the button height above the panel origin.
			font.drawText(aux.batcher, TITULO,
					getWidth()/2-font.getTextSize(TITULO)/2+ (int) (getX()+
					(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
					(int)buttonImage.textureRegion.height/4 + 330
					+ (int)  (getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
			
			
			
		}
	}
	
	

	/**
	 * Only the background is handed back to TextureContainer here; the item textures and
	 * buttonImage are not touched.
	 */
	@Override
	public void recycle() {
		if(backgroundImage!=null)
			TextureContainer.recycleTexture(backgroundImage.id);
	}
	
	public void setBackgroundTexture(String filename){
		this.backgroundTexture = filename;
	}
	
	public void setButtonImage(TextureData buttonImage){
		this.buttonImage = buttonImage;
	}

	public TextureData getButtonImage(){
		return buttonImage;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setIdioma();
		if(visible){
			// The items are reloaded on every show, not only the first one.
			loadItems();
			// The background is loaded only when it is missing. If loading fails, the error is
			// logged and the field stays null, so pinta shows nothing until a later show succeeds.
			if(backgroundImage==null){
				try{
					int id = TextureContainer.addSingleTexture(backgroundTexture);
					backgroundImage = TextureContainer.getTexture(id);
					// endLoading is called after the texture is added and fetched, in the same
					// order loadItems uses.
					TextureContainer.endLoading();
				}catch(Exception e){
					Log.e("PanelSettings", "Error al cargar fondo");
				}
			}
		}else{
			// Nulling the field after recycling makes the next show load the background again
			// instead of reusing a recycled id.
			if(backgroundImage!=null){
				TextureContainer.recycleTexture(backgroundImage.id);
				backgroundImage = null;
			}
		}
	}

	/**
	 * Each texture is added, and the id it returns is used to fetch the TextureData. If any step
	 * throws, the remaining items are skipped and their fields keep their old values, which are
	 * null on the first show, and the exception is logged.
	 */
	private void loadItems() {
		try{
			int id = TextureContainer.addTexture("item_green_plant.png");
			green_plant = TextureContainer.getTexture(id);
			
			red_plant = TextureContainer.getTexture(TextureContainer.addTexture("item_red_plant.png"));
			
			chemical = TextureContainer.getTexture(TextureContainer.addTexture("item_chemical.png"));
			
			wood = TextureContainer.getTexture(TextureContainer.addTexture("item_wood.png"));
			
			metal = TextureContainer.getTexture(TextureContainer.addTexture("item_metal.png"));
			
			ammo = TextureContainer.getTexture(TextureContainer.addTexture("item_ammo.png"));
			
			medikit = TextureContainer.getTexture(TextureContainer.addTexture("item_medikit3.png"));
			
			grenade = TextureContainer.getTexture(TextureContainer.addTexture("item_grenade.png"));
			
			
			TextureContainer.endLoading();
		}catch(Exception ex){
			Log.e("Comprar", "Error al cargar items.", ex);
		}
	}


	/**
	 * The tap is compared only against the fixed layout offsets; getX, getOffsetX and the camera
	 * are not added. The caller must therefore pass coordinates already relative to the panel
	 * origin. The ranges are open on every edge, so a tap exactly on a border matches nothing.
	 */
	public void click(int x, int y) {
		// The hit area reaches 1.5 times the button width to the right of the button start. With a
		// 48 px icon and a 100 px button, the first column accepts x from 123 up to 273 and y from
		// 270 up to 270 plus the button height.
		if( (x > green_plant.textureRegion.width+70+5 ) && (x < green_plant.textureRegion.width+70+5 + buttonImage.textureRegion.width * 1.5f) &&
	 		(y > 270 ) && (y < 270f+buttonImage.textureRegion.height) ){
			try{
				// Any exception from the purchase call is logged and swallowed, so the tap handler
				// does not throw because of billing.
				BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.greenplant");
			}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
		}	
		
		// The second column uses the same rule shifted to x 300, again measured from green_plant's
		// width. Each of the eight tests runs on its own, with no else between them.
		if( (x > green_plant.textureRegion.width+300+5 ) && (x < green_plant.textureRegion.width+300+5 + buttonImage.textureRegion.width * 1.5f) &&
		 		(y > 270 ) && (y < 270f+buttonImage.textureRegion.height) ){
				try{
					BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.redplant");
				}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
			}	
		
		if( (x > green_plant.textureRegion.width+70+5 ) && (x < green_plant.textureRegion.width+70+5 + buttonImage.textureRegion.width * 1.5f) &&
		 		(y > 200 ) && (y < 200f+buttonImage.textureRegion.height) ){
				try{
					BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.chemical");
				}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
			}			
		
		if( (x > green_plant.textureRegion.width+300+5 ) && (x < green_plant.textureRegion.width+300+5 + buttonImage.textureRegion.width * 1.5f) &&
		 		(y > 200 ) && (y < 200f+buttonImage.textureRegion.height) ){
				try{
					BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.wood");
				}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
			}
		
		if( (x > green_plant.textureRegion.width+70+5 ) && (x < green_plant.textureRegion.width+70+5 + buttonImage.textureRegion.width * 1.5f) &&
		 		(y > 130 ) && (y < 130f+buttonImage.textureRegion.height) ){
				try{
					BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.metal");
				}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
			}			
		
		if( (x > green_plant.textureRegion.width+300+5 ) && (x < green_plant.textureRegion.width+300+5 + buttonImage.textureRegion.width * 1.5f) &&
		 		(y > 130 ) && (y < 130f+buttonImage.textureRegion.height) ){
				try{
					BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.ammo");
				}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
			}		
		
		// The medikit's hit area starts from the 70 column like the other rows, even though its
		// icon is drawn at x 50.
		if( (x > green_plant.textureRegion.width+70+5 ) && (x < green_plant.textureRegion.width+70+5 + buttonImage.textureRegion.width * 1.5f) &&
		 		(y > 60 ) && (y < 60f+buttonImage.textureRegion.height) ){
				try{
					BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.medikit");
				}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
			}			
		
		if( (x > green_plant.textureRegion.width+300+5 ) && (x < green_plant.textureRegion.width+300+5 + buttonImage.textureRegion.width * 1.5f) &&
		 		(y > 60 ) && (y < 60f+buttonImage.textureRegion.height) ){
				try{
					BillingUtils.launchPurchase("es.meltelin.zombiadventum.buy.grenade");
				}catch(Exception ex){Log.e("MainMenu","Error comprando",ex);}
			}	
		
	}

}
