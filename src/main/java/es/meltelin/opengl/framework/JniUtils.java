/*
 * Declares native helpers that create objects, copy float and short arrays into a ByteBuffer, and
 * log messages. The static block loads the jniutils library when the class is first initialized,
 * before any native method runs.
 */
package es.meltelin.opengl.framework;

import java.nio.ByteBuffer;

public class JniUtils {
	public static native Object createobject(String jClass);
	public native static void copyfloat(ByteBuffer piDst, float[] piSrc,
			int dstindex, int length);

	public native static void copyshort(ByteBuffer piDst, short[] piSrc,
			int dstindex, int length);

	public static native void log(String logTag, String message);

	static {
		System.loadLibrary("jniutils");
	}
}
