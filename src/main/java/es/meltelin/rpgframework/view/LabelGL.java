package es.meltelin.rpgframework.view;

import es.meltelin.opengl.framework.Input;

/**
 * Etiqueta.
 */
public class LabelGL extends Component{

	//Texto que muestra esta etiqueta.
	public String text = null;

	//Fuente a utilizar para pintar el texto.
	private TextFontGL font;

	/**
	 * Constructor parametrizado.
	 * @param font Fuente de texto a utilizar.
	 */
	public LabelGL(TextFontGL font){
		//Almacenamos la fuente a utilizar.
		this.font = font;
	}

	@Override
	public void recycle() {
	}

	@Override
	public boolean motion(float x, float y, Input.TouchEvent ev) {
		return false;
	}

	/**
	 * Pintamos la etiqueta.
	 */
	@Override
	public void pinta(Object c) {
		//Comprobamos que debemos pintar la etiqueta.
		if(font == null || text == null)
			return;
		if(visible){
			ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL)c;
			// Component coordinates are relative to the camera view; adding the camera's
			// lower-left corner (position minus half the frustum) turns them into world
			// coordinates for the batcher.
			font.drawText(aux.batcher, text, getX() + (int)(aux.camera.position.x - aux.camera.frustumWidth/2), getY() + (int)(aux.camera.position.y - aux.camera.frustumHeight/2));
		}
	}
}
