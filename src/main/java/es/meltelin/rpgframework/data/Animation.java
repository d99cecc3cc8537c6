package es.meltelin.rpgframework.data;

public abstract class Animation {
	/**
	 * Animation.java
	 * Objeto que cubre todos los tipos de animación.
	 * Tiene variables para el frame actual, o la animación.
	 */
	
	protected int currentFrame = 0;
	protected float animationFrame = 0;
	
	public abstract void addFrame(String path, int center);
	public abstract Object getCurrentFrame();
	public abstract int getCurrentCenter();
	public abstract Object getNextFrame(float velocidad);
	public abstract void recycle();
	public void resetCurrentFrame(){
		this.currentFrame = 0;
	}
}
