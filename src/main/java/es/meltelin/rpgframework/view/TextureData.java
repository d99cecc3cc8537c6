package es.meltelin.rpgframework.view;

import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;

/**
 * Datos de textura.
 */
public class TextureData{

	/**
	 * ID de textura generado.
	 */
	public int id;
	
	/**
	 * Fichero de imagen correspondiente a la textura.
	 */
	public String fileName;
	
	/**
	 * Textura OpenGL.
	 */
	public Texture texture;
	
	/**
	 * Textura OpenGL referente a una región de la textura.
	 */
	public TextureRegion textureRegion;
	
}
