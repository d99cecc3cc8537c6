/*
 * Creates music and sound effects from assets. Music streams through its own MediaPlayer, which is
 * handed the asset's file descriptor. Sounds are loaded into one SoundPool that is shared by every
 * sound and plays at most 20 streams at once, and each sound is referenced by the id the pool
 * returns.
 */
package es.meltelin.opengl.framework.impl;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import es.meltelin.opengl.framework.Audio;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.Sound;

import java.io.IOException;

// Music and sounds are read from the root of the assets.
public class AndroidAudio implements Audio {
	private final AssetManager assets;
	private final SoundPool soundPool;

	public AndroidAudio(Activity activity) {
		// The volume keys then adjust the music stream, the same stream that the pool plays on.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		assets = activity.getAssets();
		soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
	}

	@Override
	public Music newMusic(String filename) {
		try {
			// AndroidMusic closes the descriptor itself, including when its setup fails.
			return new AndroidMusic(assets.openFd(filename));
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load music '" + filename + "'", e);
		}
	}

	@Override
	public Sound newSound(String filename) {
		try {
			AssetFileDescriptor descriptor = assets.openFd(filename);
			try {
				return new AndroidSound(soundPool, soundPool.load(descriptor, 1));
			} finally {
				// Closed whether or not load throws.
				descriptor.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load sound '" + filename + "'", e);
		}
	}
}
