package es.meltelin.rpgframework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Contenedor de texturas para optimizar la carga y descarga.
 */
public class TextureContainer {
	
	//Dimensiones del atlasing
	public static int ATLASING_WIDTH = 512;
	public static int ATLASING_HEIGHT = 512;
	/**
	 * Gap left after each image in a row and below each row.
	 */
	public static final int ATLASING_OFFSET = 2;
	
	// Numero de fragmentos usados.
	public static int texturesCount = 0;

	//HashMap de las imagenes recuperadas.
	private static HashMap<String, TextureData> texturas = new HashMap<String, TextureData>();
	//HashMap con las imagenes recuperadas con la misma ID.
	private static HashMap<Integer, TextureData> texturasId = new HashMap<Integer, TextureData>();
	//HashMap con el numero de veces que se ha usado este id.
	private static HashMap<Integer, Integer> textureDataTimes = new HashMap<Integer, Integer>();
	/**
	 * textureDataTimes counts getTexture calls per entry. textureTimes counts per GL texture id,
	 * which every entry of one atlas shares.
	 */
	private static HashMap<Integer, Integer> textureTimes = new HashMap<Integer, Integer>();

	//Ultim id asignado a una textura.
	private static int lastId = 0;

	//Datos del atlas que estamos utilizando.
	private static Bitmap atlasing;
	private static Canvas atlasingCanvas;
	private static int widthOccupied;
	private static int heightOccupied;
	private static int atlasingFirstId;
	/**
	 * Packing cursor: widthOccupied and heightOccupied give the top-left of the next free slot.
	 * maxHeight is the tallest image in the current row. atlasingFirstId is the first id in the
	 * current atlas.
	 */
	private static int maxHeight;

	// Context y glGame de la aplicacion.
	public static GLGame game;
	public static Context context;

	/**
	 * Anadir una textura individual
	 */
	public static int addSingleTexture(String fileName) throws Exception {
		// A known fileName returns its id without loading, whichever method added it. Ids start at
		// 1.
		TextureData singleTexture = texturas.get(fileName);
		if (singleTexture == null) {
			singleTexture = new TextureData();
			lastId++;

			// Establecemos los datos iniciales.
			singleTexture.id = lastId;
			singleTexture.fileName = fileName;
			textureDataTimes.put(singleTexture.id, 0);

			// Cargamos la textura.
			Bitmap nuevo = BitmapFactory.decodeStream(context.getAssets().open(
					"images/" + fileName));
			// Creamos una textura OpenGL.
			Texture texture = new Texture(game, nuevo);
			textureTimes.put(texture.textureId, 0);

			// Creamos una textura region.
			singleTexture.textureRegion = new TextureRegion(nuevo.getWidth(), nuevo
					.getHeight(), 0f, 0f, nuevo.getWidth(), nuevo
					.getHeight());

			// Establecemos la textura.
			singleTexture.texture = texture;
			singleTexture.textureRegion.texture = texture;

			texturesCount += 1;

			// Liberamos el bitmap original.
			nuevo.recycle();
			System.gc();

			// Guardamos la textura en los HashMaps.
			texturas.put(fileName, singleTexture);
			texturasId.put(singleTexture.id, singleTexture);
		}

		return singleTexture.id;
	}

	/**
	 * Añade una textura al atlas actual, creando uno nuevo si no cabe.
	 */
	public static int addTexture(String fileName) throws Exception {
		// An atlas entry's texture stays null until its atlas is uploaded, either on overflow or
		// in endLoading. Until then check() treats it as pending and removes it.
		TextureData textura = texturas.get(fileName);
		if (textura == null) {
			textura = new TextureData();
			lastId++;

			// Establecemos los datos iniciales.
			textura.id = lastId;
			textura.fileName = fileName;
			textureDataTimes.put(textura.id, 0);

			// Es necesario crear un nuevo atlasing
			if (atlasing == null) {
				// New 512x512 atlas. The cursor starts at (1, 1).
				atlasing = Bitmap.createBitmap(ATLASING_WIDTH, ATLASING_HEIGHT,
						Bitmap.Config.ARGB_8888);
				atlasingCanvas = new Canvas(atlasing);
				widthOccupied = 1;
				heightOccupied = 1;
				maxHeight = 1;
				atlasingFirstId = lastId;

				texturesCount += 1;
			}

			// Cargamos la textura.
			Bitmap nuevo = BitmapFactory.decodeStream(context.getAssets().open(
					"images/" + fileName));

			// Copaiamos el bitmap a nuestro canvas comprobaniendo las
			// dimensiones.
			if (ATLASING_WIDTH - widthOccupied >= nuevo.getWidth()) {
				// Fits in the current row: the image is drawn at the cursor, the cursor moves
				// right by width + 2, and the row height grows to the tallest image.
				if (ATLASING_HEIGHT - heightOccupied >= nuevo.getHeight()) {
					atlasingCanvas
							.drawBitmap(nuevo, widthOccupied, heightOccupied,
									null);
					textura.textureRegion = new TextureRegion(ATLASING_WIDTH, ATLASING_HEIGHT,
							widthOccupied, heightOccupied, nuevo.getWidth(),
							nuevo.getHeight());

					if (nuevo.getHeight() > maxHeight) {
						maxHeight = nuevo.getHeight();
					}
					widthOccupied += nuevo.getWidth() + ATLASING_OFFSET;
				} else {
					// Atlas full: it is uploaded, and ids from atlasingFirstId up to lastId - 1
					// get the texture, skipping ids that check() removed and single textures. The
					// new image, id lastId, opens a fresh atlas at (1, 1).
					Log.i("TextureContainer","1Cambiamos de textura. "+widthOccupied+", "+heightOccupied+", "+maxHeight);
					// Creamos una textura OpenGL.
					Texture texture = new Texture(game, atlasing);
					int suma = 0;
					// Establecemos los datos a las anteriores.
					for (int i = atlasingFirstId; i < lastId; i++) {
						TextureData tData = texturasId.get(i);
						if (tData == null || tData.texture != null) {
							continue;
						}

						// Nueva textura.
						tData.texture = texture;
						// Nuevo region.
						tData.textureRegion.updateSettings(ATLASING_WIDTH,
								ATLASING_HEIGHT, tData.textureRegion.x,
								tData.textureRegion.y,
								tData.textureRegion.width,
								tData.textureRegion.height);
						tData.textureRegion.texture = texture;

						int times = textureDataTimes.get(tData.id);
						suma += times;
					}
					// The atlas count starts with the uses getTexture already recorded for its
					// entries.
					textureTimes.put(texture.textureId, suma);

					atlasing = null;
					atlasingCanvas = null;

					Log.d("TextureContainer","Liberando Heap en addTexture1");
					// Creamos un atlasing nuevo y copiamos la imagen.
					atlasing = Bitmap.createBitmap(ATLASING_WIDTH,
							ATLASING_HEIGHT, Bitmap.Config.ARGB_8888);
					atlasingCanvas = new Canvas(atlasing);
					widthOccupied = 1;
					heightOccupied = 1;
					maxHeight = 1;
					atlasingFirstId = lastId;

					texturesCount += 1;
					// Copiamos la imagen y creamos una nueva region.
					atlasingCanvas
							.drawBitmap(nuevo, widthOccupied, heightOccupied,
									null);
					textura.textureRegion = new TextureRegion(ATLASING_WIDTH, ATLASING_HEIGHT,
							widthOccupied, heightOccupied, nuevo.getWidth(),
							nuevo.getHeight());

					if (nuevo.getHeight() > maxHeight) {
						maxHeight = nuevo.getHeight();
					}
					widthOccupied += nuevo.getWidth() + ATLASING_OFFSET;
				}
			} else {
				// Row full: move down by the tallest height + 2 and restart at x 0. A row of 30
				// and 50 px images starting at y 1 puts the next row at 53.
				heightOccupied += maxHeight + ATLASING_OFFSET;
				maxHeight = 0;
				widthOccupied = 0;
				if (ATLASING_HEIGHT - heightOccupied >= nuevo.getHeight()) {
					atlasingCanvas
							.drawBitmap(nuevo, widthOccupied, heightOccupied,
									null);
					textura.textureRegion = new TextureRegion(ATLASING_WIDTH, ATLASING_HEIGHT,
							widthOccupied, heightOccupied, nuevo.getWidth(),
							nuevo.getHeight());

					if (nuevo.getHeight() > maxHeight) {
						maxHeight = nuevo.getHeight();
					}
					widthOccupied += nuevo.getWidth() + ATLASING_OFFSET;
				} else {
					Log.i("TextureContainer","2Cambiamos de textura "+widthOccupied+", "+heightOccupied+", "+maxHeight);
					// Creamos una textura OpenGL.
					Texture texture = new Texture(game, atlasing);
					int suma = 0;
					// Establecemos los datos a las anteriores.
					for (int i = atlasingFirstId; i < lastId; i++) {
						TextureData tData = texturasId.get(i);
						if (tData == null || tData.texture != null) {
							continue;
						}

						// Nueva textura.
						tData.texture = texture;
						// Nuevo region.
						tData.textureRegion.updateSettings(ATLASING_WIDTH,
								ATLASING_HEIGHT, tData.textureRegion.x,
								tData.textureRegion.y,
								tData.textureRegion.width,
								tData.textureRegion.height);
						tData.textureRegion.texture = texture;

						int times = textureDataTimes.get(tData.id);
						suma += times;
					}
					textureTimes.put(texture.textureId, suma);

					atlasing = null;
					atlasingCanvas = null;
					Log.d("TextureContainer","Liberando Heap en addTexture2");
					// Creamos un atlasing nuevo y copiamos la imagen.
					atlasing = Bitmap.createBitmap(ATLASING_WIDTH,
							ATLASING_HEIGHT, Bitmap.Config.ARGB_8888);
					atlasingCanvas = new Canvas(atlasing);
					widthOccupied = 1;
					heightOccupied = 1;
					maxHeight = 1;
					atlasingFirstId = lastId;

					texturesCount += 1;
					// Copiamos la imagen y creamos una nueva region.
					atlasingCanvas
							.drawBitmap(nuevo, widthOccupied, heightOccupied,
									null);
					textura.textureRegion = new TextureRegion(ATLASING_WIDTH, ATLASING_HEIGHT,
							widthOccupied, heightOccupied, nuevo.getWidth(),
							nuevo.getHeight());

					if (nuevo.getHeight() > maxHeight) {
						maxHeight = nuevo.getHeight();
					}
					widthOccupied += nuevo.getWidth() + ATLASING_OFFSET;
				}
			}

			// Liberamos el bitmap original.
			nuevo.recycle();

			texturas.put(fileName, textura);
			texturasId.put(textura.id, textura);
		}

		return textura.id;
	}

	/**
	 * An unknown id throws on textura.id. Each call counts one use on the entry and, once
	 * uploaded, on its GL texture. recycleTexture decrements that same GL count.
	 */
	public static TextureData getTexture(int id) throws Exception {
		TextureData textura = texturasId.get(id);
		Integer times = textureDataTimes.get(textura.id);
		textureDataTimes.put(textura.id, times + 1);

		if (textura.texture != null) {
			Integer txTimes = textureTimes.get(textura.texture.textureId);
			textureTimes.put(textura.texture.textureId, txTimes + 1);
		}

		return textura;
	}

	/**
	 * Ids are collected first because recycleTexture removes from texturasId. Removing while
	 * iterating its keySet would throw ConcurrentModificationException.
	 */
	public static void check() {
		Iterator<Integer> it = texturasId.keySet().iterator();
		ArrayList<Integer> borrar = new ArrayList<Integer>();
		while (it.hasNext()) {
			int id = it.next();
			TextureData t = texturasId.get(id);
			if (t != null && t.texture == null) {
				borrar.add(id);
			}
		}

		for (int i = 0; i < borrar.size(); i++) {
			TextureData t = texturasId.get(borrar.get(i));
			Log.i("Check", "Borrando pendientes [" + i + "]  [" + t.fileName + "]");
			recycleTexture(borrar.get(i));
			
		}

	}

	/**
	 * Libera una textura.
	 * 
	 * @param id
	 */
	public static void recycleTexture(int id) {
		try {
			// Buscamos la textura.
			TextureData textura = texturasId.get(id);

			if (textura != null) {

				// A never-uploaded entry is only dropped from the maps.
				if (textura.texture == null) {
					texturasId.remove(id);
					
					texturas.remove(textura.fileName);

				} else {

					// When the count is at or reaches 0, the GL texture is disposed and every name
					// sharing it is dropped, since one atlas serves several entries.
					int times = textureTimes
							.get(textura.texture.textureId);

					// Actualizamos los indices.
					if (times > 0) {
						times -= 1;
						textureTimes.put(textura.texture.textureId,
								times);
					}

					// Liberamos la textura.
					if (times < 1) {
						textura.texture.dispose();
						
						texturasId.remove(id);
						
						texturas.remove(textura.fileName);

						// Borramos todos los elementos referenciados a la
						// textura que queremos liberar.
						Iterator<String> iter = texturas.keySet().iterator();
						// eliminar is a shared static buffer, cleared before and after use.
						eliminar.clear();

						// Comprobamos cuales se tienen que borrar.
						while (iter.hasNext()) {
							String name = iter.next();
							TextureData tData = texturas.get(name);
							if (tData != null
									&& tData.texture != null
									&& tData.texture.textureId == textura.texture.textureId) {
								eliminar.add(name);
							}
						}
						// Los eliminamos.
						for (int i = 0; i < eliminar.size(); i++) {
							TextureData tData = texturas
									.get(eliminar.get(i));
							texturas.remove(eliminar.get(i));
							texturasId.remove(tData.id);
							textureDataTimes.remove(tData.id);
							Log.i("TextureContainer",
									"Eliminando datos de textura de la memoria: "
											+ eliminar.get(i) + ", "
											+ textura.id + ", " + times);
						}
						eliminar.clear();

						// Counts one disposed GL texture, not one entry.
						texturesCount -= 1;
					}
				}
			}

		} catch (Exception ex) {
			// Failures are only logged, and the caller is never told.
			Log.e("Textures", "Error al eliminar textura", ex);
		}
	}

	// Array para saber que datos de textura había que quitar de la memoria.
	static ArrayList<String> eliminar = new ArrayList<String>();

	public static void endLoading() {
		Bitmap aux = null;
		Log.d("TextureContainer","EndLoading ["+widthOccupied+"]"+"["+ heightOccupied+"]");
		// After recycleAll or a previous endLoading the cursor is (0, 0), so nothing is uploaded.
		if(widthOccupied >= ATLASING_OFFSET || heightOccupied >= ATLASING_OFFSET){
			int w, h;
			// Still on the first row, which starts at y 1, the crop is widthOccupied x (1 +
			// maxHeight). Images 100 and 60 wide and 40 tall give 1 + 102 + 62 = 165 by 41.
			// Otherwise the crop is full width down to the bottom of the current row.
			if(heightOccupied < ATLASING_OFFSET){
				w = widthOccupied;
				h = heightOccupied + maxHeight;
				aux = Bitmap.createBitmap(atlasing, 0, 0, widthOccupied, heightOccupied + maxHeight);
			} else {
				w = ATLASING_WIDTH;
				h = heightOccupied + maxHeight;
				aux = Bitmap.createBitmap(atlasing, 0, 0, ATLASING_WIDTH, heightOccupied + maxHeight);
			}

			Texture texture = new Texture(game, aux);
			int suma = 0;
			// Here lastId is included because the latest image belongs to this atlas. Removed ids
			// and single textures, which already have their own texture, are skipped.
			for (int i = atlasingFirstId; i <= lastId; i++) {
				TextureData tData = texturasId.get(i);
				if(tData != null && tData.texture == null){
					tData.texture = texture;
					tData.textureRegion.updateSettings(w, h, tData.textureRegion.x, tData.textureRegion.y, tData.textureRegion.width, tData.textureRegion.height);
					tData.textureRegion.texture = texture;

					int times = textureDataTimes.get(tData.id);
					suma += times;
				}
			}
			textureTimes.put(texture.textureId, suma);
			Log.i("TextureContainer","Cambiamos de textura "+widthOccupied+", "+heightOccupied+", "+maxHeight);
		}

		// Both bitmaps are released after upload. atlasing is null, so the next addTexture starts
		// a new atlas.
		if(atlasing != null || aux != null){
			if(atlasing != null) atlasing.recycle();
			if(aux != null) aux.recycle();

			atlasing = null;
			atlasingCanvas = null;

			System.gc();
			Log.d("TextureContainer","Liberando Heap en endLoading");
		}

		widthOccupied = 0;
		heightOccupied = 0;
	}

	/**
	 * Sirve para libera absolutamente todas las texturas a la vez.
	 */
	public static void recycleAll() {
		Iterator<String> iter = texturas.keySet().iterator();
		ArrayList<Integer> temp = new ArrayList<Integer>();
		while (iter.hasNext()) {
			String name = iter.next();
			TextureData tData = texturas.get(name);
			if (tData != null && tData.texture != null
					&& !temp.contains(tData.texture.textureId)) {
				// Several names share one atlas texture, so temp keeps each GL id disposed only
				// once.
				temp.add(tData.texture.textureId);
				tData.texture.dispose();
			}
		}

		temp.clear();
		texturas.clear();
		texturasId.clear();
		textureDataTimes.clear();
		atlasing = null;
		atlasingCanvas = null;
		widthOccupied = 0;
		heightOccupied = 0;

		texturesCount = 0;
		// Ids restart at 1, so ids handed out before recycleAll must not be used afterwards.
		lastId = 0;
		atlasingFirstId = 0;

		System.gc();
		Log.d("TextureContainer","Liberando Heap en recycleAll");
	}
}
