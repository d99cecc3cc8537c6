/*
 * Holds a bitmap frame sequence for a character animation and steps through it by call count.
 * addFrame loads each image through ImageContainer and stores its id, bitmap and center offset in
 * lists indexed by frame number; getNextFrame moves to the next frame every fifth call and wraps
 * to the first; recycle hands the ids back to ImageContainer and empties the frame lists.
 */
package es.meltelin.rpgframework.data;

import android.graphics.Bitmap;

import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.ImageContainer;

import java.util.ArrayList;
import java.util.List;

public class AnimationBitmap extends Animation {
	/**
	 * AnimationBitmap.java
	 * Objeto que tiene información de animación para personajes, con imágenes Bitmap.
	*/
	
	private List<Bitmap> frames = new ArrayList<Bitmap>();
	private List<Integer> framesFiles = new ArrayList<Integer>();
	private List<Integer> framesCenter = new ArrayList<Integer>();
	
	public void addFrame(String path, int center){
		try {
			int id = ImageContainer.addImage(path);
			framesFiles.add(id);
			frames.add(ImageContainer.getImage(id));
			framesCenter.add(center);
		} catch (Exception ex){
			Log.e("GameCharacter", "Error al cargar imagen.", ex);
		}
	}

	@Override
	public Bitmap getCurrentFrame() {
		return currentFrame < this.frames.size() ? this.frames.get(currentFrame) : null;
	}

	@Override
	public int getCurrentCenter() {
		return this.framesCenter.get(currentFrame);
	}

	@Override
	public Bitmap getNextFrame(float velocidad) {
		Bitmap result = null;
		// The speed argument is ignored here: calls one to four return the current frame, the
		// fifth advances it, so with three frames the index goes 0, 1, 2, 0. With no frames the
		// index resets to 0 and the result is null.
		animationFrame += 1;
		if (animationFrame >= 5){
			animationFrame = 0;
			currentFrame++;
			if (currentFrame > frames.size() - 1){
				currentFrame = 0;
			}
			if (frames.size() > 0){
				result = frames.get(currentFrame);
			}
		} else {
			result = this.getCurrentFrame();
		}
		
		return result;
	}
	
	public void recycle(){
		for (int t = 0; t < framesFiles.size(); t++){
			ImageContainer.recycleImage(this.framesFiles.get(t));
		}
		this.framesFiles.clear();
		this.frames.clear();
	}
}
