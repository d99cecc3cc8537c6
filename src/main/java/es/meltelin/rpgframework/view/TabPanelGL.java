package es.meltelin.rpgframework.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import es.meltelin.opengl.framework.Input;
import es.meltelin.rpgframework.logic.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel con pestañas. Se meten varios paneles y al dibujarlo se ponen dichos paneles 
 * con un encabezado con su propio nombre.
 */
public class TabPanelGL extends Component{

	//Objeto a pintar como marco.
	private TextureData box;

	//Componente que hay para cada pestaña.
	private List<Container> tabs = new ArrayList<Container>();

	//Nombre que se le pone a cada componente.
	private List<String> names = new ArrayList<String>();

	//Separación del tamaño de cada pestaña.
	public int tabsSeparation = 40;

	//Variable para saber cual es el panel que mostramos.
	private int selectedTab = 0;

	//Anchura de todos los tabs.
	private int tabNamesWidth = 0;

	//Font a utilizar.
	private TextFontGL font;

	/**
	 * Constructor parametrizado.
	 * @param box Caja a pintar de fondo del menú.
	 * @param font Fuente de texto a usar.
	 */
	public TabPanelGL(TextureData box, TextFontGL font){
		//Establecemos los datos.
		this.box = box;
		// font must be set before addTab, which measures names with it. tabNamesWidth also counts
		// a trailing tabsSeparation.
		this.font = font;
	}

	@Override
	public void recycle(){
	}

	/**
	 * Añadimos una pestaña al panel.
	 * @param name Nombre de la pestaña.
	 * @param panel Panel a añadir.
	 */
	public void addTab(String name, Container panel){
		//Añadimos el componente
		tabs.add(panel);
		//Añadimos el nombre.
		names.add(name);
		//Sumamos a la anchura de las pestañas la del nuevo tab.
		tabNamesWidth = tabNamesWidth + font.getTextSize(name) + tabsSeparation;
	}

	//Se dispara al mover el ratón sobre el componente.
	@Override
	public boolean motion(float x, float y,  Input.TouchEvent ev) {
		//Obtenemos el tipo de evento.
		int motionEvent = ev.type;
		// salir starts as the bounds test. A press can turn it false when the current tab does not
		// take the event.
		boolean salir;
		//Comprobamos si estamos dentro de los límites.
		salir = insideBounds(x, y);
		if (salir){
			//Recuperamos la posición.
			PointF posicion = Utils.transform(this.getX(), this.getY()); 
			//Obtenemos el evento si se ha pulsado.
			if (motionEvent == MotionEvent.ACTION_DOWN){
				// press receives coordinates relative to the panel origin as given by
				// Utils.transform.
				salir = press(ev.x - (int)posicion.x, ev.y - (int)posicion.y, ev);
			} else {
				//Obtenemos el evento si se ha despegado sin mas el dedo.
				if (motionEvent == MotionEvent.ACTION_UP)
					release();
				//Obtenemos el evento si se ha movido el dedo.
				if (motionEvent == MotionEvent.ACTION_MOVE)
					move(ev.x - (int)posicion.x, ev.y - (int)posicion.y);
			}
		}
		//Retornamos lo que el evento ha modificado.
		return salir;
	}
	//Se dispara al pulsar sobre el componente el ratón.
	public boolean press(int x, int y,  Input.TouchEvent ev) {
		// Any y within 50 of the origin counts as the header, above or below. A header press is
		// always captured, even when no tab is hit. Names are centred, so the header starts at
		// width / 2 - tabNamesWidth / 2. Example: width 400, names 60 and 80 wide, separation 40.
		// tabNamesWidth is 220 and the header starts at 90. Tab 0 ends at 190 and tab 1 at 310.
		// Only the end is checked, so x left of 90 also selects tab 0. Content presses go to the
		// selected tab relative to its own origin, its offset inside the panel. That needs at
		// least one tab, or get(0) throws.
		boolean salir;
		//Si hemos pulsado en la cabecera de pestañas.
		if(Math.abs(y) < 50){
			//Nombre pestaña.
			int tabPulsado = -1;
			//X
			int suma = (this.getWidth()/2) - (tabNamesWidth/2);
			//Guardamos el x.
			int posx = x;
			//Buscamos la pestaña pulsada.
			for (int i = 0; i < names.size() && tabPulsado == -1; i++) {
				//Calculamos el final de la siguiente pestaña.
				suma = suma + font.getTextSize(names.get(i)) + tabsSeparation;
				//Si la x queda antes del final de esta pestaña, es la pulsada.
				if (posx < suma){
					//Hemos pulsado el panel.
					tabPulsado = i;
				}
			}
			//Si hemos pulsado algún panel seleccionamos este como mostrable.
			if (tabPulsado != -1)
				selectedTab = tabPulsado;
			//Decimos que hemos capturado el evento.
			salir = true;
		}
		else {
			//Si no hemos pulsado la cabecera pasamos el evento a la pestaña actual.
			PointF tab = Utils.transform(tabs.get(selectedTab).getX(), tabs.get(selectedTab).getY());
			salir = tabs.get(selectedTab).motion(x - tab.x, y - tab.y, ev);
		}
		//Retornamos lo que el evento ha modificado.
		return salir;
	}
	//Se dispara al mover el ratón sobre el componente.
	@Override
	public void move(int x, int y) {
	}
	//Se ejecuta al soltar la pulsación.
	@Override
	public void release(){
	}

	/**
	 * Pintamos el panel.
	 */
	@Override
	public void pinta(Object c) {
		// Painting also needs at least one tab. Names start from the same centred column as the
		// hit test in press, 30 px below the top, so both must change together.
		if(!visible)
			return;

		//Pintamos el panel.
		ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL)c;
		Utils.drawTexture(aux.batcher, box.texture, box.textureRegion, getX() + (aux.camera.position.x - aux.camera.frustumWidth/2), getY() + (aux.camera.position.y - aux.camera.frustumHeight/2), null, getWidth(), getHeight());

		//Columna actual de pintado de las pestañas.
		int colActual = 0;
		//Recorremos los nombres y los pintamos por pantalla.
		for (int i = 0; i < names.size(); i++) {
			//Calculamos la columna actual.
			float col = (getX() + (aux.camera.position.x - aux.camera.frustumWidth/2)) + (getWidth()/2) - (tabNamesWidth/2) + colActual;
			//Coordenada que no cambia es Y.
			float fila = (getY() + (aux.camera.position.y - aux.camera.frustumHeight/2)) + getHeight() - 30;
			//Pintamos el texto.
			font.drawText(aux.batcher, names.get(i), (int)col, (int)fila);
			//Avanzamos la columna.
			colActual += font.getTextSize(names.get(i)) + tabsSeparation;
		}

		//Recogemos la pestaña actual.
		Container tabActual = tabs.get(selectedTab);
		//Guardamos las coordenadas.
		int auxX = tabActual.getX();
		// A tab's x and y are offsets inside the panel. They are made absolute only while it
		// paints and are then restored, so the offset does not build up over frames.
		int auxY = tabActual.getY();
		//Ponemos la nueva superposición a estos componentes.
		tabActual.setX(this.getX() + auxX);
		tabActual.setY(this.getY() + auxY);
		//Pintamos.
		tabActual.pinta(c);
		//Dejamos como estaba.
		tabActual.setX(auxX);
		tabActual.setY(auxY);
	}
}
