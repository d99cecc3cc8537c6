/*
 * Translates text keys through per-language properties files that are loaded lazily from the app
 * assets and cached by language code; any key without a translation comes back unchanged.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class LanguageProperties {
	private static HashMap<String, Properties> props = new HashMap<String, Properties>();

	/**
	 * Loads data/language_<language>.properties on first use. A failed load is not cached, so it
	 * is retried on the next call. With no game set, nothing is loaded and the key is returned as
	 * is.
	 */
	public static String getValue(String key) {
		Properties p = props.get(GameConfiguration.language);
		if (p == null && GameConfiguration.game != null) {
			InputStream is;
			try {
				is = GameConfiguration.game.getAssets().open(
						"data/language_" + GameConfiguration.language
								+ ".properties");
				p = new Properties();
				p.load(is);
				is.close();
				props.put(GameConfiguration.language, p);
			} catch (IOException e) {
				Log.e("Language", "" + "No se puede cargar idioma.", e);
			}
		}
		
		if (p != null) {
			try {
				String aux = p.getProperty(key);
				if (aux != null)
					key = aux;
			} catch (Exception e) {
				Log.e("Language", "" + "No se puede cargar idioma.", e);
			}
		}
		
		return key;
	}
}
