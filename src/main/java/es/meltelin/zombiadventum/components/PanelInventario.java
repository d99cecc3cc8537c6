/*
 * Draws and runs an inventory grid panel for one playable character, picked by the index
 * personajeSelected into the controller's playable-character list, which every method looks up on
 * each call instead of keeping a copy. pinta draws the background, face, name, weapon or item
 * stats, the buttons that fit the current state, the item grid and, while giving is true, a row of
 * recipient buttons; it draws nothing until setVisible(true) has loaded the background from the
 * path given to setBackgroundTexture. Dragging an item takes three calls in order: selectItemAt
 * picks the item under a grid cell, moveItem shifts a provisional position only when every target
 * cell is free, and setItemAt commits it. useItem, dropItem, giveItem and giveItemTo act on
 * selectedItem and clear it when they succeed.
 */
package es.meltelin.zombiadventum.components;

import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.LanguageProperties;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

import java.util.ArrayList;

public class PanelInventario extends Component 
{
	/**
	 * Size of one grid cell in drawing units; cell (col,row) is drawn at 58+col*CELL_WIDTH,
	 * 42+row*CELL_HEIGHT from the panel origin, so column 2 starts at 58+99=157.
	 */
	public static final float CELL_HEIGHT = 47.0f;
	public static final float CELL_WIDTH = 49.5f;
	/**
	 * The label texts are static, so every instance shares them and any panel calling setIdioma
	 * overwrites them for all.
	 */
	private static String TEXTO_NOMBRE = "Nombre: ";
	private static String TEXTO_ARMA = "Arma: ";
	private static String TEXTO_ITEM = "Item: ";
	private static String TEXTO_STATS = "Ataque: ";
	private static String TEXTO_EQUIP = "Equip.";
	private static String TEXTO_DAR = "Dar";
	private static String TEXTO_SOLTAR = "Soltar";
	private static String TEXTO_USAR = "Usar";
	private static String TEXTO_SOLO_USAR = "Sólo para";
	private static String TEXTO_DESARMAR = "Desarmar";
	private static String TEXTO_COMPRAR = "Comprar";
	
	public TextFontGL font;
	private TextureData backgroundImage;
	public TextureData buttonImage;
	public TextureData careto;
	/**
	 * Index into controller.getPlayableCharacters(); every method looks the character up with it,
	 * so it must stay below that list's size.
	 */
	public int personajeSelected=0;
	
	private String backgroundTexture;
	
	/**
	 * Provisional top-left grid cell of the item being dragged; pinta draws the selected item
	 * here, and setItemAt copies it into the item.
	 */
	int selectedItemX;
	int selectedItemY;
	/**
	 * Cell inside the selected item that was grabbed, relative to its top-left, so moveItem keeps
	 * the same spot of the item under the pointer.
	 */
	int selectedItemOffsetX;
	int selectedItemOffsetY;
	public InventoryItem selectedItem=null;
	/**
	 * Recipients collected by giveItem; the row index passed to giveItemTo and the order of the
	 * recipient buttons both follow this list's order.
	 */
	ArrayList<GameCharacter> chrs = new ArrayList<GameCharacter>();
	/**
	 * True while the recipient buttons are shown; giveItem sets it only when chrs is non-empty,
	 * and a successful giveItemTo clears it.
	 */
	public boolean giving=false;
	
	GameController controller;
	
	/**
	 * Construye el panel y asigna las equivalencias de texto según el idioma.
	 */
	public PanelInventario(TextFontGL font, GameController controller)
	{
		super();
		this.font = font;
		this.controller=controller;
		// Labels are set here and again in setVisible, so a change of GameConfiguration.language
		// shows up the next time the panel is shown or hidden.
		setIdioma();
	}
	public void setIdioma()
	{
		// Only the exact code "es" selects Spanish; any other value, null included, falls through
		// to English, because equals called on a string literal does not throw on null.
		if ("es".equals(GameConfiguration.language))
		{
			TEXTO_DAR="Dar";
			TEXTO_SOLTAR="Soltar";
			TEXTO_NOMBRE="Nombre: ";
			TEXTO_USAR="Usar";
			TEXTO_SOLO_USAR="Sólo para";
			TEXTO_ARMA="Arma: ";
			TEXTO_ITEM="Item: ";
			TEXTO_EQUIP="Equip.";
			TEXTO_DESARMAR="Desarmar";
			TEXTO_COMPRAR="Comprar";
			TEXTO_STATS="Ataque: ";
		} else
		{
			TEXTO_DAR="Give";
			TEXTO_SOLTAR="Drop";
			TEXTO_NOMBRE="Name: ";
			TEXTO_USAR="Use";
			TEXTO_SOLO_USAR="Only for";
			TEXTO_ARMA="Weapon: ";
			TEXTO_ITEM="Item: ";
			TEXTO_EQUIP="Equip.";
			TEXTO_DESARMAR="Disarm";
			TEXTO_COMPRAR="Buy";
			TEXTO_STATS="Damage: ";
		}
	}
	/**
	 * Loads the selected character's face texture once; while careto is non-null later calls do
	 * nothing, so recycleCareto must run first for the face of another personajeSelected to load.
	 */
	public void loadFace()
	{
		if (careto==null)
		{
			try
			{
				int id_texture = TextureContainer.addSingleTexture(controller.getPlayableCharacters().get(personajeSelected).face);
				careto = TextureContainer.getTexture(id_texture);
				TextureContainer.endLoading();
			} catch (Exception e)
			{
				Log.e("PanelPersonajes", "Error al cargar careto.", e);
			}
		}
	}
	
	public void pinta(Object c)
	{
		if (!isVisible())
			return;
		// The argument must be a ComponentDrawingSettingsGL; anything else throws
		// ClassCastException here.
		ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL)c;
		// Every position adds the camera's left and bottom edges (position minus half the frustum)
		// to the panel's position and offset, which keeps the panel fixed on screen as the camera
		// moves; nothing is drawn while the background is unloaded.
		if (backgroundImage!=null)
		{
			Utils.drawTexture(aux.batcher, backgroundImage.texture, backgroundImage.textureRegion, 
				getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(), 
				getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
				null, width, height);
			if (careto!=null)
			{
				Utils.drawTexture(aux.batcher, careto.texture, careto.textureRegion,
						getX()+31+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(),
						getY()+220+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
						null, careto.textureRegion.width, careto.textureRegion.height);
			}
			// Text lines sit at y offsets 307, 307-27 and 307-54 from the panel origin, one
			// 27-unit step per line.
			font.drawText(aux.batcher, TEXTO_NOMBRE+controller.getPlayableCharacters().get(personajeSelected).name, 
					(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX())+202,
					(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY())+307);
			if (selectedItem!=null)
			{
				font.drawText(aux.batcher, TEXTO_ITEM+LanguageProperties.getValue(selectedItem.item.name), 
						(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX())+202,
						(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY())+307-27);
				if (selectedItem.item instanceof Weapon)
				{
					Weapon w = (Weapon)selectedItem.item;
					// The damage range runs from half the damage to the full damage, followed by
					// the accuracy cut to a whole percent.
					font.drawText(aux.batcher, TEXTO_STATS+"("+(w.damage/2)+"-"+w.damage+") "+(int)w.accuracy+"%", 
							(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX())+202,
							(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY())+307-27*2);
				}
			} else
			{
				// With nothing selected, the equipped weapon's name and stats are shown instead,
				// or nothing if no weapon is equipped.
				Weapon w = controller.getPlayableCharacters().get(personajeSelected).getSelectedWeapon();
				if (w!=null)
				{
					font.drawText(aux.batcher, TEXTO_ARMA+LanguageProperties.getValue(w.name), 
							(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX())+202,
							(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY())+307-27);
					font.drawText(aux.batcher, TEXTO_STATS+"("+(w.damage/2)+"-"+w.damage+") "+(int)w.accuracy+"%", 
							(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX())+202,
							(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY())+307-27*2);
				
				}
			}
			if (selectedItem!=null)
			{
				// The Use button appears for any weapon, or for another item whose use is neither
				// null, empty nor the literal text "null"; the same test later decides whether its
				// label is drawn.
				if ((selectedItem.item instanceof Weapon || selectedItem.item.use!=null) && (selectedItem.item instanceof Weapon || (!"".equals(selectedItem.item.use) && !"null".equals(selectedItem.item.use))))
				{
					Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
							getX()+74+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(),
							getY()+181+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
							null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
				}
				// Give and Drop buttons are always drawn for a selected item, at x offsets 235 and
				// 396; Use sits at 74, and all three at y offset 181.
				Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
						getX()+235+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(),
						getY()+181+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
						null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
				Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
						getX()+396+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(),
						getY()+181+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
						null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
				// Each label is centred on its button: half the button width plus the button's x
				// offset minus half the text width, raised by a quarter of the button height.
				font.drawText(aux.batcher,
						TEXTO_SOLTAR, 
						((int)(buttonImage.textureRegion.width/2.0f)+396-font.getTextSize(TEXTO_SOLTAR)/2)+
						(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()), 
						(int)(buttonImage.textureRegion.height)/4+181+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
				font.drawText(aux.batcher,
						TEXTO_DAR, 
						((int)(buttonImage.textureRegion.width/2.0f)+235-font.getTextSize(TEXTO_DAR)/2)+
						(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()), 
						(int)(buttonImage.textureRegion.height)/4+181+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
				if ((selectedItem.item instanceof Weapon || selectedItem.item.use!=null) && (selectedItem.item instanceof Weapon || (!"".equals(selectedItem.item.use) && !"null".equals(selectedItem.item.use))))
				{
					font.drawText(aux.batcher,
						TEXTO_USAR, 
							((int)(buttonImage.textureRegion.width/2.0f)+74-font.getTextSize(TEXTO_USAR)/2)+
							(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()), 
							(int)(buttonImage.textureRegion.height)/4+181+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
				}
			} else
			{
				// With nothing selected the panel offers Disarm, only while a weapon is equipped,
				// and Buy, each at double button width; their labels centre on the full button
				// width, which is half of the doubled one.
				if (controller.getPlayableCharacters().get(personajeSelected).getSelectedWeapon()!=null)
				{
					Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
							getX()+74+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(),
							getY()+181+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
							null, buttonImage.textureRegion.width*2, buttonImage.textureRegion.height);
					font.drawText(aux.batcher,
							TEXTO_DESARMAR, 
							((int)(buttonImage.textureRegion.width)+74-font.getTextSize(TEXTO_DESARMAR)/2)+
							(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()), 
							(int)(buttonImage.textureRegion.height)/4+181+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
				}
				Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
						getX()+374+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(),
						getY()+181+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
						null, buttonImage.textureRegion.width*2, buttonImage.textureRegion.height);
				font.drawText(aux.batcher,
						TEXTO_COMPRAR, 
						((int)(buttonImage.textureRegion.width)+374-font.getTextSize(TEXTO_COMPRAR)/2)+
						(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()), 
						(int)(buttonImage.textureRegion.height)/4+181+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
			}
			// Looked up once before the loop so the Equip. tag can be matched against every item.
			Weapon w = controller.getPlayableCharacters().get(personajeSelected).getSelectedWeapon();
			for (int i=0; i<controller.getPlayableCharacters().get(personajeSelected).items.size(); i++)
			{
				InventoryItem item = controller.getPlayableCharacters().get(personajeSelected).items.get(i);
				
				// Item textures load on first draw; if loading fails and image stays null, the
				// item is skipped this frame and loading is tried again on the next one.
				if (item.item.image == null && item.item.textureFilename!=null)
				{
					try
					{
						int textureId = TextureContainer.addSingleTexture(item.item.textureFilename);
						item.item.image = TextureContainer.getTexture(textureId);
						Log.i("Inventario", "Cargada imagen de item ["+item.item.textureFilename+"]. "+item.item.image.texture);
					} catch (Exception e)
					{
						Log.e("Inventario", "No se pudo cargar imagen de item.", e);
					}
				}
				if (item.item.image != null)
				{
					// The selected item is drawn at its drag position instead of its stored
					// posX/posY, so it follows moveItem before setItemAt commits it.
					if (item.equals(selectedItem))
					{
						// Parpadeo del objeto seleccionado con un ciclo de un segundo
						float opacidad = Math.abs(System.currentTimeMillis()%1000L-500L)/500.0f;
						// Opacity falls from 1 at each whole second to 0 at the half second and
						// back: at t%1000=750 it is |750-500|/500=0.5.
						Utils.drawTexture(aux.batcher, item.item.image.texture, item.item.image.textureRegion,
							58+getX()+selectedItemX*CELL_WIDTH+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(), 
							42+getY()+selectedItemY*CELL_HEIGHT+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
							null, item.item.image.textureRegion.width, item.item.image.textureRegion.height, opacidad);
						// Stack counts are drawn only for amounts above one, at the item's
						// top-left cell.
						if (item.item.amount>1)
							font.drawText(aux.batcher, ""+item.item.amount, (int)(58+getX()+(int)(selectedItemX*CELL_WIDTH)+(int)(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()),
								(int)(42+getY()+(int)(selectedItemY*CELL_HEIGHT)+(int)(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
					} else
					{
						Utils.drawTexture(aux.batcher, item.item.image.texture, item.item.image.textureRegion,
							58+getX()+item.posX*CELL_WIDTH+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(), 
							42+getY()+item.posY*CELL_HEIGHT+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
							null, item.item.image.textureRegion.width, item.item.image.textureRegion.height);
						if (item.item.amount>1)
							font.drawText(aux.batcher, ""+item.item.amount, (int)(58+getX()+(int)(item.posX*CELL_WIDTH)+(int)(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()),
								(int)(42+getY()+(int)(item.posY*CELL_HEIGHT)+(int)(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
					}
					// The Equip. tag uses the stored posX/posY, so while the equipped weapon is
					// dragged the tag stays at its old cell.
					if (item.item.equals(w))
					{
						font.drawText(aux.batcher, TEXTO_EQUIP, (int)(58+getX()+(int)(item.posX*CELL_WIDTH)+(int)(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()),
								(int)(42+getY()+(int)(item.posY*CELL_HEIGHT)+(int)(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
					}
				}
			}
			if (giving)
			{
				// Recipient buttons run in a row from x offset 260, each one button width plus 5
				// units further right; button i stands for chrs.get(i), matching giveItemTo's
				// index.
				for (int i=0; i<chrs.size(); i++)
				{
					Utils.drawTexture(aux.batcher, buttonImage.texture, buttonImage.textureRegion,
							getX()+260+(int)(buttonImage.textureRegion.width+5.0f)*i+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX(),
							getY()+235+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY(),
							null, buttonImage.textureRegion.width, buttonImage.textureRegion.height);
					font.drawText(aux.batcher,
							chrs.get(i).name, 
							((int)(buttonImage.textureRegion.width/2.0f)+260+(int)(buttonImage.textureRegion.width+5.0f)*i-font.getTextSize(chrs.get(i).name)/2)+
							(int)(getX()+(aux.camera.position.x-aux.camera.frustumWidth/2.0f)+getOffsetX()), 
							font.size/4+235+(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2.0f)+getOffsetY()));
				}
			}
		}
	}
	/**
	 * Clears only the selection; any provisional position from moveItem is dropped, because
	 * setItemAt then does nothing.
	 */
	public void deselectItem()
	{
		selectedItem = null;
	}
	/**
	 * x and y are grid cells; an item covers columns posX..posX+sizeX-1 and rows
	 * posY..posY+sizeY-1, so one at (2,1) sized 2x3 is hit by x 2 or 3 and y 1 to 3. The selection
	 * is cleared first, so a click on an empty cell leaves nothing selected, and if items overlap
	 * the last one in the list wins.
	 */
	public void selectItemAt(int x, int y)
	{
		selectedItem = null;
		for (int i=0; i<controller.getPlayableCharacters().get(personajeSelected).items.size(); i++)
		{
			InventoryItem item = controller.getPlayableCharacters().get(personajeSelected).items.get(i);
			if (item.posX<=x && item.posX+item.item.sizeX-1>=x &&
				item.posY<=y && item.posY+item.item.sizeY-1>=y)
			{
				selectedItem = item;
				selectedItemX = item.posX;
				selectedItemY = item.posY;
				// Grabbing the example item at cell (3,2) stores offset (1,1).
				selectedItemOffsetX = x-item.posX;
				selectedItemOffsetY = y-item.posY;
			}
		}
	}
	/**
	 * The new top-left is the pointer cell minus the grab offset, and every cell of the item's
	 * footprint is tested; one unavailable cell keeps valido false for the rest of the loops and
	 * leaves the drag position unchanged. Example: offset (1,1), size 2x3 and pointer (5,4) test
	 * columns 4-5, rows 3-5.
	 */
	public void moveItem(int x, int y)
	{
		if (selectedItem != null)
		{
			boolean valido=true;
			for (int i=x-selectedItemOffsetX; i<x-selectedItemOffsetX+selectedItem.item.sizeX; i++)
				for (int j=y-selectedItemOffsetY; j<y-selectedItemOffsetY+selectedItem.item.sizeY; j++)
					if (valido && isCellAvailable(i, j))
						valido = true;
					else
						valido = false;
			if (valido)
			{
				selectedItemX = x-selectedItemOffsetX;
				selectedItemY = y-selectedItemOffsetY;
			}
		}
	}
	/**
	 * A cell is free when it lies inside INVENTORY_WIDTH by INVENTORY_HEIGHT and no item other
	 * than the selected one covers it, which lets the selected item move onto cells it already
	 * occupies.
	 */
	private boolean isCellAvailable(int x, int y)
	{
		if (x>=GameConfiguration.INVENTORY_WIDTH || y>=GameConfiguration.INVENTORY_HEIGHT || x<0 || y<0)
			return false;
		for (int i=0; i<controller.getPlayableCharacters().get(personajeSelected).items.size(); i++)
		{
			InventoryItem item = controller.getPlayableCharacters().get(personajeSelected).items.get(i);
			if (!item.equals(selectedItem) && item.posX<=x && item.posX+item.item.sizeX-1>=x &&
				item.posY<=y && item.posY+item.item.sizeY-1>=y)
				return false;
		}
		return true;
	}
	/**
	 * Commits the drag by writing the provisional position into the item; moveItem alone changes
	 * only what pinta shows.
	 */
	public void setItemAt()
	{
		if (selectedItem != null)
		{
			selectedItem.posX = selectedItemX;
			selectedItem.posY = selectedItemY;
		}
	}
	
	/**
	 * Elimina la cara de la RAM.
	 */
	public void recycleCareto()
	{
		careto=null;
	}
	
	/**
	 * Releases only the background; the face is cleared separately by recycleCareto.
	 */
	public void recycle()
	{
		if (backgroundImage!=null)
		{
			TextureContainer.recycleTexture(backgroundImage.id);
			backgroundImage = null;
		}
	}
	
	/**
	 * Indica de donde ha de cargar la imagen de fondo cuando le toque hacerlo.
	 * @param texture Ruta de la imagen.
	 */
	public void setBackgroundTexture(String texture)
	{
		backgroundTexture=texture;
	}
	
	/**
	 * Asigna la imagen de botón correspondiente al panel
	 */
	public void setButtonImage(TextureData buttonImage)
	{
		this.buttonImage=buttonImage;
	}
	public TextureData getButtonImage()
	{
		return buttonImage;
	}
	
	/**
	 * Showing the panel loads the background from backgroundTexture if it is not yet loaded, and
	 * hiding releases it; the labels are refreshed either way. If loading throws, only a message
	 * is logged and backgroundImage stays null, so pinta draws nothing until a later show
	 * succeeds.
	 */
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		this.setIdioma();
		if (visible)
		{
			if (backgroundImage==null)
			{
				try
				{
					int id = TextureContainer.addSingleTexture(backgroundTexture);
					backgroundImage=TextureContainer.getTexture(id);
					TextureContainer.endLoading();
				}catch(Exception e)
				{
					Log.e("PanelInventario", "Error al cargar fondo");
				}
			}
		}else
		{
			if (backgroundImage!=null)
			{
				TextureContainer.recycleTexture(backgroundImage.id);
				backgroundImage=null;
			}
		}
	}
	
	/**
	 * Usa el item seleccionado
	 */
	public void useItem()
	{
		if (selectedItem != null)
		{
			// Items that are neither a weapon nor have a non-null use are ignored here, and the
			// selection stays.
			if (selectedItem.item instanceof Weapon || selectedItem.item.use!=null)
			{
				// A non-null useOnly other than the literal "null" limits the item to the
				// character whose id equals it; for anyone else a notification names it, nothing
				// is used and the selection is kept.
				if (selectedItem.item.useOnly!=null && !selectedItem.item.useOnly.equals("null") && !selectedItem.item.useOnly.equals(controller.getPlayableCharacters().get(personajeSelected).id))
				{
					controller.addNotification(TEXTO_SOLO_USAR+" "+selectedItem.item.useOnly, 1.0f);
				}else
				{
					if (selectedItem.item instanceof Weapon)
					{
						// Equipping clears the flag on the currently equipped weapon before
						// setting it on the new one.
						Weapon old = controller.getPlayableCharacters().get(personajeSelected).getSelectedWeapon();
						if (old!=null)
						{
							old.selected=false;
						}
						((Weapon)selectedItem.item).selected = true;
						Log.i("Inventario", "Damage Weapon: "+((Weapon)selectedItem.item).damage);
						// Estado previo 4: en combate
						if (controller.getPrevStatus()==GameController.STATUS_BATTLE)
							controller.reloadCharacter(controller.getPlayableCharacters().get(personajeSelected));
					} else 
					{
						// A non-weapon item is consumed only when use is non-empty and not the
						// literal "null"; the stack shrinks by one and the entry leaves the
						// inventory at zero, so an amount of 3 lasts three uses.
						if (selectedItem.item.use != null && !"".equals(selectedItem.item.use) && !"null".equals(selectedItem.item.use))
						{
							controller.useItem(controller.getPlayableCharacters().get(personajeSelected), selectedItem.item);
							selectedItem.item.amount--;
							if (selectedItem.item.amount==0)
								controller.getPlayableCharacters().get(personajeSelected).items.remove(selectedItem);
						}
					}
					// Cleared after equipping and after the consume branch, even when that branch
					// consumed nothing.
					selectedItem = null;
				}
			}
		}else
		{
			// With nothing selected this acts as Disarm: the equipped weapon is unflagged and,
			// when the previous status is battle, the character is reloaded.
			Weapon old = controller.getPlayableCharacters().get(personajeSelected).getSelectedWeapon();
			if (old!=null)
			{
				old.selected=false;
			}
			if (controller.getPrevStatus()==GameController.STATUS_BATTLE)
				controller.reloadCharacter(controller.getPlayableCharacters().get(personajeSelected));
		}
	}
	
	/**
	 * Suelta el objeto seleccionado
	 */
	public void dropItem()
	{
		if (selectedItem!=null)
		{
			// An equipped weapon is unflagged before it is dropped so it does not stay marked
			// selected once it is on the ground.
			Weapon selected = controller.getPlayableCharacters().get(personajeSelected).getSelectedWeapon();
			if (selected!=null && selected.equals(selectedItem.item))
				selected.selected=false;
			controller.getPlayableCharacters().get(personajeSelected).items.remove(selectedItem);
			// The dropped entry becomes a world item at the character's position rounded to whole
			// units, on the same level and tile, and is added both to the tile's objects and to
			// the world.
			GameItem item = new GameItem();
			item.x = Math.round(controller.getPlayableCharacters().get(personajeSelected).x);
			item.y = Math.round(controller.getPlayableCharacters().get(personajeSelected).y);
			item.level = controller.getPlayableCharacters().get(personajeSelected).getLevel();
			item.currentTile = controller.getPlayableCharacters().get(personajeSelected).getCurrentTile();
			item.currentTile.objects.add(item);
			item.item = selectedItem.item;
			controller.world.addItem(item);
			selectedItem = null;
		}
	}
	
	/**
	 * Se inicia el proceso de dar el objeto a un aliado. Comprueba si hay aliados a los que se les pueda dar y muestra el listado de aliados, si lo hay
	 */
	public void giveItem()
	{
		// Rebuilds the recipient list on each call from every playable character that is not an
		// enemy and not the current one; with no candidates giving stays false and no buttons
		// appear.
		if (selectedItem!=null)
		{
			chrs.clear();
			for (int i=0; i<controller.getPlayableCharacters().size(); i++)
			{
				if (!controller.getPlayableCharacters().get(i).enemy && !controller.getPlayableCharacters().get(i).equals(controller.getPlayableCharacters().get(personajeSelected)))
				{
					// En combate sólo se puede dar a aliados adyacentes
					if (controller.getPrevStatus()==GameController.STATUS_BATTLE)
					{
						if (controller.tilesAdjacent(controller.getPlayableCharacters().get(i), controller.getPlayableCharacters().get(personajeSelected)))
							chrs.add(controller.getPlayableCharacters().get(i));
					} else
					{
						chrs.add(controller.getPlayableCharacters().get(i));
					}
				}
			}
			if (chrs.size()>0)
				giving = true;
		}
	}
	
	/**
	 * Entrega el objeto al personaje seleccionado.
	 */
	public void giveItemTo(int fila)
	{
		// fila is an index into chrs as built by giveItem, and values out of range are ignored;
		// after a failed transfer the selection and giving state stay, so another recipient can be
		// picked.
		if (selectedItem!=null && fila<chrs.size() && fila>=0)
		{
			if (controller.giveItemFromTo(controller.getPlayableCharacters().get(personajeSelected), chrs.get(fila), selectedItem))
			{
				// A weapon that is given away is unflagged so it does not stay marked selected.
				if (selectedItem.item instanceof Weapon)
					((Weapon)selectedItem.item).selected = false;
				selectedItem=null;
				giving=false;
			}
		}
	}
}
