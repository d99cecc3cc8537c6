/*
 * Wraps a MediaPlayer that is prepared at construction from an asset descriptor, which this class
 * closes itself. The prepared flag records whether a stop has left the player needing prepare
 * again. play prepares again when the flag is false, and isStopped reads the flag. play, stop,
 * pause, isStopped and dispose share the object's lock.
 */
package es.meltelin.opengl.framework.impl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import es.meltelin.opengl.framework.Music;

import java.io.IOException;

public class AndroidMusic implements Music {
	private final MediaPlayer mediaPlayer;
	// False once stopped: the player must be prepared again before it plays.
	private boolean prepared;

	public AndroidMusic(AssetFileDescriptor descriptor) throws IOException {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			mediaPlayer.prepare();
			prepared = true;
		} finally {
			// Closed even when setDataSource or prepare throws.
			descriptor.close();
		}
	}

	@Override
	public synchronized void play() {
		// Already playing: returning here keeps start from being called twice.
		if (mediaPlayer.isPlaying())
			return;
		try {
			if (!prepared) {
				mediaPlayer.prepare();
				prepared = true;
			}
			mediaPlayer.start();
		} catch (IOException e) {
			// A failed prepare leaves prepared false, so the next play tries again.
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void stop() {
		mediaPlayer.stop();
		prepared = false;
	}

	@Override
	public synchronized void pause() {
		if (mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	@Override
	public void setLooping(boolean looping) {
		mediaPlayer.setLooping(looping);
	}

	@Override
	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public boolean isLooping() {
		return mediaPlayer.isLooping();
	}

	@Override
	public synchronized boolean isStopped() {
		return !prepared;
	}

	@Override
	public synchronized void dispose() {
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
		// After release the player may no longer be used, so no other method may run after
		// dispose.
		mediaPlayer.release();
	}
}
