/*
 * Holds an OpenGL texture frame sequence for a character animation and advances it by elapsed time
 * rather than call count. addFrame loads frames through TextureContainer; getNextFrame adds
 * GameConfiguration.timeCurrentFrame scaled by a speed factor and steps the frame once the total
 * reaches TIME_BETWEEN_FRAMES. unload drops each frame's texture handle but keeps its fileName,
 * which reloadAnimation reads to load the frames again, and recycle returns the ids to the
 * container.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

import java.util.ArrayList;
import java.util.List;

public class AnimationGL extends Animation {
	/** 
	 * AnimationGL.java
	 * Objeto que tiene información de animación para personajes.
	*/
	
	private List<TextureData> frames = new ArrayList<TextureData>();
	private List<Integer> framesFiles = new ArrayList<Integer>();
	private List<Integer> framesCenter = new ArrayList<Integer>();
	
	public void addFrame(String path, int center){
		try {
			int id = TextureContainer.addTexture(path);
			TextureData texture = TextureContainer.getTexture(id);
			this.frames.add(texture);
			this.framesFiles.add(id);
			this.framesCenter.add(center);
		} catch (Exception ex){
			Log.e("GameCharacter", "Error al cargar imagen.", ex);
		}
	}

	@Override
	public TextureData getCurrentFrame() {
		return currentFrame < this.frames.size() ? this.frames.get(currentFrame) : null;
	}

	@Override
	public int getCurrentCenter() {
		// An index outside the center list gives 0 instead of throwing.
		return currentFrame < this.framesCenter.size() ? this.framesCenter.get(currentFrame) : 0;
	}

	@Override
	public TextureData getNextFrame(float velocidad) {
		TextureData result = null;
		// Speed is capped at 2, so a request of 3 advances exactly as fast as 2; smaller values
		// pass unchanged.
		velocidad = velocidad > 2 ? 2 : velocidad; 
		animationFrame += ((GameConfiguration.timeCurrentFrame) * velocidad);
		if (animationFrame >= GameConfiguration.TIME_BETWEEN_FRAMES){
			// Reaching the threshold resets the accumulator to zero rather than subtracting the
			// threshold, so time beyond it is dropped. Past the last frame the index wraps to 0,
			// and with no frames the result stays null.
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
	
	public void resetCurrentFrame(){
		this.currentFrame = 0;
	}
	
	public void recycle(){
		for (int t = 0; t < framesFiles.size(); t++){
			TextureContainer.recycleTexture(this.framesFiles.get(t));
		}
		this.framesFiles.clear();
		this.frames.clear();
	}
	
	public void reloadAnimation(){
		List<TextureData> newframes = new ArrayList<TextureData>();
		// A frame whose reload throws is logged and left out of the new list, so the rebuilt
		// sequence can be shorter.
		for (int t = 0; t < frames.size(); t++){
			try {
				int id = TextureContainer.addTexture(frames.get(t).fileName);
				TextureData texture = TextureContainer.getTexture(id);
				newframes.add(texture);
			} catch (Exception ex){
				Log.e("Animation", "error reloading animation");
			}
		}
		frames = newframes;
	}
	
	public void unload(){
		for (int t = 0; t < frames.size(); t++){
			frames.get(t).texture = null;
		}
	}
	
}
