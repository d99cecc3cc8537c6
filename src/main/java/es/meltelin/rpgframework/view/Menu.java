package es.meltelin.rpgframework.view;

import android.view.MotionEvent;

import es.meltelin.opengl.framework.Input;

import java.util.ArrayList;
import java.util.List;

/**
 * Status runs RECOGIDO, EXPANDIENDO, EXPANDIDO, RECOGIENDO, then RECOGIDO again. motion starts the
 * opening and closing, and the subclass pinta finishes them. addButton fits each button to the
 * menu width minus 10, keeping its ratio, grows the menu by its height plus 35, and keeps only 25
 * px on screen.
 */
public abstract class Menu extends Component{

	/**
	 * Estado del menú expandiéndose.
	 */
	public final static int EXPANDIENDO = 2;

	/**
	 * Estado del menu recogiéndose.
	 */
	public final static int RECOGIENDO = 1;

	/**
	 * Estado del menu completamente expandido.
	 */
	public final static int EXPANDIDO = 3;

	/**
	 * Estado del menu completamente recogido.
	 */
	public final static int RECOGIDO = 0;

	/**
	 * Texto que mostramos cuando el menú esta recogido.
	 */
	protected String text;

	/**
	 * Estado del menú.
	 */
	protected int status = RECOGIDO;

	/**
	 * Listado con los botones de nuestro menú.
	 */
	protected List<Button> botones = new ArrayList<Button>();

	/**
	 * @param button añade este botón nuevo a nuestro menú.
	 */
	public void addButton(Button button){
		//Nos guardamos el ratio del botón.
		float proporcion = (float) button.getWidth() / button.getHeight();
		//Calculamos su anchura, la anchura total - 10 píxeles.
		button.setWidth(this.getWidth() - 10);
		//La altura la calculamos a partir del ratio.
		button.setHeight((int)((float)button.getWidth()/proporcion));
		//Ampliamos la altura del menu.
		this.setHeight(this.getHeight() +  button.getHeight() + 35);
		//Ajustamos la posición del menú.
		this.setY(-this.getHeight() + 25);
		//Añadimos el botón.
		botones.add(button);
	}

	/**
	 * @return el texto que se muestra cuando el menú está cerrado.
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text texto que queremos que se muestre cuando el menú este cerrado.
	 */
	public void setText(String text) {
		this.text = text;
	}

	//Se dispara al mover el ratón sobre el componente.
	@Override
	public boolean motion(float x, float y,  Input.TouchEvent ev) {
		//Obtenemos el tipo de evento.
		int motionEvent = ev.type;
		//Comprobamos si estamos dentro de los límites.
		boolean dentro = insideBounds(x, y);
		if (dentro){
			// Only a press inside the bounds opens a collapsed menu. While the menu is sliding,
			// events inside still return true but change nothing.
			if (status == Menu.RECOGIDO && motionEvent == MotionEvent.ACTION_DOWN){
				status = Menu.EXPANDIENDO;
			}
			if (status == Menu.EXPANDIDO){
				boolean capturado = false;
				//Recorremos los botones hasta que alguno capture el evento.
				for (int i = 0; i < botones.size() && !capturado; i++) {
					//Llamamos al evento del botón, si lo captura no cerramos el menu.
					capturado = botones.get(i).motion(x, y, ev);
				}
				// Buttons get events only when fully expanded. A press that no button captures
				// starts closing the menu, while moves and releases leave it open.
				if (capturado == false && motionEvent == MotionEvent.ACTION_DOWN){
					status = Menu.RECOGIENDO;
				}
			}
		}
		//Retornamos si el evento ha caído dentro del menú.
		return dentro;
	}

	@Override
	public void recycle() {
		for (int i = 0; i < botones.size(); i++) {
			botones.get(i).recycle();
		}
		// Each button is recycled before the list is emptied. The height that addButton added is
		// not reduced.
		botones.clear();
	}

	@Override
	public abstract void pinta(Object c);
}
