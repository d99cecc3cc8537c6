/*
 * Draws a modal text panel: centred lines of text over a background, plus either one OK button or
 * a Yes/No pair chosen by question_type, and turns a tap on a button into a single call to the
 * controller's okQuestion, answerYesQuestion or answerNoQuestion. setTexto loads a new message and
 * mode and re-arms the panel; the pulsado latch then lets only the first matching tap through. The
 * background and button textures are both supplied from outside and must be set before the panel
 * is drawn or clicked, since layout and hit areas come from their region sizes.
 */
package es.meltelin.zombiadventum.components;

import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

public class PanelTexto extends Component{
    /**
     * Mode values for question_type; with any other value no button is drawn and click ignores
     * every tap.
     */
    public static final int QUESTION_OK = 1;
    public static final int QUESTION_YES_NO = 2;

    
    /**
     * Buttons sit this far above the panel bottom, both when drawn and in click's hit tests.
     */
    private  static final int BUTTON_OFFSET_Y = 20;
    /**
     * Moves the text block's anchor 40 units down from the point above the buttons.
     */
    private static final int TEXT_OFFSET_Y = -40;
	/**
	 * Latch set by the first accepted button tap and cleared only by setTexto, so one question
	 * gets one answer.
	 */
	private boolean pulsado=false;
	private static final String es = "es";
	private static final String en = "en";
	public int question_type ;
	public TextFontGL font;
	public GameController controller;

	


    public PanelTexto(TextFontGL font, GameController controller) {
    	this.font = font;
    	this.controller = controller;
    }
    
	
    private TextureData backgroundImage;
    private TextureData buttonImage;
    private String[] texto;	
 
    /**
     * Positions start from the camera's bottom-left corner plus getX/getY and the offset.
     * Everything is centred on the background region's width, so that region, not this.width, sets
     * the layout of text and buttons.
     */
    public void pinta(Object c) {
        if (isVisible()) {
            ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL)c;
            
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

                 // Pintamos la conversacion
                
                 if (texto!= null) {
                	 
                	 float y = (getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY());
                	 // Anchor line: half the background height, plus a quarter of the button
                	 // height, plus 20, minus 40.
                	 y += ((backgroundImage.textureRegion.height / 2.0f) + (buttonImage.textureRegion.height/4.0f)  + BUTTON_OFFSET_Y)+ TEXT_OFFSET_Y;

                	 float x = getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX();
	            	 x +=backgroundImage.textureRegion.width / 2.0f;
	            	 

	            
	            		 for(int i=0; i<texto.length; i++) {
	            			 // Lines are stacked around the middle index and move down the screen
	            			 // as i grows. With three lines, length/2 = 1 gives mod_y of -size, 0
	            			 // and size, so they land at y + size, y and y - size; with four
	            			 // lines, integer division gives 2 and the block starts two lines
	            			 // above y.
	            			 int mod_y = i-(texto.length/2);
	            			 mod_y = mod_y * font.size;
	            			 
		                     // Each line is centred on x by subtracting half its measured width.
		                     font.drawText(
		                    	aux.batcher,
		                    	texto[i],
		                 		(int)x - font.getTextSize(texto[i])/2 ,
		        		        (int)y - mod_y
		              		);
						 }
	            	 
                 }			                 
                
                 // Si es OK, ponemos un boton
                 if (question_type ==QUESTION_OK) {
               	  // The single OK button is centred horizontally, and its caption is drawn a
               	  // quarter of the font size plus 5 above the button base.
               	  Utils.drawTexture(
	                     aux.batcher,
	                     buttonImage.texture,
	                     buttonImage.textureRegion,
	                     ((backgroundImage.textureRegion.width / 2.0f) - (buttonImage.textureRegion.width/2.0f))+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX(),
	                     getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() + BUTTON_OFFSET_Y,
	                     null,
	                     buttonImage.textureRegion.width,
	                     buttonImage.textureRegion.height
                 );
                   font.drawText(
                      	aux.batcher,
                      	"OK",
                   		(int)((backgroundImage.textureRegion.width / 2.0f) - (font.getTextSize("OK")/2)+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()),
          		        (int) ((getY() + (font.size/4)+ (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() +BUTTON_OFFSET_Y)+5)
            		);                 	  
                 }

                 // Si es Yes/No, ponemos dos
                 if (question_type ==QUESTION_YES_NO) {
               	  // The Yes and No buttons are the same centred button moved a quarter of the
               	  // background width left and right; with a 300-wide background they are centred
               	  // at 75 and 225.
               	  Utils.drawTexture(
	                     aux.batcher,
	                     buttonImage.texture,
	                     buttonImage.textureRegion,
	                     ((backgroundImage.textureRegion.width / 2.0f) - (buttonImage.textureRegion.width/2.0f))+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX() - (backgroundImage.textureRegion.width/4.0f),
	                     getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() + BUTTON_OFFSET_Y,
	                     null,
	                     buttonImage.textureRegion.width,
	                     buttonImage.textureRegion.height
                 );

                   
                   // Only the left caption depends on language: "SI" when it is exactly "es",
                   // otherwise "YES"; the right caption is "NO" in both branches.
                   if (es.equals(GameConfiguration.language)) {
                       font.drawText(
                          	aux.batcher,
                          	"SI",
                       		(int)((backgroundImage.textureRegion.width / 2.0f) - (font.getTextSize("SI")/2)+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()- (backgroundImage.textureRegion.width/4.0f)),
              		        (int) ((getY() + (font.size/4)+ (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() +BUTTON_OFFSET_Y)+5)
                		);  
                   } else {
                       font.drawText(
                          	aux.batcher,
                          	"YES",
                       		(int)((backgroundImage.textureRegion.width / 2.0f) - (font.getTextSize("YES")/2)+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()- (backgroundImage.textureRegion.width/4.0f)),
              		        (int) ((getY() + (font.size/4)+ (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() +BUTTON_OFFSET_Y)+5)
                		);                   	   
                   }

                   Utils.drawTexture(
   	                     aux.batcher,
   	                     buttonImage.texture,
   	                     buttonImage.textureRegion,
   	                     ((backgroundImage.textureRegion.width / 2.0f) - (buttonImage.textureRegion.width/2.0f))+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX() + (backgroundImage.textureRegion.width/4.0f),
   	                     getY() + (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() + BUTTON_OFFSET_Y,
   	                     null,
   	                     buttonImage.textureRegion.width,
   	                     buttonImage.textureRegion.height
                    );

                      
                      if (es.equals(GameConfiguration.language)) {
                          font.drawText(
                             	aux.batcher,
                             	"NO",
                          		(int)((backgroundImage.textureRegion.width / 2.0f) - (font.getTextSize("NO")/2)+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()+ (backgroundImage.textureRegion.width/4.0f)),
                 		        (int) ((getY() + (font.size/4)+ (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() +BUTTON_OFFSET_Y)+5)
                   		);  
                      } else {
                          font.drawText(
                             	aux.batcher,
                             	"NO",
                          		(int)((backgroundImage.textureRegion.width / 2.0f) - (font.getTextSize("NO")/2)+ getX() + (aux.camera.position.x - aux.camera.frustumWidth / 2.0f) + getOffsetX()+ (backgroundImage.textureRegion.width/4.0f)),
                 		        (int) ((getY() + (font.size/4)+ (aux.camera.position.y - aux.camera.frustumHeight / 2.0f) + getOffsetY() +BUTTON_OFFSET_Y)+5)
                   		);                   	   
                      }               
                 
                 }
                 
             }
        }
    }

    /**
     * Recycles the background by id but keeps the reference, so getBackgroundImage still returns
     * it afterwards.
     */
    public void recycle() {
        if (backgroundImage != null) TextureContainer.recycleTexture(backgroundImage.id);
    }

    

	public void setBackgroundImage(TextureData backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	public TextureData getBackgroundImage() {
		return backgroundImage;
	}	
	
	/**
	 * Replaces the message and mode together and clears the latch, which is what lets the next tap
	 * be answered.
	 */
	public void setTexto(String[] texto, int question_type) {

		this.texto = texto;
		this.question_type = question_type;
		this.pulsado = false;

	}	
	public String[] getTexto() {
		return texto;
	}	
	
	public void setButtonImage(TextureData buttonImage) {
		this.buttonImage = buttonImage;
	}
	public TextureData getButtonImage() {
		return buttonImage;
	}
	
	/**
	 * Hit areas reuse pinta's centring but add only getOffsetX/getOffsetY, not getX/getY or the
	 * camera, so x and y must be given in that frame. The OK area is widened by 20 on each side
	 * and by 10 above and below; the Yes and No areas have no margin. With a 300-wide background,
	 * an 80-wide button and zero offsets, OK accepts x from 90 to 210, Yes from 35 to 115 and No
	 * from 185 to 265.
	 */
	public void click(int x,int y) {
		if (!pulsado) {
			
			if (question_type==PanelTexto.QUESTION_OK && x> ((backgroundImage.textureRegion.width / 2.0f) - (buttonImage.textureRegion.width/2.0f))+ getOffsetX()-20.0f && x < (backgroundImage.textureRegion.width / 2.0f) + (buttonImage.textureRegion.width/2.0f) + getOffsetX()+20.0f  && y> getOffsetY()+BUTTON_OFFSET_Y-10.0f && y < getOffsetY() +BUTTON_OFFSET_Y+buttonImage.textureRegion.height+10.0f) {
					pulsado = true;
					controller.okQuestion();
			}
			
			// Yes and No are tested one after the other; their areas stay disjoint while the
			// button is no wider than half the background, so a tap then yields at most one
			// answer.
			if (question_type==PanelTexto.QUESTION_YES_NO) {

				// SI
				if (x> ((backgroundImage.textureRegion.width / 2.0f) - (buttonImage.textureRegion.width/2.0f))+ getOffsetX()-(backgroundImage.textureRegion.width/4.0f) && x < (backgroundImage.textureRegion.width / 2.0f) + (buttonImage.textureRegion.width/2.0f) + getOffsetX()-(backgroundImage.textureRegion.width/4.0f)  && y> getOffsetY() +(BUTTON_OFFSET_Y) && y < getOffsetY() +(BUTTON_OFFSET_Y) + buttonImage.textureRegion.height) {
					pulsado = true;
					controller.answerYesQuestion();
				}
				
				// No
				if (x> ((backgroundImage.textureRegion.width / 2.0f) - (buttonImage.textureRegion.width/2.0f))+ getOffsetX()+(backgroundImage.textureRegion.width/4.0f) && x < (backgroundImage.textureRegion.width / 2.0f) + (buttonImage.textureRegion.width/2.0f) + getOffsetX() + (backgroundImage.textureRegion.width/4.0f)  && y> getOffsetY() +(BUTTON_OFFSET_Y) && y < getOffsetY() +(BUTTON_OFFSET_Y) + buttonImage.textureRegion.height) {
 					pulsado = true;
 					controller.answerNoQuestion();
							
				}				
			}
		}
	}	

}
