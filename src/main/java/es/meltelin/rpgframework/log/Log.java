package es.meltelin.rpgframework.log;

/**
 * Log del juego. Pasa los mensajes a android.util.Log mientras logEnabled sea true.
 */
public class Log {
	/** Con false no se escribe ningun mensaje. */
	public static boolean logEnabled = true;

	public static void d(String tag, String msg) {
		if (logEnabled)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (logEnabled)
			android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (logEnabled)
			android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (logEnabled)
			android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (logEnabled)
			android.util.Log.e(tag, msg, tr);
	}
}
