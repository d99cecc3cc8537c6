/*
 * Draws a panel that shows the inventory grid of the selected playable character above the grid of
 * the container the controller is looking at, and lets the player pick, drag, drop and pass items
 * between the two. The select methods find the item covering a clicked cell and store its origin
 * and the grab offset. The move methods change only a tentative origin, and only when every cell
 * the item would cover is inside the grid and free. The setItem...At methods then write that
 * origin into the item. pinta draws a selected item at its tentative origin with a pulsing
 * opacity, so a drag changes nothing in the item until it is committed. setVisible loads the
 * background texture when the panel is shown and recycles it when it is hidden.
 */
package es.meltelin.zombiadventum.components;

import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

public class PanelContenedor extends Component {

	/**
	 * Pixel size of one grid cell. Column i is drawn at 74 + i*48.2 from the panel's left edge, so
	 * column 2 lands at 170.4.
	 */
	public static final float CELL_HEIGHT=48.2f, CELL_WIDTH=48.2f;

	private String backgroundTexture;

	/**
	 * The labels are static, so each call to setIdioma changes them for every instance of the
	 * panel.
	 */
	private static String TEXTO_DEJAR="DEJAR";
	private static String TEXTO_COGER="COGER";

	/**
	 * Index into controller.getPlayableCharacters(). pinta and every player-grid method read it
	 * without a bounds check, so it must always be a valid index.
	 */
	public int personajeSelected=0;

	/**
	 * The ...X/Y fields hold the tentative grid origin of a selected item while it is dragged. The
	 * ...Offset fields hold the grabbed cell relative to the item's origin, which keeps the item
	 * under the pointer.
	 */
	int selectedItemPlayerX,selectedItemPlayerY,selectedItemContainerX,selectedItemContainerY,selectedItemPlayerOffsetX,selectedItemPlayerOffsetY,selectedItemContainerOffsetX,selectedItemContainerOffsetY;
	public InventoryItem selectedItemPlayer=null,selectedItemContainer=null;

	private TextureData backgroundImage,buttonImage;
	
	public TextFontGL font;
	GameController controller;

	public PanelContenedor(TextFontGL font,GameController controller) {

		this.font=font;
		this.controller=controller;
		setIdioma();
	}

	/**
	 * Uses the Spanish labels when the configured language is "es" and the English ones otherwise.
	 * Runs on construction and on every setVisible call, so a language change shows up the next
	 * time the panel opens.
	 */
	public void setIdioma(){
		if("es".equals(GameConfiguration.language)){
			TEXTO_DEJAR="DEJAR";
			TEXTO_COGER="COGER";
		}else{
			TEXTO_DEJAR="PUT";
			TEXTO_COGER="GET";
		}
	}

	@Override
	public void pinta(Object c) {
		if(isVisible()){
			// Each position below adds the camera's bottom-left corner (its position minus half
			// the frustum). That makes the panel coordinates relative to the visible view rather
			// than to the world.
			ComponentDrawingSettingsGL aux=((ComponentDrawingSettingsGL)c);
			// Nothing is drawn until setVisible(true) has loaded the background. buttonImage is
			// used below without a null check, so setButtonImage must be called before the panel
			// is shown.
			if(backgroundImage!=null){
				
				Utils.drawTexture(aux.batcher, backgroundImage.texture, backgroundImage.textureRegion, getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,width,height);

				// Boton "Dejar"
				if(selectedItemPlayer!=null){
					Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion, 74 +getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), 186+getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,buttonImage.textureRegion.width, buttonImage.textureRegion.height);				
					// Centres the label: half the button width plus 74, minus half the text width.
					// The baseline sits a quarter of the button height above the button's bottom
					// edge.
					font.drawText(aux.batcher,TEXTO_DEJAR, (int)(buttonImage.textureRegion.width/2)+74-(font.getTextSize(TEXTO_DEJAR)/2)+(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),(int)buttonImage.textureRegion.height/4 +186+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
				}

				// Boton "Coger"
				if(selectedItemContainer!=null){
					// Both select methods clear the other selection, so the Put and Get buttons
					// can share the same spot at (74,186).
					Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion, 74 +getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), 186+getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,buttonImage.textureRegion.width, buttonImage.textureRegion.height);				
					font.drawText(aux.batcher,TEXTO_COGER, (int)(buttonImage.textureRegion.width/2)+74-(font.getTextSize(TEXTO_COGER)/2)+(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),(int)buttonImage.textureRegion.height/4 + 186+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
				}

				// Boton con el nombre del personaje seleccionado
				Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion, 350 +getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), 186+getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,buttonImage.textureRegion.width*1.5f, buttonImage.textureRegion.height);				
				// The button showing the character's name is 1.5 times the normal width, and the
				// name is centred within that wider width.
				font.drawText(aux.batcher,controller.getPlayableCharacters().get(personajeSelected).name, (int)(buttonImage.textureRegion.width*1.5f/2)+350-(font.getTextSize(controller.getPlayableCharacters().get(personajeSelected).name)/2)+(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),(int)buttonImage.textureRegion.height/4 +186+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));

				// The player grid starts 232 pixels up from the panel origin; the container grid
				// below starts at 33.
				for(int i=0;i<controller.getPlayableCharacters().get(personajeSelected).items.size();i++){
					InventoryItem item=controller.getPlayableCharacters().get(personajeSelected).items.get(i);
					// Loads the item texture on first draw. If loading fails, the error is logged,
					// the item is skipped and loading is tried again next frame, because image
					// stays null.
					if(item.item.image==null&&item.item.textureFilename!=null){
						try{
							int textureId=TextureContainer.addSingleTexture(item.item.textureFilename);
							item.item.image=TextureContainer.getTexture(textureId);
						}catch(Exception e){
							Log.e("GameItem","No se pudo cargar imagen de item.");
						}
						
					}
					if(item.item.image!=null){
						if(item.equals(selectedItemPlayer)){
							// Gives the pulsing opacity |t mod 1000 - 500| / 500, which runs from
							// 1 down to 0 and back each second. For example, t mod 1000 = 250
							// gives 0.5 and t mod 1000 = 0 gives 1.0.
							float opacidad=Math.abs(System.currentTimeMillis()%1000-500)/500.0f;
							// The selected item is drawn at its tentative drag cell, not at its
							// stored posX/posY.
							Utils.drawTexture(aux.batcher, item.item.image.texture, item.item.image.textureRegion, 74 +getX()+selectedItemPlayerX*CELL_WIDTH+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), 232+getY()+
									selectedItemPlayerY*CELL_HEIGHT+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,item.item.image.textureRegion.width, item.item.image.textureRegion.height, opacidad);
							// The amount is drawn only for stacks larger than 1, at the item's
							// origin corner.
							if(item.item.amount>1){
								font.drawText(aux.batcher,""+item.item.amount, 
										(int)(getX()+74+(int)(selectedItemPlayerX*CELL_WIDTH)+(int)(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
										(int)(getY()+232+(int)(selectedItemPlayerY*CELL_HEIGHT)+(int)(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
							}
						}else{
							Utils.drawTexture(aux.batcher, item.item.image.texture, item.item.image.textureRegion, 74 +getX()+item.posX*CELL_WIDTH+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), 232+getY()+
									item.posY*CELL_HEIGHT+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,item.item.image.textureRegion.width, item.item.image.textureRegion.height);
							if(item.item.amount>1){
								font.drawText(aux.batcher,""+item.item.amount, 
										(int)(getX()+74+(int)(item.posX*CELL_WIDTH)+(int)(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
										(int)(getY()+232+(int)(item.posY*CELL_HEIGHT)+(int)(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
							}
						}
					}

				}

				// Same steps for the container grid, offset 33 pixels instead of 232 and using the
				// container selection.
				for(int i=0;i<controller.getLookingAtContainer().items.size();i++){
					InventoryItem item=controller.getLookingAtContainer().items.get(i);
					if(item.item.image==null&&item.item.textureFilename!=null){
						try{
							int textureId=TextureContainer.addSingleTexture(item.item.textureFilename);
							item.item.image=TextureContainer.getTexture(textureId);
						}catch(Exception e){
							Log.e("GameItem","No se pudo cargar imagen de item.");
						}
						
					}
					if(item.item.image!=null){
						if(item.equals(selectedItemContainer)){
							float opacidad=Math.abs(System.currentTimeMillis()%1000-500)/500.0f;
							Utils.drawTexture(aux.batcher, item.item.image.texture, item.item.image.textureRegion, 74 +getX()+selectedItemContainerX*CELL_WIDTH+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), 33+getY()+
									selectedItemContainerY*CELL_HEIGHT+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,item.item.image.textureRegion.width, item.item.image.textureRegion.height, opacidad);
							if(item.item.amount>1){
								font.drawText(aux.batcher,""+item.item.amount, 
										(int)(getX()+74+(int)(selectedItemContainerX*CELL_WIDTH)+(int)(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
										(int)(getY()+33+(int)(selectedItemContainerY*CELL_HEIGHT)+(int)(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
							}
						}else{
							Utils.drawTexture(aux.batcher, item.item.image.texture, item.item.image.textureRegion, 74 +getX()+item.posX*CELL_WIDTH+(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX(), 33+getY()+
									item.posY*CELL_HEIGHT+(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY(),null,item.item.image.textureRegion.width, item.item.image.textureRegion.height);
							if(item.item.amount>1){
								font.drawText(aux.batcher,""+item.item.amount, 
										(int)(getX()+74+(int)(item.posX*CELL_WIDTH)+(int)(aux.camera.position.x-aux.camera.frustumWidth/2)+getOffsetX()),
										(int)(getY()+33+(int)(item.posY*CELL_HEIGHT)+(int)(aux.camera.position.y-aux.camera.frustumHeight/2)+getOffsetY()));
							}
						}
					}

				}

			}

		}
	}

	public void deselectItemPlayer(){
		selectedItemPlayer=null;
	}

	public void deselectItemContainer(){
		selectedItemContainer=null;
	}

	/**
	 * Both selections are cleared first, so a click on an empty cell leaves nothing selected. An
	 * item covers columns posX to posX+sizeX-1: an item at (1,2) of size 2x3 covers x 1–2 and y
	 * 2–4, and a click at (2,3) stores offset (1,1). If items overlap, the last one in the list
	 * wins.
	 */
	public void selectPlayerItemAt(int x,int y){
		selectedItemPlayer=null;
		selectedItemContainer=null;
		for(int i=0;i<controller.getPlayableCharacters().get(personajeSelected).items.size();i++){
			InventoryItem item=controller.getPlayableCharacters().get(personajeSelected).items.get(i); 
			if(item.posX<=x&&(item.posX+item.item.sizeX-1)>=x&&item.posY<=y&&(item.posY+item.item.sizeY-1)>=y){
				selectedItemPlayer=item;
				selectedItemPlayerX=item.posX;
				selectedItemPlayerY=item.posY;
				selectedItemPlayerOffsetX=x-item.posX;
				selectedItemPlayerOffsetY=y-item.posY;
			}
		}

	}

	/**
	 * Works like selectPlayerItemAt on the container's item list.
	 */
	public void selectContainerItemAt(int x, int y) {
		selectedItemContainer=null;
		selectedItemPlayer=null;
		for(int i=0;i<controller.getLookingAtContainer().items.size();i++){
			InventoryItem item=controller.getLookingAtContainer().items.get(i); 
			if(item.posX<=x&&(item.posX+item.item.sizeX-1)>=x&&item.posY<=y&&(item.posY+item.item.sizeY-1)>=y){
				selectedItemContainer=item;
				selectedItemContainerX=item.posX;
				selectedItemContainerY=item.posY;
				selectedItemContainerOffsetX=x-item.posX;
				selectedItemContainerOffsetY=y-item.posY;
			}
		}

		
	}

	/**
	 * The new origin is the target cell minus the grab offset. With offset (1,1), size 2x3 and
	 * target (4,4), the origin is (3,3) and cells x 3–4, y 3–5 are checked. If any cell fails, the
	 * tentative origin is left where it was.
	 */
	public void movePlayerItem(int x,int y){
		if(selectedItemPlayer!=null){
			boolean valido=true;

			for(int i=x-selectedItemPlayerOffsetX;i<(x-selectedItemPlayerOffsetX+ selectedItemPlayer.item.sizeX);i++){
				for(int j=y-selectedItemPlayerOffsetY;j<(y-selectedItemPlayerOffsetY+ selectedItemPlayer.item.sizeY);j++){
					// Because && short-circuits, no further availability checks run once a single
					// cell has failed.
					valido=valido&&isCellPlayerAvailable(i,j);
				}
			}

			if(valido){
				selectedItemPlayerX= x-selectedItemPlayerOffsetX;
				selectedItemPlayerY= y-selectedItemPlayerOffsetY;
			}
		}
	}

	/**
	 * A cell is available when it lies inside INVENTORY_WIDTH x INVENTORY_HEIGHT and no other item
	 * covers it. The selected item is skipped, so it can move onto cells it occupies now.
	 */
	private boolean isCellPlayerAvailable(int x, int y) {
		if(x<GameConfiguration.INVENTORY_WIDTH&&y<GameConfiguration.INVENTORY_HEIGHT&&x>=0&&y>=0){
			for(int i=0;i<controller.getPlayableCharacters().get(personajeSelected).items.size();i++){
				InventoryItem item=controller.getPlayableCharacters().get(personajeSelected).items.get(i); 
				if(!item.equals(selectedItemPlayer)&&item.posX<=x&&(item.posX+item.item.sizeX-1)>=x&&item.posY<=y&&(item.posY+item.item.sizeY-1)>=y)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Same check as movePlayerItem, against the container's items; the container grid uses the
	 * same inventory dimensions.
	 */
	public void moveContainerItem(int x, int y) {
		if(selectedItemContainer!=null){
			boolean valido=true;

			for(int i=x-selectedItemContainerOffsetX;i<(x-selectedItemContainerOffsetX+ selectedItemContainer.item.sizeX);i++){
				for(int j=y-selectedItemContainerOffsetY;j<(y-selectedItemContainerOffsetY+ selectedItemContainer.item.sizeY);j++){
					valido=valido&&isCellContainerAvailable(i,j);
				}
			}

			if(valido){
				selectedItemContainerX= x-selectedItemContainerOffsetX;
				selectedItemContainerY= y-selectedItemContainerOffsetY;
			}
		}
		
	}

	private boolean isCellContainerAvailable(int x, int y) {
		if(x<GameConfiguration.INVENTORY_WIDTH&&y<GameConfiguration.INVENTORY_HEIGHT&&x>=0&&y>=0){
			for(int i=0;i<controller.getLookingAtContainer().items.size();i++){
				InventoryItem item=controller.getLookingAtContainer().items.get(i); 
				if(!item.equals(selectedItemContainer)&&item.posX<=x&&(item.posX+item.item.sizeX-1)>=x&&item.posY<=y&&(item.posY+item.item.sizeY-1)>=y)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Commits the dragged position. Until this runs, the item's real posX/posY stay unchanged even
	 * though pinta draws it elsewhere.
	 */
	public void setItemPlayerAt() {
		if(selectedItemPlayer!=null){
			selectedItemPlayer.posX=selectedItemPlayerX;
			selectedItemPlayer.posY=selectedItemPlayerY;
		}
	}

	/**
	 * Commits the dragged position of the selected container item, as setItemPlayerAt does for the
	 * player grid.
	 */
	public void setItemContainerAt() {
		if(selectedItemContainer!=null){
			selectedItemContainer.posX=selectedItemContainerX;
			selectedItemContainer.posY=selectedItemContainerY;
		}
	}

	@Override
	public void recycle() {
		if(backgroundImage!=null){
			TextureContainer.recycleTexture(backgroundImage.id);
		}
	}

	public void setBackgroundTexture(String texture){
		this.backgroundTexture=texture;
	}
	
	public void setButtonImage(TextureData buttonImage){
		this.buttonImage=buttonImage;
	}

	public TextureData getButtonImage(){
		return buttonImage;
	}
	
	/**
	 * Loads the background only if it is not loaded yet. Hiding the panel recycles the texture and
	 * sets the field to null, so the next show loads it again; a load failure is only logged.
	 */
	@Override
	public void setVisible(boolean visible){
		super.setVisible(visible);
		setIdioma();
		if(visible){
			if(backgroundImage==null){
				try{
					int id=TextureContainer.addSingleTexture(backgroundTexture);
					backgroundImage=TextureContainer.getTexture(id);
				}catch(Exception e){
					Log.e("PanelInventario","Error al cargar fondo");
				}
			}
		}else{
			if(backgroundImage!=null){
				TextureContainer.recycleTexture(backgroundImage.id);
				backgroundImage=null;
			}
		}
	}

	/**
	 * A container selection takes priority over a player selection. The container item is given to
	 * the character with a null source and is removed from the container only when giveItemFromTo
	 * reports success. A player item is handed to the container, with any list changes left to the
	 * controller. Both selections are cleared afterwards whatever the outcome.
	 */
	public void traspasar() {
		if(selectedItemContainer!=null){
			if(controller.giveItemFromTo(null, controller.getPlayableCharacters().get(personajeSelected), selectedItemContainer))
				controller.getLookingAtContainer().items.remove(selectedItemContainer);
		}else if(selectedItemPlayer!=null){
			controller.giveItemFromTo(controller.getPlayableCharacters().get(personajeSelected), controller.getLookingAtContainer(), selectedItemPlayer);
		}
		selectedItemContainer=null;
		selectedItemPlayer=null;
	}




}
