/*
 * Controls one music track: playback, looping, volume and state queries, with dispose to release
 * it.
 */
package es.meltelin.opengl.framework;

public interface Music {
	 public void play();

     public void stop();

     public void pause();

     public void setLooping(boolean looping);

     public void setVolume(float volume);

     public boolean isPlaying();

     public boolean isLooping();

     public boolean isStopped();

     public void dispose();
}
