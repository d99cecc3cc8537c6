/*
 * Android activity, built on GLGame, that sets up the game when it starts. onCreate installs a
 * crash handler for the whole process and fills static settings in GameConfiguration,
 * TextureContainer and Utils: language, simulation flags, context, Google accounts and saved
 * settings. It also binds billing and caches ads. getStartScreen reads the GL driver's maximum
 * texture size and extensions to choose the texture atlas size and NPOT support, then returns the
 * main menu screen. onStart forwards to the ad SDK, and the back key goes to the current screen.
 */
package es.meltelin.zombiadventum;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.util.BillingUtils;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import es.meltelin.opengl.framework.Screen;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.zombiadventum.screens.MainMenuScreen;
import es.meltelin.zombiadventum.utils.Utils;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * Main activity of the game: configures the framework, ads, billing and
 * texture atlas size, and starts at the main menu.
 */
public class ZombiAdventum extends GLGame {
	@Override
	protected void onDestroy() {
		super.onDestroy();

		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Forwards the activity start to the AdBuddiz SDK after the framework's own onStart has
		// run.
		AdBuddiz.getInstance().onStart(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Built once here and captured by the crash handler, which fills it in only when an EGL
		// failure occurs.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);


		// Replaces the default handler for every thread in the process, so any uncaught throwable
		// ends up here.
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {

					// EGL errors are reported as low memory, anything else closes the app
					if(e.getMessage()!=null){
						if(e.getMessage().contains("egl")){
							alert.setTitle("Not enough memory");
							alert.setMessage("Sorry, your device seems low on memory.");
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										System.exit(0);
									}});
							// The handler runs on the failing thread: the dialog is shown on the UI thread.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									alert.show();
								}});
						}else{
							// Any other message exits at once with status 0.
							System.exit(0);
						}
					}else{
						// A throwable without a message cannot be matched against "egl", so it
						// also exits at once.
						System.exit(0);
					}

				}
			}
		);


		TextureContainer.context = this.getApplicationContext();
		Log.logEnabled = false;


		Log.i("ZombiAdventum", "Arrancando.");

		//Iniciar inapp
		BillingUtils.createBind(this);

		Log.i("Idioma", Locale.getDefault().getLanguage());
		// Only Spanish gets its own language; any other locale, for example "fr", falls back to
		// "en".
		if(Locale.getDefault().getLanguage().equals("es")){
			GameConfiguration.language = "es";
		}else{
			GameConfiguration.language = "en";
		}
		GameConfiguration.game = this;
		GameConfiguration.DISCOVERY_SIMULATION = false;
		GameConfiguration.VISIBILITY_SIMULATION = true;
		GameConfiguration.HIDE_ENEMIES_SIMULATION = false;
		
		
		TextureContainer.game = this;
		TextureContainer.context = this.getApplicationContext();
		
		//Leer las cuentas existentes
		
		AccountManager manager = (AccountManager) this.getSystemService(ACCOUNT_SERVICE); 
		// The Google accounts are logged and stored in Utils.accounts as returned, even when the
		// result is null.
		Account[] list = manager.getAccountsByType("com.google");

		if (list != null) {
			for (int i=0; i<list.length; i++) {
				Log.i("Cuenta",list[i].name+": "+list[i].type);
			}
		}
		
		Utils.accounts = list;
		
		Utils.loadSettings();
		
		
		
		AdBuddiz.getInstance().cacheAds(this); // this = current Activity

	}

	@Override
	public Screen getStartScreen() {

		int[] maxTextureSize = new int[1];

		// Queries the GL context directly, so the GL graphics must already be available here; the
		// limit lands in maxTextureSize[0].
		getGLGraphics().getGL().glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);


		String extensiones =    getGLGraphics().getGL().glGetString(GL10.GL_EXTENSIONS);
		 Log.i("glinfo","Extensions = " +extensiones);
		// Either spelling of the non-power-of-two extension turns on NPOT textures.
		if(extensiones.contains("texture_npot") || extensiones.contains("texture_non_power_of_two")){
			Texture.TEXTURES_NPOT = true;
		}else{
			Texture.TEXTURES_NPOT = false;
		}

		// Checked after the general test because "texture_npot_2D_mipmap" also contains
		// "texture_npot"; when it is present, NPOT is turned back off.
		if(extensiones.contains("texture_npot_2D_mipmap")){
			Texture.TEXTURES_NPOT = false;
		}

	Log.i("glinfo","Max texture size = " + maxTextureSize[0]);

	int atlasingSize = 1024;

	if(maxTextureSize[0]<=1024){
		atlasingSize = maxTextureSize[0];

	}

	int atlasingWidth = 1024;
	int atlasingHeight = 1024;

	Log.i("ZombiAdventum","memoria total de "+Runtime.getRuntime().maxMemory());

	long memoriaTotal = Runtime.getRuntime().maxMemory();


	// Atlas size grows with available heap and the GPU's maximum texture size
	if(memoriaTotal>23*1024*1024&&maxTextureSize[0]>=1512){
		atlasingWidth = 1024;

	}
		
	if(memoriaTotal>=32*1024*1024&&maxTextureSize[0]>=1512){
		atlasingWidth = 1024;

	}
	// Later checks overwrite earlier ones, so the highest matching tier wins. With 128 MB of heap
	// and a 2048 limit, the 80 MB tier gives 2048 and the higher tiers fail.
	if(memoriaTotal>=80*1024*1024&&maxTextureSize[0]>=2048){
		atlasingWidth = 2048;

	}
	if(memoriaTotal>=130*1024*1024&&maxTextureSize[0]>=3072){
		atlasingWidth = 2048;

	}
	if(memoriaTotal>=160*1024*1024&&maxTextureSize[0]>=4096){
		atlasingWidth = 4096;

	}

	// Without NPOT support the atlas width is set back to 1024, whatever the memory tiers chose.
	if(!Texture.TEXTURES_NPOT){
		atlasingWidth = 1024;

	}
	
	
	// The height copies the width, so the atlas is always square, for example 2048x2048.
	atlasingHeight = atlasingWidth;

	Log.i("ZombiAdventum","Texture Size: "+atlasingWidth+"x"+atlasingHeight);

	
	TextureContainer.ATLASING_HEIGHT = atlasingHeight;
	TextureContainer.ATLASING_WIDTH = atlasingWidth;	
	GameConfiguration.OPEN_GL_ENABLED = true;
	Texture.APPLY_LINEAR_FILTER = true;
		
		return new MainMenuScreen(this);
	}

	@Override
	public void onBackPressed() {
		// The active screen handles the back key; Utils.salir is called only when no screen is
		// set.
		if(screen!=null){
			screen.onBackPressed();
		}else{
			Utils.salir();
		}
	}
	
	
}
