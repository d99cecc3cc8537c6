package es.meltelin.rpgframework.data;

import android.graphics.RectF;

import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.TextureData;

public class GameCharacterGL extends GameCharacter {


	@Override
	public void reload() {
				
	}
	
	@Override
	public void pinta(Object c, int level, RectF rect)
	{
		//Los enemigos solo se pintan si son visibles por los aliados o si no se simula su ocultacion.
		if (currentTile!=null)
		if (!enemy || currentTile.isVisibleByFriends() || !GameConfiguration.HIDE_ENEMIES_SIMULATION)
		{
			Object aux = getCurrentFrame();
			float posY;
			float posX;
			float desplazamientoDerecho;
			float desplazamientoInferior;
			
			if (aux!=null)
			{
				TextureData image = (TextureData) aux;
				desplazamientoDerecho = ((-y) * GameConfiguration.TILE_WIDTH/2.0f);
				desplazamientoInferior = (x * GameConfiguration.TILE_HEIGHT/2.0f);
				// Isometric projection. Example: x 2, y 1 gives posX (2-1)*48 = 48 and posY
				// (2+1)*24 = 72, before the level offset and the sign flip.
				posX = desplazamientoDerecho+(x * GameConfiguration.TILE_WIDTH/2.0f);
				posY = desplazamientoInferior+(y * GameConfiguration.TILE_HEIGHT/2.0f);
				//Se tienen en cuenta los muros del piso actual.
				posY -= (level * GameConfiguration.WALL_REAL_HEIGHT);
				//Para pintar los elementos descendiendo las "y", en vez de subiendolas utilizamos una resta.
				posY = -posY;
				//Pinto filas
				float wallX = posX+GameConfiguration.TILE_WIDTH/2.0f - getCenter(); //le resto el centro del player
				float wallY = posY+GameConfiguration.TILE_HEIGHT/2.0f + 4; //le sumo 4
				
				//Añadimos la altura de suelo del tile
				if (currentTile!=null)
					wallY += currentTile.getAlturaPiso(x-(int)x, y-(int)y);
				
				//Añadimos la altura del tile de abajo
				if (currentTile!=null)
					wallY += currentTile.alturaTileUnder;
				
				//Si ha recibido un hit se muestra la animacion correspondiente.
				if (hit!=0)
				{
					
					// A single random value feeds both the green and blue channels, so the sprite
					// flickers between tints while hit.
					float colorRandom = (float) (Math.random());
					frameHit++;
					// frameHit grows once per draw and holds at FRAMES_HIT, so the hit marker
					// stops growing after 25 draws.
					if (frameHit>FRAMES_HIT)
						frameHit = FRAMES_HIT;
					TextureData imaHit = UtilTextures.imageHit1;
					// hit 2 selects the second marker. Any other non-zero value uses the first.
					if (hit == 2)
						imaHit = UtilTextures.imageHit2;
										
					
					float random = (float) (Math.random()*4-2);
					float random2 = (float) (Math.random()*4-2);
					// The marker grows from 0 to 1.5 times its texture size while staying
					// centered. Example: width 32 gives desX 24 at frame 0 and 0 at frame 25, with
					// a drawn width of 48.
					float desX = (imaHit.textureRegion.width*1.5f-imaHit.textureRegion.width*1.5f*frameHit/FRAMES_HIT)/2;
					float desY = (imaHit.textureRegion.height*1.5f-imaHit.textureRegion.height*1.5f*frameHit/FRAMES_HIT)/2;
					
					Utils.drawTexture((SpriteBatcher)c, image.texture, image.textureRegion, random+wallX, random+wallY, rect, 
							image.textureRegion.width, image.textureRegion.height, 1, colorRandom, colorRandom, opacity);
					
					Utils.drawTexture((SpriteBatcher)c, imaHit.texture, imaHit.textureRegion, random+wallX+desX, random2+wallY
							+image.textureRegion.height/2.0f+desY, rect, 
							imaHit.textureRegion.width*1.5f*frameHit/FRAMES_HIT, imaHit.textureRegion.height*1.5f*frameHit/FRAMES_HIT);
				}
				else 
				{
					// Resetting here makes the next hit start its marker from zero size.
					frameHit = 0;
					Utils.drawTexture((SpriteBatcher)c, image.texture, image.textureRegion, wallX, wallY+z, rect, 
							image.textureRegion.width, image.textureRegion.height, opacity);
				}
			}
		}
	}
	
	
	
	static final int FRAMES_HIT = 25;
	
	float opacity = 1.0f;
	
	int frameHit = 0;
	
	
	
}
