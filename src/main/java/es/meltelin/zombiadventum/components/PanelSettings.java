/*
 * Draws an in-game settings panel with five rows (unlock purchase, hide enemies, language, music,
 * sound) and turns taps on those rows into changes to global GameConfiguration flags or into a
 * purchase request. Labels live in static strings that setIdioma rewrites for Spanish or English,
 * so every instance shares them and they follow GameConfiguration.language. setVisible(true)
 * refreshes the unlock state and lazily loads the background texture named by
 * setBackgroundTexture, and setVisible(false) releases it. pinta draws nothing until that texture
 * has loaded, and both pinta and click need setButtonImage to have been called first, because
 * every row takes its size and layout from that one texture.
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

public class PanelSettings extends Component{

	/**
	 * Label texts are static and non-final: setIdioma overwrites them, so a language change made
	 * through one panel shows in every PanelSettings.
	 */
	private static String UNLOCK_GAME = "Unlock Game";
	private static String UNLOCK_GAME_BUTTON = "Buy";
	private static String UNLOCKED_GAME = "Unlocked Game!!";
	private static String HIDE_ENEMIES = "Hide Enemies";
	private static String MUSIC = "Music";
	private static String SOUND = "Sound";
	
	private static String YES = "Yes";
	private static String NO = "No";
	private static String LANGUAGE = "Language";
	
	/**
	 * Copied from the game's unlock check on each setVisible(true); when true, pinta shows the
	 * unlocked message instead of the buy button.
	 */
	boolean unlockedGame = false;

	public TextFontGL font;
	/**
	 * Used by click to leave the current game status after a purchase request returns.
	 */
	GameController controller;
	
    /**
     * Loaded in setVisible(true) from backgroundTexture and freed on hide; while it is null, pinta
     * draws nothing at all.
     */
    private TextureData backgroundImage;
    /**
     * Shared texture for every row's button; its region width times 1.5 and its height define both
     * the drawn buttons and the click hit areas.
     */
    private TextureData buttonImage;	
    /**
     * Texture name only; nothing is loaded until the panel is shown.
     */
    private String backgroundTexture;

    /**
     * Labels are set here so they match the current language even before the first setVisible
     * call.
     */
    public PanelSettings(TextFontGL font, GameController controller) {
    	this.font = font;
    	this.controller = controller;
    	
    	setIdioma();
    	
    }
    /**
     * Picks Spanish labels only when language is exactly "es"; any other value, including null,
     * gives English. It is called from the constructor, from every setVisible and after a language
     * toggle in click, so the labels are refreshed at each of those points.
     */
    public void setIdioma() {
    	if ("es".equals(GameConfiguration.language)) {
        	UNLOCK_GAME = "Comprar Juego";
        	UNLOCK_GAME_BUTTON = "Comprar";
        	HIDE_ENEMIES="Ocultar enemigos";
        	UNLOCKED_GAME = "Juego desbloqueado!!";
        	YES = "Si";
        	NO = "No";
        	LANGUAGE = "Idioma";
        	MUSIC = "M\u00fasica";
        	SOUND = "Sonido";
    	} else {
	    	UNLOCK_GAME = "Unlock Game";
	    	UNLOCK_GAME_BUTTON = "Buy";
	    	HIDE_ENEMIES = "Hide Enemies";
	    	UNLOCKED_GAME = "Unlocked Game!!";
	    	YES = "Yes";
	    	NO = "No";
	    	LANGUAGE = "Language";
	    	MUSIC = "Music";
	    	SOUND = "Sound";
    	}	
    }
    /**
     * Positions are computed as the camera's bottom-left corner (position minus half the frustum)
     * plus getX/getY and the offset, so the panel stays fixed on screen as the camera moves. Rows
     * sit 40 units apart at y offsets 210, 170, 130, 90 and 50 from the panel bottom. Each row
     * draws a button 70 units in, its current value centred on the button, and its label 30 units
     * past the button's right edge.
     */
    public void pinta(Object c) {
        if (isVisible()) {
            ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL)c;
            
            // A failed background load leaves this null, which hides the whole panel, buttons
            // included.
            if (backgroundImage != null) {

                 Utils.drawTexture(
                     aux.batcher,
                     backgroundImage.texture,
                     backgroundImage.textureRegion,
                     getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX(),
                     getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY(),
                     null,
                     this.width,
                     this.height
                 );
                 
                 // Unlock game
                 if (this.unlockedGame) {
                     // Once unlocked, the row shows only the message at the button's left edge and
                     // draws no button; text y is a quarter of the button height above the row
                     // base, the same baseline every row uses.
                     font.drawText(
                    	aux.batcher,
                    	UNLOCKED_GAME,
                 		(int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()) + 70 ,
        		        (int)buttonImage.textureRegion.height/ 4 + 210 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
              		);
            	 
                 } else {
                
                	// Boton
                	Utils.drawTexture(
	                     aux.batcher,
	                     buttonImage.texture,
	                     buttonImage.textureRegion,
	                     (getX()+70) + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX(),
	                     (getY()+210) + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY(),
	                     null,
	                     buttonImage.textureRegion.width * 1.5f,
	                     buttonImage.textureRegion.height
                	);
                	
                	// Label x example: with a 60-wide button region, 60 * 1.5 = 90, so the label
                	// starts at 90 + 70 + 30 = 190 units from the panel's left edge.
                	font.drawText(
                        	aux.batcher,
                        	UNLOCK_GAME,
                     		(int)(buttonImage.textureRegion.width * 1.5f) + 70 + 30  + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
            		        (int)buttonImage.textureRegion.height/ 4 + 210 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
            		);                	
                   // The caption is centred on the button: half the 1.5x width plus the 70 inset,
                   // minus half the text width; with a 60-wide region and a 40-wide caption that
                   // is 45 + 70 - 20 = 95.
                   font.drawText(
                      	aux.batcher,
                      	UNLOCK_GAME_BUTTON,
                   		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(UNLOCK_GAME_BUTTON)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
          		        (int)buttonImage.textureRegion.height/ 4 + 210 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
            		);      	
                   
                 }
                
                 // Hide enemies
                 Utils.drawTexture(
                     aux.batcher,
                     buttonImage.texture,
                     buttonImage.textureRegion,
                     (getX()+70) + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX(),
                     (getY()+170) + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY(),
                     null,
                     buttonImage.textureRegion.width * 1.5f,
                     buttonImage.textureRegion.height
                );
                
                font.drawText(
                    	aux.batcher,
                    	HIDE_ENEMIES,
                 		(int)(buttonImage.textureRegion.width * 1.5f) + 70 + 30  + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
        		        (int)buttonImage.textureRegion.height/ 4 + 170 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
        		);
                
                
                // Shows the current toggle value rather than an action, so the caption flips to
                // match the flag after each click.
                if (GameConfiguration.HIDE_ENEMIES_SIMULATION) {
                   font.drawText(
                      	aux.batcher,
                      	YES,
                   		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(YES)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
          		        (int)buttonImage.textureRegion.height/ 4 + 170 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
            		);      	                		
                } else {
                   font.drawText(
                      	aux.batcher,
                      	NO,
                   		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(NO)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
          		        (int)buttonImage.textureRegion.height/ 4 + 170 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
            		);                		
                }
                
                // Idioma
                 Utils.drawTexture(
                     aux.batcher,
                     buttonImage.texture,
                     buttonImage.textureRegion,
                     (getX()+70) + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX(),
                     (getY()+130)  + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY(),
                     null,
                     buttonImage.textureRegion.width * 1.5f,
                     buttonImage.textureRegion.height
                );
                font.drawText(
                    	aux.batcher,
                    	LANGUAGE,
                 		(int)(buttonImage.textureRegion.width * 1.5f) + 70 + 30  + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
        		        (int)buttonImage.textureRegion.height/ 4 + 130 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
        		);
               // Shows the raw language code from GameConfiguration (for example "es" or "en"),
               // not a translated name; getTextSize gets the same value so it can be centred.
               font.drawText(
                 	aux.batcher,
                 	GameConfiguration.language,
              		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(GameConfiguration.language)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
     		        (int)buttonImage.textureRegion.height/ 4 + 130 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
       		);      	                		
              
              
              // Music
                 Utils.drawTexture(
                     aux.batcher,
                     buttonImage.texture,
                     buttonImage.textureRegion,
                     (getX()+70) + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX(),
                     (getY()+90) + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY(),
                     null,
                     buttonImage.textureRegion.width * 1.5f,
                     buttonImage.textureRegion.height
                );
               font.drawText(
                  	aux.batcher,
                  	MUSIC,
               		(int)(buttonImage.textureRegion.width * 1.5f) + 70 + 30  + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
      		        (int)buttonImage.textureRegion.height/ 4 + 90 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
      		);

               // musicOn only chooses the caption here; click is what flips it.
               if (GameConfiguration.musicOn) {
                  font.drawText(
                     	aux.batcher,
                     	YES,
                  		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(YES)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
         		        (int)buttonImage.textureRegion.height/ 4 + 90 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
           		);      	                		
               } else {
                  font.drawText(
                     	aux.batcher,
                     	NO,
                  		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(NO)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
         		        (int)buttonImage.textureRegion.height/ 4 + 90 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
           		);                		
               }               

               // Sound
                 Utils.drawTexture(
                     aux.batcher,
                     buttonImage.texture,
                     buttonImage.textureRegion,
                     (getX()+70) + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX(),
                     (getY()+50) + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY(),
                     null,
                     buttonImage.textureRegion.width * 1.5f,
                     buttonImage.textureRegion.height
                );
               font.drawText(
                  	aux.batcher,
                  	SOUND,
               		(int)(buttonImage.textureRegion.width * 1.5f) + 70 + 30  + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
      		        (int)buttonImage.textureRegion.height/ 4 + 50 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
      		);

               // Same Yes/No caption scheme as the music row, read from soundOn.
               if (GameConfiguration.soundOn) {
                  font.drawText(
                     	aux.batcher,
                     	YES,
                  		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(YES)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
         		        (int)buttonImage.textureRegion.height/ 4 + 50 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
           		);      	                		
               } else {
                  font.drawText(
                     	aux.batcher,
                     	NO,
                  		(int)((buttonImage.textureRegion.width * 1.5f)/2.0f) + 70 - font.getTextSize(NO)/2 + (int)(getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
         		        (int)buttonImage.textureRegion.height/ 4 + 50 + (int)(getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY())
           		);                		
               }               
            }
        }
    }

    /**
     * Frees the background texture if one is loaded but keeps the reference, unlike
     * setVisible(false), which also clears it.
     */
    public void recycle() {
        if (backgroundImage != null) TextureContainer.recycleTexture(backgroundImage.id);
    }

    
    /**
     * Only records the name; it takes effect the next time the panel is shown while no background
     * is loaded.
     */
    public void setBackgroundTexture(String texture) {
        backgroundTexture = texture;
    }


	public void setButtonImage(TextureData buttonImage) {
		this.buttonImage = buttonImage;
	}
	public TextureData getButtonImage() {
		return buttonImage;
	}	
	/**
	 * Labels are refreshed on both show and hide. Showing re-reads the unlock state and loads the
	 * background only when none is held; a failed load is logged and leaves the panel undrawn.
	 * Hiding recycles the texture and clears the field, so each show loads it again.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setIdioma();

		
		if (visible) {
			this.unlockedGame = es.meltelin.zombiadventum.utils.Utils.isGameUnlocked();
			
            if (backgroundImage == null) {
                try {
                    // addSingleTexture returns an id that getTexture resolves to the TextureData
                    // later recycled by that same id.
                    int id = TextureContainer.addSingleTexture(backgroundTexture);
                    backgroundImage = TextureContainer.getTexture(id);
                } catch (Exception e) {
                    Log.e("PanelSettings", "Error al cargar fondo");
                }
            }

		} else {
            if (backgroundImage != null) {
                TextureContainer.recycleTexture(backgroundImage.id);
                backgroundImage = null;
            }
		}
	}
	/**
	 * x and y are taken relative to the panel's own origin, with no camera or offset adjustment.
	 * Every row shares the x range 70 to 70 + 1.5 × button width and spans from its row offset to
	 * that offset plus the button height, bounds exclusive. Each row is checked independently and
	 * rows are 40 apart, so a button taller than 40 makes neighbouring hit areas overlap. With a
	 * 30-high button, y = 215 hits only the unlock row (210 to 240), while y = 205 falls in the
	 * gap and does nothing.
	 */
	public void click(int x,int y) {

		// This test does not read unlockedGame, so the area reacts whether or not the buy button
		// is drawn.
		if (x> 70 && x < (buttonImage.textureRegion.width*1.5f) + 70.0f  && y > 210 && y < 210+buttonImage.textureRegion.height) {
			try {
				BillingUtils.launchPurchase("es.meltelin.zombiadventum.unlockgame");
				
		        // Reached only if launchPurchase returned without throwing: the game goes back to the
		        // status it came from, and the play screen closes this panel and the options menu.
		        // On an exception the panel stays open and the error is only logged.
		        controller.backToPreviousStatus();
								
			} catch (Exception e) {
				Log.e("MainMenu", "Error comprando", e);
			}
			
		}
		// Flips the flag that pinta reads for this row's Yes/No caption, so the change shows on
		// the next frame.
		if (x> 70 && x < (buttonImage.textureRegion.width*1.5f) + 70.0f  && y > 170 && y < 170+buttonImage.textureRegion.height) {
			GameConfiguration.HIDE_ENEMIES_SIMULATION = !GameConfiguration.HIDE_ENEMIES_SIMULATION;				
							
		}
		if (x> 70 && x < (buttonImage.textureRegion.width*1.5f) + 70.0f  && y > 90 && y < 90+buttonImage.textureRegion.height) {
			GameConfiguration.musicOn = !GameConfiguration.musicOn;				
							
		}	
		// Toggles strictly between "es" and "en": any value other than "es" becomes "es".
		// setIdioma then rewrites the static labels at once, so the next frame draws the new
		// language.
		if (x> 70 && x < (buttonImage.textureRegion.width*1.5f) + 70.0f  && y > 130 && y < 130+buttonImage.textureRegion.height) {
			if ("es".equals(GameConfiguration.language)) {
				GameConfiguration.language="en";
			} else {
				GameConfiguration.language="es";
			}
			setIdioma();
		}	
		if (x> 70 && x < (buttonImage.textureRegion.width*1.5f) + 70.0f  && y > 50 && y < 50+buttonImage.textureRegion.height) {
			// The ternary gives the same result as a plain negation, so each hit flips soundOn.
			GameConfiguration.soundOn = !GameConfiguration.soundOn?true:false;				
							
		}		
	}	

}
