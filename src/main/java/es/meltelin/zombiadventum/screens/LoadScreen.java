/*
 * Shows a save-slot picker with three slots that slide in from the right. A tap on a slot loads
 * its save, or starts a new game, on a worker thread. Holding a slot for 2.5 seconds opens a
 * yes/no panel that deletes that slot's save. arranca, run from resume, builds the strings, hit
 * areas, camera and textures that update and present use. update animates the panels and turns
 * touches into slot choices. The worker threads set the shared loading flag, which makes present
 * draw only the background and loading text and makes update ignore input.
 */
package es.meltelin.zombiadventum.screens;

import android.graphics.Color;
import android.graphics.Typeface;

import com.android.util.BillingUtils;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import es.meltelin.opengl.framework.Game;
import es.meltelin.opengl.framework.Input;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.OverlapTester;
import es.meltelin.opengl.framework.math.Rectangle;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.xml.CharacterParser;
import es.meltelin.rpgframework.xml.MissionParser;
import es.meltelin.zombiadventum.utils.Utils;
import es.meltelin.zombiadventum.utils.ZombiesLevelUp;

import java.io.InputStream;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class LoadScreen extends GLScreen {

	/**
	 * These labels are static, so setIdioma's last choice applies to every instance.
	 */
	private static String LOADING = "Loading...";
	private static String SELECT = "Select game";
	private static String NEW_GAME = "NEW GAME";
	private static String GAME_ONE = "GAME ONE";
	private static String GAME_TWO = "GAME TWO";
	private static String GAME_THREE = "GAME THREE";
	private static String REMOVE_GAME = "Borrar partida";
	private static String YES = "Si";
	private static String NO = "No";
	
	/**
	 * These flags record whether each slot's save file existed when arranca ran. Deleting a slot
	 * clears its flag, so its label shows the new-game text and a later tap creates a game instead
	 * of loading one.
	 */
	boolean existeUno = false;
	boolean existeDos = false;
	boolean existeTres = false;
	
	/**
	 * These are slot hit areas in camera world units, tested against touch points after
	 * touchToWorld. Their x of 100 and y values of 300, 170 and 40 match where present draws the
	 * panels once the slide-in ends.
	 */
	Rectangle partidaUno;
	Rectangle partidaDos;
	Rectangle partidaTres;
	
	/**
	 * The yes/no hit areas are only tested while borrandoPartida is true.
	 */
	Rectangle botonSi;
	Rectangle botonNo;
	
	SpriteBatcher batcher;
	Camera2D guiCam;
	Vector2 touchPoint;
	TextFontGL font;
	
	Texture panel;
	TextureRegion panelRegion;
	
	Texture panelTexto;
	TextureRegion panelTextoRegion;
	/**
	 * This is the horizontal offset of the delete panel. At 1000 it is off the 800-unit view to
	 * the right and at 0 it is at rest. It leaves to -1000 and is then reset to 1000.
	 */
	int offsetTextoX = 1000;
	int offsetTextoY;
	
	Texture boton;
	TextureRegion botonRegion;
	Texture fondo;
	TextureRegion fondoRegion;
	
	boolean borrandoPartida = false;
	boolean textoTravellingIn;
	boolean textoTravellingOut;
	
	/**
	 * posX1 to posX3 are the current x of each slot panel. Each slide flag lets its panel move,
	 * and each panel starts once the previous one reaches x=200.
	 */
	int posX1, posX2, posX3;
	boolean slide1, slide2, slide3;
	
	/**
	 * The worker thread in cargaJuego or creaJuego sets this flag. While it is true, present draws
	 * only the background and loading text, touches are dropped and back does not leave.
	 */
	boolean loading = false;
	
	/**
	 * timeTouch is the time of the last touch-down. touch holds the slot number 1 to 3 under the
	 * finger, or 0 after a release. borrado stays true from the moment a long press fires until
	 * its finger lifts, so that release does not also open the slot.
	 */
	private long timeTouch;
	int touch = 0;
	boolean borrado = false;
	
	boolean consultaInventario = false;
	boolean backPressed = false;
	
	public LoadScreen(GLGame game) {
		super(game);
	}
	
	/**
	 * Spanish is chosen only when GameConfiguration.language equals "es"; any other value, null
	 * included, gives English.
	 */
	public void setIdioma() {
		if ("es".equals(GameConfiguration.language)) {
			LOADING = "Cargando...";
			SELECT = "Selecciona una partida";
			NEW_GAME = "NUEVA";
			GAME_ONE = "PARTIDA UNO";
			GAME_TWO = "PARTIDA DOS";
			GAME_THREE = "PARTIDA TRES";
			REMOVE_GAME = "Borrar partida";
			YES = "Si";
			NO = "No";
		} else {
			LOADING = "Loading...";
			SELECT = "Select game";
			NEW_GAME = "NEW GAME";
			GAME_ONE = "GAME ONE";
			GAME_TWO = "GAME TWO";
			GAME_THREE = "GAME THREE";
			REMOVE_GAME = "Remove game";
			YES = "Yes";
			NO = "No";
		}
	}
	
	/**
	 * This must run before update or present, because it creates the camera, batcher and
	 * touchPoint they use. Each call disposes and recreates the panel, text-panel and button
	 * textures, so repeated resumes do not pile up old textures.
	 */
	public void arranca() {
		setIdioma();
		
		partidaUno = new Rectangle(100, 300, 400, 112);
		partidaDos = new Rectangle(100, 170, 400, 112);
		partidaTres = new Rectangle(100, 40, 400, 112);
		
		botonSi = new Rectangle(245, 100, 112, 41);
		botonNo = new Rectangle(457, 100, 112, 41);
		
		existeUno = Utils.existeSaveGame("ZombieAdvent1.sav");
		existeDos = Utils.existeSaveGame("ZombieAdvent2.sav");
		existeTres = Utils.existeSaveGame("ZombieAdvent3.sav");
		
		touchPoint = new Vector2();
				
		// The camera is always 800 units wide, and its height follows the screen's aspect ratio. A
		// 1280x720 screen gives 800 / 1.777 = 450 units.
		float proporcion = (float)glGame.getGLGraphics().getWidth() / (float)glGame.getGLGraphics().getHeight();
		guiCam = new Camera2D(glGraphics, 800, 800 / proporcion);

		batcher = new SpriteBatcher(glGraphics, 100);
		
		// All three panels start at the right edge of the view, and only the first is moving.
		this.posX1 = (int)guiCam.frustumWidth;
		this.posX2 = (int)guiCam.frustumWidth;
		this.posX3 = (int)guiCam.frustumWidth;
		this.slide1 = true;
		this.slide2 = false;
		this.slide3 = false;
		
		if (fondo != null) {
			fondo.dispose();
			fondo = null;
		}
		if (fondo == null) {
			// If a load is already running when the screen resumes, a random loading picture is
			// shown instead of the default background.
			if (loading) {
				changeFondo();
			} else {
				fondo = new Texture(glGame, "images/pantalla carga tom.png");
				fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width, fondo.height);	
			}
			
		}
		
		// Panels and buttons are loaded without linear filtering. The global flag is put back
		// afterwards so later textures are unaffected.
		boolean aux = Texture.APPLY_LINEAR_FILTER;
		Texture.APPLY_LINEAR_FILTER = false;
		
		if (panel != null) {
			panel.dispose();
			panel = null;
		}
		if (panel == null) {
			panel = new Texture(glGame, "images/panelMensaje.png");
			panelRegion = new TextureRegion(panel, 0, 0, panel.width, panel.height);	
		}
		
		if (panelTexto != null) {
			panelTexto.dispose();
			panelTexto = null;
		}
		if (panelTexto == null) {
			panelTexto = new Texture(glGame, "images/panelTexto.png");
			panelTextoRegion = new TextureRegion(panelTexto, 0, 0, panelTexto.width, panelTexto.height);	
		}
		
		if (boton != null) {
			boton.dispose();
			boton = null;
		}
		if (boton == null) {
			boton = new Texture(glGame, "images/boton_question.png");
			botonRegion = new TextureRegion(boton, 0, 0, boton.width, boton.height);	
		}
		Texture.APPLY_LINEAR_FILTER = aux;
		
		Typeface tf = Typeface.createFromAsset(glGame.getAssets(), "fonts/FEASFBRG.TTF");
		font = new TextFontGL(tf, glGame, 30, Color.rgb(140, 1, 0), false);
	}

	@Override
	public void update(float deltaTime) {
		
		// A back press is consumed once and ignored during loading.
		if (backPressed) {
			backPressed = false;
			if (!loading) {
				game.setScreen(new MainMenuScreen(glGame));
			}
		}
		
		// Each panel moves 50 units per call while above 200, then 10 until it clamps at 100. From
		// 800 that is 12 calls to reach 200, when the next panel is released, and then 10 more
		// calls. Speed is per call, not scaled by deltaTime.
		if (slide1) {
			if (posX1 > 200) {
				posX1 -= 50;
			} else {
				this.slide2 = true;
				if (posX1 > 100) {
					posX1 -= 10;
				} else {
					posX1 = 100;
				}	
			}
		}
		if (slide2) {
			if (posX2 > 200) {
				posX2 -= 50;
			} else {
				this.slide3 = true;
				if (posX2 > 100) {
					posX2 -= 10;
				} else {
					posX2 = 100;
				}	
			}	
		} 
		if (slide3) {
			if (posX3 > 200) {
				posX3 -= 50;
			} else {
				if (posX3 > 100) {
					posX3 -= 10;
				} else {
					posX3 = 100;
				}	
			}	
		}
		// Starting from 1000, the panel moves 50 per call for 18 calls down to 100. It then moves
		// 10 per call for 10 calls to 0, where it is snapped and stops.
		if (textoTravellingIn) {
			if (offsetTextoX > 0) {
				if (offsetTextoX > 100) {
					offsetTextoX -= 50;
				} else {
					offsetTextoX -= 10;
				}
			} else {
				Log.d("Play", "Terminamos scroll texto");
				offsetTextoX = 0;
				textoTravellingIn = false;
			}
		}
		// Starting from 0, the panel moves 10 per call until it passes -100, then 50 per call.
		// Once at or below -1000 it jumps back to 1000, off the right side.
		if (textoTravellingOut) {
			if (offsetTextoX > -1000) {
				if (offsetTextoX < -100) {
					offsetTextoX -= 50;
				} else {
					offsetTextoX -= 10;
				}
			} else {
				offsetTextoX = 1000;
				textoTravellingOut = false;
			}
		}
		
		// Pulsacion larga sobre una partida: se pregunta si borrarla
		if (touch > 0) {
			// A slot held more than 2500 ms after touch-down opens the delete panel. touch keeps
			// the slot number so the yes button knows which file to remove. borrado marks the
			// press as used up.
			if ((System.currentTimeMillis() - timeTouch > 2500) && !borrandoPartida) {
				if (touch == 1) {
					textoTravellingIn = true;
					borrandoPartida = true;
					offsetTextoX = 1000;
					borrado = true;
				} 
				if (touch == 2) {
					textoTravellingIn = true;
					borrandoPartida = true;
					offsetTextoX = 1000;
					borrado = true;
				} 
				if (touch == 3) {
					textoTravellingIn = true;
					borrandoPartida = true;
					offsetTextoX = 1000;
					borrado = true;
				}
			}
		}
		
		List<Input.TouchEvent> touchEvents = game.getInput().getTouchEvents();
		game.getInput().getKeyEvents();
		
		int len;
		
		// Touch events were already taken from the input queue above, so those arriving during
		// loading are discarded, not delayed.
		if (!loading) {
			len = touchEvents.size();
			for (int i = 0; i < len; i++) {
				Input.TouchEvent event = touchEvents.get(i);
				touchPoint.set(event.x, event.y);
				guiCam.touchToWorld(touchPoint);
		
				if (!borrandoPartida) {
					// touch down
					if (event.type == 0) {
						timeTouch = System.currentTimeMillis();
						if(OverlapTester.pointInRectangle(partidaUno, touchPoint)) {
							touch = 1;
						}
						if(OverlapTester.pointInRectangle(partidaDos, touchPoint)) {
							touch = 2;
						}
						if(OverlapTester.pointInRectangle(partidaTres, touchPoint)) {
							touch = 3;
						}
					}
					
					// touch up
					if (event.type == 1) {
						// If the long press already fired, the release only clears borrado.
						// Otherwise the slot under the finger is loaded or created. The early
						// return skips the rest of this batch once a game is starting.
						touch = 0;
						if (borrado) {
							borrado = false;
						} else {
							if(OverlapTester.pointInRectangle(partidaUno, touchPoint)) {
								Utils.SavegameSelected = "ZombieAdvent1.sav";
								if (existeUno) {
									cargaJuego();
								} else {
									creaJuego();
								}
								return;
							}
							if(OverlapTester.pointInRectangle(partidaDos, touchPoint)) {
								Utils.SavegameSelected = "ZombieAdvent2.sav";
								if (existeDos) {
									cargaJuego();
								} else {
									creaJuego();
								}
								return;
							}
							if(OverlapTester.pointInRectangle(partidaTres, touchPoint)) {
								Utils.SavegameSelected = "ZombieAdvent3.sav";
								if (existeTres) {
									cargaJuego();
								} else {
									creaJuego();
								}
								return;
							}
						}
					}
					
				} else if (borrado) {
					// Every event of the long press, up to its release, is skipped.
					if (event.type == 1) {
						borrado = false;
					}
				} else if (event.type == 1) {
					if(OverlapTester.pointInRectangle(botonSi, touchPoint)) {
						if (touch == 1) {
							Utils.removeGame("ZombieAdvent1.sav");
							existeUno = false;
						}
						if (touch == 2) {
							Utils.removeGame("ZombieAdvent2.sav");
							existeDos = false;
						}
						if (touch == 3) {
							Utils.removeGame("ZombieAdvent3.sav");
							existeTres = false;
						}
						
						textoTravellingOut = true;
						borrandoPartida = false;
						touch = 0;
						timeTouch = System.currentTimeMillis();
					}
					if(OverlapTester.pointInRectangle(botonNo, touchPoint)) {
						textoTravellingOut = true;
						borrandoPartida = false;
						touch = 0;
						timeTouch = System.currentTimeMillis();
					}
				}
			}
		}
	}
	
  /**
   * changeFondo runs on the calling thread before the worker starts. The worker sets loading and
   * builds a controller with ZombiesLevelUp. It shows an ad unless the game is unlocked, loads the
   * selected save into the controller, and hands the background and font to PlayScreen. It then
   * starts the controller. Any exception is logged, and loading is cleared either way.
   */
  private void cargaJuego () {
		changeFondo();
		new Thread() {
			@Override
			public void run() {
				loading = true;
		    try {
		      GameController controller = new GameController(glGame);
		      controller.customLevelUp = new ZombiesLevelUp();
		      
		      // Muestra publicidad si el juego no esta desbloqueado
		    	if (!Utils.isGameUnlocked()) {
		    		AdBuddiz.getInstance().showAd();
		    	}
		      
		      // Cargamos el juego
		      Utils.loadGame(controller);
		      // Empezamos el Play screen
	        game.setScreen(new PlayScreen(glGame, controller, fondo, fondoRegion,font));
		      // Comienza el hilo
		      controller.start();
		    } catch (Exception e1) {
		      Log.e("Load", "Error al cargar juego.", e1);
		    }
		    loading = false;
			}
		}.start();		
	}
	
  /**
   * This builds a fresh game: the mission, the character list, and the basement map with each
   * character placed on its tile. It sets the travel fields, switches to PlayScreen and starts
   * "cutscene1" before starting the controller. Errors are logged, and loading is cleared in both
   * cases.
   */
  private void creaJuego () {
		changeFondo();
		new Thread() {
			@Override
			public void run() {
	    	loading = true;
				try {
					GameController controller = new GameController(glGame);
		      controller.customLevelUp = new ZombiesLevelUp();
					createMission(controller);
	  			DataList<GameCharacter> personajes = createCharacters();
	  			controller.setPlayableCharacters(personajes);
	  			
	  			// empezaremos en el sotano
	  			controller.createMap("world_sotano.xml", 0,0,0);
	  			for (int i = 0; i < personajes.size(); i++) {
	  				GameCharacter ph = personajes.get(i);
	  				ph.setWidth(50);
	  				ph.setHeight(100);

		      	// Tile indices are world coordinates minus the world offset, so the character at
		      	// (14,4) on level 0 with an offset of (0,0) goes into tile [14][4][0]. It is added
		      	// to that tile's objects and recorded as its current tile.
		      	controller.mapa.getLevelTiles()[(int)ph.getX()-controller.world.getOffsetX()][(int)ph.getY()-controller.world.getOffsetY()][ph.getLevel()].objects.add(ph);
		      	ph.setCurrentTile(controller.mapa.getLevelTiles()[(int)ph.getX()-controller.world.getOffsetX()][(int)ph.getY()-controller.world.getOffsetY()][ph.getLevel()], (int)ph.getX(), (int)ph.getY());
	  			}
	  			
	  			// The travel fields are preset to destination world_casa4pisos.xml, point (2,27),
	  			// named "house".
	  			controller.lastTravelX = 0;
	  			controller.lastTravelY = 0;
	  			controller.lastTravelZ = 0;
	  			controller.lastTravelPX = 2;
	  			controller.lastTravelPY = 27;
	  			controller.lastTravelDestination = "world_casa4pisos.xml";
	  			controller.lastTravelNameDestination = "house";
	  			
	        // Empezamos screen
	  			 game.setScreen(new PlayScreen(glGame, controller, fondo, fondoRegion, font));
	        // Empezamos cutscene
	  			 controller.startCutscene("cutscene1");
	  			 // Comienza el hilo
	  			 controller.start();
				}
				catch (Exception e) {
					Log.e("Load", "Error al crear juego.", e);
				}
			 loading = false;
			}
		}.start();
	}
	
	private void changeFondo() {
		if (fondo != null) {
			fondo.dispose();
		}
		// Rounding random()*4 gives 0 to 4 unevenly. 0 needs random() below 0.125 and 4 needs it
		// at or above 0.875, so each has a 1/8 chance while 1, 2 and 3 each get 1/4. The old
		// texture was disposed above before the new one is assigned.
		int index = (int)Math.round(Math.random() * 4.0);
		switch (index) {
			case 0: fondo = new Texture(glGame, "images/pantalla carga vigilantes2.png");
							fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width, fondo.height);
							break;
			case 1: fondo = new Texture(glGame, "images/pantalla carga soldados.png");
							fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width, fondo.height);
							break;
			case 2: fondo = new Texture(glGame, "images/pantalla carga soldadossisi.png");
							fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width, fondo.height);
							break;
			case 3: fondo = new Texture(glGame, "images/pantalla carga vigi verde.png");
							fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width, fondo.height);
							break;
			case 4: fondo = new Texture(glGame, "images/pantalla carga zombis.png");
							fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width, fondo.height);
							break;
		}	
	}
	
	/**
	 * Crear mision
	 * 
	 * @param controller
	 * 
	 * @throws Exception
	 */
	private void createMission(GameController controller) throws Exception {
		// Abrimos el fichero de la mision
  	InputStream is = this.game.getFileIO().readAsset("data/mission_1_" + GameConfiguration.language + ".xml");

  	// Misiones
  	controller.misiones = new DataList<>();

  	// Crea la mision y la metemos al controlador
  	controller.misiones.add(MissionParser.parse(is, "mission_1"));
  	// The mission came from data/mission_1_<language>.xml, so language "es" reads
  	// data/mission_1_es.xml. It is the only entry in the new list, hence index 0.
  	controller.selectedMission = 0;
	}
	
	/**
	 * Crea los personajes del juego
	 * 
	 * @return DataList de personajes creados
	 * 
	 * @throws Exception
	 */
	private DataList<GameCharacter> createCharacters() throws Exception {
		// The list holds one playable character, parsed from its asset and placed at (14,4) on
		// level 0 with id "tom" and 100 health. If setting its facing or adding it throws, the
		// error is logged and the process exits with status 1.
		DataList<GameCharacter> load = new DataList<GameCharacter>();
		
		InputStream is = this.game.getFileIO().readAsset("data/tom_fashion_any.xml");
  	// Creamos el personaje jugador desde un xml
  	GameCharacter ph1 = CharacterParser.parse(is, "tom_fashion_any.xml");
		is.close();
		ph1.setX(14);
		ph1.setY(4);
		ph1.id = "tom";
		
		// personalizamos la salud
		ph1.health = 100f;
		ph1.setLevel(0);
		
		try {
			ph1.setLookingAt(GameCharacter.LOOKING_DOWN_RIGHT);
			load.add(ph1);
		} catch (Exception e) {
			Log.e("onCreate", "Error cargando imagenes.", e);
			// Saliendo...
			System.exit(1);
		}
		
		return load;
	}

	@Override
	public void present(float deltaTime) {
		// Both branches clear the screen and draw the background at a fixed 800x480, whatever the
		// camera height. During loading the text goes at (1,1), and the batch is closed only if
		// drawText left one open.
		if (loading) {
			GL10 gl = glGraphics.getGL();
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			guiCam.setViewportAndMatrices();

			gl.glEnable(GL10.GL_TEXTURE_2D);
			batcher.beginBatch(fondo);
			batcher.drawSprite(0, 0, 800, 480, fondoRegion);
			batcher.endBatch();
			
			gl.glEnable(GL10.GL_BLEND);
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			if (font != null) {
				font.drawText(batcher, LOADING, 1, 1);
				if (batcher.batchInited) {
					batcher.endBatch();
				}
			}
			
	    gl.glDisable(GL10.GL_BLEND);
		} else {
			GL10 gl = glGraphics.getGL();
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			guiCam.setViewportAndMatrices();
	
			gl.glEnable(GL10.GL_TEXTURE_2D);
			batcher.beginBatch(fondo);
			batcher.drawSprite(0, 0, 800, 480, fondoRegion);
			batcher.endBatch();
			
			gl.glEnable(GL10.GL_BLEND);
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			batcher.beginBatch(panel);
			batcher.drawSprite(posX1, 300, panelRegion.width, panelRegion.height, panelRegion);
			batcher.drawSprite(posX2, 170, panelRegion.width, panelRegion.height, panelRegion);
			batcher.drawSprite(posX3, 40, panelRegion.width, panelRegion.height, panelRegion);
			batcher.endBatch();
			
			// Each label is centered on its panel: x = panel x + half panel width - half text
			// width. With posX1=100, a 400-wide panel and 120-unit text, that gives 100 + 200 - 60
			// = 240.
			String s = "";
			if (font != null) {
				if (existeUno) {
					s = GAME_ONE;
					font.drawText(batcher, s, (int)(posX1 + (panelRegion.width/2) - font.getTextSize(s)/2), 315);
				} else {
					s = NEW_GAME;
					font.drawText(batcher, s, (int)(posX1 + (panelRegion.width/2) - font.getTextSize(s)/2), 315);
				}
				if (existeDos) {
					s = GAME_TWO;
					font.drawText(batcher, s, (int)(posX2 + (panelRegion.width/2) - font.getTextSize(s)/2), 185);
				} else {
					s = NEW_GAME;
					font.drawText(batcher, s, (int)(posX2 + (panelRegion.width/2) - font.getTextSize(s)/2), 185);
				}
				if (existeTres) {
					s = GAME_THREE;
					font.drawText(batcher, s, (int)(posX3 + (panelRegion.width/2) - font.getTextSize(s)/2), 55);
				} else {
					s = NEW_GAME;
					font.drawText(batcher, s, (int)(posX3 + (panelRegion.width/2) - font.getTextSize(s)/2), 55);
				}
			}
			s = SELECT;
			// The title is centered on the camera's x and sits 25 units below y=480.
			font.drawText(batcher, s, (int)(guiCam.position.x - font.getTextSize(s)/2), 480 - 25);
			batcher.endBatch();
			
			// The delete panel and its two buttons are drawn every frame, shifted by offsetTextoX,
			// so at 1000 they lie beyond the 800-unit view. The buttons sit 50 units either side
			// of the panel's center.
			batcher.beginBatch(panelTexto);
			batcher.drawSprite(200 + offsetTextoX, 70, panelTextoRegion.width, panelTextoRegion.height, panelTextoRegion);
			batcher.endBatch();
			batcher.beginBatch(boton);
			batcher.drawSprite(200+offsetTextoX + (panelTextoRegion.width/2) - 50 - botonRegion.width, 100, botonRegion.width, botonRegion.height, botonRegion);
			batcher.drawSprite(200+offsetTextoX + (panelTextoRegion.width/2) + 50, 100, botonRegion.width, botonRegion.height, botonRegion);
			batcher.endBatch();
			// These texts subtract their full width, not half, so each ends at the computed x
			// instead of being centered on it.
			font.drawText(batcher, REMOVE_GAME, (int)(offsetTextoX + 280 + (panelTextoRegion.width/2) - font.getTextSize(REMOVE_GAME)), 240);
			font.drawText(batcher, YES, (int)(offsetTextoX + 220 + (panelTextoRegion.width/2) - 50 - (botonRegion.width/2) - font.getTextSize(YES)), 105);
			font.drawText(batcher, NO, (int)(offsetTextoX + 220 + (panelTextoRegion.width/2) + 50 + (botonRegion.width/2) - font.getTextSize(NO)), 105);
			
	    gl.glDisable(GL10.GL_BLEND);
		}
	}

	@Override
	public void pause() {
		Log.i("LoadScreen", "Pause...");
	}

	@Override
	public void resume(Game game) {
		super.resume(game);
		Log.i("LoadScreen", "Resume...");
		
		// The billing helper's pending async flag is ended when a helper exists, and arranca then
		// rebuilds the screen.
		if (BillingUtils.mHelper != null) {
			BillingUtils.mHelper.flagEndAsync();
		}
		consultaInventario = true;
		arranca();
	}

	@Override
	public void dispose() {
		// Only the panel, text-panel and button textures are released. The background texture and
		// font, which are handed to PlayScreen when a game starts, are left alone.
		Log.i("LoadScreen", "Dispose...");

		if (panel != null) {
			panel.dispose();
			panel = null;
		}
		
		if (panelTexto != null) {
			panelTexto.dispose();
			panelTexto = null;
		}
		
		if (boton != null) {
			boton.dispose();
			boton = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Only a flag is set here; the next update call acts on it, so the screen change happens
		// on update's thread.
		backPressed = true;
	}

}
