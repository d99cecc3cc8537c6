/*
 * Shows a TextDialog as paged speech bubbles in OpenGL: each page is a line array in frases with
 * an optional face image name in faces. setLines resets state and opens the first page, and
 * nextText advances, swapping the face texture and, when the face changes, starting an entry
 * animation and flipping the side. pinta runs that animation frame by frame, then draws the bubble
 * and text, optionally revealing the text one character per frame. Touches are ignored while
 * either animation runs. The bubble texture is only loaded by setVisible(true) or reloadTextures.
 */
package es.meltelin.rpgframework.view;

import android.graphics.PointF;

import es.meltelin.opengl.framework.Input;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.TextDialog;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.Utils;

/**
 * Globo de diálogo
 * 
 */
public class DialogGL  extends Component{
	//-> Usado para saber cuando debemos seleccionar el siguiente texto.
	public int currentText=0;
	/**
	 * When true, each page's lines appear one character per frame; nextText copies it into
	 * animatingText for every new page.
	 */
	public boolean textAnimated=false;
	
	//-> Animacion para mostrar la ventana.
	boolean showAnimation=false;
	//-> OFFSET de texto (desde X)
	public int offsetX=60;
	//-> OFFSET de texto (desde Y)
	public int offsetY;
	//-> OFFSET de Animacion de muestra (desde Y)
	public int offsetYAnimation=0;
	//-> OFFSET de Animacion de muestra (proporcion)
	public float proportionAnimation=1;

	/**
	 * Side on which the face and bubble are drawn; it flips whenever a page's face differs from
	 * the previous page's face.
	 */
	public boolean faceLeft=true;
	
	
	/**
	 * One TextureData reused for every page; its texture is disposed and replaced on each
	 * nextText.
	 */
	private TextureData dialogFace;
	/**
	 * Asset name that setVisible(true) and reloadTextures load into dialogBox.
	 */
	private String dialogTexture;
	private TextFontGL font;
	private TextDialog textDialog;
	private TextureData dialogBox;

	//Variable usada en el bucle de animacion, para saber si animar la fuente o no.
	private boolean animatingText;

	/**
	 * Proyecta la siguiente linea del globo
	 */
	public void nextText(){
		// With no lines set, advancing does nothing.
		if(textDialog!=null){
			String previousFace = null;
			// After setLines currentText is -1, and past the last line it is the length, so there is
			// no previous face to compare.
			if(currentText>=0 && currentText<textDialog.faces.length){
				previousFace = textDialog.faces[currentText];
			}
			currentText++;
			// Faces {"a.png", "a.png", "b.png"}: moving to page 1 starts no animation, moving to
			// page 2 animates and flips the side; a page with no face never triggers it.
			if (
				(currentText < textDialog.faces.length) && 
				(textDialog.faces[currentText] != null) && 
				(textDialog.faces[currentText].equals(previousFace) == false)
			) {
				showAnimation = true;
				faceLeft = !faceLeft;
				// pinta adds 18 per frame, so -200 reaches 0 on the twelfth frame (-2 after
				// eleven, then clamped from 16).
				offsetYAnimation = -200;
				proportionAnimation = 0;
			}
			if (textDialog != null) {
				// Disposing the old face first keeps at most one face texture alive; a page
				// without a face leaves texture null, which pinta treats as having no face.
				if (dialogFace != null) {
					if (dialogFace.texture != null) {
						dialogFace.texture.dispose();
						dialogFace.texture = null;
					}
					if (dialogFace.textureRegion != null) {
						dialogFace.textureRegion = null;
					}
				}
				if (currentText < textDialog.frases.length) {
					// animation holds, per line, how many characters are revealed; all start at 0
					// on each page.
					animation = new int[textDialog.frases[currentText].length];
					for (int i = 0; i < animation.length; i++) {
						animation[i] = 0;
					}
					animatingText = textAnimated;
					if (textDialog.faces[currentText] != null) {
						try {
							if (dialogFace == null) {
								dialogFace = new TextureData();
							}
							// Faces load straight from the images folder rather than through
							// TextureContainer; on failure the error is logged and the page shows
							// without a face.
							dialogFace.texture = new Texture(GameConfiguration.game, "images/" + textDialog.faces[currentText]);
							dialogFace.textureRegion = new TextureRegion(dialogFace.texture, 0, 0, dialogFace.texture.width - 1, dialogFace.texture.height - 1);
						}
						catch (Exception ex) {
							Log.e("Dialog", "Error cargando careto", ex);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Establece la textura
	 * @param texture
	 */
	public void setDialogTexture(String texture){
		this.dialogTexture=texture;
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible){
			// The bubble is loaded once; further setVisible(true) calls keep the loaded texture.
			if(dialogBox==null){
				try {
					int id=TextureContainer.addSingleTexture(dialogTexture);
					dialogBox= TextureContainer.getTexture(id);
					TextureContainer.endLoading();
				} catch (Exception e) {
					Log.e("PanelInventario", "Error al cargar globo");
				}
			}
		}else{
			// Hiding returns the bubble to TextureContainer and clears the reference, even when
			// that fails, so the next show loads it again.
			if(dialogBox!=null){
				try{
					TextureContainer.recycleTexture(dialogBox.id);
				}catch(Exception ex){
					Log.e("Dialog", "Error al limpiar textura.", ex);
				}
				dialogBox=null;
			}
		}
	}
	
	/**
	 * Recarga las texturas del globo y del careto.
	 */
	public void reloadTextures(){
		// Loads the bubble again even when one is held, then the current page's face; textDialog
		// must already be set, since it is dereferenced below.
		try {
			int id=TextureContainer.addSingleTexture(dialogTexture);
			dialogBox= TextureContainer.getTexture(id);
		} catch (Exception e) {
			Log.e("PanelInventario", "Error al cargar globo");
		}
		// As in nextText, a line without a face, or no line at all, loads no face.
		if(currentText<textDialog.faces.length && textDialog.faces[currentText]!=null){
			if(dialogFace==null){
				dialogFace = new TextureData();
			}
			dialogFace.texture=new Texture(GameConfiguration.game, "images/"+textDialog.faces[currentText]);
			dialogFace.textureRegion= new TextureRegion(dialogFace.texture, 0, 0, dialogFace.texture.width-1, dialogFace.texture.height-1);
		}
	}
	
	/**
	 * Fuente OpenGl
	 * @return Fuente OpenGl
	 */
	public TextFontGL getFont() {
		return font;
	}
	/**
	 * Fuente OpenGl
	 * @param font  Fuente OpenGl
	 */
	public void setFont(TextFontGL font) {
		this.font = font;
	}

	/**
	 * Frases
	 * @return Frases
	 */
	public TextDialog getLines() {
		return textDialog;
	}
	/**
	 * Frases
	 * @param textDialog Frases
	 */
	public void setLines(TextDialog textDialog) {
		// -1 so that nextText's increment lands on page 0.
		currentText=-1;
		// Reset to true, yet nextText flips it at once when the first page has a face, because
		// null never equals the face name; such a page starts on the right.
		faceLeft=true;
		this.textDialog = textDialog;
		nextText();
		// Forces the entry animation on the first page; with no face, pinta clears it on the first
		// frame.
		showAnimation=true;
		offsetYAnimation=-200;
		proportionAnimation=0;
	}


	/**
	 * OpenGL
	 */
	public boolean motion(float x, float y, Input.TouchEvent ev) {
		// Unlike Component there is no bounds test: while visible and not animating, every touch
		// is captured, so the dialog takes all input; positions are relative to the transformed
		// origin.
		boolean capturado=false;
		int motionEvent=ev.type;
		if(!showAnimation && !animatingText){
			if(isVisible()){
				capturado=true;
				PointF posicion= Utils.transform(getX(), getY());
				if(motionEvent==0){
					press(ev.x-((int)posicion.x),ev.y-((int)posicion.y));
				}
				if(motionEvent==1){
					release();
				}
				if(motionEvent==2){
					move(ev.x-((int)posicion.x),ev.y-((int)posicion.y));
				}
			}
		}
		return capturado;
	}
	/**
	 * These overrides only notify the listener and leave the pressed flag untouched.
	 */
	public void press(int x, int y){
		if (listener != null) {
			listener.pressed(x, y);
		}
	}
	public void move(int x, int y){
		if (listener != null) {
			listener.moved(x, y);
		}		
	}
	public void release(){
		if (listener != null) {
			listener.released();
		}		
	}
	
	/**
	 * Valor utilizado en el bucle que anima los textos.
	 */
	private int[] animation;

	@Override
	public void pinta(Object c) {
		if(visible){
			// Nothing is drawn before the first page or after the last, when currentText is -1 or
			// equals the page count.
			if(textDialog!=null && currentText<textDialog.frases.length && currentText>=0){
				ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL) c;
				if(dialogFace!=null){
					if(dialogFace.texture!=null){
						int offY=0;
						if(showAnimation){
							offsetYAnimation+=18;
							if(offsetYAnimation>0){
								offsetYAnimation=0;
							}
							offY=offsetYAnimation;
							// After sliding in, the scale steps one value per frame: 0, 0.1, 0.3,
							// 0.5, 0.7, 0.9, 1.05, then 1.0, which ends the animation. The checks
							// run from the highest value down so each frame advances only one
							// step; in ascending order one frame would chain through them all.
							if(offsetYAnimation==0){
								if(proportionAnimation==1.05f){
									proportionAnimation=1.00f;
									showAnimation=false;
									
								}
								if(proportionAnimation==0.90f){
									proportionAnimation=1.05f;
								}
								if(proportionAnimation==0.70f){
									proportionAnimation=0.90f;
								}
								if(proportionAnimation==0.50f){
									proportionAnimation=0.70f;
								}
								if(proportionAnimation==0.30f){
									proportionAnimation=0.50f;
								}
								if(proportionAnimation==0.10f){
									proportionAnimation=0.30f;
								}
								if(proportionAnimation==0.00f){
									proportionAnimation=0.10f;
									
								}
							}
						}
						// On the left the face is offset by its region's width and height from the
						// component's position; on the right, x is measured back from the right
						// edge of the camera view.
						if(faceLeft){
							Utils.drawTexture(aux.batcher, dialogFace.texture,
									dialogFace.textureRegion,
									getX()+(aux.camera.position.x - aux.camera.frustumWidth / 2)
									-
									dialogFace.textureRegion.width
									,
									offY+
									getY()+(aux.camera.position.y - aux.camera.frustumHeight / 2)
									-
									dialogFace.textureRegion.height,
									null,
									dialogFace.textureRegion.width,
									dialogFace.textureRegion.height); 
						}else{
							Utils.drawTexture(aux.batcher,
									dialogFace.texture, dialogFace.textureRegion,
									aux.camera.position.x+
									aux.camera.frustumWidth/2
									-
									getX()
									,
									offY+
									getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)
									-
									dialogFace.textureRegion.height,
									null,
									dialogFace.textureRegion.width,
									dialogFace.textureRegion.height
									);
						}
						// While animating, the bubble is drawn at the current scale; the
						// right-side version passes a negated width.
						if(proportionAnimation!=0){
							if(faceLeft){
								Utils.drawTexture(aux.batcher, dialogBox.texture,
										dialogBox.textureRegion,
										getX()+(aux.camera.position.x - aux.camera.frustumWidth / 2),
										getY()+(aux.camera.position.y - aux.camera.frustumHeight / 2),
										null,
										getWidth()*proportionAnimation,
										getHeight()*proportionAnimation); 
							}else{
								Utils.drawTexture(aux.batcher,
										dialogBox.texture, dialogBox.textureRegion,
										aux.camera.position.x+aux.camera.frustumWidth/2
										-
										getX()
										,
										getY()+(aux.camera.position.y-aux.camera.frustumHeight/2),
										null,
										-getWidth()*proportionAnimation,
										getHeight()*proportionAnimation
										);
							}
						}
					}else{
						// Without a face texture there is nothing to animate, so the full bubble
						// and text are drawn at once.
						showAnimation=false;
					}
				}else{
					showAnimation=false;
				}
				// The full-size bubble and the text appear only once the entry animation has
				// finished.
				if(!showAnimation){
				
					if(faceLeft){
						Utils.drawTexture(aux.batcher, dialogBox.texture,
								dialogBox.textureRegion,
								getX()+(aux.camera.position.x - aux.camera.frustumWidth / 2),
								getY()+(aux.camera.position.y - aux.camera.frustumHeight / 2),
								null,
								getWidth(),
								getHeight()); 
					}else{
						Utils.drawTexture(aux.batcher,
								dialogBox.texture, dialogBox.textureRegion,
								aux.camera.position.x+aux.camera.frustumWidth/2
								-
								getX()
								,
								getY()+(aux.camera.position.y-aux.camera.frustumHeight/2),
								null,
								-getWidth(),
								getHeight()
								);
					}

					if(font!=null && textDialog!=null && currentText<textDialog.frases.length){
						// modY centers the lines vertically: 3 lines with font size 20 give modY
						// 20, so the lines sit at +20, 0 and -20 around half the height.
						int modY=textDialog.frases[currentText].length-1;
						modY=font.size*modY/2;
						for(int i=0; i<textDialog.frases[currentText].length; i++){
							// In reveal mode the first incomplete line gains one character and the
							// frame ends there, so later lines stay hidden until it is complete.
							if(textAnimated){
								boolean allText=true;
								if(animation[i]!=textDialog.frases[currentText][i].length()){
									allText=false;
									animation[i]++;
									if(faceLeft){
										font.drawText(aux.batcher
												,textDialog.frases[currentText][i]
												,animation[i]
												,(int)(getX()+
														(aux.camera.position.x-
																aux.camera.frustumWidth/2)+
														offsetX)
												,(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)-(font.size*i))+(getHeight()/2)+modY+offsetY);
									}else{
										font.drawText(aux.batcher
												,textDialog.frases[currentText][i]
												,animation[i]
												,(int)(-getX()-getWidth()+
														(aux.camera.position.x+
																aux.camera.frustumWidth/2)+
														offsetX)
												,(int)((getY()-font.size)+(aux.camera.position.y-aux.camera.frustumHeight/2)-(font.size*i))+(getHeight()/2)+modY+offsetY);
									}
									// Returning here keeps animatingText true, which keeps
									// blocking touches.
									return;
								}
								if(faceLeft){
									font.drawText(aux.batcher
											,textDialog.frases[currentText][i]
											,(int)(getX()+
													(aux.camera.position.x-
															aux.camera.frustumWidth/2)+
													offsetX)
											,(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)-(font.size*i))+(getHeight()/2)+modY+offsetY);
								}else{
									// Right-side text starts one bubble width plus getX in from
									// the view's right edge and sits one font size lower than
									// left-side text.
									font.drawText(aux.batcher
											,textDialog.frases[currentText][i]
											,(int)(-getX()-getWidth()+
													(aux.camera.position.x+
															aux.camera.frustumWidth/2)+
													offsetX)
											,(int)((getY()-font.size)+
													(aux.camera.position.y-aux.camera.frustumHeight/2)
													-
													(font.size*i)
											)
											+
											(getHeight()/2)+modY
											+
											offsetY);
								}
								// Reached only for complete lines, so once the last line is done
								// animatingText becomes false and touches are accepted again.
								animatingText=!allText;
							}else{
								if(faceLeft){
									font.drawText(aux.batcher
											,textDialog.frases[currentText][i]
											,(int)(getX()+
													(aux.camera.position.x-
															aux.camera.frustumWidth/2)+
													offsetX)
											,(int)(getY()+(aux.camera.position.y-aux.camera.frustumHeight/2)-(font.size*i))+(getHeight()/2)+modY+offsetY);
								}else{
									font.drawText(aux.batcher
											,textDialog.frases[currentText][i]
											,(int)(-getX()-getWidth()+
													(aux.camera.position.x+
															aux.camera.frustumWidth/2)+
													offsetX)
											,(int)((getY()-font.size)+(
													aux.camera.position.y-
															aux.camera.frustumHeight/2)-
													(font.size*i))+(getHeight()/2)+
													modY+offsetY);
								}
							}
						}
					}
				}
			}
		}
	}
	@Override
	public void recycle() {
		// Disposes the bubble texture and the font directly rather than through TextureContainer.
		if(dialogBox!=null){
			dialogBox.texture.dispose();
		}
		if(font!=null){
			font.dispose();
		}
	}

	/**
	 * A face set here is disposed by the next nextText call.
	 */
	public void setDialogFace(TextureData dialogFace) {
		this.dialogFace = dialogFace;
	}

	public TextureData getDialogFace() {
		return dialogFace;
	}

}
