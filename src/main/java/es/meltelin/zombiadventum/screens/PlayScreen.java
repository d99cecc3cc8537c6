/*
 * A game screen that implements BattlePicture and holds the state for fades, touch capture,
 * notifications, menu panels and their slide transitions. The constructor keeps the controller,
 * background and notification font it is given, and prepares the "exit" and "next character"
 * answer actions. setIdioma rewrites the shared message strings and dialog questions for the
 * configured language. arranca then builds the GUI camera, batcher, fonts and solid-colour
 * textures, runs load either inline or on a new thread, and marks the end with endLoading before
 * it prepares the looping game music.
 */
package es.meltelin.zombiadventum.screens;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.Sound;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.GameEvent;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.DialogGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureData;
import es.meltelin.zombiadventum.components.PanelComprar;
import es.meltelin.zombiadventum.components.PanelContenedor;
import es.meltelin.zombiadventum.components.PanelCrafting;
import es.meltelin.zombiadventum.components.PanelInventario;
import es.meltelin.zombiadventum.components.PanelMapa;
import es.meltelin.zombiadventum.components.PanelMisiones;
import es.meltelin.zombiadventum.components.PanelPersonajes;
import es.meltelin.zombiadventum.components.PanelSettings;
import es.meltelin.zombiadventum.components.PanelTexto;
import java.util.ArrayList;

public class PlayScreen extends GLScreen implements BattlePicture {

    /**
     * Static, so every PlayScreen instance shares one drawing-settings object.
     */
    static ComponentDrawingSettingsGL drawingSettings = new ComponentDrawingSettingsGL();

    /**
     * Menu identifiers, with NO_MENU_OPCIONES (0) standing for no menu open.
     */
    private static final int MENU_OPCIONES = 1;
    private static final int MENU_MISIONES = 2;
    private static final int MENU_PERSONAJE = 3;
    private static final int MENU_INVENTARIO = 4;
    private static final int MENU_MAPA = 5;
    private static final int MENU_SETTINGS = 6;
    private static final int MENU_COMPRAR = 7;
    private static final int NO_MENU_OPCIONES = 0;

    /**
     * The fade starts clear here, but arranca switches fadingOut on and raises fadingAlpha to
     * 0.75.
     */
    float fadingAlpha = 0f;
    boolean fadingOn = false;
    boolean fadingOut = false;
    boolean fadingInProgress = false;

    TextureData fading;
    TextFontGL fontMenus;

    /**
     * These are static and not final, so setIdioma overwrites them for all instances; the defaults
     * hold only until it runs, and some differ from its English texts (for example ENEMY_SPOTTED
     * becomes "Enemy at sight").
     */
    private static String LOADING = "Loading...";
    private static String ENEMY_SPOTTED = "Enemy Spotted";
    private static String ENEMY_MOVING = "Enemy Moving";
    private static String MESSAGE_START_BATTLE = "Start battle";
    private static String MESSAGE_END_BATTLE = "End battle";
    private static String MESSAGE_GAME_OVER = "Game over";
    
    
    /**
     * Public and static so other classes can read the purchase message; setIdioma sets it per
     * language.
     */
    public static String MENSAJE_ITEM_COMPRADO = "Nuevo item";

    private ArrayList<Component> componentes = new ArrayList<Component>();
    private DataList<GameEvent> eventos = new DataList<GameEvent>();

    /**
     * Reset to false in arranca and set to true only after load and any texture reload have
     * finished, on whichever thread ran them.
     */
    private boolean endLoading = false;
    private boolean hiloDestroyed = false;

    GameController controller;
    SpriteBatcher batcher;
    Music m;
    Sound soundMenu;
    Sound soundButton;
    TextFontGL fontNotificaciones;

    TextureData message_box_texture;
    TextureData health;
    TextureData movement;

    public Texture fondo; // textura de fondo
    public TextureRegion fondoRegion; // region dentro de la textura de fondo
    Camera2D guiCam;
    /**
     * Single-slot arrays whose text is filled in by setIdioma; noAnswerSalir stays null in the
     * shown code.
     */
    String[] questionSalir = new String[1];
    Action[] noAnswerSalir = null;
    Action[] yesAnswerSalir = null;
    ButtonGL pad;
    ButtonGL next;
    ButtonGL endTurn;
    ButtonGL optionsButton;
    String[] questionNext = new String[1];
    Action[] yesAnswerNext = null;
    public float travellingX;
    public float travellingY;
    public float travellingLevel;

    /**
     * When true at the end of loading, the controller reloads its textures, the flag is cleared
     * and reloadStatus runs.
     */
    private boolean reloadTextures = false;

    private TextureData textureDialogIcon = null;
    private TextureData doorIcon = null;
    private TextureData exclamation = null;
    private boolean pintarExclamation = false;
    private ButtonGL action = null;
    private ButtonGL attack = null;
    private ButtonGL opciones = null;
    private PanelMisiones panelMisiones = null;
    private PanelPersonajes panelPersonajes = null;
    private PanelInventario panelInventario = null;
    private PanelSettings panelSettings = null;
    private PanelMapa panelMapa = null;
    private PanelTexto panelTexto = null;
    private PanelContenedor panelContenedor = null;
    private PanelCrafting panelCrafting = null;
    private PanelComprar panelComprar = null;
    private ButtonGL messageBox = null;
    private TextureData healthBar = null;
    private TextureData movementBar = null;
    private TextureData compass = null;
    private TextureData up_arrow = null;
    private TextureData down_arrow = null;
    private float compassAngle = 0;
    private int compassLevel = Integer.MIN_VALUE;
    private boolean compassVisible = true;
    DialogGL dialog = null;
    private boolean disposing = false;
    boolean pausado = false;

    float frameRates[] = new float[60];
    int lastFrame = 0;
    private boolean showAds = true;

    private boolean consultaInventario = false;
    
    private Vector2 touchPoint = new Vector2();
    private Vector2 previousPoint = new Vector2();
    /**
     * arranca sets every slot to -1, which marks a pointer that has captured no component.
     */
    private int []componenteCapturado = new int[10]; // array para ir recogiendo que componentes se pulsan (soporte multitactil)
    private Vector2 angleAux = new Vector2();
    private boolean showingNotification = false;
    private int yNotification = 0;
    private float timeNotification = 0.0F;
    private boolean enteringNotification = false;
    public Vector2 vector_aux = new Vector2();
    public boolean travelling = false;
    private Vector2 camPosAux = new Vector2();
    boolean backPressed = false;
    private boolean opcionesTravellingIn = false;
    private boolean opcionesTravellingOut = false;
    private boolean textoTravellingIn = false;
    private boolean textoTravellingOut = false;
    private boolean menuMisionesTravellingIn = false;
    private boolean menuMisionesTravellingOut = false;
    private boolean menuPersonajesTravellingIn = false;
    private boolean menuPersonajesTravellingOut = false;
    private boolean menuInventarioTravellingIn = false;
    private boolean menuInventarioTravellingOut = false;
    private boolean menuSettingsTravellingIn = false;
    private boolean menuSettingsTravellingOut = false;
    private boolean menuMapaTravellingIn = false;
    private boolean menuMapaTravellingOut = false;
    private boolean menuContenedorTravellingIn = false;
    private boolean menuContenedorTravellingOut = false;
    private boolean menuCraftingTravellingIn = false;
    private boolean menuCraftingTravellingOut = false;
    private boolean menuComprarTravellingIn = false;
    private boolean menuComprarTravellingOut = false;
    private int submenu = 0;

    /**
     * The question arrays are still empty after construction; setIdioma must run before they hold
     * text, and arranca calls it first.
     */
    public PlayScreen(GLGame game, GameController controller, Texture fondo, TextureRegion fondoRegion, TextFontGL fontNotifications) {
        super(game);
        this.fondo = fondo;
        this.fondoRegion = fondoRegion;
        this.controller = controller;
        this.fontNotificaciones = fontNotifications;
        yesAnswerSalir = new Action[1];
        yesAnswerSalir[0] = new Action();
        yesAnswerSalir[0].type = "exitGame";
        yesAnswerNext = new Action[1];
        yesAnswerNext[0] = new Action();
        yesAnswerNext[0].type = "nextCharacter";
    }
    
    /**
     * The constant is the receiver of equals, so a null GameConfiguration.language does not throw
     * and simply picks the English branch. Only the exact string "es" selects Spanish, so "ES" or
     * "es_ES" also get English.
     */
    public void setIdioma() {
    	if ("es".equals(GameConfiguration.language)) {
    		LOADING = "Cargando...";
	        ENEMY_SPOTTED = "Enemigo localizado";
	        ENEMY_MOVING = "Enemigo moviendo";
	        MESSAGE_START_BATTLE = "Iniciar batalla";
	        MESSAGE_END_BATTLE = "Fin batalla";
	        MESSAGE_GAME_OVER = "Fin de juego";
	        questionSalir[0] = "¿Salir del juego?";
	        questionNext[0] = "¿Terminar turno?";
	        MENSAJE_ITEM_COMPRADO = "Nuevo item";
    	} else {
	        LOADING = "Loading...";
	        ENEMY_SPOTTED = "Enemy at sight";
	        ENEMY_MOVING = "Enemy moving";
	        MESSAGE_START_BATTLE = "Start fight";
	        MESSAGE_END_BATTLE = "End fight";
	        MESSAGE_GAME_OVER = "Game over";
	        questionSalir[0] = "Exit game?";
	        questionNext[0] = "End turn?";
	        MENSAJE_ITEM_COMPRADO = "New item";
    	}
    }

    /**
     * When inNewThread is true the method returns while loading is still running, and callers must
     * wait for endLoading; when false it blocks until loading is done.
     */
    private void arranca(boolean inNewThread) {
    	
    	// The language is applied first so the dialog questions and status strings are set before
    	// anything uses them.
    	setIdioma();
    	
        fadingOut = true;
        fadingAlpha = 0.75f;

        // Clears all ten touch slots so no capture from an earlier run survives a restart.
        for (int i = 0; i < componenteCapturado.length; i++) {
            componenteCapturado[i] = -1;
        }
        // creamos la camara de juego (es un interfaz) para tener nuestro propio sistema de
        // coordenadas con el que definir el mundo, siendo
        // independiente de la resolucion del dispositivo.
        float proporcion = ((float) glGame.getGLGraphics().getWidth())/((float) glGame.getGLGraphics().getHeight());
        guiCam = new Camera2D(glGraphics, 800, 800 / proporcion);
        guiCam.position.y = -2000;
        // crear el batcher
        /*
         * El SpriteBatcher es el objeto que permite renderizar los objetos. Nos permite definir el
         * numero maximo de sprites que podemos renderizar.
         */
        batcher = new SpriteBatcher(glGraphics, 200);
        // cargamos la fuente de texto principal
        Typeface tf = Typeface.createFromAsset(glGame.getAssets(), "fonts/Qarmic_sans_Abridged.ttf");
        // Menu font at size 24 in black, built from the bundled typeface asset.
        fontMenus = new TextFontGL(tf, glGame, 24, Color.BLACK, true);

        // cargamos texturas y sonidos
        endLoading = false;

        // textura generica en negro
        Bitmap negro = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        Canvas negroCanvas = new Canvas(negro);
        negroCanvas.drawColor(Color.BLACK);

        fading = new TextureData();
        fading.texture = new Texture(glGame, negro);
        fading.textureRegion = new TextureRegion(fading.texture, 0, 0, 2, 2);
        negro.recycle();

        Bitmap rojo = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        Canvas rojoCanvas = new Canvas(rojo);
        rojoCanvas.drawColor(Color.RED);
        health = new TextureData();
        health.texture = new Texture(glGame, rojo);
        health.textureRegion = new TextureRegion(health.texture, 0, 0, 2, 2);
        rojo.recycle();

        Bitmap verde = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        Canvas verdeCanvas = new Canvas(verde);
        verdeCanvas.drawColor(Color.GREEN);
        movement = new TextureData();
        movement.texture = new Texture(glGame, verde);
        movement.textureRegion = new TextureRegion(movement.texture, 0, 0, 2, 2);
        verde.recycle();

        // A notification font whose texture is already set is kept as it was passed in; only one
        // without a texture is replaced by a size-30 dark-red font from its own asset.
        if (fontNotificaciones.texture == null) {
            final Typeface tf_notifications = Typeface.createFromAsset(glGame.getAssets(),
                    "fonts/FEASFBRG.TTF");
            fontNotificaciones = new TextFontGL(tf_notifications, glGame, 30, Color.rgb(140, 1, 0),
                    false);
        }

        // The global hit sound name is set before load runs.
        GameConfiguration.soundHit = "sound_punch.ogg";
        if (inNewThread) {
            // The background thread follows the same order as the inline branch: load, then the
            // optional texture reload and status refresh, and only then endLoading.
            Thread hilo = new Thread() {
                @Override
                public void run() {
                    load();
                    if (reloadTextures) {
                        controller.reloadTextures();
                        reloadTextures = false;
                        reloadStatus();
                    }
                    endLoading = true;
                }
            };
            hilo.start();
        } else {
            load();
            // Inline branch: the same steps run on the calling thread, so endLoading is already
            // true when arranca returns.
            if (reloadTextures) {
                controller.reloadTextures();
                reloadTextures = false;
                reloadStatus();
            }
            endLoading = true;
        }
        // With music turned off, m is not assigned here and keeps its previous value. Music that
        // is created loops at full volume but is not started in this method.
        if (GameConfiguration.musicOn) {
            m = game.getAudio().newMusic("music_game.ogg");
            m.setLooping(true);
            m.setVolume(1.0f);
        }
        
    }

}
