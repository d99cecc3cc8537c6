package es.meltelin.rpgframework.view;

import es.meltelin.opengl.framework.Input;

import java.util.ArrayList;
import java.util.List;

public class Container extends Component {
	protected List<Component> componentes = new ArrayList<Component>();
	public List<Component> getComponentes() {
		return componentes;
	}
	public void addComponente(Component componente){
		componentes.add(componente);
	}
	public void removeComponente(Component componente){
		componentes.remove(componente);
	}
	public void removeAllComponentes(){
		componentes.clear();
	}
	@Override
	public void pinta(Object c) {
		// Children keep relative coordinates, e.g. a container at 100 with a child at 10 draws the
		// child at 110, then puts 10 back.
		for (int i=0; i<componentes.size(); i++) {
			//Si utilizo Open GL el x e y debemos sumarlos a traves de las variables
			//porque un container no es renderizado sus hijos necesitan su coordenadas absolutas.
			int auxX = componentes.get(i).getX();
			int auxY = componentes.get(i).getY();
			
			componentes.get(i).setX(getX() + auxX);
			componentes.get(i).setY(getY() + auxY);
			
			componentes.get(i).pinta(c);

			//Luego una vez renderizado, dejamos una copia de los viejos.
			componentes.get(i).setX(auxX);
			componentes.get(i).setY(auxY);
		}
	}

	public boolean motion(float x, float y, Input.TouchEvent ev) {
		boolean capturado = false;
		// Stops at the first child that captures the event, so earlier children take priority.
		for (int i = 0; i < componentes.size() && capturado == false; i++) {
			capturado = componentes.get(i).motion(x, y, ev);
		}
		return capturado;
	}
	public void recycle() {
		for (int i=0; i<componentes.size(); i++) {
			componentes.get(i).recycle();
		}
		// Children are dropped after recycling, so the container can be refilled.
		componentes.clear();
	}
	
}
