/*
 * Drives the in-game screen: it keeps an isometric camera on the map and slides menu panels in and
 * out, answering the callbacks a GameController makes through BattlePicture. The integer submenu
 * records which menu panel is active, and each panel has a pair of TravellingIn/TravellingOut
 * flags that the enter and exit methods set together. onBackPressed reads the controller status
 * and submenu to choose which exit method runs. Menu panels start one and a half panel heights off
 * along Y, and the text panel starts one view width off along X. The options menu also drives a
 * fade, switching controller status on entry and restoring it on exit.
 */
package es.meltelin.zombiadventum.screens;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.Sound;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.xml.ItemParser;
import es.meltelin.zombiadventum.components.PanelComprar;
import es.meltelin.zombiadventum.components.PanelContenedor;
import es.meltelin.zombiadventum.components.PanelCrafting;
import es.meltelin.zombiadventum.components.PanelInventario;
import es.meltelin.zombiadventum.components.PanelMapa;
import es.meltelin.zombiadventum.components.PanelMisiones;
import es.meltelin.zombiadventum.components.PanelPersonajes;
import es.meltelin.zombiadventum.components.PanelSettings;
import es.meltelin.zombiadventum.components.PanelTexto;

import java.io.InputStream;

/**
 * Implements BattlePicture, so the controller calls these methods to move the camera, show text or
 * questions, open panels and leave the game.
 */
public class PlayScreen extends GLScreen implements BattlePicture {
	Camera2D guiCam;
  Music m;
  Sound soundMenu;
	  
	/**
	 * Fade level: entering options starts it at 0 with fadingOn, and leaving options restarts it
	 * at 0.75 with fadingOut.
	 */
	float fadingAlpha = 0;
	boolean fadingOn = false;
	boolean fadingOut = false;
	
	//Menus con dibujos
	private ButtonGL opciones = null;
	private PanelMisiones panelMisiones = null;
	private PanelPersonajes panelPersonajes = null;
	private PanelInventario panelInventario = null;
	private PanelSettings panelSettings = null;
	private PanelMapa panelMapa = null;
	private PanelTexto panelTexto = null;
	private PanelContenedor panelContenedor = null;
	private PanelCrafting panelCrafting = null;
	private PanelComprar panelComprar = null;
	
	//Movimiento de camara
	public boolean travelling = false;
	public float travellingX;
	public float travellingY;
	public float travellingLevel;
	/**
	 * Scratch vector that getCameraPositionFromTile fills; it is read right after each call, so no
	 * Vector2 is allocated per camera update.
	 */
	private Vector2 camPosAux = new Vector2();
	/**
	 * Set when back is pressed in controller status 1 or 4, and cleared in exitGame.
	 */
	boolean backPressed = false;
	
	private boolean opcionesTravellingIn = false;
	private boolean opcionesTravellingOut = false;
	private boolean textoTravellingIn = false;
	private boolean textoTravellingOut = false;
	private boolean menuMisionesTravellingIn = false;
	private boolean menuMisionesTravellingOut = false;
	private boolean menuPersonajesTravellingIn = false;
	private boolean menuPersonajesTravellingOut = false;
	private boolean menuInventarioTravellingIn = false;
	private boolean menuInventarioTravellingOut = false;
	private boolean menuSettingsTravellingIn = false;
	private boolean menuSettingsTravellingOut = false;
	private boolean menuMapaTravellingIn = false;
	private boolean menuMapaTravellingOut = false;
	private boolean menuContenedorTravellingIn = false;
	private boolean menuContenedorTravellingOut = false;
	private boolean menuCraftingTravellingIn = false;
	private boolean menuCraftingTravellingOut = false;
	private boolean menuComprarTravellingIn = false;
	private boolean menuComprarTravellingOut = false;
	
	/**
	 * 0 means no menu, 1 options, 2 missions, 3 characters, 4 inventory, 5 map, 6 settings and 7
	 * buy; buy returns to 4 and the others return to 1.
	 */
	private int submenu = 0;
	
	GameController controller;

	@Override
	public void centerInTile(float x, float y, float level) {
		// Jumps straight to the target with no travelling, unlike travelling().
		getCameraPositionFromTile(x,y,level);
		guiCam.position.x = camPosAux.x;
		guiCam.position.y = camPosAux.y;
	}
	
	@Override
	public void centerInCharacter(GameCharacter character){
		//Conversion de coordenadas de tile a coordenadas isometricas de pantalla
		float desplazamientoDerecho = -character.getY()*48;
		float desplazamientoInferior = character.getX()*24;
		// Example: for x=2, y=1, level 0, desplazamientoDerecho is -48 and desplazamientoInferior
		// is 48, so posX is 96-48=48 and posY is 24+48=72.
		float posX = character.getX() * 48 + desplazamientoDerecho;
		float posY = character.getY() * 24 + desplazamientoInferior;
		posY = posY - (character.getLevel()*126);
		// The fractional parts of x and y locate the character inside its tile, so its floor
		// height is subtracted before the sign flip; with height 0 the example gives posY=-72.
		posY = -(posY - character.getCurrentTile().getAlturaPiso(character.getX()-(int)character.getX(),character.getY()-(int)character.getY()));
		if(controller.world.loadAll)
			posY = posY + ((character.getLevel()*48)/4);
		// The cast truncates toward zero before the 48 offset is added, so the example ends at
		// camera (96, -24).
		guiCam.position.x = (int) posX + 48;
		guiCam.position.y = (int) posY + 48;
	}

	@Override
	public boolean travelling(float posX, float posY, float level) {
		// Only computes the target and compares it with the camera; this method never moves the
		// camera. It returns true until the position matches exactly, and only then clears
		// travelling.
		boolean continuar = false;
		travelling = true;
		travellingX = ((float)posX);
		travellingY = ((float)posY);
		travellingLevel = level;
		//La posicion X e Y son relativas al mapa que estamos cargando
		getCameraPositionFromTile(travellingX+controller.world.getOffsetX(),travellingY+controller.world.getOffsetY(),travellingLevel+controller.world.getOffsetZ());
		if(guiCam.position.x == camPosAux.x && guiCam.position.y == camPosAux.y){
			Log.i("PlayScreen","Travelling terminado ["+posX+"]["+posY+"]["+level+"]");
			travelling = false;
		}else{
			continuar = true;
		}
		return continuar;
	}
	
	@Override
	public void onBackPressed() {
		if(controller!=null){
			if(controller.getStatus() == 5){
				if(submenu==1){
					salirDeOpciones();
				}
				if(submenu==2){
					salirDeMenuMisiones();
				}
				if(submenu==3){
					salirDeMenuPersonajes();
				}
				if(submenu==4){
					salirDeMenuInventario();
				}
				if(submenu==5){
					salirDeMenuMapa();
				}
				if(submenu==6){
					salirDeMenuSettings();
				}
				if(submenu==7){
					salirDeMenuComprar();
				}
			}else if(controller.getStatus() == 1 || controller.getStatus() == 4){
				backPressed  = true;
			}else if(controller.getStatus() == 6){
				//No se hace nada en este estado
			}else if(controller.getStatus() == 19){
				controller.cancelQuestion();
			}else if(controller.getStatus() == 20){
				hideManageContainer();
			}else if(controller.getStatus() == 21){
				hideCrafting();
			}else if(controller.getStatus() == 8){
				controller.cancelAttack();
			}
		}
	}
	
	private void salirDeOpciones(){
		// Only this exit restores the controller status, because only entrarEnOpciones changes it
		// to 5.
		fadingOut = true;
		fadingAlpha = 0.75f;
		submenu = 0;
		controller.backToPreviousStatus();
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
	}
	
	private void entrarEnOpciones(){
		fadingAlpha = 0f;
		fadingOn = true;
		fadingOut = false;
		submenu = 1;
		controller.changeStatus(5);
		opciones.setVisible(true);
		// Starts the panel one and a half heights off; for a height of 200 the offset is -300.
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void entrarEnMenuMisiones(){
		submenu = 2;
		panelMisiones.setOffsetY((int)-(panelMisiones.getHeight()*3f/2f));
		panelMisiones.setVisible(true);
		// Resets an out-of-range selection, for example after the mission list shrinks, so the
		// panel indexes a valid mission. An empty list also gives 0.
		if(controller.selectedMission>=controller.misiones.size())
			controller.selectedMission = 0;
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuMisionesTravellingIn = true;
		menuMisionesTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuMisiones(){
		submenu = 1;
		// Re-arms the options panel at its start offset so it slides back in while the missions
		// panel slides out.
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuMisionesTravellingIn = false;
		menuMisionesTravellingOut = true;
	}
	
	private void entrarEnMenuSettings(){
		submenu = 6;
		panelSettings.setOffsetY((int)-(panelSettings.getHeight()*3f/2f));
		panelSettings.setVisible(true);
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuSettingsTravellingIn = true;
		menuSettingsTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuSettings(){
		submenu = 1;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuSettingsTravellingIn = false;
		menuSettingsTravellingOut = true;
		// Settings are saved before the language is reapplied both here and in the controller, so
		// both read the new values.
		es.meltelin.zombiadventum.utils.Utils.saveSettings();
		setIdioma();
		controller.setIdioma();
      if (GameConfiguration.musicOn) {
        // Music starts only when none is playing, so closing settings again does not restart or
        // duplicate the track.
        if (m == null) {
          m =
            game.getAudio().newMusic("music_game.ogg");
          m.setLooping(true);
          m.setVolume(1);
          m.play();
        }
      } else {
        if (m != null) {
          m.stop();
          m.dispose();
          // Nulled after disposal so that a later re-enable creates a fresh Music.
          m = null;
        }
      }
	}
	
	private void entrarEnMenuMapa(){
		submenu = 5;
		panelMapa.setOffsetY((int)-(panelMapa.getHeight()*3f/2f));
		panelMapa.setVisible(true);
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuMapaTravellingIn = true;
		menuMapaTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuMapa(){
		submenu = 1;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuMapaTravellingIn = false;
		menuMapaTravellingOut = true;
	}


	/**
	 * Opened from the inventory, not from options, so the inventory panel is the one that slides
	 * out.
	 */
	private void entrarEnMenuComprar() {
		submenu = 7;
		panelComprar.setOffsetY((int) -(panelComprar.getHeight() * 3f / 2f));
		panelComprar.setVisible(true);
		menuInventarioTravellingIn = false;
		menuInventarioTravellingOut = true;
		menuComprarTravellingIn = true;
		menuComprarTravellingOut = false;
		if (GameConfiguration.soundOn) {
			soundMenu.play(1);
		}
	}

	private void salirDeMenuComprar() {
		submenu = 4;
		panelInventario.setOffsetY((int) -(panelInventario.getHeight() * 3f / 2f));
		panelInventario.setVisible(true);
		menuInventarioTravellingIn = true;
		menuInventarioTravellingOut = false;
		// The inventory face is reloaded when the panel comes back from the buy menu.
		panelInventario.loadFace();
		menuComprarTravellingIn = false;
		menuComprarTravellingOut = true;
	}

	private void entrarEnMenuPersonajes(){
		submenu = 3;
		// Always reopens on the first character.
		panelPersonajes.personajeSelected = 0;
		panelPersonajes.setOffsetY((int)-(panelPersonajes.getHeight()*3f/2f));
		panelPersonajes.setVisible(true);
		panelPersonajes.loadFace();
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuPersonajesTravellingIn = true;
		menuPersonajesTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuPersonajes(){
		submenu = 1;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuPersonajesTravellingIn = false;
		menuPersonajesTravellingOut = true;
	}
	
	private void entrarEnMenuInventario(){
		submenu = 4;
		panelInventario.setOffsetY((int)-(panelInventario.getHeight()*3f/2f));
		panelInventario.setVisible(true);
		// Preselects the acting character only when the menu was opened from status 4; otherwise
		// the last selection is kept.
		if(controller.getPrevStatus()==4)
			panelInventario.personajeSelected = controller.getCharacterIndex();
		// A half-finished selection or give action from an earlier visit is cleared.
		panelInventario.selectedItem = null;
		panelInventario.giving = false;
		panelInventario.loadFace();
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuInventarioTravellingIn = true;
		menuInventarioTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuInventario(){
		submenu = 1;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuInventarioTravellingIn = false;
		menuInventarioTravellingOut = true;
	}
	
	
	@Override
	public void showQuestion(String[] text) {
		// Mode 2 marks a question and showText uses mode 1; the panel starts one view width off
		// along X.
		panelTexto.setTexto(text, 2);
		panelTexto.setOffsetX((int)guiCam.frustumWidth);
		panelTexto.setVisible(true);
		Log.d("Play","Mostramos pregunta.");
		textoTravellingIn = true;
		textoTravellingOut = false;
	}

	@Override
	public void showText(String[] text) {
		panelTexto.setTexto(text, 1);
		panelTexto.setOffsetX((int)guiCam.frustumWidth);
		panelTexto.setVisible(true);
		Log.d("Play","Mostramos texto.");
		textoTravellingIn = true;
		textoTravellingOut = false;
	}

	@Override
	public void hideQuestion() {
		// Only starts the slide out; visibility and the text are left as they are.
		textoTravellingOut = true;
	}

	@Override
	public void saveGame() {
		// Hands the controller and the game's file access to the shared save routine.
		es.meltelin.zombiadventum.utils.Utils.saveGame(glGame, controller, glGame.getFileIO());
	}
	
	@Override
	public void exitGame(boolean save) {
		// Saving is optional, so callers can leave without writing the game.
		if(save)
			saveGame();
		MainMenuScreen mms = new MainMenuScreen(glGame);
		mms.showAds = true;
		glGame.setScreen(mms);
		// Cleared so that a stale back press does not carry over.
		backPressed = false;
	}
	
	@Override
	public void endGame() {
		glGame.setScreen(new EndGameScreen(glGame));
	}

	@Override
	public void showManageContainer() {
		panelContenedor.setOffsetY((int)-(panelContenedor.getHeight()*3f/2f));
		panelContenedor.setVisible(true);
		panelContenedor.personajeSelected = controller.getCharacterIndex();
		menuContenedorTravellingIn = true;
		menuContenedorTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}

	public void hideManageContainer() {
		// The previous status is restored before the panel slides out, so input returns to the
		// earlier state.
		controller.backToPreviousStatus();
		menuContenedorTravellingIn = false;
		menuContenedorTravellingOut = true;
	}

	@Override
	public void showCrafting() {
		panelCrafting.setOffsetY((int)-(panelCrafting.getHeight()*3f/2f));
		panelCrafting.setVisible(true);
		// Unlike the menu panels, crafting leaves submenu unchanged, and back is routed by
		// controller status 21.
		menuCraftingTravellingIn = true;
		menuCraftingTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}

	public void hideCrafting(){
		controller.backToPreviousStatus();
		menuCraftingTravellingIn = false;
		menuCraftingTravellingOut = true;
	}

	/**
	 * Builds an item from the asset data/resource and drops it where the current character stands.
	 * Any failure is logged and swallowed, so nothing is added.
	 */
	public void compradoItem(String resource, int amount){
		try {
			InputStream fis = GameConfiguration.game.getFileIO().readAsset("data/" + resource);
			Item item = ItemParser.parse(fis);
			item.amount = amount;
			// An amount of 0 is raised to 1, so a bought item never has an empty stack.
			if (item.amount == 0) item.amount = 1;
			// The texture is registered and then looked up, so the item has its image before it is
			// placed.
			item.image = TextureContainer.getTexture(TextureContainer.addTexture(item.textureFilename));
			Log.i("Crafting", "Item creado");
			fis.close();
			GameItem gameItem = new GameItem();
			gameItem.currentTile = controller.getCurrentCharacter().getCurrentTile();
			gameItem.item = item;
			gameItem.level = controller.getCurrentCharacter().getLevel();
			// Rounding snaps the item to the nearest tile: x=3.6 gives 4 and x=3.4 gives 3.
			gameItem.x = Math.round(controller.getCurrentCharacter().x);
			gameItem.y = Math.round(controller.getCurrentCharacter().y);
			// The item goes both into the world list and into the tile's objects, so it is stored
			// in two places.
			controller.world.addItem(gameItem);
			controller.getCurrentCharacter().getCurrentTile().objects.add(gameItem);
		} catch (Exception ex) {
			Log.e("Play", "Error creando item comprado [" + resource + "]", ex);
		}
	}

}
