/*
 * Character drawn from android Bitmap frames: pinta turns tile coordinates into isometric pixel
 * positions, raised by level times WALL_REAL_HEIGHT. It then offsets them by the sprite's centre,
 * its height and the tile's floor height.
 */
package es.meltelin.rpgframework.data;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class GameCharacterBitmap extends GameCharacter {


	@Override
	public void reload() {
		
	}
	
	@Override
	public void pinta(Object c, int level, RectF rect)
	{
		Object aux = getCurrentFrame();
		float posY;
		float posX;
		float desplazamientoDerecho;
		float desplazamientoInferior;		
		if (aux!=null)
		{
			Bitmap image = (Bitmap) aux;
			// With TILE_WIDTH 96 and TILE_HEIGHT 48, x=2 and y=1 give posX = -48 + 96 = 48 and
			// posY = 48 + 24 = 72; at level 1, posY becomes -54.
			desplazamientoDerecho = ((-y) * GameConfiguration.TILE_WIDTH/2.0f);
			desplazamientoInferior = (getX() * GameConfiguration.TILE_HEIGHT/2.0f);
			posX = desplazamientoDerecho+(getX() * GameConfiguration.TILE_WIDTH/2.0f);
			posY = desplazamientoInferior+(getY() * GameConfiguration.TILE_HEIGHT/2.0f);				
			posY -= (level * GameConfiguration.WALL_REAL_HEIGHT);
			//Pinto filas
			float wallX = posX+GameConfiguration.TILE_WIDTH/2.0f - getCenter(); //le resto el centro del player
			float wallY = posY+GameConfiguration.TILE_HEIGHT/2.0f - image.getHeight(); //le resto el alto del player
			float groundY = wallY-currentTile.getAlturaPiso(x-(int)x, y-(int)y);
			
			if (selected)
			{
				float selectedY = posY-currentTile.getAlturaPiso(x-(int)x, y-(int)y);
			}
		}
	}
}
