package es.meltelin.rpgframework.view;

import android.graphics.Bitmap;

/**
 * Datos de imagen.
 */
public class ImageData {

	/**
	 * ID de imagen generado.
	 */
	private int id;

	/**
	 * Fichero de imagen.
	 */
	private String fileName;

	/**
	 * Imagen cargada, o null si no esta cargada.
	 */
	private Bitmap image;

	/**
	 * Veces que se ha pedido la imagen sin liberarla.
	 */
	private int times;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}
}
