/*
 * Draws the player's aiming marker on the isometric map. pinta projects its tile position to
 * screen coordinates and lifts it by the level height; when the current tile holds objects it
 * moves the marker onto the first of them, adding the floor height at that object's spot, then
 * draws the shared crosshair region through Utils.drawTexture.
 */
package es.meltelin.rpgframework.data;

import android.graphics.RectF;

import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

public class Crosshair extends GameObject {
	/** 
	 * Crosshair.java
	 * Objeto que define a la mira que el jugador utiliza.
	*/
	
	public TextureData texture;
	
	@Override
	public void recycle() {
		if (texture != null){
			// The texture is released by its container id and nulled, so a second call does
			// nothing.
			TextureContainer.recycleTexture(texture.id);
			this.texture = null;
		}
	}

	@Override
	public void reload() {
		
	}

	@Override
	public void pinta(Object g, int altura, RectF gameRect) {
		// Drawing waits until texture is set, though the drawn image comes from
		// UtilTextures.crosshair.
		if (texture != null){
			float dx, dy, dpx, dpy;
			// Screen x is 48·(x−y) and screen y is 24·(x+y); for x=2, y=1 that gives 48 and 72
			// before the height offset and the sign flip.
			dx = (-this.y) * 48;
			dy = this.x * 24; 
			dpx = this.x * 48 + dx;
			dpy = this.y * 24 + dy;
			dpy -= altura * GameConfiguration.WALL_REAL_HEIGHT;
			dpy = -dpy;
			dpy += UtilTextures.crosshair.textureRegion.height / 2;
			// Fixed offsets of 48 and 28 shift from the tile origin, and half the crosshair width
			// is subtracted so the marker is centered horizontally.
			float dpxcurrent = dpx + 48;
			float dpycurrent = dpy + 24 + 4;
			float destWidth = UtilTextures.crosshair.textureRegion.width / 2;
			dpxcurrent = dpxcurrent - destWidth;
			if (currentTile != null){
				float dpzcurrent = currentTile.getAlturaPiso() + currentTile.alturaTileUnder;
				if (currentTile.objects.size() > 0){
					// Se posiciona sobre el primer objeto del tile
					GameObject _obj = currentTile.objects.get(0);
					dx = (-_obj.y) * 48;
					dy = _obj.x * 24; 
					dpx = _obj.x * 48 + dx;
					dpy = _obj.y * 24 + dy;
					dpy -= _obj.level * GameConfiguration.WALL_REAL_HEIGHT;
					dpy = -dpy;
					dpy += UtilTextures.crosshair.textureRegion.height / 2;
					dpxcurrent = dpx + 48;
					dpycurrent = dpy + 24 + 4;
					// The object's fractional position inside its tile selects the floor height at
					// that point, then the height of the tile beneath is added.
					dpycurrent += currentTile.getAlturaPiso(_obj.x - (int)_obj.x, _obj.y - (int)_obj.y);
					dpycurrent += currentTile.alturaTileUnder;
					destWidth = UtilTextures.crosshair.textureRegion.width / 2;
					dpxcurrent = dpxcurrent - destWidth;
				}
			}
			float dpz = 25f * Math.abs(System.currentTimeMillis() % (System.currentTimeMillis() / 1000) - 500) / 500f;
			Utils.drawTexture((SpriteBatcher)g, UtilTextures.crosshair.texture, UtilTextures.crosshair.textureRegion, dpxcurrent, dpycurrent, dpz, gameRect, UtilTextures.crosshair.textureRegion.width, UtilTextures.crosshair.textureRegion.height);
		}
	}

}
