/*
 * Plays an end-credits sequence for ten credits, one at a time. update moves integer counters once
 * per call whatever deltaTime is, and present draws the background, a walking character, an
 * explosion, two spinning items and a rising panel with a role and a name. A credit's cycle starts
 * when posYtexto is zero. The explosion grows for 30 updates and is then held for about 100 more
 * while that credit's character walks left. When the panel clears the top of the view, the next
 * index starts. resume rebuilds the state through arranca, and after the last credit the main menu
 * is set.
 */
package es.meltelin.zombiadventum.screens;

import android.graphics.Color;
import android.graphics.Typeface;

import es.meltelin.opengl.framework.Game;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.rpgframework.view.TextFontGL;

import javax.microedition.khronos.opengles.GL10;

/**
 * Pantalla de creditos finales: muestra cargos y nombres en un panel que sube,
 * con una explosion, un personaje caminando y dos objetos volando por cada texto.
 * Al terminar vuelve al menu principal.
 */
public class EndGameScreen extends GLScreen {

	/**
	 * Camera 800 units wide, with its height scaled by the screen's aspect ratio, set in arranca.
	 */
	Camera2D guiCam;
	/**
	 * The batcher is created with a capacity of 100 sprites.
	 */
	SpriteBatcher batcher;

	Texture fondo;
	TextureRegion fondoRegion;
	
	Texture panel;
	TextureRegion panelRegion;
	
	Texture explosion;
	TextureRegion explosionRegion;
	
	Texture chr1;
	TextureRegion chr1Region;
	
	Texture chr2;
	TextureRegion chr2Region;
	
	Texture wood;
	TextureRegion woodRegion;
	
	/**
	 * Parallel arrays indexed by textoActual, all holding 10 entries; the end check in update
	 * compares textoActual with cargos.length only.
	 */
	String cargos[];
	String nombres[];
	String chrs1[];
	String chrs2[];
	String items[];
	
	// gestión varibles
	int textoActual = 0;
	/**
	 * Counts updates within the current credit and gives the y of the panel's top edge; a value of
	 * 0 starts a new cycle in update.
	 */
	int posYtexto = 0;

	boolean explosionGrowing = false;
	/**
	 * Explosion size as a percentage of its texture size: it starts at 1, grows by 5 per update
	 * and is clamped at 150.
	 */
	int factorExplosion = 0;
	
	boolean keepExplosion = false;
	/**
	 * Counts updates while the full-size explosion is held.
	 */
	int timeExplosion = 0;
	
	boolean walking = false;
	/**
	 * Horizontal offset of the walker from the screen centre, lowered by 1 each update; paso1
	 * chooses which of the two frames is drawn.
	 */
	int posXwalk = 0;
	boolean paso1 = false;
	int steps = 0;
	
	boolean flyingItem = false;
	
	/**
	 * Item positions are offsets from the screen centre, and velocities are per update; gravity
	 * takes 0.5 from each vertical velocity per update. With velItemY 15, the first item peaks
	 * about 232 units up after 30 to 31 updates.
	 */
	float posItemX = 0f;
	float posItemY = 0f;
	float velItemX = 0f;
	float velItemY = 0f;
	
	float posItemX2 = 0f;
	float posItemY2 = 0f;
	float velItemX2 = 0f;
	float velItemY2 = 0f;
	
	/**
	 * Rotation passed to drawSprite, raised by 2 per update; the second item uses its negative, so
	 * the two spin in opposite directions.
	 */
	float angle=0f;

	// fuente:
	TextFontGL font;

	// CONSTRUCTOR

	public EndGameScreen(GLGame game) {
		// Nothing is loaded here; resume calls arranca for all setup.
		super(game);

	}

	/**
	 * This runs on every resume. It rebuilds the text arrays, camera, batcher and font, but
	 * textures are only loaded where the field is still null, and the walker's while it walks.
	 */
	private void arranca() {
		// DE AQUI DECIDO QUIEN HA SIDO EL RESPONSABLE
		cargos = new String[10];
		nombres = new String[10];
		chrs1 = new String[10];
		chrs2 = new String[10];
		items = new String[10];
		
		cargos[0] = "Lead Programmer";
		nombres[0] = "Pablo Ruiz";
		
		cargos[1] = "Art Direction";
		nombres[1] = "Marta Gil";
		
		cargos[2] = "Comic Font";
		nombres[2] = "Laura Vidal";
		
		cargos[3] = "Production";
		nombres[3] = "Pablo Ruiz";
		
		cargos[4] = "Music";
		nombres[4] = "Marta Gil";
		
		cargos[5] = "Editing";
		nombres[5] = "Pablo Ruiz";
		
		cargos[6] = "Visual Effects";
		nombres[6] = "Marta Gil";
		
		cargos[7] = "Casting";
		nombres[7] = "Pablo Ruiz";
		
		cargos[8] = "Costumes";
		nombres[8] = "Marta Gil";
		
		cargos[9] = "Stunts";
		nombres[9] = "Pablo Ruiz";
		
		chrs1[0] = "zombi_pinchos_down_left1.png";
		chrs2[0] = "zombi_pinchos_down_left2.png";
		
		chrs1[1] = "zombi_hueco_down_left1.png";
		chrs2[1] = "zombi_hueco_down_left2.png";
		
		chrs1[2] = "zombi_flequillo_down_left1.png";
		chrs2[2] = "zombi_flequillo_down_left2.png";
		
		chrs1[3] = "zombi_fortote1_down_left1.png";
		chrs2[3] = "zombi_fortote1_down_left2.png";
		
		chrs1[4] = "zombi_big2_down_left1.png";
		chrs2[4] = "zombi_big2_down_left2.png";
		
		chrs1[5] = "vigilante2_fusil_down_left1.png";
		chrs2[5] = "vigilante2_fusil_down_left2.png";
		
		chrs1[6] = "soldier2_fusil_down_left1.png";
		chrs2[6] = "soldier2_fusil_down_left2.png";
		
		chrs1[7] = "capitan_down_left1.png";
		chrs2[7] = "capitan_down_left2.png";
		
		chrs1[8] = "orga_down_left1.png";
		chrs2[8] = "orga_down_left2.png";
		
		chrs1[9] = "lucy_down_left1.png";
		chrs2[9] = "lucy_down_left2.png";
		
		items[0] = "item_wood.png";
		items[1] = "item_metal.png";
		items[2] = "item_green_plant.png";
		items[3] = "item_red_plant.png";
		items[4] = "item_chemical.png";
		items[5] = "item_ammo.png";
		items[6] = "sotano_barril.png";
		items[7] = "item_medikit1.png";
		items[8] = "sofa4.png";
		items[9] = "tv copia.png";

		// creamos cam
		float proporcion = (float) glGame.getGLGraphics().getWidth()
				/ (float) glGame.getGLGraphics().getHeight();
		// Example: a 1280x720 screen gives a ratio of about 1.78, so the frustum is 800 by 450.
		guiCam = new Camera2D(glGraphics, 800, 800f / proporcion);
		batcher = new SpriteBatcher(glGraphics, 100);

		// cargamos imagenes
		boolean oldApply = Texture.APPLY_LINEAR_FILTER; // Guarda valor anterior
		// APPLY_LINEAR_FILTER is a static flag read by Texture loads, so it is saved, turned off
		// for these loads and restored after them.
		Texture.APPLY_LINEAR_FILTER = false;

		//	fondo
		if (fondo == null) {
			// pause() nulls the textures, so each resume loads them again.
			fondo = new Texture(glGame, "images/pantalla carga protas2.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
		}
		
		//	panel
		if (panel == null) {
			panel = new Texture(glGame, "images/panelMensaje.png");
			panelRegion = new TextureRegion(panel, 0, 0, panel.width,
					panel.height);
		}
		
		//	explosion
		if (explosion == null) {
			explosion = new Texture(glGame, "images/explosion_icon1.png");
			explosionRegion = new TextureRegion(explosion, 0, 0, explosion.width,
					explosion.height);
		}
		if (wood == null) {
			// The current credit's item; loadItem() replaces it on each new credit.
			wood = new Texture(glGame, "images/"+items[textoActual]);
			woodRegion = new TextureRegion(wood, 0, 0, wood.width,
					wood.height);
		}

		// In the middle of a walk, the current credit's frames are loaded again. Otherwise update
		// loads them once the explosion reaches full size.
		if (walking)
			loadChar();

		// RestoreoldApply
		Texture.APPLY_LINEAR_FILTER = oldApply;

		// cargamos fuente:
		Typeface tf = Typeface.createFromAsset(glGame.getAssets(),
				"fonts/Qarmic_sans_Abridged.ttf");
		// Font at size 21 in black, used by present to draw both text lines.
		font = new TextFontGL(tf, glGame, 21, Color.BLACK, true);
	}

	/**
	 * UPDATE
	 */
	@Override
	public void update(float deltaTime) {
		// This is true on the first update and after each panel leaves the view. It resets every
		// effect and swaps in the item texture for the current textoActual.
		if (posYtexto==0){
			// va a animarse la explosión
			explosionGrowing = true;
			factorExplosion=1;
			// se dejará un rato al final
			keepExplosion = false;
			timeExplosion = 0;
			// no empieza a caminar
			walking = false;
			posXwalk = 0;
			
			// dos items volando:
			flyingItem = true;
			posItemX = 0f;
			posItemY = 0f;
			velItemX = 2f;
			velItemY = 15f;
			
			posItemX2 = 0f;
			posItemY2 = 0f;
			velItemX2 = -2.5f;
			velItemY2 = 17f;
			loadItem();
		}
		
		// The items keep moving on every update, even after they leave the view, until the next
		// cycle resets them.
		posItemX+=velItemX;
		posItemY+=velItemY;
		velItemY-=0.5f;
		
		posItemX2+=velItemX2;
		posItemY2+=velItemY2;
		velItemY2-=0.5f;
		
		angle+=2;
		
		// The first update sets the factor to 1 and adds 5, giving 6. After n updates it is 1+5n,
		// which passes 150 at n=30 (151) and is clamped back to 150.
		if (explosionGrowing){
			factorExplosion+=5;
			if (factorExplosion>150){
				// comienza a caminar tb
				factorExplosion=150;
				explosionGrowing = false;
				keepExplosion = true;
				timeExplosion = 0;
				// loadChar reads textoActual, so the walker matches the credit being shown.
				loadChar();
				walking = true;
				posXwalk = 0;
				paso1 = true;
				steps = 0;
			}
		}
		if (keepExplosion){
			timeExplosion++;
			// The hold begins with timeExplosion at 1 in the same update, so it lasts 101 updates.
			if (timeExplosion>100){
				keepExplosion=false;
			}
			
		}
		if (walking){
			// gestion ciclo de pasos:
			posXwalk--;
			steps++;
			// Steps run from 0 to 31 before resetting, so the frame flips every 31 updates.
			if (steps>30){
				steps=0;
				// cambio imagen paso:
				paso1 = !paso1;
			}
		}
		
		posYtexto++;
		// The panel's bottom edge is at posYtexto minus its height, so it leaves the top when
		// posYtexto passes frustumHeight plus that height. Example: with a height of 450 and a
		// 100-high panel, each credit lasts 551 updates.
		if (posYtexto>guiCam.frustumHeight+panelRegion.height){
			textoActual++;
			posYtexto = 0;
			
		}
		if (textoActual >=cargos.length){
			onBackPressed();
			// Stepping back to the last valid index keeps later reads of cargos[textoActual]
			// within bounds.
			textoActual--;
		}
	}
	
	/**
	 * Frees any previous pair of frames, then loads both walking frames for textoActual from
	 * images/characters/.
	 */
	private void loadChar() {
		if (chr1!=null)
			chr1.dispose();
		if (chr2!=null)
			chr2.dispose();
		chr1 = new Texture(glGame, "images/characters/"+chrs1[textoActual]);
		chr1Region = new TextureRegion(chr1, 0, 0, chr1.width,
				chr1.height);
		chr2 = new Texture(glGame, "images/characters/"+chrs2[textoActual]);
		chr2Region = new TextureRegion(chr2, 0, 0, chr2.width,
				chr2.height);
	}
	
	/**
	 * Frees the previous item texture and loads the one for textoActual.
	 */
	private void loadItem() {
		if (wood!=null)
			wood.dispose();
		wood = new Texture(glGame, "images/"+items[textoActual]);
		woodRegion = new TextureRegion(wood, 0, 0, wood.width,
				wood.height);
	}

	/**
	 * present
	 */
	@Override
	public void present(float deltaTime) {
		GL10 gl = glGraphics.getGL();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		guiCam.setViewportAndMatrices();

		// Activa textura
		gl.glEnable(GL10.GL_TEXTURE_2D);

		//	fondo
		batcher.beginBatch(fondo);
		// The background is drawn at a fixed 800x480, whatever the frustum height.
		batcher.drawSprite(0f, 0f, 800f, 480f, fondoRegion);
		batcher.endBatch();

		// Blending is turned on only after the background, so transparent pixels in later sprites
		// show what is beneath. Draw order puts the walker, explosion, items, panel and text on
		// top of each other in turn.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		if (walking){
			if (paso1){
				batcher.beginBatch(chr1);
				// The frame is centred at screen centre plus posXwalk, so it moves one unit left
				// per update.
				batcher.drawSprite(guiCam.frustumWidth / 2 + posXwalk-(chr1Region.width/2), guiCam.frustumHeight / 2 
						- (chr1Region.height / 2), chr1Region.width, chr1Region.height, chr1Region);
				batcher.endBatch();	
			} else {
				batcher.beginBatch(chr2);
				batcher.drawSprite(guiCam.frustumWidth / 2 + posXwalk-(chr2Region.width/2), guiCam.frustumHeight / 2 
						- (chr2Region.height / 2), chr2Region.width, chr2Region.height, chr2Region);
				batcher.endBatch();	
			}
		}
		
		

		if (explosionGrowing){
			batcher.beginBatch(explosion);
			// Example: a 64-unit-wide region at factor 150 is drawn 96 wide, staying centred on
			// the screen.
			float sizeX = explosionRegion.width*((float)factorExplosion/100f);
			float sizeY = explosionRegion.height*((float)factorExplosion/100f);
			batcher.drawSprite(guiCam.frustumWidth / 2 -(sizeX/2), guiCam.frustumHeight / 2 
					- (sizeY/ 2), sizeX, sizeY, explosionRegion);
			batcher.endBatch();	
		}
		if (keepExplosion){
			batcher.beginBatch(explosion);
			float sizeX = explosionRegion.width*((float)factorExplosion/100f);
			float sizeY = explosionRegion.height*((float)factorExplosion/100f);
			batcher.drawSprite(guiCam.frustumWidth / 2 -(sizeX/2), guiCam.frustumHeight / 2 
					- (sizeY/ 2), sizeX, sizeY, explosionRegion);
			batcher.endBatch();	
			
		}
		
		// Both items share one texture and one batch, each rotated by its own sign of angle.
		batcher.beginBatch(wood);
		float posX = guiCam.frustumWidth / 2;
		batcher.drawSprite(posX+posItemX, guiCam.frustumHeight / 2 
				- (woodRegion.height / 2)+posItemY, woodRegion.width, woodRegion.height, angle, woodRegion);
		batcher.drawSprite(posX+posItemX2, guiCam.frustumHeight / 2 
				- (woodRegion.height / 2)+posItemY2, woodRegion.width, woodRegion.height, -angle, woodRegion);
		
		batcher.endBatch();	
		
		batcher.beginBatch(panel);
		// The panel is centred horizontally; its top edge is at posYtexto, so it starts just below
		// the bottom of the view.
		float posX1 = guiCam.frustumWidth / 2 - (panelRegion.width / 2);
		batcher.drawSprite(posX1, posYtexto-
				panelRegion.height, panelRegion.width,
				panelRegion.height, panelRegion);
		batcher.endBatch();	
		
		//	textos:
		font.drawText(batcher, cargos[textoActual], (int) (posX1 + panelRegion.width/2f- font.getTextSize(cargos[textoActual])/2),  (int) (posYtexto-
				panelRegion.height+35));
		// As with the role above it, the text is centred by taking half of getTextSize from the
		// panel's centre. The name sits 10 units and the role 35 units above the panel's bottom
		// edge.
		font.drawText(batcher, nombres[textoActual], (int) (posX1 + panelRegion.width/2f- font.getTextSize(nombres[textoActual])/2),  (int) (posYtexto-
				panelRegion.height+10));

	}

	@Override
	public void pause() {
		// Frees the four shared textures and nulls them so that arranca loads them again on
		// resume; the walking frames stay loaded.
		if (fondo != null)
			fondo.dispose();
		fondo = null;
		if (panel != null)
			panel.dispose();
		panel = null;
		if (explosion != null)
			explosion.dispose();
		explosion = null;
		if (wood != null)
			wood.dispose();
		wood = null;
	}

	@Override
	public void resume(Game game) {
		super.resume(game);
		// cargamos imagen...
		arranca();
	}

	@Override
	public void dispose() {
		if (fondo != null)
			fondo.dispose();
	}

	@Override
	public void onBackPressed() {
		// Pasar de pantalla
		volverPantallaInicio();
	}

	private void volverPantallaInicio() {
		glGame.setScreen(new MainMenuScreen(glGame));

	}
}
