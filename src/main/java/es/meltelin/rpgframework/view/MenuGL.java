package es.meltelin.rpgframework.view;

public class MenuGL extends Menu{

	@Override
	public void pinta(Object c) {
		if(isVisible()){
			// Same state changes as MenuBitmap. Nothing is drawn here.
			if (status == Menu.EXPANDIENDO){
				//Desplazamos la y
				setY(getY() + 15);
				if(getY() >= 0){
					setY(0);
					status = Menu.EXPANDIDO;
				}
			}

			if (status == Menu.RECOGIENDO){
				//Desplazamos la y.
				setY(getY() - 15);
				if(getY() <= -getHeight() + 30){
					setY(-getHeight() + 30);
					status = Menu.RECOGIDO;
				}
			}
		}
	}
}
