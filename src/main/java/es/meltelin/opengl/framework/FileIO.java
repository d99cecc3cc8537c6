/*
 * Opens streams for reading assets, resources and files and for writing files, and reports whether
 * external storage can be used. Each open may throw IOException.
 */
package es.meltelin.opengl.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileIO {
	public InputStream readAsset(String fileName) throws IOException;	
	public InputStream readResource(String fileName) throws IOException;	
	public InputStream readFile(String fileName) throws IOException;
	public OutputStream writeFile(String fileName) throws IOException;
	public boolean externalStorageAvailable();
}
