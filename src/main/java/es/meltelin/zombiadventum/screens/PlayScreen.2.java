/*
 * Builds and wires the in-game HUD of a GLScreen that is also the GameController's BattlePicture;
 * load registers it through setBattlePanel. load() takes sounds and textures from TextureContainer
 * and hands the combat textures to the static UtilTextures. It then creates each on-screen
 * component once, or on a later call only rebinds textures and fonts, and appends it to
 * componentes. Touch listeners turn taps into controller calls or panel methods, skip input while
 * a panel's travelling flags are set, and play soundButton when GameConfiguration.soundOn is true.
 * The pad queues StopCharacterEvent objects into eventos and moves the current character directly.
 */
package es.meltelin.zombiadventum.screens;
import android.graphics.Color;
import android.graphics.Typeface;
import es.meltelin.opengl.framework.Sound;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.OverlapTester;
import es.meltelin.opengl.framework.math.Rectangle;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.UtilTextures;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.GameEvent;
import es.meltelin.rpgframework.logic.StopCharacterEvent;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentListener;
import es.meltelin.rpgframework.view.DialogGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;
import es.meltelin.zombiadventum.components.PanelComprar;
import es.meltelin.zombiadventum.components.PanelContenedor;
import es.meltelin.zombiadventum.components.PanelCrafting;
import es.meltelin.zombiadventum.components.PanelInventario;
import es.meltelin.zombiadventum.components.PanelMapa;
import es.meltelin.zombiadventum.components.PanelMisiones;
import es.meltelin.zombiadventum.components.PanelPersonajes;
import es.meltelin.zombiadventum.components.PanelSettings;
import es.meltelin.zombiadventum.components.PanelTexto;
import java.util.ArrayList;

public class PlayScreen extends GLScreen implements BattlePicture {
	
	/**
	 * Every component built in load is appended here in creation order, from messageBox first to
	 * dialog last.
	 */
	private ArrayList<Component> componentes = new ArrayList<Component>();
	/**
	 * Receives the StopCharacterEvent that the pad listener queues on each release; load itself
	 * never reads it.
	 */
	private DataList<GameEvent> eventos = new DataList<GameEvent>();

	Camera2D guiCam;
	TextFontGL fontMenus;
	/**
	 * Cleared at the start of load and raised after its try block, so it ends true whether loading
	 * finished or an exception was caught and logged.
	 */
	private boolean endLoading = false;
	Sound soundMenu;
	Sound soundButton;
    /**
     * One-element question text and the answer actions passed to controller.showQuestion when
     * endTurn is pressed while the status is 4.
     */
    String [] questionNext = new String [1];
	Action [] yesAnswerNext;
	GameController controller;
	ButtonGL pad;
	ButtonGL endTurn;
	ButtonGL next;
	ButtonGL optionsButton;
	TextureData message_box_texture;

	private TextureData textureDialogIcon = null;
	private TextureData doorIcon = null;
	private TextureData exclamation = null;
	private ButtonGL action = null;
	private ButtonGL attack = null;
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
	private ButtonGL messageBox = null;
	private TextureData healthBar = null;
	private TextureData movementBar = null;
	private TextureData compass = null;
	private TextureData up_arrow = null;
	private TextureData down_arrow = null;
	DialogGL dialog = null;

	/**
	 * Each In/Out pair gates one panel's listeners: while either flag of a pair is true, that
	 * listener skips its tap handling. The opciones pair also gates the missions, settings, map,
	 * characters and inventory panels.
	 */
	private boolean opcionesTravellingIn = false;
	private boolean opcionesTravellingOut = false;
	private boolean textoTravellingIn = false;
	private boolean textoTravellingOut = false;
	private boolean menuContenedorTravellingIn = false;
	private boolean menuContenedorTravellingOut = false;
	private boolean menuCraftingTravellingIn = false;
	private boolean menuCraftingTravellingOut = false;
	private boolean menuComprarTravellingIn = false;
	private boolean menuComprarTravellingOut = false;

	/**
	 * Dereferences game, glGame, controller and guiCam, so all four must be set before it runs.
	 * Any exception stops the remaining steps and is only logged; components added before the
	 * failure stay in componentes.
	 */
	private void load() {
		try {
			// Stored in TextureContainer's static field before any addTexture call below.
			TextureContainer.game=(GLGame) game;
			endLoading=false;
			soundMenu = game.getAudio().newSound("page_flip.ogg");
			soundButton = game.getAudio().newSound("sound_button.ogg");
	
			// Registers this screen with the controller before any component exists.
			controller.setBattlePanel(this);
			
	        
			GameCharacter character = controller.getCurrentCharacter();
			
	        // Centers the view on the current character's tile and level before any HUD texture is
	        // registered.
	        centerInTile(character.getX(),character.getY(),character.getLevel());
			TextureContainer.endLoading();
					
			// Cargamos caras e items
			loadFacesAndItems();
			
	        // Cargamos el pad
	        int id = TextureContainer.addTexture("control_pad.png");
	        TextureData pad_image=TextureContainer.getTexture(id);
	        
	        
	        // Cargamos el botón de ataque
	        int id_attack=TextureContainer.addTexture("control_attack.png");
	        TextureData attack_image=TextureContainer.getTexture(id_attack);
	        
	        
	        
	        // Cargamos el botón de accion
	        int id2=TextureContainer.addTexture("control_accion.png");
	        TextureData button_image=TextureContainer.getTexture(id2);
	        
	        // Cargamos el boton de opciones
	        int id_control_opciones=TextureContainer.addTexture("control_opciones.png");
	        TextureData boton_opciones=TextureContainer.getTexture(id_control_opciones);
	        
	        // Cargamos el boton de siguiente
	        int id_next=TextureContainer.addTexture("control_next.png");
	        TextureData boton_next=TextureContainer.getTexture(id_next);
	        
	        // Cargamos el boton de fin de turno
	        int id_endTurn=TextureContainer.addTexture("control_endTurn.png");
	        TextureData boton_endTurn=TextureContainer.getTexture(id_endTurn);
	        
			// Cargamos los iconos de interes
	        int id_excl=TextureContainer.addTexture("exclamation.png");
	        exclamation=TextureContainer.getTexture(id_excl);
			int id_dialog_icon=TextureContainer.addTexture("dialog_icon.png");
			textureDialogIcon=TextureContainer.getTexture(id_dialog_icon);
			int id_door_icon=TextureContainer.addTexture("door_icon.png");
			doorIcon=TextureContainer.getTexture(id_door_icon);
			
			// Cargamos las barras de vida y movimiento
	        int id_health_bar=TextureContainer.addTexture("health_bar.png");
	        healthBar=TextureContainer.getTexture(id_health_bar);
	        int id_movement_bar=TextureContainer.addTexture("movement_bar.png");
	        movementBar=TextureContainer.getTexture(id_movement_bar);
    			
	    	// Cargamos la imagen de la caja de los mensajes del sistema
	        int id_msg_box=TextureContainer.addTexture("panelMensaje.png");
	        message_box_texture=TextureContainer.getTexture(id_msg_box);

	        // Cargamos el acierto del jugador
	        int id_imageHit1=TextureContainer.addTexture("hit_icon1.png");
	        TextureData textureHit1=TextureContainer.getTexture(id_imageHit1);
	        int id_imageHit2=TextureContainer.addTexture("hit_icon2.png");
	        TextureData textureHit2=TextureContainer.getTexture(id_imageHit2);
	        
	        // Cargamos images
	        int id_explosionHit1=TextureContainer.addTexture("explosion_icon1.png");
	        TextureData textureExplosion1=TextureContainer.getTexture(id_explosionHit1);
    		
	        // Cargamos las balas
	        int id_bulletUp=TextureContainer.addTexture("bullet_up.png");
	        TextureData textureBulletUp=TextureContainer.getTexture(id_bulletUp);
	        int id_bulletUpRight=TextureContainer.addTexture("bullet_up_right.png");
	        TextureData textureBulletUpRight=TextureContainer.getTexture(id_bulletUpRight);
	        int id_bulletRight=TextureContainer.addTexture("bullet_right.png");
	        TextureData textureBulletRight=TextureContainer.getTexture(id_bulletRight);
	        int id_bulletDownRight=TextureContainer.addTexture("bullet_down_right.png");
	        TextureData textureBulletDownRight=TextureContainer.getTexture(id_bulletDownRight);
	        int id_bulletDown=TextureContainer.addTexture("bullet_down.png");
	        TextureData textureBulletDown=TextureContainer.getTexture(id_bulletDown);
	        int id_bulletDownLeft=TextureContainer.addTexture("bullet_down_left.png");
	        TextureData textureBulletDownLeft=TextureContainer.getTexture(id_bulletDownLeft);
	        int id_bulletLeft=TextureContainer.addTexture("bullet_left.png");
	        TextureData textureBulletLeft=TextureContainer.getTexture(id_bulletLeft);
	        int id_bulletUpLeft=TextureContainer.addTexture("bullet_up_left.png");
	        TextureData textureBulletUpLeft=TextureContainer.getTexture(id_bulletUpLeft);
	        
	        // Cargamos la imagen de la granada
	        int id_grenade=TextureContainer.addTexture("item_grenade.png");
	        TextureData textureGrenade=TextureContainer.getTexture(id_grenade);
    		// Cargamos el objetivo
	        int id_crosshair=TextureContainer.addTexture("crosshair.png");
	        TextureData textureCrosshair=TextureContainer.getTexture(id_crosshair);

	        // Cargamos el compass
	        int id_compass=TextureContainer.addTexture("compass.png");
	        compass=TextureContainer.getTexture(id_compass);
	        // Cargamos las flechas del compass
	        int id_up_arrow=TextureContainer.addTexture("up_arrow.png");
	        up_arrow=TextureContainer.getTexture(id_up_arrow);
	        int id_down_arrow=TextureContainer.addTexture("down_arrow.png");
	        down_arrow=TextureContainer.getTexture(id_down_arrow);

	        // Cargamos el botón de interrogante
	        int id_boton_question=TextureContainer.addTexture("boton_question.png");
	        TextureData textureBotonQuestion=TextureContainer.getTexture(id_boton_question);

	        // endLoading runs between batches: once after this group and once more after
	        // panelTexto.png. The options menu image that follows goes through addSingleTexture
	        // rather than addTexture.
	        TextureContainer.endLoading();

	        int id_panelTexto=TextureContainer.addTexture("panelTexto.png");
	        TextureData panel_texto=TextureContainer.getTexture(id_panelTexto);
	        
	        TextureContainer.endLoading();

	        // Cargamos menu del juego
	        int id_menu_juego=TextureContainer.addSingleTexture("menu_opciones.png");
	        TextureData menu_juego=TextureContainer.getTexture(id_menu_juego);

			// Introducimos datos de texturas en el paquete d utilidades
			UtilTextures.imageHit1=textureHit1;
		    UtilTextures.imageHit2=textureHit2;
		    UtilTextures.imageExplosion1=textureExplosion1;
		    UtilTextures.bulletUp=textureBulletUp;
		    UtilTextures.bulletUpRight=textureBulletUpRight;
		    UtilTextures.bulletRight=textureBulletRight;
		    UtilTextures.bulletDownRight=textureBulletDownRight;
		    UtilTextures.bulletDown=textureBulletDown;
		    UtilTextures.bulletDownLeft=textureBulletDownLeft;
		    UtilTextures.bulletLeft=textureBulletLeft;
		    UtilTextures.bulletUpLeft=textureBulletUpLeft;
			UtilTextures.grenade=textureGrenade;
			UtilTextures.crosshair=textureCrosshair;

			// The controller's crosshair gets the same TextureData as UtilTextures.crosshair.
			controller.crosshair.texture=textureCrosshair;
			// Creamos el boton para el mensaje del control del juego
			if (messageBox!=null)
			{
				messageBox.setNormalImage(message_box_texture);
				messageBox.setPressImage(message_box_texture);				
			}
			else
			{
		        messageBox=new ButtonGL();
		        messageBox.setNormalImage(message_box_texture);
		        messageBox.setPressImage(message_box_texture);
		        // 300 by 100 at (250, 10), hidden when created.
		        messageBox.setHeight(100);
		        messageBox.setWidth(300);
		        messageBox.setVisible(false);

		        messageBox.setX(250);
		        messageBox.setY(10);
		        
		        messageBox.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
						// Cerramos la caja de mensajes cuando presionamos
						controller.messageBoxAccepted();
				    	if (GameConfiguration.soundOn) {
							soundButton.play(1);
						}						
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(messageBox);

			// Creamos el panel de los componentes de los menus

	        // Cargamos tipo letra
	        Typeface tf = Typeface.createFromAsset(glGame.getAssets(), "fonts/Qarmic_sans_Abridged.ttf");
	        TextFontGL fontMenu = new TextFontGL(tf, glGame, 20, Color.BLACK, true);
	
			// Creamos el menu del juego
			if (opciones!=null)
			{
				// A reused options menu gets the new image and its offset reset; its position,
				// size and listener are kept.
				opciones.setNormalImage(menu_juego);
				opciones.setPressImage(menu_juego);
				// The offset is minus 1.5 times the height, truncated toward zero, so a height of
				// 400 gives -600.
				float heightC=opciones.getHeight()*3f/2f;
				opciones.setOffsetY((int)-heightC);			
			}
			else
			{
				opciones=new ButtonGL();
				opciones.setVisible(false);
				opciones.setX(15);
				// The cast applies before the division, so this is integer centering: with
				// frustumHeight 480 and a 420-high image, (int)60.0/2 = 30.
				opciones.setY((int)(guiCam.frustumHeight-menu_juego.textureRegion.height)/2);
				opciones.setNormalImage(menu_juego);
				opciones.setPressImage(menu_juego);
		        opciones.setEnable(true);

		        opciones.setWidth((int)menu_juego.textureRegion.width);
				opciones.setHeight((int)menu_juego.textureRegion.height);
				float heightC=opciones.getHeight()*3f/2f;
				opciones.setOffsetY((int)-heightC);

				opciones.addListener(new ComponentListener() {
					
					// Keeps the last pressed or moved point and tests it against the rectangles on
					// release, because released() gets no coordinates.
					int x, y;		
			    	
					// Definirmos los limites de cada boton del menu		
					Rectangle inventarioBounds=new Rectangle(43f, 25f, 160f, 185f);
					Rectangle mapaBounds=new Rectangle(43f, 220f, 160f, 130f);
					Rectangle misionesBounds=new Rectangle(247f, 25f, 125f, 120f);
					Rectangle settingsBounds=new Rectangle(254f, 180f, 99f, 178f);
					Rectangle personajeBounds=new Rectangle(397f, 110f, 174f, 236f);
					Rectangle salirBounds=new Rectangle(397f, 30f, 177f, 43f);
						
					
					@Override
					public void pressed(int x, int y) {
						// Touches made during a slide are not recorded, so a release after the
						// slide still uses the point stored before it.
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							this.x=x;
							this.y=y;
						}
						
					}
					
					@Override
					public void moved(int x, int y) {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							this.x=x;
							this.y=y;
						}
						
					}
					
					@Override
					public void released() {
						// Each rectangle is tested with its own if, so a point inside two of them
						// would trigger both actions; the menu must also be visible.
						if (!opcionesTravellingIn && !opcionesTravellingOut && opciones.isVisible())
						{
							 if (OverlapTester.pointInRectangle(inventarioBounds, x, y))
					 		   {
					 			   Log.d("Menu","Inventario pulsado");
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

					 			   entrarEnMenuInventario();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(mapaBounds, x, y))
					 		   {
					 			   Log.d("Menu","Mapa pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuMapa();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(misionesBounds, x, y))
					 		   {
					 			   Log.d("Menu","Misiones pulsado");	
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuMisiones();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(settingsBounds, x, y))
					 		   {
					 			   Log.d("Menu","Settings pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuSettings();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(personajeBounds, x, y))
					 		   {
					 			   Log.d("Menu","Personaje pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuPersonajes();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(salirBounds, x, y))
					 		   {
					 			   Log.d("Menu","Salir pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									// Exit closes the options menu first and then runs the
									// screen's back handling.
									salirDeOpciones();
									onBackPressed();
	
					 		   }
						}						
					}
				});
			}
			componentes.add(opciones);


			// Creamos el panel de texto
			if (panelTexto!=null)
			{
				// Unlike the menu panels, a reused panelTexto gets its controller and font again
				// and is fully re-centered and resized.
				panelTexto.controller=controller;
				panelTexto.font=fontMenu;
				panelTexto.setVisible(false);
				// Centered in the camera view: a 400 by 300 image in an 800 by 480 frustum lands
				// at (200, 90).
				float pos_X1=(float) (guiCam.frustumWidth/2f-panel_texto.textureRegion.width/2f);
				float pos_Y1=(float) (guiCam.frustumHeight / 2f-panel_texto.textureRegion.height/2f);
				panelTexto.setX((int)pos_X1);
				panelTexto.setY((int)pos_Y1);
				panelTexto.setBackgroundImage(panel_texto);
				panelTexto.setButtonImage(textureBotonQuestion);
		        panelTexto.setWidth((int)panel_texto.textureRegion.width);
				panelTexto.setHeight((int)panel_texto.textureRegion.height);
			}
			else
			{
				panelTexto=new PanelTexto(fontMenu, controller);
				panelTexto.setVisible(false);
				float pos_X1=(float) (guiCam.frustumWidth/2f-panel_texto.textureRegion.width/2f);
				float pos_Y1=(float) (guiCam.frustumHeight / 2f-panel_texto.textureRegion.height/2f);
				panelTexto.setX((int)pos_X1);
				panelTexto.setY((int)pos_Y1);
				panelTexto.setBackgroundImage(panel_texto);
				panelTexto.setButtonImage(textureBotonQuestion);
		        panelTexto.setWidth((int)panel_texto.textureRegion.width);
				panelTexto.setHeight((int)panel_texto.textureRegion.height);
				panelTexto.addListener(new ComponentListener() {
		    	
			    	int x, y;
								
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						// Only this panel's own travelling flags gate its click, and the sound
						// plays on every accepted release.
						if (!textoTravellingIn && !textoTravellingOut)
						{
							panelTexto.click(x, y);
				    		
				    		if (GameConfiguration.soundOn) {
				    			soundButton.play(1);
				    		}
						}
						
					}
				});
			}
			componentes.add(panelTexto);

			// Creamos el panel de misiones
			if (panelMisiones!= null)
			{
				// A reused panel keeps its size and position, but its offset is reset to -1.5
				// heights: 417 gives (int)-625.5 = -625.
				float heightC=panelMisiones.getHeight()*3f/2f;
				panelMisiones.setOffsetY((int)-heightC);
				panelMisiones.font=fontMenu;
				panelMisiones.setVisible(false);

			}
			else
			{
				panelMisiones=new PanelMisiones(fontMenu, controller);
				panelMisiones.setVisible(false);
				panelMisiones.setX(15);
				// (int)(frustumHeight-417)/2 centers the 417-high panel; a 480-high frustum gives
				// 63/2 = 31 by integer division.
				panelMisiones.setY((int)(guiCam.frustumHeight-417)/2);
				panelMisiones.setBackgroundTexture("menu_misiones.png");
		        panelMisiones.setWidth(625);
				panelMisiones.setHeight(417);
				float heightC=panelMisiones.getHeight()*3f/2f;
				panelMisiones.setOffsetY((int)-heightC);
				panelMisiones.addListener(new ComponentListener() {
			    	
			    	int x, y;		
					// subeMision sits above bajaMision: the upper arrow lowers the selected index
					// and the lower one raises it.
					Rectangle subeMision=new Rectangle(523f, 160f, 48f, 65f);
					Rectangle bajaMision=new Rectangle(523f, 94f, 48f, 65f);

					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(subeMision, x, y))
							{	
								// The index is clamped, not wrapped. At 0 it stays 0, and with
								// three missions an increment from 2 gives 3, which is reset to 2.
								controller.selectedMission--;
					    		if (controller.selectedMission<0)
					    		{
					    			controller.selectedMission=0;
					    		}
					    		if (GameConfiguration.soundOn) {
					    			soundButton.play(1);
					    		}
					    						   
						   }
						   if (OverlapTester.pointInRectangle(bajaMision, x, y))
						   {	
							   controller.selectedMission++;
					    		if (controller.selectedMission>=controller.misiones.size())
					    		{
					    			controller.selectedMission=controller.misiones.size()-1;
					    		}
					    		if (GameConfiguration.soundOn) {
					    			soundButton.play(1);
					    		}
						   }						
					}
				}			
			});				
		}
		componentes.add(panelMisiones);

	// Creamos el panel de ajustes			
			if (panelSettings!= null)
			{
				panelSettings.font=fontMenu;
				panelSettings.setButtonImage(textureBotonQuestion);
				panelSettings.setVisible(false);
			}
			else
			{
				panelSettings=new PanelSettings(fontMenu, controller);
				panelSettings.setVisible(false);
				panelSettings.setX(15);
				panelSettings.setY((int)(guiCam.frustumHeight-417)/2);
				panelSettings.setBackgroundTexture("menu_settings.png");
				panelSettings.setButtonImage(textureBotonQuestion);
		        panelSettings.setWidth(625);
				panelSettings.setHeight(417);
				float heightC=panelSettings.getHeight()*3f/2f;
				panelSettings.setOffsetY((int)-heightC);
				panelSettings.addListener(new ComponentListener() {
		    	
			    	int x, y;
										
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						// Settings taps are gated by the opciones flags rather than a pair of
						// their own, then forwarded to click with the stored point.
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							panelSettings.click(x, y);
				    		
				    		if (GameConfiguration.soundOn) {
				    			soundButton.play(1);
				    		}
						}						
					}				
				});				
		}
		componentes.add(panelSettings);

	// Creamos el panel del mapa			
			if (panelMapa!= null)
			{
				panelMapa.font=fontMenu;
				panelMapa.setButtonImage(textureBotonQuestion);
				panelMapa.setVisible(false);
			}
			else
			{
				panelMapa=new PanelMapa(fontMenu, controller);
				panelMapa.setVisible(false);
				panelMapa.setX(15);
				panelMapa.setY((int)(guiCam.frustumHeight-417)/2);
				panelMapa.setBackgroundTexture("menu_mapa.png");
				panelMapa.setButtonImage(textureBotonQuestion);
				panelMapa.setWorldTexture("worldMap.png");
		        panelMapa.setWidth(625);
				panelMapa.setHeight(417);
				float heightC=panelMapa.getHeight()*3f/2f;
				panelMapa.setOffsetY((int)-heightC);
				panelMapa.addListener(new ComponentListener() {
		    	
			    	int x, y;		
				
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						// Map taps go to click without playing the button sound.
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							panelMapa.click(x, y);
						}				
					}				
		    	});
			}
			componentes.add(panelMapa);
			
			// Creamos el panel de los personajes
			if (panelPersonajes!= null)
			{
				panelPersonajes.font=fontMenu;
				panelPersonajes.setBotonUpgrade(textureBotonQuestion);
				panelPersonajes.setVisible(false);

			}
			else
			{
				panelPersonajes=new PanelPersonajes(fontMenu, controller);
				panelPersonajes.setVisible(false);
				panelPersonajes.setX(15);
				panelPersonajes.setY((int)(guiCam.frustumHeight-417)/2);
				panelPersonajes.setBackgroundTexture("menu_personajes.png");
				panelPersonajes.setBotonUpgrade(textureBotonQuestion);
		        panelPersonajes.setWidth(625);
				panelPersonajes.setHeight(417);
				float heightC=panelPersonajes.getHeight()*3f/2f;
				panelPersonajes.setOffsetY((int)-heightC);
				panelPersonajes.addListener(new ComponentListener() {
			    	
			    	int x, y;		
			    	// The back and forward arrows share their y and size; the inventory listener
			    	// repeats the same two rectangles.
			    	Rectangle retrocedePersonaje=new Rectangle(445f, 300f, 65f, 60f);
					Rectangle avanzaPersonaje=new Rectangle(511f, 300f, 65f, 60f);

			    	
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(avanzaPersonaje, x, y))
							{ 
						 		   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}
						   	
						   	// Steps forward, wrapping past the last index to 0, until it reaches a
						   	// character whose enemy flag is false. With four characters, current
						   	// index 3 and index 0 an enemy, it visits 0 and then stops at 1.
						   	boolean jugadorSeleccionado=false;
					    		int p=panelPersonajes.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		p++;
					        		if (p>controller.getPlayableCharacters().size()-1)
					        		{
					        			p=0;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		// The panel drops the previous face with recycleCareto and then
					    		// loads the face for the new index.
					    		panelPersonajes.personajeSelected=p;
					    		panelPersonajes.recycleCareto();
					        	panelPersonajes.loadFace();

						   }
						   if (OverlapTester.pointInRectangle(retrocedePersonaje, x, y))
						   {
						   	if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
						   	
						   	boolean jugadorSeleccionado=false;
					    		int p=panelPersonajes.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		// Mirror of the forward search: decrement, wrap from -1 to the
					        		// last index, and stop on the first non-enemy character.
					        		p--;
					        		if (p<0)
					        		{
					        			p=controller.getPlayableCharacters().size()-1;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		panelPersonajes.personajeSelected=p;
					    		panelPersonajes.recycleCareto();
					        	panelPersonajes.loadFace();

						   }
						   // The upgrade button is hit-tested by the panel itself rather than by a
						   // rectangle in this listener.
						   if (panelPersonajes.isBotonUpgradeTouched(x, y))
						   {							   
							   panelPersonajes.botonUpgradeTouched(x, y);
						   	
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}

						   }
						}						
					}				
				});				
			}
			componentes.add(panelPersonajes);
			
			// Creamos el panel de inventario
			if (panelInventario!= null)
			{
				panelInventario.font=fontMenu;

				float heightC=panelInventario.getHeight()*3f/2f;
				panelInventario.setOffsetY((int)-heightC);
				panelInventario.setButtonImage(textureBotonQuestion);
				panelInventario.setVisible(false);
			}
			else
			{
				panelInventario=new PanelInventario(fontMenu, controller);
				panelInventario.setVisible(false);
				panelInventario.setX(15);
				panelInventario.setY((int)(guiCam.frustumHeight-417)/2);
				panelInventario.setBackgroundTexture("menu_inventario.png");
				panelInventario.setButtonImage(textureBotonQuestion);
		        panelInventario.setWidth(625);
				panelInventario.setHeight(417);
				float heightC=panelInventario.getHeight()*3f/2f;
				panelInventario.setOffsetY((int)-heightC);
				panelInventario.addListener(new ComponentListener() {
			    	
			    	int x, y;		
			    	Rectangle retrocedePersonaje=new Rectangle(445f, 300f, 65f, 60f);
					Rectangle avanzaPersonaje=new Rectangle(511f, 300f, 65f, 60f);
					Rectangle darBounds=new Rectangle(235f, 181f, 112f, 41f);
					Rectangle soltarBounds=new Rectangle(396f, 181f, 112f, 41f);
					Rectangle usarBounds=new Rectangle(74f, 181f, 112f, 41f);
					// desarmar and comprar overlap the usar, dar and soltar area, but they are
					// tested only when no item is selected, so the two sets never fire on the same
					// release.
					Rectangle desarmarBounds=new Rectangle(74f, 181f, 224f, 41f);
					Rectangle comprarBounds=new Rectangle(374f, 181f, 224f, 41f);
					// Item grid with its origin at (58, 42) and cells 49.5 wide by 47 high: a
					// point (158, 100) maps to cell ((int)(100/49.5), (int)(58/47)) = (2, 1).
					Rectangle itemsBounds=new Rectangle(58f, 42f, 495f, 141f);
					Rectangle darACharacterBounds=new Rectangle(260f, 235f, 200f, 41f);

					
					@Override
					public void pressed(int x, int y) {
						// The point is stored before the travelling check, so released() tests the
						// latest point even if a slide was running.
						this.x=x;
						this.y=y;
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsBounds, x, y))
							{
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
								int celda_x=(int)((x-58f)/49.5f);
								int celda_y=(int)((y-42f)/47f);
								Log.d("Menu","items pulsado ["+celda_x+"]["+celda_y+"]");
								panelInventario.selectItemAt(celda_x, celda_y);
							}
						}
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsBounds, x, y))
							{
								int celda_x=(int)((x-58f)/49.5f);
								int celda_y=(int)((y-42f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								// Dragging across the grid reports each cell under the finger; the
								// panel decides what moves.
								panelInventario.moveItem(celda_x,celda_y);
							}
						}
						
					}
					
					@Override
					public void released() {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(avanzaPersonaje, x, y))
							{ 
						   	if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

					    		boolean jugadorSeleccionado=false;
					    		int p=panelInventario.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		p++;
					        		if (p>controller.getPlayableCharacters().size()-1)
					        		{
					        			p=0;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		panelInventario.personajeSelected=p;
					    		panelInventario.recycleCareto();
					    		panelInventario.loadFace();
					    		// Switching character also clears the item selection and giving
					    		// mode, so no action applies to an item of the previous character.
					    		panelInventario.deselectItem();
					    		panelInventario.giving=false;
	
							}
							if (OverlapTester.pointInRectangle(retrocedePersonaje, x, y))
							{	
						   	if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

						   	
						   	boolean jugadorSeleccionado=false;
					    		int p=panelInventario.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		p--;
					        		if (p<0)
					        		{
					        			p=controller.getPlayableCharacters().size()-1;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		panelInventario.personajeSelected=p;
					    		panelInventario.recycleCareto();
					    		panelInventario.loadFace();
					    		panelInventario.deselectItem();
					    		panelInventario.giving=false;

							}
							// With an item selected, the dar, soltar and usar areas and the
							// recipient strip apply; dar only calls giveItem while giving is
							// false.
							if (panelInventario.selectedItem!=null)
							{
								if (OverlapTester.pointInRectangle(darBounds, x, y))
								{	
								   Log.d("Menu","dar soltado");		
									if (!panelInventario.giving)
									{
										panelInventario.giveItem();
										if (GameConfiguration.soundOn) {
											soundButton.play(1);
										}
									}
								}
								if (OverlapTester.pointInRectangle(soltarBounds, x, y))
								{
								   Log.d("Menu","soltar soltado");
									panelInventario.giving=false;

									panelInventario.dropItem();
									
							    	if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}
	
								}
								if (OverlapTester.pointInRectangle(usarBounds, x, y))
								{
								   Log.d("Menu","usar soltado");
									panelInventario.giving=false;
	
									panelInventario.useItem();
									
							    	if (GameConfiguration.soundOn) {
	
										soundButton.play(1);
									}
									
								}
								
								if (OverlapTester.pointInRectangle(darACharacterBounds, x, y))
								{
									// Recipient column from the tap: with a 45-wide button the
									// slot is 50 wide, so x = 365 gives (365-260)/50 = 2 by
									// integer division.
									int fila=x-260;
									fila/=(int)(panelInventario.buttonImage.textureRegion.width+5f);
								   Log.d("Menu","dar a caracter soltado ["+fila+"]");
									panelInventario.giveItemTo(fila);
									
							    	if (GameConfiguration.soundOn) {
	
										soundButton.play(1);
									}
									
									
								}
								
							}
							else
							{
								// With nothing selected, the desarmar area calls useItem only when
								// the shown character has a selected weapon, while comprar opens
								// the buying panel.
								if (controller.getPlayableCharacters().get(panelInventario.personajeSelected).getSelectedWeapon()!=null)
								{
									if (OverlapTester.pointInRectangle(desarmarBounds, x, y))
									{
									   Log.d("Menu","usar soltado");
										panelInventario.giving=false;
		
										panelInventario.useItem();
										
								    	if (GameConfiguration.soundOn) {
		
											soundButton.play(1);
										}
										
									}
								}
								
								if (OverlapTester.pointInRectangle(comprarBounds, x, y))
								{
								   Log.d("Menu","comprar soltado");
									panelInventario.giving=false;

									entrarEnMenuComprar();
									
							    	if (GameConfiguration.soundOn) {

										soundButton.play(1);
									}
									
								}
								
							}
							// Releasing on the grid ends giving mode and lets the panel place the
							// dragged item; the computed cell numbers are only logged.
							if (OverlapTester.pointInRectangle(itemsBounds, x, y))
							{
								panelInventario.giving=false;

								Log.d("Menu","items soltado");
								int celda_x=(int)((x-58f)/49.5f);
								int celda_y=(int)((y-42f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelInventario.setItemAt();
							}
						}						
					}				
				});				
		}
		componentes.add(panelInventario);
			
			// Creamos el panel del contenedor
			if (panelContenedor!= null)
			{
				panelContenedor.font=fontMenu;
				float heightC=panelContenedor.getHeight()*3f/2f;
				panelContenedor.setOffsetY((int)-heightC);

				panelContenedor.setButtonImage(textureBotonQuestion);
				panelContenedor.setVisible(false);
			}
			else
			{
				panelContenedor=new PanelContenedor(fontMenu, controller);
				panelContenedor.setVisible(false);
				panelContenedor.setX(15);
				panelContenedor.setY((int)(guiCam.frustumHeight-417)/2);
				panelContenedor.setBackgroundTexture("menu_contenedor.png");
				panelContenedor.setButtonImage(textureBotonQuestion);
		        panelContenedor.setWidth(625);
				// The contenedor, crafting and comprar panels are 457 high, so their offset is
				// (int)-685.5 = -685, while their y is still centered for 417.
				panelContenedor.setHeight(457);
				float heightC=panelContenedor.getHeight()*3f/2f;
				panelContenedor.setOffsetY((int)-heightC);
				panelContenedor.addListener(new ComponentListener() {
			    	
			    	int x, y;		
			    	// Two item grids share the 49.5 by 47 cell size, the player's from (74, 232)
			    	// and the container's from (74, 33); a point (123.5, 279) gives cell (1, 1) of
			    	// the player grid.
			    	Rectangle avanzaPersonaje=new Rectangle(350f, 186f, 112f, 41f);
					Rectangle darBounds=new Rectangle(74f, 186f, 112f, 41f);
					Rectangle itemsPlayerBounds=new Rectangle(74f, 232f, 495f, 141f);
					Rectangle itemsContainerBounds=new Rectangle(74f, 33f, 495f, 141f);
					


			    	
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						if (!menuContenedorTravellingIn && !menuContenedorTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsPlayerBounds, x, y))
							{
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-232f)/47f);
								Log.d("Menu","items pulsado ["+celda_x+"]["+celda_y+"]");
								panelContenedor.selectPlayerItemAt(celda_x, celda_y);
							}
							if (OverlapTester.pointInRectangle(itemsContainerBounds, x, y))
							{
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-33f)/47f);
								Log.d("Menu","items pulsado ["+celda_x+"]["+celda_y+"]");
								panelContenedor.selectContainerItemAt(celda_x, celda_y);
							}
						}
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						if (!menuContenedorTravellingIn && !menuContenedorTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsPlayerBounds, x, y))
							{
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-232f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.movePlayerItem(celda_x,celda_y);
							}
							if (OverlapTester.pointInRectangle(itemsContainerBounds, x, y))
							{
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-33f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.moveContainerItem(celda_x,celda_y);
							}
						}
						
					}
					
					@Override
					public void released() {

						if (!menuContenedorTravellingIn && !menuContenedorTravellingOut)
						{
							Log.d("Menu","Menu pulsado en ["+x+"]["+y+"]");
							
				    		if (OverlapTester.pointInRectangle(avanzaPersonaje, x, y))
				    		{
				    			// Cycles through every playable index, enemies included, wrapping
				    			// from the last index to 0 and playing no sound.
				    			panelContenedor.personajeSelected++;
				    			if (panelContenedor.personajeSelected>=controller.getPlayableCharacters().size())
				    			{
				    				panelContenedor.personajeSelected=0;
				    			}
				    		}
							if (OverlapTester.pointInRectangle(darBounds, x, y))
							{	
								// The transfer button hands off to traspasar. Drops on either grid
								// call setItemPlayerAt or setItemContainerAt, and the computed
								// cells are used only in the log.
								panelContenedor.traspasar();
								if (GameConfiguration.soundOn) {
			    						
									soundButton.play(1);
								}
					   	}
							if (OverlapTester.pointInRectangle(itemsPlayerBounds, x, y))
							{	
								Log.d("Menu","items soltado");
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-232f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.setItemPlayerAt();								
					   	}
							if (OverlapTester.pointInRectangle(itemsContainerBounds, x, y))
							{	
								Log.d("Menu","items soltado");
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-33f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.setItemContainerAt();								
					   	}
						}						
					}				
				});				
		}
		componentes.add(panelContenedor);


			// Creamos el panel de crafting
			if (panelCrafting!= null)
			{
				panelCrafting.font=fontMenu;
				float heightC=panelCrafting.getHeight()*3f/2f;
				panelCrafting.setOffsetY((int)-heightC);

				panelCrafting.setButtonImage(textureBotonQuestion);
				panelCrafting.setVisible(false);
			}
			else
			{
				panelCrafting=new PanelCrafting(fontMenu, controller);
				panelCrafting.setVisible(false);
				panelCrafting.setX(15);
				panelCrafting.setY((int)(guiCam.frustumHeight-417)/2);
				panelCrafting.setBackgroundTexture("menu_crafting.png");
				panelCrafting.setButtonImage(textureBotonQuestion);
		        panelCrafting.setWidth(625);
				panelCrafting.setHeight(457);
				float heightC=panelCrafting.getHeight()*3f/2f;
				panelCrafting.setOffsetY((int)-heightC);
				panelCrafting.addListener(new ComponentListener() {
			    	
			    	int x, y;
										
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						// Crafting handles taps on press rather than release, so one touch clicks
						// once, at its starting point.
						if (!menuCraftingTravellingIn && !menuCraftingTravellingOut)
						{
				    		panelCrafting.click(x, y);

							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}
						}				
					}
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {

						if (!menuCraftingTravellingIn)
						{
								   				
						}						
					}				
				});				
		}
		componentes.add(panelCrafting);

			// Creamos el panel de comprar
			if (panelComprar!= null)
			{
				panelComprar.font=fontMenu;
				float heightC=panelComprar.getHeight()*3f/2f;
				panelComprar.setOffsetY((int)-heightC);

				panelComprar.setButtonImage(textureBotonQuestion);
				panelComprar.setVisible(false);
			}
			else
			{
				panelComprar=new PanelComprar(fontMenu, controller);
				panelComprar.setVisible(false);
				panelComprar.setX(15);
				panelComprar.setY((int)(guiCam.frustumHeight-417)/2);
				panelComprar.setBackgroundTexture("menu_settings.png");
				panelComprar.setButtonImage(textureBotonQuestion);
		        panelComprar.setWidth(625);
				panelComprar.setHeight(457);
				float heightC=panelComprar.getHeight()*3f/2f;
				panelComprar.setOffsetY((int)-heightC);
				panelComprar.addListener(new ComponentListener() {
			    	
			    	int x, y;
										
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						if (!menuComprarTravellingIn && !menuComprarTravellingOut)
						{
				    		// Buying, like crafting, clicks on press and is gated only by its own
				    		// travelling flags.
				    		panelComprar.click(x, y);

							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}
						}				
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {

						if (!menuComprarTravellingIn)
						{
											   				
						}						
					}				
				});				
		}
		componentes.add(panelComprar);

			// Componentes de los botones de opcion, final de turno, siguiente, pad y acción
			if (optionsButton!=null)
			{
				optionsButton.setNormalImage(boton_opciones);
				optionsButton.setPressImage(boton_opciones);	
			}
			else
			{
				optionsButton=new ButtonGL();
				optionsButton.setNormalImage(boton_opciones);
				optionsButton.setPressImage(boton_opciones);
				optionsButton.setX(700);
				// optionsButton sits top-right at x 700, and endTurn and next stack below it by
				// their heights: with frustumHeight 480 and 60-high images they sit at y 420, 360
				// and 300.
				optionsButton.setY((int)guiCam.frustumHeight-(int)boton_opciones.textureRegion.height);
				optionsButton.setWidth((int)boton_opciones.textureRegion.width);
				optionsButton.setHeight((int)boton_opciones.textureRegion.height);
				optionsButton.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
				    	if (GameConfiguration.soundOn) {
							soundButton.play(1);
						}						
				    	// Status 5 makes this button act as back, 20 and 21 close the container or
				    	// crafting view, and any other status opens the options menu. The sound
				    	// plays before the check in every case.
				    	if (controller.getStatus()!=5)
				    	{
					    	if (controller.getStatus()==20)
					    	{
					    		hideManageContainer();
					    	}
					    	else if (controller.getStatus()==21)
					    	{
					    		hideCrafting();
					    	}
					    	else
					    	{
					    		entrarEnOpciones();
					    	}
				    	}
				    	else
				    	{			    		
				    		onBackPressed();
				    	}
				   			
					}
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(optionsButton);
			
			if (endTurn!=null)
			{
				endTurn.setNormalImage(boton_endTurn);
				endTurn.setPressImage(boton_endTurn);	
			}
			else
			{
				endTurn=new ButtonGL();
				endTurn.setNormalImage(boton_endTurn);
				endTurn.setPressImage(boton_endTurn);
				endTurn.setX(700);
				// Placed relative to optionsButton's y, so optionsButton must already exist; it is
				// created just above.
				endTurn.setY(optionsButton.getY()-(int)boton_endTurn.textureRegion.height);
				endTurn.setWidth((int)boton_endTurn.textureRegion.width);
				endTurn.setHeight((int)boton_endTurn.textureRegion.height);
				endTurn.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
				    	// The status is read again for each check, so both branches run if the
				    	// first call leaves the status at 8.
				    	if (controller.getStatus()==4)
				    	{
				        	// Asks a yes_no question built from questionNext and yesAnswerNext,
				        	// passing the current status along.
				        	controller.showQuestion("yes_no", questionNext, yesAnswerNext, null, controller.getStatus());
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}
				    	if (controller.getStatus()==8)
				    	{
				        	controller.nextTarget();
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(endTurn);

			if (next!=null)
			{
				next.setNormalImage(boton_next);
				next.setPressImage(boton_next);	
			}
			else
			{
				next=new ButtonGL();
				next.setNormalImage(boton_next);
				next.setPressImage(boton_next);
				next.setX(700);
				next.setY(optionsButton.getY()-(int)boton_endTurn.textureRegion.height-(int)boton_next.textureRegion.height);
				next.setWidth((int)boton_next.textureRegion.width);
				next.setHeight((int)boton_next.textureRegion.height);
				next.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
				    	// With status 4 it switches to another character; with status 8 it moves
				    	// to the next target, as endTurn does.
				    	if (controller.getStatus()==4)
				    	{
				        	 controller.changeCharacter();
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}
				    	if (controller.getStatus()==8)
				    	{
				        	controller.nextTarget();
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}

					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(next);

			if (pad!= null)
			{
				// Unlike the other buttons, a reused pad is also moved back to (70, 70) and
				// resized to the new image.
				pad.setNormalImage(pad_image);
				pad.setPressImage(pad_image);
				pad.setX(70);
				pad.setY(70);
				pad.setWidth((int)pad_image.textureRegion.width);
				pad.setHeight((int)pad_image.textureRegion.height);

				
			}
			else
			{
				pad=new ButtonGL();
				pad.setNormalImage(pad_image);
				pad.setPressImage(pad_image);
				pad.setX(70);
				pad.setY(70);
				pad.setWidth((int)pad_image.textureRegion.width);
				pad.setHeight((int)pad_image.textureRegion.height);
				pad.addListener(new ComponentListener() {
						
						// -1 means no anchor; moved() anchors at its first point when pressed()
						// never ran.
						int posX=-1;
						int posY=-1;
						StopCharacterEvent stop_evento=new StopCharacterEvent(null);
						Vector2 v2=new Vector2();
						
						@Override
						public void released() {
							// Release queues the single stop_evento instance, re-pointed at
							// whoever is current now, clears the anchor and recenters the knob.
							GameCharacter character=controller.getCurrentCharacter();
							stop_evento.character=character;
							eventos.add(stop_evento);
							posX=-1;
							posY=-1;
							pad.setOffsetX(0);
							pad.setOffsetY(0);
						}
						
						@Override
						public void pressed(int x, int y) {
							posX=x;
							posY=y;
						}
						
						@Override
						public void moved(int x, int y) {
							if (posX==-1)
								posX=x;
							if (posY==-1)
								posY=y;
							// deltaY is posY - y, so dragging upward gives a positive value; the
							// knob offset uses -deltaY to follow the finger.
							int deltaX=x-posX;
							int deltaY=posY-y;
							// The knob offset is clamped to ±70 on each axis: a drag of (100, -30)
							// shows an offset of (70, 30).
							if (deltaX<70 && deltaX>-70)
							{
								pad.setOffsetX(deltaX);
							}
							else
							{
								if (deltaX<0)
								{
									pad.setOffsetX(-70);
								}
								else
								{
									pad.setOffsetX(70);
								}
							}
							if (deltaY<70 && deltaY>-70)
							{
								pad.setOffsetY(-deltaY);
							}
							else
							{
								if (deltaY>0)
								{
									pad.setOffsetY(-70);
								}
								else
								{
									pad.setOffsetY(70);
								}
							}
							v2.x=deltaX;
							v2.y=deltaY;

							// Rotation keeps the length, so len is the drag distance, capped at
							// hypot(70, 70) ≈ 98.99; a drag of (60, 80) has length 100 and is
							// capped.
							v2.rotate(-45);
							float len=v2.len();
							if (len>Math.hypot(70, 70))
							{
								len=(float)Math.hypot(70, 70);
							}
							// Facing comes from the rotated vector before the dead zone below
							// trims it.
							int lookingAt=GameCharacter.getLookAt(v2.x, v2.y);
							// Dead zone of 10 on each axis: 8 becomes 0, 25 becomes 15 and -25
							// becomes -15, so small drift adds nothing before normalizing.
							if (v2.x>-10 && v2.x<10)
								v2.x=0;
							else
							{
								if (v2.x>=10)
									v2.x=v2.x-10;
								if (v2.x<=-10)
									v2.x=v2.x+10;
							}
							if (v2.y>-10 && v2.y<10)
								v2.y=0;
							else
							{
								if (v2.y>=10)
									v2.y=v2.y-10;
								if (v2.y<=-10)
									v2.y=v2.y+10;
							}
							// Normalizamos el vector
							v2.nor();

							// With status 4 the unit direction is halved, so every step is half as
							// long.
							if (controller.getStatus()==4)
							{
								v2.x=v2.x/2;
								v2.y=v2.y/2;

							}
							GameCharacter character=controller.getCurrentCharacter();
							// Each step is direction times the capped length times 0.3, with y
							// scaled by a further 0.8. With len 50, a unit x component of 1 gives
							// dx 15 and a unit y component of 1 gives dy 12, or 7.5 and 6 with
							// status 4.
							character.move(lookingAt, v2.x*len*0.3f, v2.y*0.8f*len*0.3f);
						}
					});
			}
			componentes.add(pad);
			
			if (action!=null)
			{
				action.setNormalImage(button_image);
				action.setPressImage(button_image);
			}
			else
			{
				action=new ButtonGL();
				action.setNormalImage(button_image);
				action.setPressImage(button_image);
				// Right-aligned in an 800-wide layout with a margin of 10, and attack sits a
				// further 10 to the left of action: 100-wide images put action at 690 and attack
				// at 580.
				action.setX((int)(800-button_image.textureRegion.width-10));
				action.setY(70);
				action.setWidth((int)button_image.textureRegion.width);
				action.setHeight((int)button_image.textureRegion.height);
				action.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
						// The sound only plays when actionButton returns true.
						if (controller.actionButton())
						{
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}
						}						
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(action);
			
			if (attack!=null)
			{
				attack.setNormalImage(attack_image);
				attack.setPressImage(attack_image);
			}
			else
			{
				attack=new ButtonGL();
				attack.setNormalImage(attack_image);
				attack.setPressImage(attack_image);
				attack.setX((int)(800-action.getWidth()-10-attack_image.textureRegion.width-10));
				attack.setY(70);
				attack.setWidth((int)attack_image.textureRegion.width);
				attack.setHeight((int)attack_image.textureRegion.height);
				attack.addListener(new ComponentListener() {
					
					@Override
					public void released() {
						// Attack fires on release rather than press, and plays no sound.
						Log.i("Play", "Boton atacar pulsado");
						controller.attackButton();
					}

					@Override
					public void pressed(int x, int y) {
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(attack);

			// Creamos las cajas de diálogo
			if (dialog != null)
			{
				// A reused dialog only gets the font again; its texture, size and offsets are
				// kept.
				dialog.setFont(fontMenus);
			}
			else
			{
	            dialog=new DialogGL();
	            dialog.setDialogTexture("caja_hablar.png");
	            dialog.setVisible(false);
	            dialog.setFont(fontMenus);
	            dialog.setX(175);
	            dialog.setY(200);
	            int height=276;
	            dialog.setHeight(height);
				int width=600;
	            dialog.setWidth(width);
	            dialog.offsetX=77;
	            dialog.offsetY=34;
	            dialog.textAnimated=true;
	            dialog.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {	
						// Each press while lines are set advances the text. Once currentText
						// equals the number of frases, the controller ends the conversation and
						// the lines are cleared, so later presses do nothing until new lines are
						// set.
						if (dialog.getLines()!=null)
						{
							dialog.nextText();
							if (dialog.currentText==dialog.getLines().frases.length)
							{
								controller.endConversation();
								dialog.setLines(null);
							}
							
						}
							
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(dialog);
		} catch (Exception ex) {
			// Errors are logged under the tag PlayScreen, and components built before the failure
			// remain in componentes.
			Log.e("PlayScreen", "Error", ex);
		}
		endLoading=true;
	}
}
