package es.meltelin.zombiadventum.screens;

import com.android.util.BillingUtils;

import es.meltelin.opengl.framework.Game;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.Sound;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import java.util.ArrayList;

/**
 * Game screen whose fonts, textures, components and controller are released on pause or dispose
 * and rebuilt on resume. The pause cleanup and the resume restart both run while holding this
 * object's monitor.
 */
public class PlayScreen extends GLScreen implements BattlePicture {
    TextFontGL fontMenus;
    Music m;
    private ArrayList<Component> componentes = new ArrayList<Component>();
    /**
     * Set to true by limpiaPausa whenever it drops the textures.
     */
    private boolean reloadTextures = false;
    /**
     * Set once in dispose and never reset in this code.
     */
    private boolean disposing = false;
    /**
     * True from pause until the next resume, which then calls arranca(false) instead of
     * arranca(true).
     */
    boolean pausado = false;
    /**
     * Raised on every resume, whether or not the screen was paused.
     */
    private boolean consultaInventario = false;
    public Texture fondo;
    GameController controller;
    TextFontGL fontNotificaciones;

    // Loads character faces, item icons and sound effects.
    private void loadFacesAndItems() {
        try {

            TextureContainer.addTexture("caja jerry.png");
            TextureContainer.addTexture("caja tom.png");
            TextureContainer.addTexture("caja sharon.png");

            TextureContainer.addTexture("item_fusil.png");
            TextureContainer.addTexture("item_gun.png");
            TextureContainer.addTexture("item_sword.png");
            TextureContainer.addTexture("item_bat.png");
            TextureContainer.addTexture("item_bar.png");
            TextureContainer.addTexture("item_grenade.png");
            TextureContainer.addTexture("item_ammo.png");
            TextureContainer.addTexture("item_chemical.png");
            TextureContainer.addTexture("item_green_plant.png");
            TextureContainer.addTexture("item_medikit1.png");
            TextureContainer.addTexture("item_medikit2.png");
            TextureContainer.addTexture("item_medikit3.png");
            TextureContainer.addTexture("item_metal.png");
            TextureContainer.addTexture("item_red_plant.png");
            TextureContainer.addTexture("item_wood.png");
            // Only the shadow's id is kept, because it is the one texture read back in this
            // method.
            int id=TextureContainer.addTexture("shadow_item.png");
            TextureContainer.endLoading();

            // The shadow is fetched only after endLoading has run, and becomes static state shared
            // through GameItem.
            GameItem.shadow= TextureContainer.getTexture(id);

            // Carga sonidos
            Sound s=game.getAudio().newSound("sound_explosion.ogg");
            // Each sound is stored under its own file name as the key.
            GameConfiguration.sounds.put("sound_explosion.ogg", s);
            s=game.getAudio().newSound("sound_gun.ogg");
            GameConfiguration.sounds.put("sound_gun.ogg", s);
            s=game.getAudio().newSound("sound_punch.ogg");
            GameConfiguration.sounds.put("sound_punch.ogg", s);
            s=game.getAudio().newSound("sound_rifle.ogg");
            GameConfiguration.sounds.put("sound_rifle.ogg", s);
            s=game.getAudio().newSound("sound_sword.ogg");
            GameConfiguration.sounds.put("sound_sword.ogg", s);
            s=game.getAudio().newSound("bat_swing.ogg");
            GameConfiguration.sounds.put("bat_swing.ogg", s);
            s=game.getAudio().newSound("sound_punch.ogg");
            GameConfiguration.sounds.put("sound_punch.ogg", s);

        } catch (Exception e) {
            // One exception stops all loads after it, textures and sounds alike, and is only
            // logged.
            Log.e("Play", "Error cargando caras e items.", e);
        }
    }

    @Override
    public void dispose() {

        Log.i("Play", "Disposing ***************");
        disposing=true;
        //PANTALLA
        for (int i = 0; i < componentes.size(); i++) {
            // Each component is recycled before the list is cleared, and then the whole texture
            // container is recycled.
            componentes.get(i).recycle();
        }
        componentes.clear();
        TextureContainer.recycleAll();

        // CONTROLADOR, MAPA Y MUNDO
        if (controller != null) {
            // Map and world are cleared and nulled before stop() is called. Nulling the controller
            // afterwards makes a second dispose skip this block.
            if (controller.mapa != null) {
                controller.mapa.clearAll();
                controller.mapa = null;
            }
            if (controller.world != null) {
                controller.world.clearAll();
                controller.world = null;
            }
            controller.stop();
            controller=null;
        }

        // FONDO
        if (fondo != null) {
            // Nulling fondo stops a later limpiaPausa or dispose from disposing it a second time.
            fondo.dispose();
            fondo = null;
        }

        // Sugiere al GC ponerse a trabajar
        System.gc();

    }

    @Override
    public void pause() {
        Log.i("Play", "Pausa ***************");
        synchronized (this) {
            // The cleanup and the flag change happen under the same lock that resume takes before
            // restarting.
            limpiaPausa();
            pausado =true;
        }
        // When musicOn is set, m must already be assigned, or this call throws.
        if (GameConfiguration.musicOn)
            m.pause();
    }

    /**
     * Frees the fonts, textures, background, component list and controller textures, and sets
     * reloadTextures. Unlike dispose, it empties the list without recycling the components and
     * leaves the controller running.
     */
    public void limpiaPausa() {
        if (fontNotificaciones != null) fontNotificaciones.dispose();
        if (fontMenus != null) fontMenus.dispose();
        TextureContainer.recycleAll();
        if (fondo != null) {
            fondo.dispose();
            fondo = null;
        }
        componentes.clear();
        reloadTextures = true;
        if (controller != null)
            controller.unloadTextures();
    }

    @Override
    public void resume(Game game) {
        // The superclass resume runs first, before any restart work here.
        super.resume(game);
        Log.i("Play", "Continua ***************");
        // flagEndAsync is called only when a billing helper exists.
        if (BillingUtils.mHelper != null)
            BillingUtils.mHelper.flagEndAsync();
        consultaInventario = true;
        // After a pause, resume calls arranca(false) under the lock and clears the flag.
        // Otherwise, for example when no pause came first, it calls arranca(true) without the
        // lock.
        if (pausado) {
            synchronized (this) {
                arranca(false);
                pausado = false;
            }
        } else {
            arranca(true);
        }
        if (GameConfiguration.musicOn)
            m.play();
    }
}
