package es.meltelin.rpgframework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * Clase que contiene las texturas de todos los componentes utilizas en la interfaz
 * Esta utilizada por componentes que usen GDI.
 */
public class ImageContainer {
	public static Context context;
	public static int lastId=1;
	private static HashMap<Integer, ImageData> idImagenes = new HashMap<Integer, ImageData>();
	private static HashMap<String, ImageData> imagenes = new HashMap<String, ImageData>();
	
	/**
	 * A file is registered once and repeated names return the same id. Ids start at 1.
	 */
	public static int addImage(String fileName) throws Exception {
		ImageData data = imagenes.get(fileName);
		if(data==null){
			data = new ImageData();
			data.setId(lastId);
			data.setFileName(fileName);
			idImagenes.put(lastId, data);
			imagenes.put(fileName, data);
			lastId++;
		}
		return data.getId();
	}
	public static Bitmap getImage(int id) throws Exception{
		ImageData data = idImagenes.get(id);
		// Decodes from images/ in the assets only on first use; each call adds a reference that
		// recycleImage must balance. context must be set first.
		if (data.getTimes() == 0) {
			data.setImage(BitmapFactory.decodeStream(context.getAssets().open("images/"+data.getFileName())));
		}
		data.setTimes(data.getTimes()+1);
		return data.getImage();
	}

	/**
	 * Descarga la imagen, devuelve la memoria que utilizan.
	 * @param id Identificador de la imagen
	 */
	public static void recycleImage(int id) {
		ImageData data = idImagenes.get(id);
		if (data != null) {
			data.setTimes(data.getTimes() - 1);
			// When the last reference goes, the bitmap is recycled and cleared, so the next
			// getImage decodes it again.
			if (data.getTimes() < 1) {
				data.setTimes(0);
				data.getImage().recycle();
				data.setImage(null);
				System.gc();
			}
		}
	}
}
