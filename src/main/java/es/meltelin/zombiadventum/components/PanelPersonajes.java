/*
 * Draws a stat sheet for one playable character, picked from the controller's list by
 * personajeSelected, and spends that character's pending upgrade points when its buttons are
 * touched. setVisible loads the background texture when the panel is shown and recycles it when
 * hidden. loadFace loads the face, and recycleCareto clears it so the next loadFace loads it
 * again. pinta redraws everything from the live character fields on each call.
 * isBotonUpgradeTouched checks whether a touch falls on an upgrade button, and botonUpgradeTouched
 * applies the upgrade.
 */
package es.meltelin.zombiadventum.components;

import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;
import es.meltelin.zombiadventum.utils.ZombiesLevelUp;

/**
 * The label strings are static, so setIdioma on any instance changes the labels that every
 * instance draws.
 */
public class PanelPersonajes extends Component {

	/**
	 * Each label's starting value is the Spanish text; setIdioma rewrites all seven labels at
	 * construction and on every setVisible call.
	 */
	private static String TEXTO_NIVEL = "Nivel: ";
	private static String TEXTO_MUERTES = "Bajas: ";
	private static String TEXTO_NOMBRE = "Nombre: ";
	private static String TEXTO_SALUD = "Salud: ";
	private static String TEXTO_MOVIMIENTO = "Movilidad: ";
	private static String TEXTO_ACIERTO = "Puntería: ";
	private static String TEXTO_PUNTOS = "Mejoras: ";
	
	// Imagen de fondo
	private TextureData backgroundImage;
	private String backgroundTexture;
		
	private TextureData botonUpgrade;
	
	// Personaje seleccionado
	public int personajeSelected = 0;
	
	// Fuente para los caracteres
	public TextFontGL font;
	
	// Cara del personaje
	public TextureData careto;
	
	// Controller necesario para acceder a los personajes jugables.
	GameController controller;
	
	public PanelPersonajes (TextFontGL font, GameController controller) {
		this.font = font;
		this.controller = controller;
		setIdioma();
	}
	
	/**
	 * Any language other than exactly "es", including null, selects the English labels, because
	 * the literal is the receiver of equals.
	 */
	public void setIdioma() {
		if ("es".equals(GameConfiguration.language)) {
			TEXTO_NIVEL = "Nivel: ";
			TEXTO_MUERTES = "Bajas: ";
			TEXTO_NOMBRE = "Nombre: ";
			TEXTO_SALUD = "Salud: ";
			TEXTO_MOVIMIENTO = "Movilidad: ";
			TEXTO_ACIERTO = "Puntería: ";
			TEXTO_PUNTOS = "Mejoras: ";
		} else {
			TEXTO_NIVEL = "Level: ";
			TEXTO_MUERTES = "Defeats: ";
			TEXTO_NOMBRE = "Name: ";
			TEXTO_SALUD = "Health: ";
			TEXTO_MOVIMIENTO = "Movement: ";
			TEXTO_ACIERTO = "Accuracy: ";
			TEXTO_PUNTOS = "Upgrades: ";
		}
	}
	
	/**
	 * Only stored here; the texture is not loaded until setVisible(true) runs while no background
	 * is loaded, so set it before showing the panel.
	 */
	public void setBackgroundTexture(String texture) {
		backgroundTexture = texture;
	}
	
	/**
	 * Reapplies the language on each show or hide. On show it loads the background only if none is
	 * loaded, so repeated shows load it once. On hide it returns the texture to TextureContainer
	 * and clears the field so the next show loads it again.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setIdioma();
		if(visible) {
			if(backgroundImage == null) {
				// Cargar la imagen de fondo
				try {
					int id = TextureContainer.addSingleTexture(backgroundTexture);
					backgroundImage = TextureContainer.getTexture(id);
					TextureContainer.endLoading();
				} catch (Exception e) {
					// A failed load is only logged; backgroundImage stays null, so pinta draws
					// nothing until a later show succeeds.
					Log.e ( "PanelInventario", "Error al cargar fondo");
				}
			}
		} else {
			if(backgroundImage != null) {
				TextureContainer.recycleTexture(backgroundImage.id);
				backgroundImage = null;
			}
		}
	}
	
	/**
	 * Does nothing while a face is already loaded, so changing personajeSelected keeps showing the
	 * old face until recycleCareto clears the field.
	 */
	public void loadFace() {
		if (careto == null) {
			try {
				int id_texture = TextureContainer.addSingleTexture(controller.getPlayableCharacters().get(personajeSelected).face);
				careto = TextureContainer.getTexture(id_texture);
				TextureContainer.endLoading();
			} catch (Exception e) {
				Log.e("PanelPersonajes", "Error al cargar careto.", e);
			}
		}
	}
	
	/**
	 * Casts settings to ComponentDrawingSettingsGL without a type check.
	 */
	@Override
	public void pinta(Object settings){
		if (isVisible()) {
			ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL) settings;
				
			// The whole sheet, including text and buttons, depends on the background having
			// loaded. Every x is getX() plus the camera's left edge (position.x - frustumWidth/2)
			// plus the offset. With position.x 400 and frustumWidth 800 the left edge is 0, so the
			// component sits at its own x plus its offset on screen.
			if (backgroundImage != null) {
				Utils.drawTexture(aux.batcher, backgroundImage.texture, backgroundImage.textureRegion, 
						getX() + (aux.camera.position.x - aux.camera.frustumWidth/2) + getOffsetX(), 
						getY() + (aux.camera.position.y - aux.camera.frustumHeight/2) + getOffsetY(),
						null, width, height);
			
				if (careto != null) {
					Utils.drawTexture(aux.batcher, careto.texture, careto.textureRegion, 
							getX() + 55 + (aux.camera.position.x - aux.camera.frustumWidth/2) + getOffsetX(), 
							getY() + 214 + (aux.camera.position.y - aux.camera.frustumHeight/2) + getOffsetY(),
							null, careto.textureRegion.width, careto.textureRegion.height);
				}

				// The header lines form a column at x+212, stepping down 25 units per line: name
				// at 321, level 296, deaths 271, pending points 246.
				font.drawText(aux.batcher, TEXTO_NOMBRE + controller.getPlayableCharacters().get(personajeSelected).name,
						212 + (int) (getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
						321 + (int) (getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));
				
				font.drawText(aux.batcher, TEXTO_NIVEL + controller.getPlayableCharacters().get(personajeSelected).expLevel,
						212 + (int) (getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
						296 + (int) (getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));

				// Shows deaths as a fraction, over the value ZombiesLevelUp.getNextLevelUp returns
				// for the current death count.
				font.drawText(aux.batcher, TEXTO_MUERTES + controller.getPlayableCharacters().get(personajeSelected).deaths +
						"/" + ZombiesLevelUp.getNextLevelUp(controller.getPlayableCharacters().get(personajeSelected).deaths),
						212 + (int) (getX() + (aux.camera.position.x - aux.camera.frustumWidth/2) + getOffsetX()), 
						271 + (int) (getY() + (aux.camera.position.y - aux.camera.frustumHeight/2) + getOffsetY()));
	
				font.drawText(aux.batcher, TEXTO_PUNTOS + controller.getPlayableCharacters().get(personajeSelected).pendingPoints,
						212 + (int) (getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
						246 + (int) (getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));
				
				// The stat rows sit at x+70 and at y 146, 106 and 66, each raised by font.size/4.
				// Each upgrade button is drawn at x+450 on the same row's base y. Health is cast
				// to int for display only.
				font.drawText(aux.batcher, TEXTO_SALUD + (int) controller.getPlayableCharacters().get(personajeSelected).health
						+ " / " + ((int)controller.getPlayableCharacters().get(personajeSelected).getMaxHealth()),
						70 + (int) (getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
						146 + font.size/4 + (int) (getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));
				// Buttons appear only while the character has pending points, and botonUpgrade
				// must be set through setBotonUpgrade before this point.
				if (controller.getPlayableCharacters().get(personajeSelected).pendingPoints > 0) {
					// Mostrar el botón de subida de salud de +N
					Utils.drawTexture(aux.batcher, botonUpgrade.texture, botonUpgrade.textureRegion, 
							450 + (int)(getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()),
							146 + (int)(getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()),
							null, botonUpgrade.textureRegion.width, botonUpgrade.textureRegion.height);
					// Y ahora añadir el texto encima
					String text = "+" + ZombiesLevelUp.getHealthLevelUp(controller.getPlayableCharacters().get(personajeSelected).maxHealthUpgrade);
					// Centres the label horizontally on the button: with a button 60 wide and text
					// 20 wide, x = 450 + 30 - 10 = 470 from the panel origin; y is lifted a
					// quarter of the button height.
					font.drawText(aux.batcher, text, 
							450 + (int)(botonUpgrade.textureRegion.width/2) - font.getTextSize(text)/2 + (int)(getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
							146 + (int)botonUpgrade.textureRegion.height/4 + (int)(getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));
				}// Botón de N puntos de vida

				font.drawText(aux.batcher, TEXTO_MOVIMIENTO + getStringMovement(controller.getPlayableCharacters().get(personajeSelected).movement)
						+ " / " + getStringMovement(controller.getPlayableCharacters().get(personajeSelected).getMaxMovement()),
						70 + (int) (getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
						106 + font.size/4 + (int) (getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));
				if (controller.getPlayableCharacters().get(personajeSelected).pendingPoints > 0) {
					// Mostrar el botón de subida de movimiento de +N
					Utils.drawTexture(aux.batcher, botonUpgrade.texture, botonUpgrade.textureRegion, 
							450 + (int)(getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
							106 + (int)(getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()),
							null, botonUpgrade.textureRegion.width, botonUpgrade.textureRegion.height);
					// Y ahora añadir el texto encima
					String text = "+" + getStringMovement((ZombiesLevelUp.getMovementLevelUp(controller.getPlayableCharacters().get(personajeSelected).maxMovementUpgrade)));
					font.drawText(aux.batcher, text, 
							450 + (int)(botonUpgrade.textureRegion.width/2) - font.getTextSize(text)/2 + (int)(getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
							106 + (int)botonUpgrade.textureRegion.height/4 + (int)(getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));
				}// Botón de N puntos de movimiento
				
				// getAccuracy() is printed as returned, followed by a percent sign.
				font.drawText(aux.batcher, TEXTO_ACIERTO + controller.getPlayableCharacters().get(personajeSelected).getAccuracy() + "%",
						70 + (int) (getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
						66 + font.size/4 + (int) (getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));	
				if (controller.getPlayableCharacters().get(personajeSelected).pendingPoints > 0) {
					// Mostrar el botón de subida de acierto de +N
					Utils.drawTexture(aux.batcher, botonUpgrade.texture, botonUpgrade.textureRegion, 
							450 + (int)(getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()),
							66 + (int)(getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()),
							null, botonUpgrade.textureRegion.width, botonUpgrade.textureRegion.height);
					// Y ahora añadir el texto encima
					String text = "+" + ZombiesLevelUp.getAccuracyLevelUp(controller.getPlayableCharacters().get(personajeSelected).accuracyUpgrade);
					font.drawText(aux.batcher, text, 
							450 + (int)(botonUpgrade.textureRegion.width/2) - font.getTextSize(text)/2 + (int)(getX() + (aux.camera.position.x-aux.camera.frustumWidth/2) + getOffsetX()), 
							66 + (int)botonUpgrade.textureRegion.height/4 + (int)(getY() + (aux.camera.position.y-aux.camera.frustumHeight/2) + getOffsetY()));
				}// Botón de N puntos de acierto

			}
		}
	}
	
	/**
	 * Turns a float into a string with two decimals by rounding to hundredths and putting a point
	 * before the last two digits. For example 2.5 gives 250 and then "2.50", and -2.5 gives
	 * "-2.50".
	 */
	public String getStringMovement(float data) {
		// Esto es ñapa pura. La idea: tratar la movilidad como una cuenta cualquiera
		// No cambia las movilidades, solo lo que se muestra en pantalla.
		// Se muestra el valor con dos decimales.
		String ret;
		try {
			int horrible = Math.round(100 * data);
			ret = horrible+"";
			// With exactly two digits the integer part is empty, so 0.5 gives 50 and then ".50".
			// With one digit (0.05 gives 5) substring(0, -1) throws, and the catch prints only the
			// truncated integer part, "0".
			ret = ret.substring(0, ret.length() - 2) + "." + ret.substring(ret.length() - 2);
		} catch (Exception e) {
			// Valores con menos de tres cifras: se muestra solo la parte entera
			ret = ((int)data) +"";
		} 
		return ret;
	}
	
	// Para "reutilizar" la imagen y volver a cargarla luego.
	public void recycleCareto(){
		// Clears only the reference, so the next loadFace loads the face of whichever character is
		// selected at that time.
		careto = null;
	}
	
	@Override
	public void recycle() {
		// Same release as hiding the panel; the face texture is not touched here.
		if(backgroundImage != null) {
			TextureContainer.recycleTexture(backgroundImage.id);
			backgroundImage = null;
		}
	}
	
	public void setBotonUpgrade(TextureData botonUpgrade) {
		this.botonUpgrade = botonUpgrade;
	}
	
	public TextureData getBotonUpgrade() {
		return botonUpgrade;
	}

	/**
	 * Returns true only when the character has pending points and the touch lands inside one of
	 * three button rectangles. The rectangles use the offsets alone, with no getX()/getY() or
	 * camera term, so x and y must already be relative to that origin. Bounds are inclusive on all
	 * sides.
	 */
	public boolean isBotonUpgradeTouched(int x, int y) {
		// Logs every touch coordinate passed in, whether or not it hits a button.
		Log.i("PanelPersonajes", "[" + x + "][" + y + "]");
		if (controller.getPlayableCharacters().get(personajeSelected).pendingPoints > 0){
			// TODO Los valores están hardcodeados porque son muy abstractos, habrá que cambiarlo
			// El botón de subir salud está en [450, 146] y mide [anchoBoton, altoBoton]
			if(x >= (int) getOffsetX() + 450 && x <= (int) getOffsetX() + 450 + botonUpgrade.textureRegion.width
					&& y >= (int) getOffsetY() + 146 && y <= (int) getOffsetY() + 146 + botonUpgrade.textureRegion.height){
				Log.i("PanelPersonajes", "Pulsado upgrade de vida");
				return true;
			}
			// El botón de subir movimiento está en [450, 106] y mide [anchoBoton, altoBoton]
			if(x >= (int) getOffsetX() + 450 && x <= (int) getOffsetX() + 450 + botonUpgrade.textureRegion.width
					&& y >= (int) getOffsetY() + 106 && y <= (int) getOffsetY() + 106 + botonUpgrade.textureRegion.height){
				Log.i("PanelPersonajes", "Pulsado upgrade de movimiento");
				return true;
			}
			// Accuracy button row, at y 66.
			if(x >= (int) getOffsetX() + 450 && x <= (int) getOffsetX() + 450 + botonUpgrade.textureRegion.width
					&& y >= (int) getOffsetY() + 66 && y <= (int) getOffsetY() + 66 + botonUpgrade.textureRegion.height){
				Log.i("PanelPersonajes", "Pulsado upgrade de acierto");
				return true;
			}		
		}
		return false;
	}
	
	/**
	 * Tests the same three rectangles as isBotonUpgradeTouched but does not check pendingPoints
	 * itself; that gate is in isBotonUpgradeTouched. Each matching rectangle spends one point, so
	 * if the button is 40 or more units tall, adjacent rows overlap and one touch can spend two
	 * points.
	 */
	public void botonUpgradeTouched(int x, int y) {
		// Set only inside a matching branch; the accuracy branch adds its gain directly and does
		// not use it.
		float cantidad;
		// El botón de subir salud está en [450, 146] y mide [anchoBoton, altoBoton]
		if(x >= (int) getOffsetX() + 450 && x <= (int) getOffsetX() + 450 + botonUpgrade.textureRegion.width
				&& y >= (int) getOffsetY() + 146 && y <= (int) getOffsetY() + 146 + botonUpgrade.textureRegion.height){
			// Restar un punto...
			controller.getPlayableCharacters().get(personajeSelected).pendingPoints--;
			// Y hacer la mejora.
			cantidad = ZombiesLevelUp.getHealthLevelUp(controller.getPlayableCharacters().get(personajeSelected).maxHealthUpgrade);
			// The gain is read from maxHealthUpgrade before this line raises it, so each step is
			// based on the upgrades bought so far. Current health rises by the same amount, so the
			// character gains the new capacity straight away.
			controller.getPlayableCharacters().get(personajeSelected).maxHealthUpgrade += cantidad;
			controller.getPlayableCharacters().get(personajeSelected).health += cantidad;
		}	
		// El botón de subir movimiento está en [450, 106] y mide [anchoBoton, altoBoton]
		if(x >= (int) getOffsetX() + 450 && x <= (int) getOffsetX() + 450 + botonUpgrade.textureRegion.width
				&& y >= (int) getOffsetY() + 106 && y <= (int) getOffsetY() + 106 + botonUpgrade.textureRegion.height){
			// Restar un punto...
			controller.getPlayableCharacters().get(personajeSelected).pendingPoints--;
			// Y hacer la mejora.
			cantidad = ZombiesLevelUp.getMovementLevelUp(controller.getPlayableCharacters().get(personajeSelected).maxMovementUpgrade);
			// Same pattern for movement: the next gain comes from the current maxMovementUpgrade,
			// then both the cap upgrade and current movement grow by it.
			controller.getPlayableCharacters().get(personajeSelected).maxMovementUpgrade += cantidad;
			controller.getPlayableCharacters().get(personajeSelected).movement += cantidad;
		}	
		// Accuracy upgrade at y 66: only accuracyUpgrade grows, by the gain read from its own
		// value before the addition.
		if(x >= (int) getOffsetX() + 450 && x <= (int) getOffsetX() + 450 + botonUpgrade.textureRegion.width
				&& y >= (int) getOffsetY() + 66 && y <= (int) getOffsetY() + 66 + botonUpgrade.textureRegion.height){
			// Restar un punto...
			controller.getPlayableCharacters().get(personajeSelected).pendingPoints--;
			// Y hacer la mejora.
			controller.getPlayableCharacters().get(personajeSelected).accuracyUpgrade += ZombiesLevelUp.getAccuracyLevelUp(controller.getPlayableCharacters().get(personajeSelected).accuracyUpgrade);
		}	
	}
}
