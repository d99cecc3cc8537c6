package es.meltelin.rpgframework.view;

import es.meltelin.rpgframework.logic.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Component capaz de pintar componentes en scroll horizontal, con tamaños fijos.
 */
public class StripPanelGL extends Container{

	//Objeto a pintar como marco.
	private TextureData box;

	//Compnente a pintar de cada cosa.
	private List<Component> listComponent = new ArrayList<Component>();

	//Paddings de los comunientes
	private int padding_x = 20, padding_y = 10;

	//TAMAÑO DEL COMPONENTE.
	private int componentWidth;
	private int componentHeight;

	//Longitud total de los componentes y desplazamiento actual.
	private int length, offset;
	//Sentido del desplazamiento.
	private int sumador = 1;

	/**
	 * StripPanel de componentes. Se especifica que componente van a ir alineados en el
	 * objeto. Y con el width se especifica cuantos objetos se pintan por linea.
	 */
	public StripPanelGL (TextureData k_box){
		//Guardamos la textura a usar.
		this.box = k_box;
		//Donde hay que mover lo componentes.
		this.offset = 0;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;

		//Ponemos el tamaño a los componentes.
		componentHeight = height - padding_y * 2;
		// Component size follows the height. Height 100 with padding_y 10 gives 80 high and 80 * 4
		// / 3 = 106 wide. Components added before setHeight get size 0.
		componentWidth = componentHeight * 4 / 3;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	//Añadimos un componente a nuestro objeto para mostranlo.
	public void addComponent(Component n_component){
		//Establecemos todos los datos.
		n_component.height = componentHeight;
		// Every item is forced to the shared slot size. length grows by width plus padding_x per
		// item.
		n_component.width = componentWidth;
		n_component.visible = true;
		//Añadimos el componente.
		listComponent.add(n_component);
		//Ampliamos la longitud total.
		length += n_component.width + padding_x;
	}

	@Override
	public void release(){
	}

	@Override
	public void recycle(){
	}

	@Override
	public void pinta(Object c){
		if(!visible)
			return;

		//Cambiamos el sentido del desplazamiento al llegar a los extremos.
		if (offset + width >= length){
			sumador = -1;
		}
		// offset bounces between 0 and length - width, one pixel per frame. When everything fits
		// (length <= width), it just toggles between 0 and 1.
		if (offset <= 0){
			sumador = 1;
		}
		offset += sumador;

		ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL)c;
		Utils.drawTexture(aux.batcher, box.texture, box.textureRegion, x + (aux.camera.position.x - aux.camera.frustumWidth/2), y + (aux.camera.position.y - aux.camera.frustumHeight/2), null, width, height);

		//Cogemos los ITEM que hay que mostrar segun el offset.
		int itemInicio = offset / (componentWidth + padding_x);
		// With a 126 px slot (106 + 20) and offset 300, drawing starts at item 2 with a remainder
		// of 48. Width 400 gives 400 / 126 + 2 + 1 = 6 as the exclusive end, which adds one slot
		// for the partly visible item.
		int itemFin = width / (componentWidth + padding_x) + itemInicio + 1;
		int restoOffset = offset % (componentWidth + padding_x);
		int posX = x;

		//Recorremos y pintamos por donde interesa los componentes.
		for (int i = itemInicio; i < itemFin && i < listComponent.size(); i++) {
			//Recogemos el objeto.
			Component item = listComponent.get(i);
			// Items shift left by the remainder so the first one slides partly off the left edge.
			// padding_x leads each slot.
			item.x = posX - restoOffset + padding_x;
			item.y = y + padding_y;
			//Lo pintamos.
			item.pinta(c);
			//Actualizamos el posX
			posX += componentWidth + padding_x;
		}
	}
}
