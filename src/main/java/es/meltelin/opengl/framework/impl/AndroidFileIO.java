/*
 * Opens streams over three sources: the app's assets, its raw resources looked up by name, and
 * private files in the app's own storage. Because no append mode is set, writeFile replaces the
 * content of any existing file.
 */
package es.meltelin.opengl.framework.impl;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import es.meltelin.opengl.framework.FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Assets, raw resources and files in the app's own storage (Context.getFilesDir()).
public class AndroidFileIO implements FileIO {
	private final Context context;

	public AndroidFileIO(Context context) {
		this.context = context;
	}

	@Override
	public InputStream readAsset(String fileName) throws IOException {
		return context.getAssets().open(fileName);
	}

	@Override
	public InputStream readResource(String fileName) throws IOException {
		Resources resources = context.getResources();
		// getIdentifier returns 0 when no raw resource has this name.
		int id = resources.getIdentifier(fileName, "raw", context.getPackageName());
		// Turns that 0 into the same FileNotFoundException a missing file gives, instead of
		// failing later on an invalid resource id.
		if (id == 0)
			throw new FileNotFoundException(fileName);
		return resources.openRawResource(id);
	}

	@Override
	public InputStream readFile(String fileName) throws IOException {
		return context.openFileInput(fileName);
	}

	@Override
	public OutputStream writeFile(String fileName) throws IOException {
		return context.openFileOutput(fileName, Context.MODE_PRIVATE);
	}

	@Override
	public boolean externalStorageAvailable() {
		// Only checks whether external storage is mounted; none of the methods here read or write
		// it.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
