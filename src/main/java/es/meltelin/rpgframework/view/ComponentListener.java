/*
 * Receives press, move and release notifications from a component, with positions relative to it.
 */
package es.meltelin.rpgframework.view;

public interface ComponentListener {
	public void pressed(int x, int y);
	public void released();
	public void moved(int x, int y);
}
