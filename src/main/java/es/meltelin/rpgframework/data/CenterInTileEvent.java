package es.meltelin.rpgframework.data;

public class CenterInTileEvent extends CutsceneEvent {
	/**
	 * CenterInTileEvent.java
	 * Evento de cutscene que centra la cámara en un tile específico, con un offset en píxeles.
	 */
	
	public int x;
	public int y;
	public int px;
	public int py;
	public int pz;
}
