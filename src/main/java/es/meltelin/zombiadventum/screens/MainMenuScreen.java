/*
 * Shows the title background, plays looping menu music and leaves for a LoadScreen on the first
 * touch release. Each resume rebuilds the camera and batcher, reloads the background texture if
 * pause freed it, and raises a flag so the next update queries the billing inventory and marks the
 * game unlocked when the unlock purchase is present. present draws the background every frame and,
 * once showAds has been set, waits a few frames before showing an ad to players without the
 * unlock.
 */
package es.meltelin.zombiadventum.screens;

import com.android.util.BillingUtils;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import es.meltelin.opengl.framework.Game;
import es.meltelin.opengl.framework.Input;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.Rectangle;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.zombiadventum.utils.Utils;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class MainMenuScreen extends GLScreen {

	Music music;

    Camera2D guiCam;
    SpriteBatcher batcher;

    Rectangle jugarBounds;

    Vector2 touchPoint;

    Texture fondo;
    TextureRegion fondoRegion;

    public MainMenuScreen(GLGame glGame) {

        super(glGame);
        Log.i("MainMenu", "Constructor");
    }

    /**
     * Set by resume and cleared by the next update, so the inventory query runs once per resume,
     * from the game loop rather than inside resume.
     */
    boolean consultaInventario = false;

    public boolean showAds = false;
    /**
     * Counts frames while showAds stays true; present resets it to 0 on any frame where the flag
     * is false.
     */
    private int adsTick = 0;

    private void arranca() {
        // The camera keeps a fixed width of 800 and derives its height from the screen aspect; for
        // example, a 1280x720 buffer gives 1.78 and a camera height of 800 / 1.78 = 450.
        float frameBufferAspectRatio = glGame.getGLGraphics().getWidth() / (float) glGame.getGLGraphics().getHeight();
        float gameHeight = 800;
        guiCam = new Camera2D(glGraphics, 800, gameHeight / frameBufferAspectRatio);
        batcher = new SpriteBatcher(glGraphics, 100);


        // Definimos el rectángulo de jugar
        jugarBounds = new Rectangle(707, 40, 65, 55);

        // Definimos el punto touch, que usaremos en el update
        touchPoint = new Vector2();

        // Preparamos las texturas del juego
        if (fondo == null) {
            // fondo is null on the first start and after pause disposes it, so every resume that
            // follows a pause loads the texture again here.
            fondo = new Texture(glGame, "images/main_menu.png", false);
            fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
                    fondo.height);
        }

        Texture.APPLY_LINEAR_FILTER = false;
        Texture.APPLY_LINEAR_FILTER = true;


        // Cargamos el sonido del menú (made once: each resume plays the same music)
        if (GameConfiguration.musicOn && music == null) {
            // The music object is created only once while musicOn is set, and later resumes just
            // call play on it; if music is off at a resume, it stays null until a resume with it
            // on.
            music = game.getAudio().newMusic("music_game.ogg");
            music.setLooping(true);
            music.setVolume(1f);

        }
    }

    @Override
    public void dispose() {
        Log.i("MainMenuScreen","Disposing...");
        if (fondo != null) {
            fondo.dispose();
        }
        if (music != null)
            music.dispose();
    }


    @Override
    public void pause() {
        Log.i("MainMenuScreen","Pausa ...");
        if (fondo != null) {
            fondo.dispose();
        }

        // Nulling the field after disposing is what makes arranca load the texture again on the
        // next resume.
        fondo = null;

        if (music != null)
            music.pause();

    }

    @Override
    public void present(float deltaTime) {
        GL10 gl = glGraphics.getGL();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        guiCam.setViewportAndMatrices();
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // Fondo

        batcher.beginBatch(fondo);
        batcher.drawSprite(0, 0, 800, 480, fondoRegion);
        batcher.endBatch();






        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glDisable(GL10.GL_BLEND);


        // On the third frame with showAds set, adsTick reaches 3, the flag is cleared and the ad
        // is shown only when the game is not unlocked.
        if (showAds) {
            adsTick++;
            if (adsTick > 2) {
                showAds = false;
                if (!Utils.isGameUnlocked()) {
                    AdBuddiz.getInstance().showAd();
                }
            }

        } else {
            adsTick = 0;
        }



    }

    @Override
    public void resume(Game game) {
        super.resume(game);
        Log.i("MainMenuScreen", "Resume...");
        if (BillingUtils.mHelper != null) {
            BillingUtils.mHelper.flagEndAsync();
        }
        consultaInventario = true;

        arranca();

        if (music != null)
            music.play();
    }

    @Override
    public void update(float deltaTime) {
        List<Input.TouchEvent> touchEvents;

        // Only the unlock is ever set here; a null inventory skips the purchase check for this
        // resume.
        if (consultaInventario) {
            consultaInventario = false;
            BillingUtils.queryInventorySync();

            // Desbloqueo
            if (BillingUtils.inventory != null) {
                if (BillingUtils.inventory
                        .hasPurchase("es.meltelin.zombiadventum.unlockgame")) {
                    Utils.setGameUnlocked();
                }

            }


        }


        // Cogemos el touch y las teclas
        touchEvents = game.getInput().getTouchEvents();
        // Key events are fetched and their result discarded.
        game.getInput().getKeyEvents();

        int len = touchEvents.size();
        for (int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);

            // 1: touch up
            if (event.type == 1) {
                // Type 1 is a touch release; the first one in the list switches to LoadScreen, and
                // break skips the remaining events of this frame.
                touchPoint.set(event.x, event.y);
                guiCam.touchToWorld(touchPoint);
                // Aqui habria que programar las acciones de toque

                game.setScreen(new LoadScreen(glGame));

                break;
            }

        }

    }

    @Override
    public void onBackPressed() {
        Utils.salir();
    }

}
