package es.meltelin.rpgframework.data;

import android.graphics.RectF;

import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

/**
 * Objeto del juego situado en el mapa.
 *
 */
public class GameItem extends GameObject
{

	/**
	 * Objeto de juego del que se almacenan sus datos
	 */
	public Item item;
		
	public TileMap currentTile;
	
	/**
	 * Each texture failure is logged and swallowed. The shadow is reloaded only if it is currently
	 * set; otherwise pinta loads it lazily.
	 */
	@Override
	public void reload()
	{
		if (item!=null)
		{
			try {
				item.image = TextureContainer.getTexture(TextureContainer.addTexture(item.textureFilename));
				TextureContainer.endLoading();
			} catch (Exception e){
				Log.e("GameItem", "Error reloading", e);
			}
		}
		
		if (shadow!=null)
		{
			try {
				int aux = TextureContainer.addTexture("shadow_item.png");
				shadow = TextureContainer.getTexture(aux);
				TextureContainer.endLoading();
			} catch (Exception e){
				Log.e("GameItem", "Error reloading shadow", e);
			}
		}
	}
	
	
	/**
	 * Shared by all items, so recycling any one item clears it for every item until the next pinta
	 * loads it again.
	 */
	static public TextureData shadow; 
	
	@Override
	public void pinta(Object c, int level, RectF rect)
	{
		// item must be non-null here, unlike in reload. An item with no textureFilename never gets
		// an image and draws nothing, not even its shadow.
		if (item.image==null && item.textureFilename!=null)
		{
			//Carga la imagen del item
			try {
				int aux = TextureContainer.addTexture(item.textureFilename);
				item.image = TextureContainer.getTexture(aux); //Sin cargar no está disponible la imagen
				TextureContainer.endLoading();
			}
			catch (Exception e){
				Log.e("GameItem", "No se pudo cargar imagen de item.");
			}
		}
		
		if (shadow == null)
		{
			try {
				int aux = TextureContainer.addTexture("shadow_item.png");
				shadow = TextureContainer.getTexture(aux); //Sin cargar no está disponible la imagen
				TextureContainer.endLoading();
			}catch (Exception e){
				Log.e("GameItem", "No se pudo cargar sombra de item.");
			}
		}
		
		if (item.image != null)
		{
			//Se calcula el desplazamiento del item hasta llegar a su fila/columna
			float desplazamientoDerecho = ((-y) * GameConfiguration.TILE_WIDTH/2.0f);
			float desplazamientoInferior = (x * GameConfiguration.TILE_HEIGHT/2.0f);
			float posX = desplazamientoDerecho+(x * GameConfiguration.TILE_WIDTH/2.0f);
			float posY = desplazamientoInferior+(y * GameConfiguration.TILE_HEIGHT/2.0f);
			
			//Se tienen en cuenta los muros del piso actual.
			posY -= (level * GameConfiguration.WALL_REAL_HEIGHT);
			
			//Para pintar los elementos descendiendo las "y", en vez de subiendolas utilizamos una resta.
			posY = -posY;
		    
		    // No sprite center is subtracted, because the draw calls below center the images by
		    // subtracting half their width.
		    float wallX = posX+GameConfiguration.TILE_WIDTH/2.0f;
		    float wallY = posY+GameConfiguration.TILE_HEIGHT/2.0f + 4;//le sumo 4
		    
		    //Añadimos la altura de suelo del tile
			if (currentTile!=null)
				wallY += currentTile.getAlturaPiso(x-(int)x, y-(int)y);
			
			//Añadimos la altura del tile de abajo
			if (currentTile!=null)
				wallY += currentTile.alturaTileUnder;
		    
			long milis = System.currentTimeMillis();
			milis = milis % (milis/1000);
			milis = milis - 500;
			if (milis < 0) milis = -milis;
			float balanceo = 1;
			if (milis!=0)
				balanceo = (((float)milis) /500.0f) * 25.0f;
			
			// Wide textures are scaled down: above 192 to 96 wide, from 97 to 192 and from 49 to
			// 96 to 48 wide, and 48 or less kept as is. Example: 256 gives 0.375, so 96 wide.
			float larger = 1;
			if (item.image.textureRegion.width > 192)
			{
				larger = 96.0f/item.image.textureRegion.width;
			}
			else if (item.image.textureRegion.width > 96)
				larger = 48.0f/item.image.textureRegion.width;
			else if (item.image.textureRegion.width > 48)
				larger = 48.0f/item.image.textureRegion.width;
			
			if (shadow!=null)
				Utils.drawTexture((SpriteBatcher)c, shadow.texture, shadow.textureRegion, 
						wallX - (shadow.textureRegion.width/2.0f), wallY-(shadow.textureRegion.height/2.0f), 
						rect, shadow.textureRegion.width, shadow.textureRegion.height);
			// The item is drawn 25 above the shadow plus the bob offset, scaled by larger,
			// sampling the full texture region.
			Utils.drawTexture((SpriteBatcher)c, item.image.texture, item.image.textureRegion, 
					wallX - (item.image.textureRegion.width*larger/2.0f), wallY+balanceo+25,
					rect, item.image.textureRegion.width*larger, item.image.textureRegion.height*larger, 
					0, 0, (int)item.image.textureRegion.width, (int)item.image.textureRegion.height);
		}		
	}
	
	
	@Override
	public void recycle() {
		if (item!=null)
			item.image = null;
		// Clears the static shadow for all items, not just this one.
		if (shadow!=null)
			shadow = null;
		
	}
	
}
