package es.meltelin.rpgframework.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import es.meltelin.rpgframework.logic.Utils;

public class MenuBitmap extends Menu{

	@Override
	public void pinta(Object c) {
		if(isVisible()){
			if (status == Menu.EXPANDIENDO){
				//Ampliamos la y
				setY(getY() + 15);
				// Opening moves down 15 px per frame and snaps to y 0.
				if(getY() >= 0){
					setY(0);
					status = Menu.EXPANDIDO;
				}
			}

			if (status == Menu.RECOGIENDO){
				//Reducimos la y.
				setY(getY() - 15);
				// Closing stops with the bottom 30 px on screen, which is where the text is drawn
				// (getHeight() - 10).
				if(getY() <= -getHeight() + 30){
					setY(-getHeight() + 30);
					status = Menu.RECOGIDO;
				}
			}

			Paint paint = new Paint(); 
			paint.setAntiAlias(true); 
			paint.setColor(Color.BLACK); 
			paint.setStyle(Paint.Style.FILL); 
			paint.setAlpha(150);
			Utils.drawRect((Canvas) c, getX(), getY(), getX() + getWidth(), getY() + getHeight(), paint);

			paint.setAlpha(255);
			paint.setColor(Color.GREEN);
			paint.setStyle(Paint.Style.STROKE); 
			Utils.drawRect((Canvas) c, getX(), getY(), getX() + getWidth(), getY() + getHeight(), paint);

			// Button i is placed at y + 5 + i * (its height + 5). With 40 px buttons they sit at
			// 5, 50 and 95.
			for (int i = 0; i < botones.size(); i++) {
				//Obtenemos el botón.
				Button boton = botones.get(i);
				//Le fijamos la x para que nos salga alineado.
				boton.setX(getX() + 5);
				//Lo colocamos debajo del anterior con 5 píxeles de separación.
				boton.setY(getY() + 5 + (boton.getHeight() * i) + (i * 5));
				//Pintamos el botón.
				boton.pinta(c);
			}

			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(15);
			Utils.drawText((Canvas) c, text, getX() + getWidth()/2, getY() + getHeight() - 10, paint);
		}
	}


}
