/*
 * Image handle that reports its size and pixel format, with dispose to release it.
 */
package es.meltelin.opengl.framework;

public interface Pixmap {
	public int getWidth();

	public int getHeight();

	public Graphics.PixmapFormat getFormat();

	public void dispose();
}
