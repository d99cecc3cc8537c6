/*
 * Renders one frame of the play view with OpenGL ES 1.0, using one SpriteBatcher and a 2D camera.
 * While a map is loading, it draws only a background picture and a loading label, then returns.
 * Otherwise it draws the tile map level by level while holding the world lock. Each level's
 * visible window is walked diagonally, and upper levels that would cover the current character are
 * hidden. It then draws a fade overlay, UI components, and texts, icons and bars chosen by the
 * controller's status code. All screen positions are offsets from the camera's bottom-left corner,
 * which is guiCam.position minus half the frustum size.
 */
package es.meltelin.zombiadventum.screens;

import android.graphics.Rect;
import android.graphics.RectF;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.GameObject;
import es.meltelin.rpgframework.data.UtilTextures;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Screen whose present method reads the GameController's map, world offsets, status and flags each
 * frame and turns them into sprite batches; the fields below hold the textures, buttons and
 * animation state that present reads and updates.
 */
public class PlayScreen extends GLScreen implements BattlePicture{
	private static String LOADING="Loading...";

	SpriteBatcher batcher;
	Camera2D guiCam;
	
	/**
	 * UI components drawn in list order on top of the map and fade layer, so later entries cover
	 * earlier ones.
	 */
	private ArrayList<Component> componentes=new ArrayList<Component>();

	/**
	 * Static, so every PlayScreen instance shares it; present overwrites its camera and batcher
	 * each frame before the components use it.
	 */
	static ComponentDrawingSettingsGL drawingSettings=new ComponentDrawingSettingsGL();
	
	TextFontGL fontMenus;
	TextFontGL fontNotificaciones;
	
	TextureData fading;
	TextureData message_box_texture;
	ButtonGL optionsButton;
	private boolean endLoading=false;
	
	GameController controller;
	
	/**
	 * Current opacity of the full-screen fade sprite; fadingOn raises it toward 0.75 and fadingOut
	 * lowers it toward 0, one step per frame.
	 */
	float fadingAlpha=0;
	boolean fadingOn=false;
	boolean fadingOut=false;
	private TextureData textureDialogIcon=null;
	private TextureData doorIcon=null;
	private TextureData exclamation=null;
	private boolean pintarExclamation=false;
	
	private ButtonGL action=null;
	private ButtonGL messageBox=null;
	
	private TextureData healthBar=null;
	TextureData health;
	private TextureData movementBar=null;
	TextureData movement;
	private TextureData compass=null;
	private TextureData up_arrow=null;
	private TextureData down_arrow=null;
	private float compassAngle=0;
	/**
	 * Integer.MIN_VALUE means no level is known, so no up or down arrow is drawn beside the
	 * compass.
	 */
	private int compassLevel=Integer.MIN_VALUE;
	private boolean compassVisible=true;
	
	/**
	 * While true, present draws nothing at all.
	 */
	private boolean disposing=false;

	private static String ENEMY_MOVING="Enemy Moving";
	
	private static String MESSAGE_START_BATTLE="Start battle";
	private static String MESSAGE_END_BATTLE="End battle";
	private static String MESSAGE_GAME_OVER="Game over";
	
	/**
	 * Ring buffer of the last 60 instantaneous frame rates; lastFrame is the next slot to write.
	 */
	float frameRates[] = new float[60];
	int lastFrame = 0;
	
	private boolean showAds=true;
	private boolean showingNotification=false;
	private int yNotification=0;
	private Vector2 camPosAux=new Vector2();
	
	/**
	 * Background shown during loading; present loads it lazily and disposes it on the first normal
	 * frame, so it is reloaded for each new loading phase.
	 */
	public Texture fondo;
	public TextureRegion fondoRegion;
	
	/**
	 * Draws either the loading view or the full game view, depending on endLoading and
	 * controller.loadingMap; nothing is drawn while disposing or while controller is null.
	 */
	@Override
	public void present(float deltaTime) {
		if(!disposing){
			// Instantaneous rate from this frame's duration, e.g. a deltaTime of 0.02 seconds
			// gives 50.
			frameRates[lastFrame] = 1/deltaTime;
			lastFrame++;
			// Once all 60 slots are filled, the index wraps and their mean is logged, so the log
			// shows one average per 60 frames.
			if (lastFrame == frameRates.length) {
				lastFrame = 0;
				float aux=0;
				for(int i=0 ; i<frameRates.length ;i++) aux += frameRates[i];
				aux /= frameRates.length;
				Log.d("PlayScreen","FrameRate="+ (int) aux + " Textures " + TextureContainer.texturesCount);
			}
			
			if(controller!=null){
				// Loading view: shown until endLoading is set, and again whenever the controller
				// reports it is loading a map.
				if(!endLoading || controller.loadingMap){
					if(fondo==null) changeFondo();
					GL10 gl = glGraphics.getGL();
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					guiCam.setViewportAndMatrices();
						
					gl.glEnable(GL10.GL_TEXTURE_2D);
					
					if(fondo!=null){
						batcher.beginBatch(fondo);
						// The background is drawn at a fixed 800 by 480 size, anchored at the
						// view's bottom-left corner.
						batcher.drawSprite(guiCam.position.x-guiCam.frustumWidth/2,guiCam.position.y-guiCam.frustumHeight/2,800,480,fondoRegion);
						batcher.endBatch();
					}
					
					gl.glEnable(GL10.GL_BLEND);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					// Right-aligns the label: the text width is subtracted from the view's right
					// edge, and it sits one unit above the bottom edge.
					fontNotificaciones.drawText(batcher, LOADING, (int)guiCam.position.x+(int)(guiCam.frustumWidth/2)-fontNotificaciones.getTextSize(LOADING), (int)guiCam.position.y-(int)(guiCam.frustumHeight/2)+1);
					
					if(batcher.batchInited) batcher.endBatch();
					gl.glDisable(GL10.GL_BLEND);
				
					// The early return skips the map and the disposal of fondo at the end, so the
					// background stays loaded across loading frames.
					return;
				}

				
				GL10 gl = glGraphics.getGL();
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				guiCam.setViewportAndMatrices();
					
				gl.glEnable(GL10.GL_TEXTURE_2D);
					
				
				gl.glEnable(GL10.GL_BLEND);
					
				// This blend mode adds the source color unscaled, so textures are treated as
				// already multiplied by their alpha.
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(1, 1, 1, 1);
				
				// World-space rectangle of the camera view, passed to every tile and overlay draw
				// call as the visible area.
				RectF rect=new RectF(guiCam.position.x - guiCam.frustumWidth / 2,guiCam.position.y - guiCam.frustumHeight / 2,guiCam.position.x + guiCam.frustumWidth / 2,guiCam.position.y + guiCam.frustumHeight / 2);
				Rect matrizPintada=calculeVisibleMatrix();
				// The whole tile traversal holds the world's monitor, so other code synchronized
				// on controller.world cannot change it mid-frame.
				synchronized(controller.world){
						
					// Index of the selected level in the loaded map array, capped at the array's
					// depth, the third dimension of getLevelTiles.
					int pintarElementosSuelo = controller.mapa.getLevelSelected() - controller.world.getOffsetZ();
					if (pintarElementosSuelo > controller.mapa.getLevelTiles()[0][0].length) pintarElementosSuelo = controller.mapa.getLevelTiles()[0][0].length;
					// Tiene que ver el personaje y ver si el elemento superior esta tapando algo mas
					int pintarElementosSueloCaracter=pintarElementosSuelo;
						
					boolean pintar_altura_abajo=false;
					boolean pintar_altura_derecha=false;
					// The visibility checks below run only for status 1 and use the current
					// character's tile, converted to array indices by subtracting the world
					// offsets.
					if (controller.getStatus() == 1){
						boolean pintar_hasta_arriba=true;
						int currentX = controller.getCurrentCharacter().getCurrentTileX() - controller.world.getOffsetX();
						int currentY = controller.getCurrentCharacter().getCurrentTileY() - controller.world.getOffsetY();
						int currentZ = controller.getCurrentCharacter().getLevel() - controller.world.getOffsetZ();
						
						// Scans every level above the visible one in the character's column; any
						// tile there with a floor or content stops the visible limit from being
						// raised.
						for(int z=pintarElementosSueloCaracter+1;z<controller.mapa.getLevelTiles()[0][0].length && pintar_hasta_arriba;z++){
							if (controller.mapa.getLevelTiles()[currentX][currentY][z] != null && 
									(controller.mapa.getLevelTiles()[currentX][currentY][z].floor != null || 
											controller.mapa.getLevelTiles()[currentX][currentY][z].tileContent != null )){
								pintar_hasta_arriba=false;
							}
						}
						if("world_corporation.xml".equals(controller.world.mapName)){
							pintar_hasta_arriba=false;
						}
						
						// With an open column above, levels up to the character's level plus 2 are
						// drawn in full, capped at the top level index.
						if(pintar_hasta_arriba){
							pintarElementosSueloCaracter=controller.getCurrentCharacter().getLevel()+2;
							if(pintarElementosSueloCaracter>controller.mapa.getLevelTiles()[0][0].length-1) pintarElementosSueloCaracter=controller.mapa.getLevelTiles()[0][0].length-1;
						}
							
						pintar_altura_abajo=true;
						pintar_altura_derecha=true;
						if(lastFrame==1){
							//Información sobre el tile donde esta el héroe
							Log.d("PlayScreen","[" + currentX +"][" + currentY + "][" + currentZ + "]");
						}
							
						// Looks up to 11 tiles right and 11 tiles down from the character, within
						// the visible window, on the level just above it. A floor or content found
						// in a direction clears that direction's flag. On the top level there is
						// nothing above, so both flags are cleared.
						if(currentZ<controller.mapa.getLevelTiles()[0][0].length-1){
							for(int x=currentX;x<matrizPintada.right && x<currentX+11 && pintar_altura_derecha ;x++){
								if(controller.mapa.getLevelTiles()[x][currentY][currentZ+1]!=null && 
										(controller.mapa.getLevelTiles()[x][currentY][currentZ+1].floor!=null || 
												controller.mapa.getLevelTiles()[x][currentY][currentZ+1].tileContent!=null )){
									pintar_altura_derecha=false;
								}
							}
							for(int y=currentY;y<matrizPintada.bottom && y<currentY+11 && pintar_altura_abajo;y++){
								if(controller.mapa.getLevelTiles()[currentX][y][currentZ+1]!=null && 
										(controller.mapa.getLevelTiles()[currentX][y][currentZ+1].floor!=null || 
												controller.mapa.getLevelTiles()[currentX][y][currentZ+1].tileContent!=null )){
									pintar_altura_abajo=false;
								}
							}
						}else{
							pintar_altura_abajo=false;
							pintar_altura_derecha=false;
						}
					}
						
					int minZ=0;
					// Levels more than one below the selected level are never drawn, e.g. a
					// selected level of 4 starts the loop at 3.
					if(controller.mapa.getLevelSelected()>1) minZ=controller.mapa.getLevelSelected()-1;
						
					for(int z=minZ;z<controller.mapa.getLevelTiles()[0][0].length ;z++){
						// Por encima del nivel visible solo se limpian los extraObjects
						if(z>pintarElementosSueloCaracter){
							int ymin=Math.min(matrizPintada.top,matrizPintada.bottom);
							int ymax=Math.max(matrizPintada.top,matrizPintada.bottom);
							for(int x=matrizPintada.left;x<=matrizPintada.right;x++) for(int y=ymin;y<=ymax;y++){
								if(controller.mapa.getLevelTiles()[x][y][z]!=null) controller.mapa.getLevelTiles()[x][y][z].removeExtraObjs();
							}
						}else{
						
							// Walks the window along diagonals. Each pass starts at the left edge
							// moving down, then along the bottom edge moving right, and steps
							// up-right from there. With left=0 and top=0 the order begins (0,0),
							// then (0,1),(1,0), then (0,2),(1,1),(2,0), so tiles with larger x+y
							// are drawn later and overlap earlier ones.
							boolean terminado=false;
			
							boolean creceX=false;
							boolean creceY=true;
			
							int x=matrizPintada.left;
							int y=matrizPintada.top;
							while(!terminado){
								int xx=x;
								int yy=y;
			
			
								while(xx<=matrizPintada.right && yy>=matrizPintada.top){
									int pintaX=xx;
									int pintaY=yy;
			
			
			
									if(pintaX>=matrizPintada.left && pintaX<=matrizPintada.right && pintaY>=matrizPintada.top && pintaY<=matrizPintada.bottom ){
										if(controller.mapa.getLevelTiles()[pintaX][pintaY][z]!=null){
											boolean pintar=true;
			
			
											// Levels above the selected one are drawn only when
											// both scans found nothing overhead. In status 1,
											// tiles right of the character are hidden when the
											// right scan found something, tiles below are hidden
											// when the down scan found something, and tiles both
											// right and below are always hidden.
											if(z>pintarElementosSuelo)
											{
												if(pintar_altura_derecha && pintar_altura_abajo) pintar=true;
												else pintar=false;
												if(!pintar_altura_derecha && controller.getStatus() == 1 && pintaX>controller.getCurrentCharacter().getCurrentTileX() - controller.world.getOffsetX()) pintar=false;
												if(!pintar_altura_abajo && controller.getStatus() == 1 && pintaY>controller.getCurrentCharacter().getCurrentTileY() - controller.world.getOffsetY()) pintar=false;
												if(controller.getStatus() == 1 && pintaY>controller.getCurrentCharacter().getCurrentTileY() - controller.world.getOffsetY() && pintaX > controller.getCurrentCharacter().getCurrentTileX() - controller.world.getOffsetX()) pintar=false;
											}
										
											if(pintar){
												try{
													if(z==pintarElementosSueloCaracter+1){
														controller.mapa.getLevelTiles()[pintaX][pintaY][z].pintaExtraObjs(batcher, z,rect);
													}else{
														controller.mapa.getLevelTiles()[pintaX][pintaY][z].pinta(batcher,controller.world.getOffsetX() + pintaX, controller.world.getOffsetY() + pintaY, controller.world.getOffsetZ() + z,rect);
												
														// Objects returned from drawing a tile's content are
														// copied into the tile one level up, if that level
														// exists and does not already hold them, and are
														// flagged removeAfterDrawing.
														ArrayList<GameObject> objs= controller.mapa.getLevelTiles()[pintaX][pintaY][z].pintaContenido(batcher,controller.world.getOffsetX() + pintaX, controller.world.getOffsetY() + pintaY, controller.world.getOffsetZ() + z,rect);
														if (objs!=null && z+1 < controller.mapa.getLevelTiles()[pintaX][pintaY].length){
															//meter el contenido en la tile superior
															for (int gg=0;gg<objs.size();gg++){
																if (!controller.mapa.getLevelTiles()[pintaX][pintaY][z + 1].objects.contains(objs.get(gg))){
																	objs.get(gg).removeAfterDrawing=true;
																	controller.mapa.getLevelTiles()[pintaX][pintaY][z + 1].objects.add(objs.get(gg));
																}
															}
														}
													}
												}catch(Exception e){
													Log.e("PlayScreen","Error en ["+pintaX+"]["+pintaY+"]["+z+"]",e);
												}
											}else{
												controller.mapa.getLevelTiles()[pintaX][pintaY][z].removeExtraObjs();
												if ((controller.getStatus() == 1) && (z == controller.mapa.getLevelSelected() - controller.world.getOffsetZ() + 1) ){
													controller.mapa.getLevelTiles()[pintaX][pintaY][z].pinta(batcher,controller.world.getOffsetX() + pintaX, controller.world.getOffsetY() + pintaY, controller.world.getOffsetZ() + z,rect);
												}
											}
										}
									}
			
									xx++;
									yy--;
								}
			
								if(creceX) x++;
								if(creceY) y++;
			
								// When the start point passes the bottom edge, it is clamped there
								// and further passes move right along the bottom instead.
								if(y>matrizPintada.bottom){
									y=matrizPintada.bottom;
									creceY=false;
									x++;
									creceX=true;
								}
								if(x==matrizPintada.right && y==matrizPintada.bottom) terminado=true;
			
							}
						}
					}
				}
					
				// Status 16 with all three explosion coordinates set (none equal to -1) draws an
				// explosion sprite centered on that tile. camPosAux is read right after the call
				// as its screen position.
				if(controller.getStatus() == 16 && controller.explosionX!=-1 && controller.explosionY!=-1 && controller.explosionZ!=-1){
					
					getCameraPositionFromTile(controller.explosionX, controller.explosionY, controller.explosionZ);
					// Scale grows with the controller's timing and is capped at 1.5, e.g. a timing
					// of 0.5 gives 1.0 and a timing of 1.0 gives 1.5.
					float modif=controller.timing*2;
					if(modif>1.5f) modif=1.5f;
					Utils.drawTexture(batcher, UtilTextures.imageExplosion1.texture, UtilTextures.imageExplosion1.textureRegion, camPosAux.x - UtilTextures.imageExplosion1.textureRegion.width / 2.0f*modif ,camPosAux.y - UtilTextures.imageExplosion1.textureRegion.height / 2.0f*modif,rect,UtilTextures.imageExplosion1.textureRegion.width*modif,UtilTextures.imageExplosion1.textureRegion.height*modif);
				}

				batcher.endBatch();
					
				// Fades move 0.018 per frame, not per second, so a fade-in from 0 reaches the 0.75
				// cap after 42 frames.
				if(fadingOn){
					fadingAlpha+=0.018f;
					if(fadingAlpha>0.75f){
						fadingAlpha=0.75f;
						fadingOn=false;
					}
				}
				if(fadingOut){
					fadingAlpha-=0.018f;
					if(fadingAlpha<0.f){
						fadingAlpha=0.0f;
						fadingOut=false;
					}
				}
					
					
					
				// The fade sprite is always drawn over the whole view; at alpha 0 it covers
				// nothing.
				batcher.beginBatch(fading.texture,fadingAlpha);
				batcher.drawSprite((int) (guiCam.position.x) - guiCam.frustumWidth / 2,(int) (guiCam.position.y) - guiCam.frustumHeight / 2,guiCam.frustumWidth,guiCam.frustumHeight,fading.textureRegion);
				batcher.endBatch();
					
				gl.glColor4f(1, 1, 1, 1);
					
				// Components draw relative to this camera and batch into the same batcher as the
				// map.
				drawingSettings.camera=guiCam;
				drawingSettings.batcher=batcher;
					
				for(int i=0;i<componentes.size();i++){
					componentes.get(i).pinta(drawingSettings);
				}
				// The exclamation icon is centered on optionsButton, whose coordinates are offsets
				// from the view's bottom-left corner.
				if(pintarExclamation) Utils.drawTexture(batcher, exclamation.texture, exclamation.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+optionsButton.getX()+optionsButton.getWidth()/2-exclamation.textureRegion.width/2.0f, (int)(guiCam.position.y-guiCam.frustumHeight/2)+optionsButton.getY()+optionsButton.getHeight()/2-exclamation.textureRegion.height/2.0f,rect,exclamation.textureRegion.width,exclamation.textureRegion.height);
				
				// The compass sits 30 units from the left edge and touches the top edge, rotated
				// by compassAngle. A NaN angle hides it.
				if(compassVisible && !Float.isNaN(compassAngle)){
					Utils.drawTexture(batcher, compass.texture, compass.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+30, (int)(guiCam.position.y+guiCam.frustumHeight/2)-compass.textureRegion.height,compassAngle,rect,compass.textureRegion.width,compass.textureRegion.height);
					// The arrow at the compass center points up when the compass level is above
					// the character's level and down when it is below. Equal levels draw no arrow.
					if(compassLevel!=Integer.MIN_VALUE){
						if(compassLevel>controller.getCurrentCharacter().getLevel()){
							Utils.drawTexture(batcher, up_arrow.texture, up_arrow.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+30+compass.textureRegion.width/2.0f-up_arrow.textureRegion.width/2.0f, (int)(guiCam.position.y+guiCam.frustumHeight/2)-compass.textureRegion.height/2.0f-up_arrow.textureRegion.height/2.0f,rect,up_arrow.textureRegion.width,up_arrow.textureRegion.height);
						}else if(compassLevel<controller.getCurrentCharacter().getLevel()){
							Utils.drawTexture(batcher, down_arrow.texture, down_arrow.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+30+compass.textureRegion.width/2.0f-down_arrow.textureRegion.width/2.0f, (int)(guiCam.position.y+guiCam.frustumHeight/2)-compass.textureRegion.height/2.0f-down_arrow.textureRegion.height/2.0f,rect,down_arrow.textureRegion.width,down_arrow.textureRegion.height);
						}
					}
				}
				
				
				
				// Each status message is centered in messageBox: box x plus half its width minus
				// half the text width. For example, x=100, width=200 and text width 60 give 170
				// from the left edge. Status 8 shows probHitTarget truncated to a whole
				// percentage.
				if(controller.getStatus()== 8){
					int prob=(int)controller.probHitTarget;
					String texto=prob+"%";
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}

				if(controller.getStatus()== 3){
					String texto=MESSAGE_START_BATTLE;
					// While initBattle is set, the start-battle box shows the loading label
					// instead.
					if(controller.initBattle) texto=LOADING;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				if(controller.getStatus()==14){
					String texto=MESSAGE_END_BATTLE;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				if(controller.getStatus()==13){
					String texto=MESSAGE_GAME_OVER;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				// The free notification text sits at half the box height rather than a quarter,
				// unlike the other status messages.
				if(controller.getStatus()==17){
					String texto=controller.notificationText;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 2+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				// The action button's icon is chosen in a fixed priority: an item on the floor,
				// then an NPC being looked at, then a door, then a container, then a crafting
				// station. Only the first match is drawn.
				if(action.isVisible()){
					if(controller.isItemAtFloor()){
						GameItem item=controller.getItemAtFloor();
						if(item.item.image!=null){
							float proporcion=1;
							// A floor item image wider than the button is scaled by button width
							// over image width, so it fits the button's width; narrower images
							// keep their size.
							if(item.item.image.textureRegion.width>action.getWidth()){
								proporcion=action.getWidth()/item.item.image.textureRegion.width;
							}
							Utils.drawTexture(batcher, item.item.image.texture, item.item.image.textureRegion, guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-item.item.image.textureRegion.width*proporcion/2,guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-item.item.image.textureRegion.height*proporcion/2,rect,item.item.image.textureRegion.width*proporcion,item.item.image.textureRegion.height*proporcion);
						}
					}else if(controller.lookingAtNpc!=null){
						batcher.drawSprite(guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-textureDialogIcon.textureRegion.width/2.0f, guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-textureDialogIcon.textureRegion.height/2.0f,textureDialogIcon.textureRegion.width , textureDialogIcon.textureRegion.height, textureDialogIcon.textureRegion);
					}else if(controller.lookingAtDoor){
						batcher.drawSprite(guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-doorIcon.textureRegion.width/2.0f, guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-doorIcon.textureRegion.height/2.0f,doorIcon.textureRegion.width , doorIcon.textureRegion.height, doorIcon.textureRegion);
					}else if(controller.lookingAtContainer!=null){
						float ancho=controller.lookingAtContainer.tileContent.getTexture().textureRegion.width;
						float alto=controller.lookingAtContainer.tileContent.getTexture().textureRegion.height;
						float proporcion=ancho/action.getWidth();
						ancho*=proporcion;
						alto*=proporcion;
						
						ancho/=2.0f;
						alto/=2.0f;
						Utils.drawTexture(batcher, controller.lookingAtContainer.tileContent.getTexture().texture, controller.lookingAtContainer.tileContent.getTexture().textureRegion, guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-ancho/2.0f,guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-alto/2.0f,rect,ancho,alto);
					}else if(controller.lookingAtCrafting!=null){
						float ancho=controller.lookingAtCrafting.tileContent.getTexture().textureRegion.width;
						float alto=controller.lookingAtCrafting.tileContent.getTexture().textureRegion.height;
						float proporcion=ancho/action.getWidth();
						ancho*=proporcion;
						alto*=proporcion;
						
						ancho/=2.0f;
						alto/=2.0f;
						Utils.drawTexture(batcher, controller.lookingAtCrafting.tileContent.getTexture().texture, controller.lookingAtCrafting.tileContent.getTexture().textureRegion, guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-ancho/2.0f,guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-alto/2.0f,rect,ancho,alto);
					}
				}
				
				// Drawn at the same bottom-right spot as during loading, while the world reports
				// it is still loading.
				if(controller.world.loading){
					fontNotificaciones.drawText(batcher, LOADING, (int)guiCam.position.x+(int)(guiCam.frustumWidth/2)-fontNotificaciones.getTextSize(LOADING), (int)guiCam.position.y-(int)(guiCam.frustumHeight/2)+1);
				}
				
				if(controller.getStatus()==11){
					fontNotificaciones.drawText(batcher,ENEMY_MOVING, (int)guiCam.position.x-(int)(guiCam.frustumWidth/2)+50, (int)guiCam.position.y+(int)(guiCam.frustumHeight/2)-50);
				}
				
				// The notification box hangs yNotification units below the top edge, and the first
				// queued notification is centered horizontally inside it.
				if(showingNotification){
					Utils.drawTexture(batcher, message_box_texture.texture, message_box_texture.textureRegion, guiCam.position.x-message_box_texture.textureRegion.width/2.0f, guiCam.position.y+(int)(guiCam.frustumHeight/2)-yNotification, rect, message_box_texture.textureRegion.width, message_box_texture.textureRegion.height);
					fontMenus.drawText(batcher, controller.notifications[0], (int)(guiCam.position.x-fontMenus.getTextSize(controller.notifications[0])/2), (int)(guiCam.position.y+(int)(guiCam.frustumHeight/2)-yNotification+fontMenus.size));
				}
				
				// Status 4 draws a health bar and, one bar height above it, a movement bar. Each
				// fill is drawn 3 units inside its frame before the frame itself.
				if(controller.getStatus()==4){
					float maxHealth=controller.getCurrentCharacter().getMaxHealth();
					float currentHealth=controller.getCurrentCharacter().health;
					float proporcion=currentHealth/maxHealth;
					if(proporcion<0){
						proporcion=0;
					}
					// The fill width is the bar width times the ratio minus 6, at least 1. For
					// example, a 200-wide bar at 50 of 100 health gives 94, and negative health
					// gives 1.
					int ancho=(int)(healthBar.textureRegion.width*proporcion-6);
					if(ancho<1) ancho=1;
					
					Utils.drawTexture(batcher,health.texture, health.textureRegion,  guiCam.position.x-healthBar.textureRegion.width/2.0f+3, guiCam.position.y-(int)(guiCam.frustumHeight/2)+healthBar.textureRegion.height/2.0f+3,rect,ancho,healthBar.textureRegion.height-6);
					
					Utils.drawTexture(batcher, healthBar.texture, healthBar.textureRegion,  guiCam.position.x-healthBar.textureRegion.width/2.0f, guiCam.position.y-(int)(guiCam.frustumHeight/2)+healthBar.textureRegion.height/2.0f,rect,healthBar.textureRegion.width,healthBar.textureRegion.height);
					
					float maxMovement=controller.getCurrentCharacter().getMaxMovement();
					float currentMovement=controller.getCurrentCharacter().movement;
					proporcion=currentMovement/maxMovement;
					if(proporcion<0){
						proporcion=0;
					}
					ancho=(int)(healthBar.textureRegion.width*proporcion-6);
					if(ancho<1) ancho=1;
					
					Utils.drawTexture(batcher,movement.texture, movement.textureRegion,  guiCam.position.x-movementBar.textureRegion.width/2.0f+3, guiCam.position.y-(int)(guiCam.frustumHeight/2)+movementBar.textureRegion.height*3/2.0f+3,rect,ancho,movementBar.textureRegion.height-6);
					
					Utils.drawTexture(batcher, movementBar.texture, movementBar.textureRegion,  guiCam.position.x-movementBar.textureRegion.width/2.0f, guiCam.position.y-(int)(guiCam.frustumHeight/2)+movementBar.textureRegion.height*3/2.0f,rect,movementBar.textureRegion.width,movementBar.textureRegion.height);
				}
				
				
				// Closes any batch still open from the overlays before blending is turned off.
				if(batcher.batchInited) batcher.endBatch();
				gl.glDisable(GL10.GL_BLEND);
				
				// Frees the loading background after the first normal frame, so the next loading
				// phase reloads it through changeFondo.
				if(fondo!=null){
					fondo.dispose();
					fondo=null;
					fondoRegion=null;
				}
				showAds=true;
			}
		}
	}


}
