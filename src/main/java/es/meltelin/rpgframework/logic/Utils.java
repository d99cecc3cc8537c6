package es.meltelin.rpgframework.logic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.rpgframework.view.Color;

/**
 * Contiene todos los métodos necesarios para el dibujado
 */
public class Utils {
	/**Escala horizontal*/
	private static float escalaImagenX=1;
	/** Escala vertical*/
	private static float escalaImagenY=1;
	/**Proporcion horizontal*/
	private static float proporcionX=1;
	/**Proporcion vertical*/
	private static float proporcionY=1;
	
	//Colores para los distintos casos
	static Color colorNormal = new Color(1,1,1,1);
	/**
	 * These are shared static instances that the drawTexture overloads overwrite on every call.
	 * colorNormal is never written, and colorOpaco's alpha stays 1.
	 */
	static Color colorOpaco = new Color(1,1,1,1);
	static Color colorOpacidad = new Color(1,1,1,1);
	static Color colorCustom = new Color(1,1,1,1);
	
	
	 /**
	  * Euclidean length of (x, y). For example, (3, 4) gives 5.0.
	  */
	 public static double hypot(double x, double y) {

	        return Math.sqrt(x * x + y * y);

	    }
	 
	 /**
	  * Truncates toward zero through an int cast, so -1.5 gives -1.0, unlike Math.floor. Values
	  * beyond the int range saturate at Integer.MIN_VALUE or MAX_VALUE.
	  */
	 public static double floor(double f) {
		    return  (int)f;
	 }
	
	 /**
	  * Exactly .5 rounds down: 2.5 gives 2 and 2.6 gives 3. For negatives the fraction is never
	  * positive, so -2.7 gives -2.
	  */
	 public static int round(double f) {
		    double r = f - (int) f;
		    if (r <= .5)
		      return (int) f;
		    return (int) f + 1;
	   }

	
	/**
	 * Asigna la escala horizontal de la imagen
	 * @param escalaImagenX
	 */
	public static void setEscalaImagenX(float escalaImagenX) {
		Utils.escalaImagenX = escalaImagenX;
	}
	
	/**
	 * Asigna la escala vertical de la imagen
	 * @param escalaImagenY
	 */
	public static void setEscalaImagenY(float escalaImagenY) {
		Utils.escalaImagenY = escalaImagenY;
	}
	
	
	
	/**
	 * Obtiene la escala horizontal de la imagen
	 * @return escala horizontal
	 */
	public static float getEscalaImagenX() {
		return escalaImagenX;
	}
	
	/**
	 * Obtiene la escala vertical de la imagen
	 * @return escala vertical
	 */
	public static float getEscalaImagenY() {
		return escalaImagenY;
	}
	
	/**
	 * Obtiene la proporcion horizontal de la imagen
	 * @return proporción horizontal
	 */
	public static float getProporcionX() {
		return proporcionX;
	}
	
	/**
	 * Obtiene la proporción vertical de la imagen
	 * @return proporción vertical
	 */
	public static float getProporcionY() {
		return proporcionY;
	}
	
	
	/**
	 * Asigna la proporción horizontal y vertical para la imagen
	 * @param proporcionX
	 * @param proporcionY
	 */
	public static void setProporcion(float proporcionX, float proporcionY){
		Utils.proporcionX=proporcionX;
		Utils.proporcionY=proporcionY;
	}
	
	/**
	 * Calcula la proporción a partir del ancho del canvas (base 800)
	 * cuando la proporción horizontal vale 0
	 * @param c
	 */
	public static void setProporcion(Canvas c){
		// Only recalculates while proporcionX is 0. It starts at 1, so this does nothing until the
		// proportion has been set to 0.
		if(proporcionX==0){
			// Both axes use the width ratio against an 800-unit base. A 1280-wide canvas gives 1.6
			// for both x and y.
			float proporcionX=c.getWidth()/800f;
			float proporcionY=proporcionX;
			setProporcion(proporcionX, proporcionY);
		}
	}
	
	/**
	 * Dibuja el texto en la posicion indicada del canvas con el paint indicado
	 * @param c
	 * @param text
	 * @param posx
	 * @param posy
	 * @param color
	 */
	public static void drawText(Canvas c, String text, int posx, int posy, Paint color){
		c.drawText(text, posx, posy, color);
	}
	
	/**
	 * Dibuja un bitmap en la posición indicada. La región no se tiene en cuenta.
	 * @param c
	 * @param bitmap
	 * @param posx
	 * @param posy
	 * @param transparency
	 * @param r
	 * @return siempre verdadero
	 */
	public static boolean drawBitmap(Canvas c, Bitmap bitmap, int posx, int posy, Paint transparency, RectF r){
		// The region r is ignored, and the result is always true.
		c.drawBitmap(bitmap, posx, posy, transparency);
		return true;
	}
	
	/**
	 * Dibuja un bitmap si el área que ocupa
	 * se solapa con la región indicada
	 * @param c
	 * @param bitmap
	 * @param posx
	 * @param posy
	 * @param transparency
	 * @param r
	 * @param escalaX ancho del área
	 * @param escalaY alto del área
	 * @return verdadero si se ha dibujado
	 */
	public static boolean drawBitmap(Canvas c, Bitmap bitmap, float posx, float posy, Paint transparency, RectF r, int escalaX, int escalaY){
		if (r != null){	
			// The escalaX by escalaY area is tested against r. When it does not overlap r, nothing
			// is drawn and the method returns false.
			if (r.intersects(posx, posy, escalaX+posx, escalaY+posy)){
				c.drawBitmap(bitmap, posx, posy, transparency);
			}else{
				return false;	
			}
		}else{
			// A null region means the bitmap is drawn unconditionally.
			c.drawBitmap(bitmap, posx, posy, transparency);
		}
		
		return true;
	}
	
	/**
	 * Dibuja una imagen de tipo PICTURE
	 * @param c
	 * @param p
	 * @param posX
	 * @param posY
	 * @param escalaX
	 * @param escalaY
	 */
	public static void drawPicture(Canvas c, Picture p, float posX, float posY, float escalaX, float escalaY){
		RectF r = new RectF(posX, posY, posX+escalaX, posY+escalaY);		
		c.drawPicture(p,r);
	}
	
	/**
	 * Dibuja un rectángulo de un color concreto
	 * @param c
	 * @param xi
	 * @param yi
	 * @param xf
	 * @param yf
	 * @param paint
	 */
	public static void drawRect(Canvas c, int xi, int yi, int xf, int yf, Paint paint){
		c.drawRect(xi, yi, xf, yf, paint);
	}
	
	/**
	 * dibuja una elipse
	 * @param c
	 * @param xi
	 * @param yi
	 * @param xf
	 * @param yf
	 * @param paint
	 */
	public static void drawEllipse(Canvas c, float xi, float yi, float xf, float yf, Paint paint){
		RectF r = new RectF(xi, yi, xf, yf);
		c.drawOval(r, paint);
	}
	
	/**
	 * Transforma un punto aplicando la proporción
	 * @param x
	 * @param y
	 */
	public static PointF transform (float x, float y){
		// Scales by the current proportion. With a proportion of 1.6, (100, 50) becomes (160, 80).
		return new PointF(proporcionX*x, proporcionY*y);
	}
	
	/**Métodos para OPENGL**/
	
	/**
	 * Dibuja una textura usando {@link Utils#drawTexture(SpriteBatcher, Texture, TextureRegion, float, float, RectF, float, float, int, int, int, int, Color)}.
	 * Solo dibuja la textura tal cual aparece.
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width
	 * @param height
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height){
		// The whole texture region is drawn with the untinted white color.
		return drawTexture(batcher, texture, textureRegion, x, y, r, width, height, 0,0, (int)textureRegion.width, (int)textureRegion.height, colorNormal);
	}
	
	/**
	 * Dibuja una textura usando {@link Utils#drawTexture(SpriteBatcher, Texture, TextureRegion, float, float, RectF, float, float, int, int, int, int, Color)}.
	 * Aplica los colores indicados a la textura
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width
	 * @param height
	 * @param red
	 * @param green
	 * @param blue
	 * @return 
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height, float red, float green, float blue){
		// colorOpaco is reused across calls, so the tint lasts only until the next call overwrites
		// it.
		colorOpaco.red=red;
		colorOpaco.green=green;
		colorOpaco.blue=blue;
		return drawTexture(batcher, texture, textureRegion, x, y, r, width, height, 0,0, (int)textureRegion.width, (int)textureRegion.height, colorOpaco);
	}
	
	/**
	 * Dibuja una textura usando {@link Utils#drawTexture(SpriteBatcher, Texture, TextureRegion, float, float, RectF, float, float, int, int, int, int, Color)}.
	 * Aplica un alpha a la textura
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width
	 * @param height
	 * @param opacity
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height, float opacity){
		colorOpacidad.alpha = opacity;
		// The end values come from width and height here, not from the texture region.
		return drawTexture(batcher, texture, textureRegion, x, y, r, width, height, 0,0, (int)width, (int)height, colorOpacidad);
	}
	
	/**
	 * Dibuja una textura usando {@link Utils#drawTexture(SpriteBatcher, Texture, TextureRegion, float, float, RectF, float, float, int, int, int, int, Color)}.
	 * Modifica los colores y el alpha de la textura.
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width
	 * @param height
	 * @param red
	 * @param green
	 * @param blue
	 * @param opacity
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height, float red, float green, float blue, float opacity){
		colorCustom.red=red;
		colorCustom.green=green;
		colorCustom.blue=blue;
		colorCustom.alpha=opacity;
		return drawTexture(batcher, texture, textureRegion, x, y, r, width, height, 0,0, (int)width, (int)height, colorCustom);
	}
	
	
	/**
	 * Dibuja una textura usando {@link Utils#drawTexture(SpriteBatcher, Texture, TextureRegion, float, float, RectF, float, float, int, int, int, int, Color)}.
	 * Toma en cuenta el color modificado
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width
	 * @param height
	 * @param color
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height, Color color){
		return drawTexture(batcher, texture, textureRegion, x, y, r, width, height, 0,0, (int)width, (int)height, color);
	}
	
	/**
	 * Dibuja la textura rotada, con el tamaño de la región de textura.
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param angle
	 * @param rect
	 * @param width
	 * @param height
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, float angle, RectF rect, float width, float height){
		// The width and height arguments are not used. The region's own size and full opacity are
		// passed instead.
		return drawTexture(batcher, texture, textureRegion, x, y, angle, rect, (int)textureRegion.width, (int)textureRegion.height, 1);
	}
	
	/**
	 * Esta función dibuja la textura en la posición x,y con opacidad completa.
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width
	 * @param height
	 * @param startX inicio horizontal dentro de la región
	 * @param startY inicio vertical dentro de la región
	 * @param endX final horizontal dentro de la región
	 * @param endY final vertical dentro de la región
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height,  int startX, int startY, int endX, int endY){
		// Routes through the opacity overload with 1, which also resets the shared colorOpacidad
		// alpha to 1.
		return drawTexture(batcher, texture, textureRegion, x, y, r, width, height, startX, startY, endX, endY, 1);
	}
	
	/**
	 * Esta función dibuja la textura en la posición x,y si queda dentro de la región
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width cuanto ocupa la imagen en ese rango de coordenadas
	 * @param height cuanto ocupa la imagen en ese rango de coordenadas
	 * @param startX inicio horizontal dentro de la región
	 * @param startY inicio vertical dentro de la región
	 * @param endX corta la imagen por la derecha
	 * @param endY corta la imagen por abajo
	 * @param opacity
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height, int startX, int startY, int endX, int endY, float opacity){
		// The alpha is written into the shared colorOpacidad before the visibility test, so it
		// changes even when nothing is drawn.
		colorOpacidad.alpha=opacity;
		if (r != null){			
			// Visibility is tested on a box reaching width+1 and height+1 on each side of (x, y),
			// which is larger than the sprite itself: it is drawn when the box overlaps r, also
			// when it covers r whole. A false result means the sprite was skipped, and a null r
			// always draws.
			if (r.intersects(x-width-1, y-height-1, x+width+1, y+height+1)){
				Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height, startX, startY, endX, endY, colorOpacidad);
			}else{
				return false;	
			}
		}else{
			Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height,  startX, startY, endX, endY, colorOpacidad);
		}
		
		return true;
	}
	
	/**
	 * Esta función dibuja la textura en la posición x,y si queda dentro de la región
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width cuanto ocupa la imagen en ese rango de coordenadas
	 * @param height cuanto ocupa la imagen en ese rango de coordenadas
	 * @param startX inicio horizontal dentro de la región
	 * @param startY inicio vertical dentro de la región
	 * @param endX corta la imagen por la derecha
	 * @param endY corta la imagen por abajo
	 * @param color
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, RectF r, float width, float height, int startX, int startY, int endX, int endY, Color color){
		if (r != null){			
			// Same overlap test as the opacity overload above.
			if (r.intersects(x-width-1, y-height-1, x+width+1, y+height+1)){
				Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height, startX, startY, endX, endY, color);
			}else{
				return false;	
			}			
		}else{
			Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height,  startX, startY, endX, endY, color);
		}
		
		return true;
	}
	
	/**
	 * Esta función dibuja la textura rotada en la posición x,y si queda dentro de la región
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param r
	 * @param width cuanto ocupa la imagen en ese rango de coordenadas
	 * @param height cuanto ocupa la imagen en ese rango de coordenadas
	 * @param angle
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, float angle, RectF r, float width, float height, float opacity){
		
		if (r != null){			
			if (r.intersects(x-width-1, y-height-1, x+width+1, y+height+1)){
				// Rotated sprites are drawn with a white tint at the given opacity.
				Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height, angle, 1,1, 1, opacity);
			}else{
				return false;	
			}			
		}else{
			Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height, angle, 1,1, 1, opacity);
		}
		
		return true;
	}
	
	/**
	 * Esta función dibuja la textura rotada en la posición x,y con el color indicado
	 * si queda dentro de la región.
	 * @param batcher
	 * @param texture
	 * @param x
	 * @param y
	 * @param width cuanto ocupa la imagen en ese rango de coordenadas
	 * @param height cuanto ocupa la imagen en ese rango de coordenadas
	 * @param angle
	 * @return
	 */
	public static boolean drawTexture(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, float angle, RectF r, float width, float height, Color color){
		
		if (r != null){			
			if (r.intersects(x-width-1, y-height-1, x+width+1, y+height+1)){
				// The red, green, blue and alpha of color are passed as plain values, so the batch
				// compares them rather than the Color object.
				Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height, angle, color.red,color.green, color.blue, color.alpha);
			}else{
				return false;	
			}			
		}else{
			Utils.drawTexture2(batcher, texture, textureRegion, x, y, width, height, angle, color.red,color.green, color.blue, color.alpha);
		}
		
		return true;
	}




	
	/**
	 * Dibuja la textura en el sprite batcher
	 * @param batcher
	 * @param texture
	 * @param textureRegion
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param color
	 */
	private static void drawTexture2(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, float width, float height, int startX, int startY, int endX, int endY, Color color ){
		
		// Calls with a null batcher, a null texture or a texture id of -12 draw nothing and report
		// no error.
		if(batcher!=null && texture!=null && texture.textureId!=-12){
			// Reinicia el lote si cambia la textura, está lleno o cambia el color
			if (batcher.batchInited){
				if (batcher.textureId !=texture.textureId){
					batcher.endBatch();
					batcher.beginBatch(texture,color.red, color.green, color.blue, color.alpha);
				}else if (batcher.maxSprites == batcher.numSprites){
					batcher.endBatch();
					batcher.beginBatch(texture,color.red, color.green, color.blue, color.alpha);
				}else if (batcher.opacity != color.alpha || batcher.red != color.red || batcher.green !=color.green || batcher.blue !=color.blue){
						batcher.endBatch();
						batcher.beginBatch(texture,color.red, color.green, color.blue, color.alpha);
				}
			}else{
				// The first draw on a batcher that is not yet inited starts a batch with only the
				// alpha.
				batcher.beginBatch(texture,color.alpha);
			}
			// startX to endY select the sub-area of the region to draw, and width and height are
			// truncated to int.
			batcher.drawSprite(x, y, (int)width, (int)height, startX, startY, endX, endY, textureRegion);
		}
	}
	
	/**
	 * Dibuja la textura en el sprite batcher
	 * @param batcher
	 * @param texture
	 * @param textureRegion
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param angle
	 * @param red
	 * @param green
	 * @param blue
	 * @param opacity
	 */
	private static void drawTexture2(SpriteBatcher batcher, Texture texture, TextureRegion textureRegion, float x, float y, float width, float height, float angle, float red, float green, float blue, float opacity){
		if(batcher!=null && texture!=null && texture.textureId!=-12){
			// Reinicia el lote si cambia la textura, está lleno o cambia el color
			if (batcher.batchInited){
				if (batcher.textureId != texture.textureId ){
					batcher.endBatch();
					batcher.beginBatch(texture,red, green, blue, opacity);
				}else if (batcher.maxSprites == batcher.numSprites){
					batcher.endBatch();
					batcher.beginBatch(texture,red, green, blue, opacity);
				}else if (batcher.opacity != opacity || batcher.red != red || batcher.green !=green || batcher.blue !=blue){
						batcher.endBatch();
						batcher.beginBatch(texture,red, green, blue, opacity);
				}
			}else{
				batcher.beginBatch(texture,opacity);
			}			
			
			
			// drawSprite takes the centre here, so half the size is added to the top-left corner.
			// With x=10 and width=33 the centre is at 26.
			batcher.drawSprite(x+(int)(width/2), y+(int)(height/2), (int)width, (int)height, angle, textureRegion);
		}
	}


    

	


	

	
}
