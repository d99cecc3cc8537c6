package es.meltelin.rpgframework.data;

import android.graphics.RectF;

import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

import java.util.ArrayList;
import java.util.Collections;

/**
 *
 * Clase TileMap: simboliza una celda del mapa completo. Incluye la informacion
 * altimetrica de esa celda (para el calculo de las diferentes alturas), texturas
 * del suelo y contenido, etc.
 *
 */
public class TileMap {
	/**
	 * Shared by all tiles; used only to sort the objects before drawing when a tile holds more
	 * than one.
	 */
	static private CharacterPosYComparator comparator = new CharacterPosYComparator();
	
	public Floor floor;
	public TileContent tileContent;
	/**
	 * Bits 0 to 2 hold the MASK_ flags below, and per-character visibility is stored from bit 31
	 * downward.
	 */
	public int flags = 0; 
	
	public static final int MASK_DISCOVERED = 1; //Primer bit de flags
	public static final int MASK_VISIBLE_FRIENDS = 2; //Segundo bit de flags
	public static final int MASK_VISIBLE_ENEMIES = 4; //Tercer bit de flags

	public int alturaTileUnder; //Altura del tile donde se pinte (es para los sloping)
	/**
	 * Overwritten by every getAlturaPiso call, so it only holds the last result.
	 */
	int alturaPiso=0;
	public float posX, posY;
	public ArrayList<GameObject> objects;

	public boolean isDiscovered(){
		return (flags & MASK_DISCOVERED) != 0;
	}
	
	public void setDiscovered(boolean value){
		if(value){
			flags |= MASK_DISCOVERED;
		}else{
			flags &= ~MASK_DISCOVERED;
		}
	}
	
	public void clearVisibility(){
		// Keeps only the discovered bit and clears the friend, enemy and all per-character
		// visibility bits.
		flags &= MASK_DISCOVERED;
	}
	
	public boolean isVisibleByFriends(){
		return (flags & MASK_VISIBLE_FRIENDS) != 0;
	}
	
	public boolean isVisibleByEnemies(){
		return (flags & MASK_VISIBLE_ENEMIES) != 0;
	}
	
	public boolean isVisibleByCharacter(int index){
		// Index 0 maps to bit 31, because Math.round returns the long 2^31 and the int cast turns
		// it into the sign bit. Index 28 maps to bit 3, the lowest bit clear of the named masks.
		int mask = (int) Math.round(Math.pow(2, 31-index));
		return (flags & mask) != 0;
	}
	
	public void setVisibleByCharacter(int index, boolean value){
		int mask = (int) Math.round(Math.pow(2, 31-index));
		if(value){
			flags |= mask;
		}else{
			flags &= ~mask;
		}
	}
	
	public void setVisibleByFriends(boolean value){
		if(value){
			flags |= MASK_VISIBLE_FRIENDS;
		}else{
			flags &= ~MASK_VISIBLE_FRIENDS;
		}
		
	}
	
	public void setVisibleByEnemies(boolean value){
		if(value){
			flags |= MASK_VISIBLE_ENEMIES;
		}else{
			flags &= ~MASK_VISIBLE_ENEMIES;
		}
	}

	public TileMap(){
		objects = new ArrayList<GameObject>();
		// Infinity marks the screen position as not yet computed. The first draw computes it and
		// keeps it.
		posX = Float.POSITIVE_INFINITY;
		posY = Float.POSITIVE_INFINITY;
	}

	/**
	 * Obtiene la altura del piso
	 * @return altura del piso
	 */
	public int getAlturaPiso(){
		alturaPiso = 0;
		if (floor != null){
			alturaPiso = floor.getAlturaPiso();
		}
		return alturaPiso;
	}
	
	/**
	 * Otine la altura del tile en la coordenada x,y pedida
	 * @param x
	 * @param y
	 * @return altura del piso
	 */
	public int getAlturaPiso(float x, float y){
		// Floor height plus the content height at the point. With no floor, only the content
		// height is returned.
		alturaPiso = getAlturaPiso();
		if(tileContent!=null){
			return alturaPiso + tileContent.getAltura(x,y);
		}
		return alturaPiso;
	}


	/**
	 * Pinta el contenido del tile y los gameobjects.
	 * @param batcherGL Spritebatch a usar para el proceso de dibujado.
	 * @param xMapa, yMapa coordenadas del tile en el mapa 
	 * @param level Nivel del tile en el mapa
	 * @param clipRect Rectangulo marco de la zona a pintar
	 * @return ArrayList<GameObject> con objetos extra, si hubiera objetos a mover.
	 */
	public ArrayList<GameObject> pintaContenido(Object batcherGL, int xMapa, int yMapa, int level, RectF clipRect) {
		TextureData imagen = null;
		
		// Open doors are not drawn. When a tile has both a texture and an animation, the animation
		// frame wins.
		if (isDiscovered() && tileContent != null && (tileContent.getTexture() != null || tileContent.getAnimation() != null)){
			if (!tileContent.isDoor() || !tileContent.isOpenDoor()){
				if (tileContent.getTexture() != null){
					imagen = tileContent.getTexture();
				}
				if (tileContent.getAnimation() != null){
					imagen = tileContent.getAnimation().getNextFrame(GameConfiguration.SPEED_CONTENT_ANIMATION);
				}
				// Isometric position computed once: posX = (x - y) * 48 and posY = -((x + y) * 24
				// - level * 126) + alturaTileUnder. For x=2, y=1, level 0 and alturaTileUnder 0,
				// this gives posX 48 and posY -72. Later changes to level or alturaTileUnder are
				// not picked up.
				if (posX == Float.POSITIVE_INFINITY || posY == Float.POSITIVE_INFINITY){
					float desplazamientoDerecho  = -yMapa * 48;
					float desplazamientoInferior = xMapa * 24;
					posX = xMapa * 48 + desplazamientoDerecho;
					posY = yMapa * 24 + desplazamientoInferior;
					posY = posY - (level*GameConfiguration.WALL_REAL_HEIGHT);
					posY = -posY;
					posY = posY + alturaTileUnder;

				}
	
				int alturaPiso = getAlturaPiso();
	
				float localPosY = posY;
				localPosY += 12; // tenemos que bajar media altura del tile
				localPosY += alturaPiso;
				float localPosX = posX;
				// An offset of 24, half of the 48-pixel horizontal step used for posX.
				localPosX += 24;
				if (imagen != null)
					Utils.drawTexture((SpriteBatcher)batcherGL, imagen.texture, imagen.textureRegion, tileContent.getContentX() + localPosX, localPosY - tileContent.getContentY(), clipRect, tileContent.getWidth(), tileContent.getHeight());
			}
		}
		// Pinta los objetos del nivel del mapa.
		if (objects.size() == 1){
			// For a single object, returning the list leaves the drawing to the caller. This
			// happens on a second-stretch stairs tile or when the object is raised (z > 0).
			if (this.tileContent != null){
				if (this.tileContent.hasStairs()  && this.tileContent.isSecondStrechtStairs()){
					return this.objects;
				}else{
					// Objects flagged removeAfterDrawing are drawn one level lower, then unflagged
					// and dropped from this tile.
					if (this.objects.get(0).removeAfterDrawing){
						this.objects.get(0).pinta((SpriteBatcher)batcherGL, level-1, clipRect);
						this.objects.get(0).removeAfterDrawing = false;
						this.objects.remove(0);
					}else{
						// Si se elevan no se pintan hasta que se pinte la layer superior
						if (this.objects.get(0).z > 0){
							return this.objects;
						}else
							this.objects.get(0).pinta((SpriteBatcher)batcherGL, level, clipRect);
					}
				}
			}else{
				if (this.objects.get(0).removeAfterDrawing){
					this.objects.get(0).pinta((SpriteBatcher)batcherGL, level-1, clipRect);
					this.objects.get(0).removeAfterDrawing = false;
					this.objects.remove(0);
				}else{
					// Si se elevan no se pintan hasta que se pinte la layer superior
					if (this.objects.get(0).z > 0){
						return this.objects;
					}else
						this.objects.get(0).pinta((SpriteBatcher)batcherGL, level, clipRect);
				}
			}
		}
		if (objects.size() > 1){
			// With several objects the z check is not applied. All are drawn in comparator order
			// unless the tile is second-stretch stairs.
			Collections.sort(objects, comparator);				
			if (this.tileContent != null){
				if (!this.tileContent.hasStairs()  || !this.tileContent.isSecondStrechtStairs()){
					for (int i = 0; i < objects.size(); i++) {
						if (this.objects.get(i).removeAfterDrawing){
							this.objects.get(i).pinta((SpriteBatcher)batcherGL, level-1, clipRect);
							this.objects.remove(i).removeAfterDrawing = false;
							// Step back so the element shifted into slot i is not skipped.
							i--;
						}else{
							this.objects.get(i).pinta((SpriteBatcher)batcherGL, level, clipRect);
						}
					}
				}else{
					return this.objects;
				}
			}else{
				for (int i = 0; i < objects.size(); i++) {
					
					if (this.objects.get(i).removeAfterDrawing){
						this.objects.get(i).pinta((SpriteBatcher)batcherGL, level-1, clipRect);
						this.objects.remove(i).removeAfterDrawing = false;
						i--;
					}else{
						this.objects.get(i).pinta((SpriteBatcher)batcherGL, level, clipRect);
					}
				}
			}
		}
		// Null means everything was drawn here and nothing is left for the caller.
		return null;
	}
	/**
	 * Elimina los objetos extra que tengamos en il nivel suprior al que se acaba de pintar.
	 * Cuando se ha pasado por ellos, de debe indicar en los objetos una marca para saber que se 
	 * deben borrar
	 */
	public void removeExtraObjs(){
		// Drops flagged objects without drawing them and leaves their flag set, unlike
		// pintaExtraObjs.
		if (objects != null)
			for (int i = 0; i < objects.size(); i++){
				if (objects.get(i).removeAfterDrawing){
					objects.remove(i);
					i--;
				}
			}
	}
	
	/**
	 * Pinta los gameObjects extra que hubiera en las capas inferiores de tiles.
	 * Se llama al terminar de pintar una capa para dibujar los objetos de un
	 * tile de la capa superior.
	 * @param builder Spritebatch a usar para el proceso de dibujado.
	 * @param level nivel del mapa que se está dibujando
	 * @param clipRect
	 */
	public void pintaExtraObjs(Object builder, int level, RectF clipRect){
		if (objects != null)
			for (int i = 0; i < objects.size(); i++){
				if (objects.get(i).removeAfterDrawing){
					objects.get(i).pinta((SpriteBatcher)builder, level-1, clipRect);
					objects.remove(i).removeAfterDrawing = false;
					i--;
				}
			}
	}
	
	
	/**
	 * Pinta el contenido del tile.
	 * @param batcherGL Spritebatch a usar para el proceso de dibujado.
	 * @param xMapa Posicion X del tile en el mapa
	 * @param yMapa Posicion Y del tile en el mapa
	 * @param level Nivel del tile a dibujar
	 * @param clipRect Rectangulo marco
	 * @return true si se ha pintado el tile, false en otro caso
	 */
	public boolean pinta(Object batcherGL, int xMapa, int yMapa, int level, RectF clipRect) {
		boolean ret = false;
		if (isDiscovered()){
			if (floor != null) {
				TextureData suelo = null;
				if (floor.getTexture() != null){
					suelo = floor.getTexture();
				}
				if (floor.getAnimation() != null){
					suelo = floor.getAnimation().getNextFrame(GameConfiguration.SPEED_FLOOR_ANIMATION);
				}
				// With no texture and no animation, nothing is drawn and false is returned.
				if (suelo == null) return ret;
				if (posX == Float.POSITIVE_INFINITY || posY == Float.POSITIVE_INFINITY){
					float desplazamientoDerecho  = -yMapa * 48;
					float desplazamientoInferior = xMapa * 24;
					posX = xMapa * 48 + desplazamientoDerecho;
					posY = yMapa * 24 + desplazamientoInferior;
					posY = posY - (level*GameConfiguration.WALL_REAL_HEIGHT);
					posY = -posY;
					posY = posY + alturaTileUnder;
				}

				boolean pintada = false;
				float rValue  = 1f;
				float gValue  = 1f;
				float bValue  = 1f;
				// Only the first object picks the tint. Enemies are pulled toward red, friendly
				// characters toward green and other objects toward blue.
				if (objects.size() > 0 && GameConfiguration.HIGHLIGHT_OCCUPIED_TILES){
					long time = System.currentTimeMillis();
					time = ( (time % (System.currentTimeMillis()/1000)) - 500);
					time = Math.abs(time);
					if (objects.get(0) instanceof GameCharacter){
						if(((GameCharacter)objects.get(0)).enemy){
							// An enemy on a tile that friends cannot see keeps the plain colour,
							// so the tint does not give it away.
							if (!isVisibleByFriends() && GameConfiguration.HIDE_ENEMIES_SIMULATION){
								rValue  = 1f;
								gValue  = 1f;
								bValue  = 1f;
							}else{
								rValue  = 1f;
								gValue  = time/500f;
								bValue  = time/500f;
							}
						}else{
							rValue  = time/500f;
							gValue  = 1f;
							bValue  = time/500f;
						}
					}else{
						rValue  = time/500f;
						gValue  = time/500f;
						bValue  = 1f;
					}
					
					if (ret || Utils.drawTexture((SpriteBatcher)batcherGL, suelo.texture, suelo.textureRegion, (int)posX, (int)posY, clipRect, floor.getWidth(), floor.getHeight(), rValue, gValue, bValue))
						ret = true;

					pintada = true;
				}
				if (!pintada)
					if (ret || Utils.drawTexture((SpriteBatcher)batcherGL, suelo.texture, suelo.textureRegion, (int)posX, (int)posY, clipRect, floor.getWidth(), floor.getHeight()))
						ret = true;
			}
			
		}
		return ret;
	}
	
	public void recycle() {
		// Floor and content are nulled, so later draws of this tile paint nothing until they are
		// set again.
		if (this.floor != null) {
			this.floor.recycle();
			this.floor = null;
		}
		if (this.tileContent != null) {
			this.tileContent.recycle();
			this.tileContent = null;
		}
		for (int i = 0; i < objects.size(); i++) {
			objects.get(i).recycle();
		}
		objects.clear();
	}
	
	public void reload() {
		if (this.floor != null) {
			if (this.floor.getTexture() != null) {
				try {
					// On failure the error is logged and the old texture stays in place.
					int id = TextureContainer.addTexture(this.floor.getTexture().fileName);
					this.floor.setTexture(TextureContainer.getTexture(id));
				} catch (Exception e) {
					Log.e("Tile", "Error al recargar textura suelo", e);
				}		
			}
			// The animation is reloaded too, since drawing prefers it when both exist.
			if (this.floor.getAnimation() != null){
				this.floor.getAnimation().reloadAnimation();
			}
		}
		if ((this.tileContent != null)) {
			if (this.tileContent.getTexture() != null) {
				try {
					int id = TextureContainer.addTexture(this.tileContent.getTexture().fileName);
					this.tileContent.setTexture(TextureContainer.getTexture(id));
				} catch (Exception e) {
					Log.e("Tile", "Error al recargar textura contenido", e);
				}
			}
			if (this.tileContent.getAnimation() != null){
				this.tileContent.getAnimation().reloadAnimation();
			}
		}
		for (int i = 0; i < objects.size(); i++) {
			objects.get(i).reload();
		}
	}
	
	public void unloadTextures(){
		if (this.floor != null) {
			if (this.floor.getTexture() != null) {
				try {
					this.floor.getTexture().texture = null;
				} catch (Exception e) {
					Log.e("Tile", "Error al descargar textura suelo", e);
				}		
			}else{
				if (this.floor.getAnimation() != null){
					this.floor.getAnimation().unload();
				}
			}
		}
		if ((this.tileContent != null)) {
			if (this.tileContent.getTexture() != null) {
				try {
					this.tileContent.getTexture().texture = null;
				} catch (Exception e) {
					Log.e("Tile", "Error al descargar textura contenido", e);
				}
			}else{
				if (this.tileContent.getAnimation() != null){
					this.tileContent.getAnimation().unload();
				}
			}
		}
		// Objects are recycled but stay in the list, unlike recycle(), which also clears it.
		for (int i = 0; i < objects.size(); i++) {
			objects.get(i).recycle();
		}
	}
}
