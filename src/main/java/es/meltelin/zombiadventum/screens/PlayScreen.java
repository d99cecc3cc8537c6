package es.meltelin.zombiadventum.screens;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import com.android.util.BillingUtils;
import es.meltelin.opengl.framework.Game;
import es.meltelin.opengl.framework.Input;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.Sound;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.OverlapTester;
import es.meltelin.opengl.framework.math.Rectangle;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.GameObject;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.Target;
import es.meltelin.rpgframework.data.TargetGo2Place;
import es.meltelin.rpgframework.data.TargetKillCharacter;
import es.meltelin.rpgframework.data.TargetTalk2Character;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.UtilTextures;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.GameEvent;
import es.meltelin.rpgframework.logic.StopCharacterEvent;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.ComponentDrawingSettingsGL;
import es.meltelin.rpgframework.view.ComponentListener;
import es.meltelin.rpgframework.view.DialogGL;
import es.meltelin.rpgframework.view.TextFontGL;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;
import es.meltelin.rpgframework.xml.ItemParser;
import es.meltelin.zombiadventum.components.PanelComprar;
import es.meltelin.zombiadventum.components.PanelContenedor;
import es.meltelin.zombiadventum.components.PanelCrafting;
import es.meltelin.zombiadventum.components.PanelInventario;
import es.meltelin.zombiadventum.components.PanelMapa;
import es.meltelin.zombiadventum.components.PanelMisiones;
import es.meltelin.zombiadventum.components.PanelPersonajes;
import es.meltelin.zombiadventum.components.PanelSettings;
import es.meltelin.zombiadventum.components.PanelTexto;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;

/**
 * Game screen whose fonts, textures, components and controller are released on pause or dispose
 * and rebuilt on resume. The pause cleanup and the resume restart both run while holding this
 * object's monitor.
 * Screen whose present method reads the GameController's map, world offsets, status and flags each
 * frame and turns them into sprite batches; the fields below hold the textures, buttons and
 * animation state that present reads and updates.
 * Implements BattlePicture, so the controller calls these methods to move the camera, show text or
 * questions, open panels and leave the game.
 */
public class PlayScreen extends GLScreen implements BattlePicture {

    /**
	 * Static, so every PlayScreen instance shares it; present overwrites its camera and batcher
	 * each frame before the components use it.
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
	 * Current opacity of the full-screen fade sprite; fadingOn raises it toward 0.75 and fadingOut
	 * lowers it toward 0, one step per frame.
	 * Opacity of the fade overlay; the status 5 branch sets it to 0.75 when no options submenu is
	 * chosen.
	 * Fade level: entering options starts it at 0 with fadingOn, and leaving options restarts it
	 * at 0.75 with fadingOut.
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
	 * Notification text passed to controller.addNotification, with 1.3f, after each granted
	 * purchase; it is public static and not final, so other code can replace it.
     */
    public static String MENSAJE_ITEM_COMPRADO = "Nuevo item";

	/**
	 * Every component built in load is appended here in creation order, from messageBox first to
	 * dialog last.
	 * UI components drawn in list order on top of the map and fade layer, so later entries cover
	 * earlier ones.
	 * Componentes pintables y responder al input.
	 */
    private ArrayList<Component> componentes = new ArrayList<Component>();
	/**
	 * Receives the StopCharacterEvent that the pad listener queues on each release; load itself
	 * never reads it.
	 * Eventos que el controller provoca esperando a que la interfaz los lea.
	 */
    private DataList<GameEvent> eventos = new DataList<GameEvent>();

    /**
     * Reset to false in arranca and set to true only after load and any texture reload have
     * finished, on whichever thread ran them.
	 * Cleared at the start of load and raised after its try block, so it ends true whether loading
	 * finished or an exception was caught and logged.
	 * Bandera para detectar el fin de la carga.
     */
    private boolean endLoading = false;
    private boolean hiloDestroyed = false;

	/**
	 * Source of the status that drives HUD visibility, touch handling and travel; update only
	 * reads it inside a null check.
	 */
    GameController controller;
    SpriteBatcher batcher;
    Music m;
    Sound soundMenu;
    Sound soundButton;
    TextFontGL fontNotificaciones;

	/**
	 * Texture box para notificaciones
	 */
    TextureData message_box_texture;
    TextureData health;
    TextureData movement;

	/**
	 * Background shown during loading; present loads it lazily and disposes it on the first normal
	 * frame, so it is reloaded for each new loading phase.
	 */
    public Texture fondo; // textura de fondo
    public TextureRegion fondoRegion; // region dentro de la textura de fondo
	/**
	 * Camera used both to map raw touch coordinates into screen space and as the view whose
	 * position is panned by drags and by travelling.
	 */
    Camera2D guiCam;
    /**
     * Single-slot arrays whose text is filled in by setIdioma; noAnswerSalir stays null.
	 * Textos a mostrar en los mensajes de salida.
     */
    String[] questionSalir = new String[1];
    Action[] noAnswerSalir = null;
	/**
	 * Acciones Yes
	 */
    Action[] yesAnswerSalir = null;
	/**
	 * HUD buttons whose visibility is rewritten every frame by the status blocks in update.
	 */
    ButtonGL pad;
    ButtonGL next;
    ButtonGL endTurn;
	/**
	 * Options button, shown in statuses 1, 4, 5, 20 and 21 and hidden in the other listed
	 * statuses.
	 */
    ButtonGL optionsButton;
    /**
     * One-element question text and the answer actions passed to controller.showQuestion when
     * endTurn is pressed while the status is 4.
     */
    String[] questionNext = new String[1];
    Action[] yesAnswerNext = null;
	/**
	 * Travel target tile, relative to the world offsets: update adds controller.world's X, Y and Z
	 * offsets before asking for the camera position, and casts the level to int for
	 * setLevelSelected.
	 */
    public float travellingX;
    public float travellingY;
    public float travellingLevel;

    /**
     * When true at the end of loading, the controller reloads its textures, the flag is cleared
     * and reloadStatus runs.
     * Set to true by limpiaPausa whenever it drops the textures.
     */
    private boolean reloadTextures = false;

    private TextureData textureDialogIcon = null;
    private TextureData doorIcon = null;
    private TextureData exclamation = null;
	/**
	 * Si hay personajes disponibles para pintar la exclamacion.
	 */
    private boolean pintarExclamation = false;
	/**
	 * action, attack, panelTexto and messageBox start null and are dereferenced in reloadStatus,
	 * so they must be assigned before it is first called.
	 * Shown in statuses 1, 4 and 8.
	 */
    private ButtonGL action = null;
	/**
	 * Shown in statuses 4 and 8, and in status 1 only while controller.mapa.numEnemiesSpotted is
	 * above zero.
	 */
    private ButtonGL attack = null;
	//Menus con dibujos
	/**
	 * Options panel, moved vertically by opcionesTravellingIn/Out like the menu panels.
	 */
    private ButtonGL opciones = null;
	/**
	 * Panel de misiones.
	 */
    private PanelMisiones panelMisiones = null;
	/**
	 * Panel de personajes.
	 */
    private PanelPersonajes panelPersonajes = null;
	/**
	 * Panel de inventario.
	 */
    private PanelInventario panelInventario = null;
	/**
	 * Panel de settings.
	 */
    private PanelSettings panelSettings = null;
	/**
	 * Panel de mapa.
	 */
    private PanelMapa panelMapa = null;
	/**
	 * Panel de texto.
	 */
    private PanelTexto panelTexto = null;
	/**
	 * Panel de contenedor.
	 */
    private PanelContenedor panelContenedor = null;
	/**
	 * Crafting panel, slid by menuCraftingTravellingIn/Out.
	 */
    private PanelCrafting panelCrafting = null;
	/**
	 * Purchase panel, slid by menuComprarTravellingIn/Out.
	 */
    private PanelComprar panelComprar = null;
	/**
	 * Panel de mensajes
	 */
    private ButtonGL messageBox = null;
    private TextureData healthBar = null;
    private TextureData movementBar = null;
    private TextureData compass = null;
    private TextureData up_arrow = null;
    private TextureData down_arrow = null;
	/**
	 * Starts at 0, but updateCompassAngle uses Float.NaN to mean there is no direction to show.
	 */
    private float compassAngle = 0;
	/**
	 * Integer.MIN_VALUE means no level is known, so no up or down arrow is drawn beside the
	 * compass.
	 * Integer.MIN_VALUE means no level is known; it pairs with a NaN compassAngle.
	 */
    private int compassLevel = Integer.MIN_VALUE;
	/**
	 * Si el compass está visible o no
	 */
	private boolean compassVisible = true; // mostrar o no la brujula
	/**
	 * Panel de dialogo
	 */
    DialogGL dialog = null;
    /**
     * Set once in dispose and never reset in this code.
	 * While true, present draws nothing at all.
     * While true, update returns without doing anything; it is tested again before queued events
     * run and the controller ticks.
     */
    private boolean disposing = false;
    /**
     * True from pause until the next resume, which then calls arranca(false) instead of
     * arranca(true).
     */
    boolean pausado = false;

	/**
	 * Ring buffer of the last 60 instantaneous frame rates; lastFrame is the next slot to write.
	 */
    float frameRates[] = new float[60];
	/**
	 * Read only by status 1, which refreshes the compass angle when lastFrame % 3 equals 1; update
	 * never changes it.
	 */
	int lastFrame = 0; // Control de los fotogramas para no redibujar
						// constantemente el compass
    private boolean showAds = true;

    /**
     * Raised on every resume, whether or not the screen was paused.
	 * Si hay que consultar el inventario de compras.
     */
    private boolean consultaInventario = false;
    
	/**
	 * Touch point
	 */
    private Vector2 touchPoint = new Vector2();
	/**
	 * Punto para recordar el anterior (usado para motions largos)
	 */
    private Vector2 previousPoint = new Vector2();
    /**
     * arranca sets every slot to -1, which marks a pointer that has captured no component.
	 * Contiene el índice del componente que ha capturado un evento down, para 
	 * reenviarle los mensajes move y up hasta su finalización. Si es -1, no hay
	 * ninguno capturado.
     */
    private int []componenteCapturado = new int[10]; // array para ir recogiendo que componentes se pulsan (soporte multitactil)
	/**
	 * Scratch vector for the player-to-target direction, reused so each update allocates nothing.
	 */
    private Vector2 angleAux = new Vector2();
	/**
	 * Si se está mostrando notificación
	 */
    private boolean showingNotification = false;
	/**
	 * Altura en vertical (en píxeles) de la notificación.
	 */
    private int yNotification = 0;
	/**
	 * Tiempo transcurrido desde que ha aparecido la notificación.
	 */
    private float timeNotification = 0.0F;
	/**
	 * Si la notificación se está mostrando bajando o subiendo.
	 */
    private boolean enteringNotification = false;
	/**
	 * Scratch vector for the camera step toward camPosAux during travel, reassigned every
	 * travelling frame.
	 */
    public Vector2 vector_aux = new Vector2();
	//Movimiento de camara
	/**
	 * Cleared by update once the camera position equals camPosAux on both axes.
	 */
    public boolean travelling = false;
	/**
	 * Read as the travel target right after getCameraPositionFromTile is called in update.
	 * Returned by getCameraPositionFromTile itself, so a caller must copy it before calling again.
	 * Scratch vector that getCameraPositionFromTile fills; it is read right after each call, so no
	 * Vector2 is allocated per camera update.
	 */
    private Vector2 camPosAux = new Vector2();
	/**
	 * One-shot request: the next update shows the exit question and clears it, so each press asks
	 * once.
	 * Set when back is pressed in controller status 1 or 4, and cleared in exitGame.
	 */
    boolean backPressed = false;
	/**
	 * Each In/Out pair gates one panel's listeners: while either flag of a pair is true, that
	 * listener skips its tap handling. The opciones pair also gates the missions, settings, map,
	 * characters and inventory panels.
	 * Paired slide flags: an In flag raises a negative offset to 0, an Out flag raises the offset
	 * to twice the panel height and then hides the panel. The flag clears itself when its slide
	 * ends.
	 */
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
	/**
	 * Selects which menu the status 5 branch opens: 1 options, 2 missions, 3 characters, 4
	 * inventory, 5 map, 6 settings, 7 buy; 0 opens none.
	 * 0 means no menu, 1 options, 2 missions, 3 characters, 4 inventory, 5 map, 6 settings and 7
	 * buy; buy returns to 4 and the others return to 1.
	 */
    private int submenu = NO_MENU_OPCIONES;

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
        // An m made before (by an earlier resume or the settings menu) is kept, and with music
        // turned off m keeps its previous value. Music that is created loops at full volume but
        // is not started in this method.
        if (GameConfiguration.musicOn && m == null) {
            m = game.getAudio().newMusic("music_game.ogg");
            m.setLooping(true);
            m.setVolume(1.0f);
        }
        
    }

	/**
	 * Dereferences game, glGame, controller and guiCam, so all four must be set before it runs.
	 * Any exception stops the remaining steps and is only logged; components added before the
	 * failure stay in componentes.
	 */
	private void load() {
		try {
			// Stored in TextureContainer's static field before any addTexture call below.
			TextureContainer.game=(GLGame) game;
			endLoading=false;
			// A load without a pause before it (which empties the list) builds the components anew.
			componentes.clear();
			soundMenu = game.getAudio().newSound("page_flip.ogg");
			soundButton = game.getAudio().newSound("sound_button.ogg");
	
			// Registers this screen with the controller before any component exists.
			controller.setBattlePanel(this);
			
	        
			GameCharacter character = controller.getCurrentCharacter();
			
	        // Centers the view on the current character's tile and level before any HUD texture is
	        // registered.
	        centerInTile(character.getX(),character.getY(),character.getLevel());
			TextureContainer.endLoading();
					
			// Cargamos caras e items
			loadFacesAndItems();
			
	        // Cargamos el pad
	        int id = TextureContainer.addTexture("control_pad.png");
	        TextureData pad_image=TextureContainer.getTexture(id);
	        
	        
	        // Cargamos el botón de ataque
	        int id_attack=TextureContainer.addTexture("control_attack.png");
	        TextureData attack_image=TextureContainer.getTexture(id_attack);
	        
	        
	        
	        // Cargamos el botón de accion
	        int id_action=TextureContainer.addTexture("control_accion.png");
	        TextureData button_image=TextureContainer.getTexture(id_action);
	        
	        // Cargamos el boton de opciones
	        int id_control_opciones=TextureContainer.addTexture("control_opciones.png");
	        TextureData boton_opciones=TextureContainer.getTexture(id_control_opciones);
	        
	        // Cargamos el boton de siguiente
	        int id_next=TextureContainer.addTexture("control_next.png");
	        TextureData boton_next=TextureContainer.getTexture(id_next);
	        
	        // Cargamos el boton de fin de turno
	        int id_endTurn=TextureContainer.addTexture("control_endTurn.png");
	        TextureData boton_endTurn=TextureContainer.getTexture(id_endTurn);
	        
			// Cargamos los iconos de interes
	        int id_excl=TextureContainer.addTexture("exclamation.png");
	        exclamation=TextureContainer.getTexture(id_excl);
			int id_dialog_icon=TextureContainer.addTexture("dialog_icon.png");
			textureDialogIcon=TextureContainer.getTexture(id_dialog_icon);
			int id_door_icon=TextureContainer.addTexture("door_icon.png");
			doorIcon=TextureContainer.getTexture(id_door_icon);
			
			// Cargamos las barras de vida y movimiento
	        int id_health_bar=TextureContainer.addTexture("health_bar.png");
	        healthBar=TextureContainer.getTexture(id_health_bar);
	        int id_movement_bar=TextureContainer.addTexture("movement_bar.png");
	        movementBar=TextureContainer.getTexture(id_movement_bar);
    			
	    	// Cargamos la imagen de la caja de los mensajes del sistema
	        int id_msg_box=TextureContainer.addTexture("panelMensaje.png");
	        message_box_texture=TextureContainer.getTexture(id_msg_box);

	        // Cargamos el acierto del jugador
	        int id_imageHit1=TextureContainer.addTexture("hit_icon1.png");
	        TextureData textureHit1=TextureContainer.getTexture(id_imageHit1);
	        int id_imageHit2=TextureContainer.addTexture("hit_icon2.png");
	        TextureData textureHit2=TextureContainer.getTexture(id_imageHit2);
	        
	        // Cargamos images
	        int id_explosionHit1=TextureContainer.addTexture("explosion_icon1.png");
	        TextureData textureExplosion1=TextureContainer.getTexture(id_explosionHit1);
    		
	        // Cargamos las balas
	        int id_bulletUp=TextureContainer.addTexture("bullet_up.png");
	        TextureData textureBulletUp=TextureContainer.getTexture(id_bulletUp);
	        int id_bulletUpRight=TextureContainer.addTexture("bullet_up_right.png");
	        TextureData textureBulletUpRight=TextureContainer.getTexture(id_bulletUpRight);
	        int id_bulletRight=TextureContainer.addTexture("bullet_right.png");
	        TextureData textureBulletRight=TextureContainer.getTexture(id_bulletRight);
	        int id_bulletDownRight=TextureContainer.addTexture("bullet_down_right.png");
	        TextureData textureBulletDownRight=TextureContainer.getTexture(id_bulletDownRight);
	        int id_bulletDown=TextureContainer.addTexture("bullet_down.png");
	        TextureData textureBulletDown=TextureContainer.getTexture(id_bulletDown);
	        int id_bulletDownLeft=TextureContainer.addTexture("bullet_down_left.png");
	        TextureData textureBulletDownLeft=TextureContainer.getTexture(id_bulletDownLeft);
	        int id_bulletLeft=TextureContainer.addTexture("bullet_left.png");
	        TextureData textureBulletLeft=TextureContainer.getTexture(id_bulletLeft);
	        int id_bulletUpLeft=TextureContainer.addTexture("bullet_up_left.png");
	        TextureData textureBulletUpLeft=TextureContainer.getTexture(id_bulletUpLeft);
	        
	        // Cargamos la imagen de la granada
	        int id_grenade=TextureContainer.addTexture("item_grenade.png");
	        TextureData textureGrenade=TextureContainer.getTexture(id_grenade);
    		// Cargamos el objetivo
	        int id_crosshair=TextureContainer.addTexture("crosshair.png");
	        TextureData textureCrosshair=TextureContainer.getTexture(id_crosshair);

	        // Cargamos el compass
	        int id_compass=TextureContainer.addTexture("compass.png");
	        compass=TextureContainer.getTexture(id_compass);
	        // Cargamos las flechas del compass
	        int id_up_arrow=TextureContainer.addTexture("up_arrow.png");
	        up_arrow=TextureContainer.getTexture(id_up_arrow);
	        int id_down_arrow=TextureContainer.addTexture("down_arrow.png");
	        down_arrow=TextureContainer.getTexture(id_down_arrow);

	        // Cargamos el botón de interrogante
	        int id_boton_question=TextureContainer.addTexture("boton_question.png");
	        TextureData textureBotonQuestion=TextureContainer.getTexture(id_boton_question);

	        // endLoading runs between batches: once after this group and once more after
	        // panelTexto.png. The options menu image that follows goes through addSingleTexture
	        // rather than addTexture.
	        TextureContainer.endLoading();

	        int id_panelTexto=TextureContainer.addTexture("panelTexto.png");
	        TextureData panel_texto=TextureContainer.getTexture(id_panelTexto);
	        
	        TextureContainer.endLoading();

	        // Cargamos menu del juego
	        int id_menu_juego=TextureContainer.addSingleTexture("menu_opciones.png");
	        TextureData menu_juego=TextureContainer.getTexture(id_menu_juego);

			// Introducimos datos de texturas en el paquete d utilidades
			UtilTextures.imageHit1=textureHit1;
		    UtilTextures.imageHit2=textureHit2;
		    UtilTextures.imageExplosion1=textureExplosion1;
		    UtilTextures.bulletUp=textureBulletUp;
		    UtilTextures.bulletUpRight=textureBulletUpRight;
		    UtilTextures.bulletRight=textureBulletRight;
		    UtilTextures.bulletDownRight=textureBulletDownRight;
		    UtilTextures.bulletDown=textureBulletDown;
		    UtilTextures.bulletDownLeft=textureBulletDownLeft;
		    UtilTextures.bulletLeft=textureBulletLeft;
		    UtilTextures.bulletUpLeft=textureBulletUpLeft;
			UtilTextures.grenade=textureGrenade;
			UtilTextures.crosshair=textureCrosshair;

			// The controller's crosshair gets the same TextureData as UtilTextures.crosshair.
			controller.crosshair.texture=textureCrosshair;
			// Creamos el boton para el mensaje del control del juego
			if (messageBox!=null)
			{
				messageBox.setNormalImage(message_box_texture);
				messageBox.setPressImage(message_box_texture);				
			}
			else
			{
		        messageBox=new ButtonGL();
		        messageBox.setNormalImage(message_box_texture);
		        messageBox.setPressImage(message_box_texture);
		        // 300 by 100 at (250, 10), hidden when created.
		        messageBox.setHeight(100);
		        messageBox.setWidth(300);
		        messageBox.setVisible(false);

		        messageBox.setX(250);
		        messageBox.setY(10);
		        
		        messageBox.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
						// Cerramos la caja de mensajes cuando presionamos
						controller.messageBoxAccepted();
				    	if (GameConfiguration.soundOn) {
							soundButton.play(1);
						}						
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(messageBox);

			// Creamos el panel de los componentes de los menus

	        // Cargamos tipo letra
	        Typeface tf = Typeface.createFromAsset(glGame.getAssets(), "fonts/Qarmic_sans_Abridged.ttf");
	        TextFontGL fontMenu = new TextFontGL(tf, glGame, 20, Color.BLACK, true);
	
			// Creamos el menu del juego
			if (opciones!=null)
			{
				// A reused options menu gets the new image and its offset reset; its position,
				// size and listener are kept.
				opciones.setNormalImage(menu_juego);
				opciones.setPressImage(menu_juego);
				// The offset is minus 1.5 times the height, truncated toward zero, so a height of
				// 400 gives -600.
				opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));			
			}
			else
			{
				opciones=new ButtonGL();
				opciones.setVisible(false);
				opciones.setX(15);
				// The cast applies before the division, so this is integer centering: with
				// frustumHeight 480 and a 420-high image, (int)60.0/2 = 30.
				opciones.setY((int)(guiCam.frustumHeight-menu_juego.textureRegion.height)/2);
				opciones.setNormalImage(menu_juego);
				opciones.setPressImage(menu_juego);
		        opciones.setEnable(true);

		        opciones.setWidth((int)menu_juego.textureRegion.width);
				opciones.setHeight((int)menu_juego.textureRegion.height);
				opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));

				opciones.addListener(new ComponentListener() {
					
					// Keeps the last pressed or moved point and tests it against the rectangles on
					// release, because released() gets no coordinates.
					int x, y;		
			    	
					// Definirmos los limites de cada boton del menu		
					Rectangle inventarioBounds=new Rectangle(43f, 25f, 160f, 185f);
					Rectangle mapaBounds=new Rectangle(43f, 220f, 160f, 130f);
					Rectangle misionesBounds=new Rectangle(247f, 25f, 125f, 120f);
					Rectangle settingsBounds=new Rectangle(254f, 180f, 99f, 178f);
					Rectangle personajeBounds=new Rectangle(397f, 110f, 174f, 236f);
					Rectangle salirBounds=new Rectangle(397f, 30f, 177f, 43f);
						
					
					@Override
					public void pressed(int x, int y) {
						// Touches made during a slide are not recorded, so a release after the
						// slide still uses the point stored before it.
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							this.x=x;
							this.y=y;
						}
						
					}
					
					@Override
					public void moved(int x, int y) {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							this.x=x;
							this.y=y;
						}
						
					}
					
					@Override
					public void released() {
						// Each rectangle is tested with its own if, so a point inside two of them
						// would trigger both actions; the menu must also be visible.
						if (!opcionesTravellingIn && !opcionesTravellingOut && opciones.isVisible())
						{
							 if (OverlapTester.pointInRectangle(inventarioBounds, x, y))
					 		   {
					 			   Log.d("Menu","Inventario pulsado");
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

					 			   entrarEnMenuInventario();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(mapaBounds, x, y))
					 		   {
					 			   Log.d("Menu","Mapa pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuMapa();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(misionesBounds, x, y))
					 		   {
					 			   Log.d("Menu","Misiones pulsado");	
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuMisiones();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(settingsBounds, x, y))
					 		   {
					 			   Log.d("Menu","Settings pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuSettings();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(personajeBounds, x, y))
					 		   {
					 			   Log.d("Menu","Personaje pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									entrarEnMenuPersonajes();
	
					 		   }
					 		  if (OverlapTester.pointInRectangle(salirBounds, x, y))
					 		   {
					 			   Log.d("Menu","Salir pulsado");					 			   
								   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

									// Exit closes the options menu first and then runs the
									// screen's back handling.
									salirDeOpciones();
									onBackPressed();
	
					 		   }
						}						
					}
				});
			}
			componentes.add(opciones);


			// Creamos el panel de texto
			if (panelTexto!=null)
			{
				// Unlike the menu panels, a reused panelTexto gets its controller and font again
				// and is fully re-centered and resized.
				panelTexto.controller=controller;
				panelTexto.font=fontMenu;
				panelTexto.setVisible(false);
				// Centered in the camera view: a 400 by 300 image in an 800 by 480 frustum lands
				// at (200, 90).
				panelTexto.setX((int)(guiCam.frustumWidth/2f-panel_texto.textureRegion.width/2f));
				panelTexto.setY((int)(guiCam.frustumHeight / 2f-panel_texto.textureRegion.height/2f));
				panelTexto.setBackgroundImage(panel_texto);
				panelTexto.setButtonImage(textureBotonQuestion);
		        panelTexto.setWidth((int)panel_texto.textureRegion.width);
				panelTexto.setHeight((int)panel_texto.textureRegion.height);
			}
			else
			{
				panelTexto=new PanelTexto(fontMenu, controller);
				panelTexto.setVisible(false);
				panelTexto.setX((int)(guiCam.frustumWidth/2f-panel_texto.textureRegion.width/2f));
				panelTexto.setY((int)(guiCam.frustumHeight / 2f-panel_texto.textureRegion.height/2f));
				panelTexto.setBackgroundImage(panel_texto);
				panelTexto.setButtonImage(textureBotonQuestion);
		        panelTexto.setWidth((int)panel_texto.textureRegion.width);
				panelTexto.setHeight((int)panel_texto.textureRegion.height);
				panelTexto.addListener(new ComponentListener() {
		    	
			    	int x, y;
								
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						// Only this panel's own travelling flags gate its click, and the sound
						// plays on every accepted release.
						if (!textoTravellingIn && !textoTravellingOut)
						{
							panelTexto.click(x, y);
				    		
				    		if (GameConfiguration.soundOn) {
				    			soundButton.play(1);
				    		}
						}
						
					}
				});
			}
			componentes.add(panelTexto);

			// Creamos el panel de misiones
			if (panelMisiones!= null)
			{
				// A reused panel keeps its size and position, but its offset is reset to -1.5
				// heights: 417 gives (int)-625.5 = -625.
				panelMisiones.setOffsetY((int)-(panelMisiones.getHeight()*3f/2f));
				panelMisiones.font=fontMenu;
				panelMisiones.setVisible(false);

			}
			else
			{
				panelMisiones=new PanelMisiones(fontMenu, controller);
				panelMisiones.setVisible(false);
				panelMisiones.setX(15);
				// (int)(frustumHeight-417)/2 centers the 417-high panel; a 480-high frustum gives
				// 63/2 = 31 by integer division.
				panelMisiones.setY((int)(guiCam.frustumHeight-417)/2);
				panelMisiones.setBackgroundTexture("menu_misiones.png");
		        panelMisiones.setWidth(625);
				panelMisiones.setHeight(417);
				panelMisiones.setOffsetY((int)-(panelMisiones.getHeight()*3f/2f));
				panelMisiones.addListener(new ComponentListener() {
			    	
			    	int x, y;		
					// subeMision sits above bajaMision: the upper arrow lowers the selected index
					// and the lower one raises it.
					Rectangle subeMision=new Rectangle(523f, 160f, 48f, 65f);
					Rectangle bajaMision=new Rectangle(523f, 94f, 48f, 65f);

					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(subeMision, x, y))
							{	
								// The index is clamped, not wrapped. At 0 it stays 0, and with
								// three missions an increment from 2 gives 3, which is reset to 2.
								controller.selectedMission--;
					    		if (controller.selectedMission<0)
					    		{
					    			controller.selectedMission=0;
					    		}
					    		if (GameConfiguration.soundOn) {
					    			soundButton.play(1);
					    		}
					    						   
						   }
						   if (OverlapTester.pointInRectangle(bajaMision, x, y))
						   {	
							   controller.selectedMission++;
					    		if (controller.selectedMission>=controller.misiones.size())
					    		{
					    			controller.selectedMission=controller.misiones.size()-1;
					    		}
					    		if (GameConfiguration.soundOn) {
					    			soundButton.play(1);
					    		}
						   }						
					}
				}			
			});				
		}
		componentes.add(panelMisiones);

	// Creamos el panel de ajustes			
			if (panelSettings!= null)
			{
				panelSettings.font=fontMenu;
				panelSettings.setButtonImage(textureBotonQuestion);
				panelSettings.setVisible(false);
			}
			else
			{
				panelSettings=new PanelSettings(fontMenu, controller);
				panelSettings.setVisible(false);
				panelSettings.setX(15);
				panelSettings.setY((int)(guiCam.frustumHeight-417)/2);
				panelSettings.setBackgroundTexture("menu_settings.png");
				panelSettings.setButtonImage(textureBotonQuestion);
		        panelSettings.setWidth(625);
				panelSettings.setHeight(417);
				panelSettings.setOffsetY((int)-(panelSettings.getHeight()*3f/2f));
				panelSettings.addListener(new ComponentListener() {
		    	
			    	int x, y;
										
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						// Settings taps are gated by the opciones flags rather than a pair of
						// their own, then forwarded to click with the stored point.
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							panelSettings.click(x, y);
							// A returned unlock launch has left the options status: both menus close.
							if (controller.getStatus() != GameController.STATUS_OPTIONS) {
								salirDeMenuSettings();
								salirDeOpciones();
							}
				    		
				    		if (GameConfiguration.soundOn) {
				    			soundButton.play(1);
				    		}
						}						
					}				
				});				
		}
		componentes.add(panelSettings);

	// Creamos el panel del mapa			
			if (panelMapa!= null)
			{
				panelMapa.font=fontMenu;
				panelMapa.setButtonImage(textureBotonQuestion);
				panelMapa.setVisible(false);
			}
			else
			{
				panelMapa=new PanelMapa(fontMenu, controller);
				panelMapa.setVisible(false);
				panelMapa.setX(15);
				panelMapa.setY((int)(guiCam.frustumHeight-417)/2);
				panelMapa.setBackgroundTexture("menu_mapa.png");
				panelMapa.setButtonImage(textureBotonQuestion);
				panelMapa.setWorldTexture("worldMap.png");
		        panelMapa.setWidth(625);
				panelMapa.setHeight(417);
				panelMapa.setOffsetY((int)-(panelMapa.getHeight()*3f/2f));
				panelMapa.addListener(new ComponentListener() {
		    	
			    	int x, y;		
				
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						// Map taps go to click without playing the button sound.
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							panelMapa.click(x, y);
						}				
					}				
		    	});
			}
			componentes.add(panelMapa);
			
			// Creamos el panel de los personajes
			if (panelPersonajes!= null)
			{
				panelPersonajes.font=fontMenu;
				panelPersonajes.setBotonUpgrade(textureBotonQuestion);
				panelPersonajes.setVisible(false);

			}
			else
			{
				panelPersonajes=new PanelPersonajes(fontMenu, controller);
				panelPersonajes.setVisible(false);
				panelPersonajes.setX(15);
				panelPersonajes.setY((int)(guiCam.frustumHeight-417)/2);
				panelPersonajes.setBackgroundTexture("menu_personajes.png");
				panelPersonajes.setBotonUpgrade(textureBotonQuestion);
		        panelPersonajes.setWidth(625);
				panelPersonajes.setHeight(417);
				panelPersonajes.setOffsetY((int)-(panelPersonajes.getHeight()*3f/2f));
				panelPersonajes.addListener(new ComponentListener() {
			    	
			    	int x, y;		
			    	// The back and forward arrows share their y and size; the inventory listener
			    	// repeats the same two rectangles.
			    	Rectangle retrocedePersonaje=new Rectangle(445f, 300f, 65f, 60f);
					Rectangle avanzaPersonaje=new Rectangle(511f, 300f, 65f, 60f);

			    	
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(avanzaPersonaje, x, y))
							{ 
						 		   if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}
						   	
						   	// Steps forward, wrapping past the last index to 0, until it reaches a
						   	// character whose enemy flag is false. With four characters, current
						   	// index 3 and index 0 an enemy, it visits 0 and then stops at 1.
						   	boolean jugadorSeleccionado=false;
					    		int p=panelPersonajes.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		p++;
					        		if (p>controller.getPlayableCharacters().size()-1)
					        		{
					        			p=0;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		// The panel drops the previous face with recycleCareto and then
					    		// loads the face for the new index.
					    		panelPersonajes.personajeSelected=p;
					    		panelPersonajes.recycleCareto();
					        	panelPersonajes.loadFace();

						   }
						   if (OverlapTester.pointInRectangle(retrocedePersonaje, x, y))
						   {
						   	if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
						   	
						   	boolean jugadorSeleccionado=false;
					    		int p=panelPersonajes.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		// Mirror of the forward search: decrement, wrap from -1 to the
					        		// last index, and stop on the first non-enemy character.
					        		p--;
					        		if (p<0)
					        		{
					        			p=controller.getPlayableCharacters().size()-1;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		panelPersonajes.personajeSelected=p;
					    		panelPersonajes.recycleCareto();
					        	panelPersonajes.loadFace();

						   }
						   // The upgrade button is hit-tested by the panel itself rather than by a
						   // rectangle in this listener.
						   if (panelPersonajes.isBotonUpgradeTouched(x, y))
						   {							   
							   panelPersonajes.botonUpgradeTouched(x, y);
						   	
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}

						   }
						}						
					}				
				});				
			}
			componentes.add(panelPersonajes);
			
			// Creamos el panel de inventario
			if (panelInventario!= null)
			{
				panelInventario.font=fontMenu;

				panelInventario.setOffsetY((int)-(panelInventario.getHeight()*3f/2f));
				panelInventario.setButtonImage(textureBotonQuestion);
				panelInventario.setVisible(false);
			}
			else
			{
				panelInventario=new PanelInventario(fontMenu, controller);
				panelInventario.setVisible(false);
				panelInventario.setX(15);
				panelInventario.setY((int)(guiCam.frustumHeight-417)/2);
				panelInventario.setBackgroundTexture("menu_inventario.png");
				panelInventario.setButtonImage(textureBotonQuestion);
		        panelInventario.setWidth(625);
				panelInventario.setHeight(417);
				panelInventario.setOffsetY((int)-(panelInventario.getHeight()*3f/2f));
				panelInventario.addListener(new ComponentListener() {
			    	
			    	int x, y;		
			    	Rectangle retrocedePersonaje=new Rectangle(445f, 300f, 65f, 60f);
					Rectangle avanzaPersonaje=new Rectangle(511f, 300f, 65f, 60f);
					Rectangle darBounds=new Rectangle(235f, 181f, 112f, 41f);
					Rectangle soltarBounds=new Rectangle(396f, 181f, 112f, 41f);
					Rectangle usarBounds=new Rectangle(74f, 181f, 112f, 41f);
					// desarmar and comprar overlap the usar, dar and soltar area, but they are
					// tested only when no item is selected, so the two sets never fire on the same
					// release.
					Rectangle desarmarBounds=new Rectangle(74f, 181f, 224f, 41f);
					Rectangle comprarBounds=new Rectangle(374f, 181f, 224f, 41f);
					// Item grid with its origin at (58, 42) and cells 49.5 wide by 47 high: a
					// point (158, 100) maps to cell ((int)(100/49.5), (int)(58/47)) = (2, 1).
					Rectangle itemsBounds=new Rectangle(58f, 42f, 495f, 141f);
					Rectangle darACharacterBounds=new Rectangle(260f, 235f, 200f, 41f);

					
					@Override
					public void pressed(int x, int y) {
						// The point is stored before the travelling check, so released() tests the
						// latest point even if a slide was running.
						this.x=x;
						this.y=y;
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsBounds, x, y))
							{
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
								int celda_x=(int)((x-58f)/49.5f);
								int celda_y=(int)((y-42f)/47f);
								Log.d("Menu","items pulsado ["+celda_x+"]["+celda_y+"]");
								panelInventario.selectItemAt(celda_x, celda_y);
							}
						}
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsBounds, x, y))
							{
								int celda_x=(int)((x-58f)/49.5f);
								int celda_y=(int)((y-42f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								// Dragging across the grid reports each cell under the finger; the
								// panel decides what moves.
								panelInventario.moveItem(celda_x,celda_y);
							}
						}
						
					}
					
					@Override
					public void released() {
						if (!opcionesTravellingIn && !opcionesTravellingOut)
						{
							if (OverlapTester.pointInRectangle(avanzaPersonaje, x, y))
							{ 
						   	if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

					    		boolean jugadorSeleccionado=false;
					    		int p=panelInventario.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		p++;
					        		if (p>controller.getPlayableCharacters().size()-1)
					        		{
					        			p=0;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		panelInventario.personajeSelected=p;
					    		panelInventario.recycleCareto();
					    		panelInventario.loadFace();
					    		// Switching character also clears the item selection and giving
					    		// mode, so no action applies to an item of the previous character.
					    		panelInventario.deselectItem();
					    		panelInventario.giving=false;
	
							}
							if (OverlapTester.pointInRectangle(retrocedePersonaje, x, y))
							{	
						   	if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}

						   	
						   	boolean jugadorSeleccionado=false;
					    		int p=panelInventario.personajeSelected;
					    		
					    		while (!jugadorSeleccionado)
					    		{
	    		
					        		p--;
					        		if (p<0)
					        		{
					        			p=controller.getPlayableCharacters().size()-1;
					        		}
					        		if (!controller.getPlayableCharacters().get(p).enemy)
					        		{
					        			jugadorSeleccionado=true;
					        		}
					    		}					        	
	
					    		panelInventario.personajeSelected=p;
					    		panelInventario.recycleCareto();
					    		panelInventario.loadFace();
					    		panelInventario.deselectItem();
					    		panelInventario.giving=false;

							}
							// With an item selected, the dar, soltar and usar areas and the
							// recipient strip apply; dar only calls giveItem while giving is
							// false.
							if (panelInventario.selectedItem!=null)
							{
								if (OverlapTester.pointInRectangle(darBounds, x, y))
								{	
								   Log.d("Menu","dar soltado");		
									if (!panelInventario.giving)
									{
										panelInventario.giveItem();
										if (GameConfiguration.soundOn) {
											soundButton.play(1);
										}
									}
								}
								if (OverlapTester.pointInRectangle(soltarBounds, x, y))
								{
								   Log.d("Menu","soltar soltado");
									panelInventario.giving=false;

									panelInventario.dropItem();
									
							    	if (GameConfiguration.soundOn) {
										soundButton.play(1);
									}
	
								}
								if (OverlapTester.pointInRectangle(usarBounds, x, y))
								{
								   Log.d("Menu","usar soltado");
									panelInventario.giving=false;
	
									panelInventario.useItem();
									
							    	if (GameConfiguration.soundOn) {
	
										soundButton.play(1);
									}
									
								}
								
								if (OverlapTester.pointInRectangle(darACharacterBounds, x, y))
								{
									// Recipient column from the tap: with a 45-wide button the
									// slot is 50 wide, so x = 365 gives (365-260)/50 = 2 by
									// integer division.
									int fila=x-260;
									fila/=(int)(panelInventario.buttonImage.textureRegion.width+5f);
								   Log.d("Menu","dar a caracter soltado ["+fila+"]");
									panelInventario.giveItemTo(fila);
									
							    	if (GameConfiguration.soundOn) {
	
										soundButton.play(1);
									}
									
									
								}
								
							}
							else
							{
								// With nothing selected, the desarmar area calls useItem only when
								// the shown character has a selected weapon, while comprar opens
								// the buying panel.
								if (controller.getPlayableCharacters().get(panelInventario.personajeSelected).getSelectedWeapon()!=null)
								{
									if (OverlapTester.pointInRectangle(desarmarBounds, x, y))
									{
									   Log.d("Menu","usar soltado");
										panelInventario.giving=false;
		
										panelInventario.useItem();
										
								    	if (GameConfiguration.soundOn) {
		
											soundButton.play(1);
										}
										
									}
								}
								
								if (OverlapTester.pointInRectangle(comprarBounds, x, y))
								{
								   Log.d("Menu","comprar soltado");
									panelInventario.giving=false;

									entrarEnMenuComprar();
									
							    	if (GameConfiguration.soundOn) {

										soundButton.play(1);
									}
									
								}
								
							}
							// Releasing on the grid ends giving mode and lets the panel place the
							// dragged item; the computed cell numbers are only logged.
							if (OverlapTester.pointInRectangle(itemsBounds, x, y))
							{
								panelInventario.giving=false;

								Log.d("Menu","items soltado");
								int celda_x=(int)((x-58f)/49.5f);
								int celda_y=(int)((y-42f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelInventario.setItemAt();
							}
						}						
					}				
				});				
		}
		componentes.add(panelInventario);
			
			// Creamos el panel del contenedor
			if (panelContenedor!= null)
			{
				panelContenedor.font=fontMenu;
				panelContenedor.setOffsetY((int)-(panelContenedor.getHeight()*3f/2f));

				panelContenedor.setButtonImage(textureBotonQuestion);
				panelContenedor.setVisible(false);
			}
			else
			{
				panelContenedor=new PanelContenedor(fontMenu, controller);
				panelContenedor.setVisible(false);
				panelContenedor.setX(15);
				panelContenedor.setY((int)(guiCam.frustumHeight-417)/2);
				panelContenedor.setBackgroundTexture("menu_contenedor.png");
				panelContenedor.setButtonImage(textureBotonQuestion);
		        panelContenedor.setWidth(625);
				// The contenedor, crafting and comprar panels are 457 high, so their offset is
				// (int)-685.5 = -685, while their y is still centered for 417.
				panelContenedor.setHeight(457);
				panelContenedor.setOffsetY((int)-(panelContenedor.getHeight()*3f/2f));
				panelContenedor.addListener(new ComponentListener() {
			    	
			    	int x, y;		
			    	// Two item grids share the 49.5 by 47 cell size, the player's from (74, 232)
			    	// and the container's from (74, 33); a point (123.5, 279) gives cell (1, 1) of
			    	// the player grid.
			    	Rectangle avanzaPersonaje=new Rectangle(350f, 186f, 112f, 41f);
					Rectangle darBounds=new Rectangle(74f, 186f, 112f, 41f);
					Rectangle itemsPlayerBounds=new Rectangle(74f, 232f, 495f, 141f);
					Rectangle itemsContainerBounds=new Rectangle(74f, 33f, 495f, 141f);
					


			    	
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						if (!menuContenedorTravellingIn && !menuContenedorTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsPlayerBounds, x, y))
							{
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-232f)/47f);
								Log.d("Menu","items pulsado ["+celda_x+"]["+celda_y+"]");
								panelContenedor.selectPlayerItemAt(celda_x, celda_y);
							}
							if (OverlapTester.pointInRectangle(itemsContainerBounds, x, y))
							{
								if (GameConfiguration.soundOn) {
									soundButton.play(1);
								}
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-33f)/47f);
								Log.d("Menu","items pulsado ["+celda_x+"]["+celda_y+"]");
								panelContenedor.selectContainerItemAt(celda_x, celda_y);
							}
						}
						
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						if (!menuContenedorTravellingIn && !menuContenedorTravellingOut)
						{
							if (OverlapTester.pointInRectangle(itemsPlayerBounds, x, y))
							{
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-232f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.movePlayerItem(celda_x,celda_y);
							}
							if (OverlapTester.pointInRectangle(itemsContainerBounds, x, y))
							{
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-33f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.moveContainerItem(celda_x,celda_y);
							}
						}
						
					}
					
					@Override
					public void released() {

						if (!menuContenedorTravellingIn && !menuContenedorTravellingOut)
						{
							Log.d("Menu","Menu pulsado en ["+x+"]["+y+"]");
							
				    		if (OverlapTester.pointInRectangle(avanzaPersonaje, x, y))
				    		{
				    			// Cycles through every playable index, enemies included, wrapping
				    			// from the last index to 0 and playing no sound.
				    			panelContenedor.personajeSelected++;
				    			if (panelContenedor.personajeSelected>=controller.getPlayableCharacters().size())
				    			{
				    				panelContenedor.personajeSelected=0;
				    			}
				    		}
							if (OverlapTester.pointInRectangle(darBounds, x, y))
							{	
								// The transfer button hands off to traspasar. Drops on either grid
								// call setItemPlayerAt or setItemContainerAt, and the computed
								// cells are used only in the log.
								panelContenedor.traspasar();
								if (GameConfiguration.soundOn) {
			    						
									soundButton.play(1);
								}
					   	}
							if (OverlapTester.pointInRectangle(itemsPlayerBounds, x, y))
							{	
								Log.d("Menu","items soltado");
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-232f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.setItemPlayerAt();								
					   	}
							if (OverlapTester.pointInRectangle(itemsContainerBounds, x, y))
							{	
								Log.d("Menu","items soltado");
								int celda_x=(int)((x-74f)/49.5f);
								int celda_y=(int)((y-33f)/47f);
								Log.d("Menu","item movido ["+celda_x+"]["+celda_y+"]");
								panelContenedor.setItemContainerAt();								
					   	}
						}						
					}				
				});				
		}
		componentes.add(panelContenedor);


			// Creamos el panel de crafting
			if (panelCrafting!= null)
			{
				panelCrafting.font=fontMenu;
				panelCrafting.setOffsetY((int)-(panelCrafting.getHeight()*3f/2f));

				panelCrafting.setButtonImage(textureBotonQuestion);
				panelCrafting.setVisible(false);
			}
			else
			{
				panelCrafting=new PanelCrafting(fontMenu, controller);
				panelCrafting.setVisible(false);
				panelCrafting.setX(15);
				panelCrafting.setY((int)(guiCam.frustumHeight-417)/2);
				panelCrafting.setBackgroundTexture("menu_crafting.png");
				panelCrafting.setButtonImage(textureBotonQuestion);
		        panelCrafting.setWidth(625);
				panelCrafting.setHeight(457);
				panelCrafting.setOffsetY((int)-(panelCrafting.getHeight()*3f/2f));
				panelCrafting.addListener(new ComponentListener() {
			    	
			    	int x, y;
										
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						// Crafting handles taps on press rather than release, so one touch clicks
						// once, at its starting point.
						if (!menuCraftingTravellingIn && !menuCraftingTravellingOut)
						{
				    		panelCrafting.click(x, y);

							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}
						}				
					}
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {

						if (!menuCraftingTravellingIn)
						{
								   				
						}						
					}				
				});				
		}
		componentes.add(panelCrafting);

			// Creamos el panel de comprar
			if (panelComprar!= null)
			{
				panelComprar.font=fontMenu;
				panelComprar.setOffsetY((int)-(panelComprar.getHeight()*3f/2f));

				panelComprar.setButtonImage(textureBotonQuestion);
				panelComprar.setVisible(false);
			}
			else
			{
				panelComprar=new PanelComprar(fontMenu, controller);
				panelComprar.setVisible(false);
				panelComprar.setX(15);
				panelComprar.setY((int)(guiCam.frustumHeight-417)/2);
				panelComprar.setBackgroundTexture("menu_settings.png");
				panelComprar.setButtonImage(textureBotonQuestion);
		        panelComprar.setWidth(625);
				panelComprar.setHeight(457);
				panelComprar.setOffsetY((int)-(panelComprar.getHeight()*3f/2f));
				panelComprar.addListener(new ComponentListener() {
			    	
			    	int x, y;
										
					@Override
					public void pressed(int x, int y) {
						this.x=x;
						this.y=y;
						if (!menuComprarTravellingIn && !menuComprarTravellingOut)
						{
				    		// Buying, like crafting, clicks on press and is gated only by its own
				    		// travelling flags.
				    		panelComprar.click(x, y);

							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}
						}				
					}
					
					@Override
					public void moved(int x, int y) {
						this.x=x;
						this.y=y;
						
					}
					
					@Override
					public void released() {

						if (!menuComprarTravellingIn)
						{
											   				
						}						
					}				
				});				
		}
		componentes.add(panelComprar);

			// Componentes de los botones de opcion, final de turno, siguiente, pad y acción
			if (optionsButton!=null)
			{
				optionsButton.setNormalImage(boton_opciones);
				optionsButton.setPressImage(boton_opciones);	
			}
			else
			{
				optionsButton=new ButtonGL();
				optionsButton.setNormalImage(boton_opciones);
				optionsButton.setPressImage(boton_opciones);
				optionsButton.setX(700);
				// optionsButton sits top-right at x 700, and endTurn and next stack below it by
				// their heights: with frustumHeight 480 and 60-high images they sit at y 420, 360
				// and 300.
				optionsButton.setY((int)guiCam.frustumHeight-(int)boton_opciones.textureRegion.height);
				optionsButton.setWidth((int)boton_opciones.textureRegion.width);
				optionsButton.setHeight((int)boton_opciones.textureRegion.height);
				optionsButton.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
				    	if (GameConfiguration.soundOn) {
							soundButton.play(1);
						}						
				    	// Status 5 makes this button act as back, 20 and 21 close the container or
				    	// crafting view, and any other status opens the options menu. The sound
				    	// plays before the check in every case.
				    	if (controller.getStatus()!=GameController.STATUS_OPTIONS)
				    	{
					    	if (controller.getStatus()==GameController.STATUS_MANAGE_CONTAINER)
					    	{
					    		hideManageContainer();
					    	}
					    	else if (controller.getStatus()==GameController.STATUS_CRAFTING)
					    	{
					    		hideCrafting();
					    	}
					    	else
					    	{
					    		entrarEnOpciones();
					    	}
				    	}
				    	else
				    	{			    		
				    		onBackPressed();
				    	}
				   			
					}
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(optionsButton);
			
			if (endTurn!=null)
			{
				endTurn.setNormalImage(boton_endTurn);
				endTurn.setPressImage(boton_endTurn);	
			}
			else
			{
				endTurn=new ButtonGL();
				endTurn.setNormalImage(boton_endTurn);
				endTurn.setPressImage(boton_endTurn);
				endTurn.setX(700);
				// Placed relative to optionsButton's y, so optionsButton must already exist; it is
				// created just above.
				endTurn.setY(optionsButton.getY()-(int)boton_endTurn.textureRegion.height);
				endTurn.setWidth((int)boton_endTurn.textureRegion.width);
				endTurn.setHeight((int)boton_endTurn.textureRegion.height);
				endTurn.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
				    	// The status is read again for each check, so both branches run if the
				    	// first call leaves the status at 8.
				    	if (controller.getStatus()==GameController.STATUS_BATTLE)
				    	{
				        	// Asks a yes_no question built from questionNext and yesAnswerNext,
				        	// passing the current status along.
				        	controller.showQuestion("yes_no", questionNext, yesAnswerNext, null, controller.getStatus());
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}
				    	if (controller.getStatus()==GameController.STATUS_SELECTING_TARGET)
				    	{
				        	controller.nextTarget();
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(endTurn);

			if (next!=null)
			{
				next.setNormalImage(boton_next);
				next.setPressImage(boton_next);	
			}
			else
			{
				next=new ButtonGL();
				next.setNormalImage(boton_next);
				next.setPressImage(boton_next);
				next.setX(700);
				next.setY(optionsButton.getY()-(int)boton_endTurn.textureRegion.height-(int)boton_next.textureRegion.height);
				next.setWidth((int)boton_next.textureRegion.width);
				next.setHeight((int)boton_next.textureRegion.height);
				next.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
				    	// With status 4 it switches to another character; with status 8 it moves
				    	// to the next target, as endTurn does.
				    	if (controller.getStatus()==GameController.STATUS_BATTLE)
				    	{
				        	 controller.changeCharacter();
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}
				    	if (controller.getStatus()==GameController.STATUS_SELECTING_TARGET)
				    	{
				        	controller.nextTarget();
						
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}						
				    	}

					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(next);

			if (pad!= null)
			{
				// Unlike the other buttons, a reused pad is also moved back to (70, 70) and
				// resized to the new image.
				pad.setNormalImage(pad_image);
				pad.setPressImage(pad_image);
				pad.setX(70);
				pad.setY(70);
				pad.setWidth((int)pad_image.textureRegion.width);
				pad.setHeight((int)pad_image.textureRegion.height);

				
			}
			else
			{
				pad=new ButtonGL();
				pad.setNormalImage(pad_image);
				pad.setPressImage(pad_image);
				pad.setX(70);
				pad.setY(70);
				pad.setWidth((int)pad_image.textureRegion.width);
				pad.setHeight((int)pad_image.textureRegion.height);
				pad.addListener(new ComponentListener() {
						
						// -1 means no anchor; moved() anchors at its first point when pressed()
						// never ran.
						int posX=-1;
						int posY=-1;
						StopCharacterEvent stop_evento=new StopCharacterEvent(null);
						Vector2 direccion=new Vector2();
						
						@Override
						public void released() {
							// Release queues the single stop_evento instance, re-pointed at
							// whoever is current now, clears the anchor and recenters the knob.
							stop_evento.character=controller.getCurrentCharacter();
							eventos.add(stop_evento);
							posX=-1;
							posY=-1;
							pad.setOffsetX(0);
							pad.setOffsetY(0);
						}
						
						@Override
						public void pressed(int x, int y) {
							posX=x;
							posY=y;
						}
						
						@Override
						public void moved(int x, int y) {
							if (posX==-1)
								posX=x;
							if (posY==-1)
								posY=y;
							// deltaY is posY - y, so dragging upward gives a positive value; the
							// knob offset uses -deltaY to follow the finger.
							int deltaX=x-posX;
							int deltaY=posY-y;
							// The knob offset is clamped to ±70 on each axis: a drag of (100, -30)
							// shows an offset of (70, 30).
							if (deltaX<70 && deltaX>-70)
							{
								pad.setOffsetX(deltaX);
							}
							else
							{
								if (deltaX<0)
								{
									pad.setOffsetX(-70);
								}
								else
								{
									pad.setOffsetX(70);
								}
							}
							if (deltaY<70 && deltaY>-70)
							{
								pad.setOffsetY(-deltaY);
							}
							else
							{
								if (deltaY>0)
								{
									pad.setOffsetY(-70);
								}
								else
								{
									pad.setOffsetY(70);
								}
							}
							direccion.x=deltaX;
							direccion.y=deltaY;

							// Rotation keeps the length, so len is the drag distance, capped at
							// hypot(70, 70) ≈ 98.99; a drag of (60, 80) has length 100 and is
							// capped.
							direccion.rotate(-45);
							float len=direccion.len();
							if (len>Math.hypot(70, 70))
							{
								len=(float)Math.hypot(70, 70);
							}
							// Facing comes from the rotated vector before the dead zone below
							// trims it.
							int lookingAt=GameCharacter.getLookAt(direccion.x, direccion.y);
							// Dead zone of 10 on each axis: 8 becomes 0, 25 becomes 15 and -25
							// becomes -15, so small drift adds nothing before normalizing.
							if (direccion.x>-10 && direccion.x<10)
								direccion.x=0;
							else
							{
								if (direccion.x>=10)
									direccion.x=direccion.x-10;
								if (direccion.x<=-10)
									direccion.x=direccion.x+10;
							}
							if (direccion.y>-10 && direccion.y<10)
								direccion.y=0;
							else
							{
								if (direccion.y>=10)
									direccion.y=direccion.y-10;
								if (direccion.y<=-10)
									direccion.y=direccion.y+10;
							}
							// Normalizamos el vector
							direccion.nor();

							// With status 4 the unit direction is halved, so every step is half as
							// long.
							if (controller.getStatus()==GameController.STATUS_BATTLE)
							{
								direccion.x=direccion.x/2;
								direccion.y=direccion.y/2;

							}
							GameCharacter character=controller.getCurrentCharacter();
							// Each step is direction times the capped length times 0.3, with y
							// scaled by a further 0.8. With len 50, a unit x component of 1 gives
							// dx 15 and a unit y component of 1 gives dy 12, or 7.5 and 6 with
							// status 4.
							character.move(lookingAt, direccion.x*len*0.3f, direccion.y*0.8f*len*0.3f);
						}
					});
			}
			componentes.add(pad);
			
			if (action!=null)
			{
				action.setNormalImage(button_image);
				action.setPressImage(button_image);
			}
			else
			{
				action=new ButtonGL();
				action.setNormalImage(button_image);
				action.setPressImage(button_image);
				// Right-aligned in an 800-wide layout with a margin of 10, and attack sits a
				// further 10 to the left of action: 100-wide images put action at 690 and attack
				// at 580.
				action.setX((int)(800-button_image.textureRegion.width-10));
				action.setY(70);
				action.setWidth((int)button_image.textureRegion.width);
				action.setHeight((int)button_image.textureRegion.height);
				action.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {
						// The sound only plays when actionButton returns true.
						if (controller.actionButton())
						{
							if (GameConfiguration.soundOn) {
								soundButton.play(1);
							}
						}						
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(action);
			
			if (attack!=null)
			{
				attack.setNormalImage(attack_image);
				attack.setPressImage(attack_image);
			}
			else
			{
				attack=new ButtonGL();
				attack.setNormalImage(attack_image);
				attack.setPressImage(attack_image);
				attack.setX((int)(800-action.getWidth()-10-attack_image.textureRegion.width-10));
				attack.setY(70);
				attack.setWidth((int)attack_image.textureRegion.width);
				attack.setHeight((int)attack_image.textureRegion.height);
				attack.addListener(new ComponentListener() {
					
					@Override
					public void released() {
						// Attack fires on release rather than press, and plays no sound.
						Log.i("Play", "Boton atacar pulsado");
						controller.attackButton();
					}

					@Override
					public void pressed(int x, int y) {
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(attack);

			// Creamos las cajas de diálogo
			if (dialog != null)
			{
				// A reused dialog only gets the font again; its texture, size and offsets are
				// kept.
				dialog.setFont(fontMenus);
			}
			else
			{
	            dialog=new DialogGL();
	            dialog.setDialogTexture("caja_hablar.png");
	            dialog.setVisible(false);
	            dialog.setFont(fontMenus);
	            dialog.setX(175);
	            dialog.setY(200);
	            dialog.setHeight(276);
	            dialog.setWidth(600);
	            dialog.offsetX=77;
	            dialog.offsetY=34;
	            dialog.textAnimated=true;
	            dialog.addListener(new ComponentListener() {
					
					@Override
					public void released() {
					}
					
					@Override
					public void pressed(int x, int y) {	
						// Each press while lines are set advances the text. Once currentText
						// equals the number of frases, the controller ends the conversation and
						// the lines are cleared, so later presses do nothing until new lines are
						// set.
						if (dialog.getLines()!=null)
						{
							dialog.nextText();
							if (dialog.currentText==dialog.getLines().frases.length)
							{
								controller.endConversation();
								dialog.setLines(null);
							}
							
						}
							
					}
					
					@Override
					public void moved(int x, int y) {
					}
				});
			}
			componentes.add(dialog);
		} catch (Exception ex) {
			// Errors are logged under the tag PlayScreen, and components built before the failure
			// remain in componentes.
			Log.e("PlayScreen", "Error", ex);
		}
		endLoading=true;
	}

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

        // MUSICA
        if (m != null) {
            m.dispose();
            m = null;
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
        if (m != null)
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

	/**
	 * Draws either the loading view or the full game view, depending on endLoading and
	 * controller.loadingMap; nothing is drawn while disposing or while controller is null.
	 */
	@Override
	public void present(float deltaTime) {
		if(!disposing){
			// Instantaneous rate from this frame's duration, e.g. a deltaTime of 0.02 seconds
			// gives 50.
			frameRates[lastFrame] = 1/deltaTime;
			lastFrame++;
			// Once all 60 slots are filled, the index wraps and their mean is logged, so the log
			// shows one average per 60 frames.
			if (lastFrame == frameRates.length) {
				lastFrame = 0;
				float aux=0;
				for(int i=0 ; i<frameRates.length ;i++) aux += frameRates[i];
				aux /= frameRates.length;
				Log.d("PlayScreen","FrameRate="+ (int) aux + " Textures " + TextureContainer.texturesCount);
			}
			
			if(controller!=null){
				// Loading view: shown until endLoading is set, and again whenever the controller
				// reports it is loading a map.
				if(!endLoading || controller.loadingMap){
					if(fondo==null) changeFondo();
					GL10 gl = glGraphics.getGL();
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					guiCam.setViewportAndMatrices();
						
					gl.glEnable(GL10.GL_TEXTURE_2D);
					
					if(fondo!=null){
						batcher.beginBatch(fondo);
						// The background is drawn at a fixed 800 by 480 size, anchored at the
						// view's bottom-left corner.
						batcher.drawSprite(guiCam.position.x-guiCam.frustumWidth/2,guiCam.position.y-guiCam.frustumHeight/2,800,480,fondoRegion);
						batcher.endBatch();
					}
					
					gl.glEnable(GL10.GL_BLEND);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					// Right-aligns the label: the text width is subtracted from the view's right
					// edge, and it sits one unit above the bottom edge.
					fontNotificaciones.drawText(batcher, LOADING, (int)guiCam.position.x+(int)(guiCam.frustumWidth/2)-fontNotificaciones.getTextSize(LOADING), (int)guiCam.position.y-(int)(guiCam.frustumHeight/2)+1);
					
					if(batcher.batchInited) batcher.endBatch();
					gl.glDisable(GL10.GL_BLEND);
				
					// The early return skips the map and the disposal of fondo at the end, so the
					// background stays loaded across loading frames.
					return;
				}

				
				GL10 gl = glGraphics.getGL();
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				guiCam.setViewportAndMatrices();
					
				gl.glEnable(GL10.GL_TEXTURE_2D);
					
				
				gl.glEnable(GL10.GL_BLEND);
					
				// This blend mode adds the source color unscaled, so textures are treated as
				// already multiplied by their alpha.
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(1, 1, 1, 1);
				
				// World-space rectangle of the camera view, passed to every tile and overlay draw
				// call as the visible area.
				RectF rect=new RectF(guiCam.position.x - guiCam.frustumWidth / 2,guiCam.position.y - guiCam.frustumHeight / 2,guiCam.position.x + guiCam.frustumWidth / 2,guiCam.position.y + guiCam.frustumHeight / 2);
				Rect matrizPintada=calculeVisibleMatrix();
				// The whole tile traversal holds the world's monitor, so other code synchronized
				// on controller.world cannot change it mid-frame.
				synchronized(controller.world){
						
					// Index of the selected level in the loaded map array, capped at the array's
					// depth, the third dimension of getLevelTiles.
					int pintarElementosSuelo = controller.mapa.getLevelSelected() - controller.world.getOffsetZ();
					if (pintarElementosSuelo > controller.mapa.getLevelTiles()[0][0].length) pintarElementosSuelo = controller.mapa.getLevelTiles()[0][0].length;
					// Tiene que ver el personaje y ver si el elemento superior esta tapando algo mas
					int pintarElementosSueloCaracter=pintarElementosSuelo;
						
					boolean pintar_altura_abajo=false;
					boolean pintar_altura_derecha=false;
					// The visibility checks below run only for status 1 and use the current
					// character's tile, converted to array indices by subtracting the world
					// offsets.
					if (controller.getStatus() == GameController.STATUS_FREE_WORLD){
						boolean pintar_hasta_arriba=true;
						int currentX = controller.getCurrentCharacter().getCurrentTileX() - controller.world.getOffsetX();
						int currentY = controller.getCurrentCharacter().getCurrentTileY() - controller.world.getOffsetY();
						int currentZ = controller.getCurrentCharacter().getLevel() - controller.world.getOffsetZ();
						
						// Scans every level above the visible one in the character's column; any
						// tile there with a floor or content stops the visible limit from being
						// raised.
						for(int z=pintarElementosSueloCaracter+1;z<controller.mapa.getLevelTiles()[0][0].length && pintar_hasta_arriba;z++){
							if (controller.mapa.getLevelTiles()[currentX][currentY][z] != null && 
									(controller.mapa.getLevelTiles()[currentX][currentY][z].floor != null || 
											controller.mapa.getLevelTiles()[currentX][currentY][z].tileContent != null )){
								pintar_hasta_arriba=false;
							}
						}
						if("world_corporation.xml".equals(controller.world.mapName)){
							pintar_hasta_arriba=false;
						}
						
						// With an open column above, levels up to the character's level plus 2 are
						// drawn in full, capped at the top level index.
						if(pintar_hasta_arriba){
							pintarElementosSueloCaracter=currentZ+2;
							if(pintarElementosSueloCaracter>controller.mapa.getLevelTiles()[0][0].length-1) pintarElementosSueloCaracter=controller.mapa.getLevelTiles()[0][0].length-1;
						}
							
						pintar_altura_abajo=true;
						pintar_altura_derecha=true;
						if(lastFrame==1){
							//Información sobre el tile donde esta el héroe
							Log.d("PlayScreen","[" + currentX +"][" + currentY + "][" + currentZ + "]");
						}
							
						// Looks up to 11 tiles right and 11 tiles down from the character, within
						// the visible window, on the level just above it. A floor or content found
						// in a direction clears that direction's flag. On the top level there is
						// nothing above, so both flags are cleared.
						if(currentZ<controller.mapa.getLevelTiles()[0][0].length-1){
							for(int x=currentX;x<matrizPintada.right && x<currentX+11 && pintar_altura_derecha ;x++){
								if(controller.mapa.getLevelTiles()[x][currentY][currentZ+1]!=null && 
										(controller.mapa.getLevelTiles()[x][currentY][currentZ+1].floor!=null || 
												controller.mapa.getLevelTiles()[x][currentY][currentZ+1].tileContent!=null )){
									pintar_altura_derecha=false;
								}
							}
							for(int y=currentY;y<matrizPintada.bottom && y<currentY+11 && pintar_altura_abajo;y++){
								if(controller.mapa.getLevelTiles()[currentX][y][currentZ+1]!=null && 
										(controller.mapa.getLevelTiles()[currentX][y][currentZ+1].floor!=null || 
												controller.mapa.getLevelTiles()[currentX][y][currentZ+1].tileContent!=null )){
									pintar_altura_abajo=false;
								}
							}
						}else{
							pintar_altura_abajo=false;
							pintar_altura_derecha=false;
						}
					}
						
					int minZ=0;
					// Levels more than one below the selected level are never drawn, e.g. a
					// selected level at index 4 starts the loop at index 3.
					if(controller.mapa.getLevelSelected()-controller.world.getOffsetZ()>1) minZ=controller.mapa.getLevelSelected()-controller.world.getOffsetZ()-1;
						
					for(int z=minZ;z<controller.mapa.getLevelTiles()[0][0].length ;z++){
						// Por encima del nivel visible solo se limpian los extraObjects
						if(z>pintarElementosSueloCaracter){
							int ymin=Math.min(matrizPintada.top,matrizPintada.bottom);
							int ymax=Math.max(matrizPintada.top,matrizPintada.bottom);
							for(int x=matrizPintada.left;x<=matrizPintada.right;x++) for(int y=ymin;y<=ymax;y++){
								if(controller.mapa.getLevelTiles()[x][y][z]!=null) controller.mapa.getLevelTiles()[x][y][z].removeExtraObjs();
							}
						}else{
						
							// Walks the window along diagonals. Each pass starts at the left edge
							// moving down, then along the bottom edge moving right, and steps
							// up-right from there. With left=0 and top=0 the order begins (0,0),
							// then (0,1),(1,0), then (0,2),(1,1),(2,0), so tiles with larger x+y
							// are drawn later and overlap earlier ones.
							boolean terminado=false;
			
							boolean creceX=false;
							boolean creceY=true;
			
							int x=matrizPintada.left;
							int y=matrizPintada.top;
							while(!terminado){
								int xx=x;
								int yy=y;
			
			
								while(xx<=matrizPintada.right && yy>=matrizPintada.top){
									int pintaX=xx;
									int pintaY=yy;
			
			
			
									if(pintaX>=matrizPintada.left && pintaX<=matrizPintada.right && pintaY>=matrizPintada.top && pintaY<=matrizPintada.bottom ){
										if(controller.mapa.getLevelTiles()[pintaX][pintaY][z]!=null){
											boolean pintar=true;
			
			
											// Levels above the selected one are drawn only when
											// both scans found nothing overhead. In status 1,
											// tiles right of the character are hidden when the
											// right scan found something, tiles below are hidden
											// when the down scan found something, and tiles both
											// right and below are always hidden.
											if(z>pintarElementosSuelo)
											{
												if(pintar_altura_derecha && pintar_altura_abajo) pintar=true;
												else pintar=false;
												if(!pintar_altura_derecha && controller.getStatus() == GameController.STATUS_FREE_WORLD && pintaX>controller.getCurrentCharacter().getCurrentTileX() - controller.world.getOffsetX()) pintar=false;
												if(!pintar_altura_abajo && controller.getStatus() == GameController.STATUS_FREE_WORLD && pintaY>controller.getCurrentCharacter().getCurrentTileY() - controller.world.getOffsetY()) pintar=false;
												if(controller.getStatus() == GameController.STATUS_FREE_WORLD && pintaY>controller.getCurrentCharacter().getCurrentTileY() - controller.world.getOffsetY() && pintaX > controller.getCurrentCharacter().getCurrentTileX() - controller.world.getOffsetX()) pintar=false;
											}
										
											if(pintar){
												try{
													if(z==pintarElementosSueloCaracter+1){
														controller.mapa.getLevelTiles()[pintaX][pintaY][z].pintaExtraObjs(batcher, z,rect);
													}else{
														controller.mapa.getLevelTiles()[pintaX][pintaY][z].pinta(batcher,controller.world.getOffsetX() + pintaX, controller.world.getOffsetY() + pintaY, controller.world.getOffsetZ() + z,rect);
												
														// Objects returned from drawing a tile's content are
														// copied into the tile one level up, if that level
														// exists and does not already hold them, and are
														// flagged removeAfterDrawing.
														ArrayList<GameObject> objs= controller.mapa.getLevelTiles()[pintaX][pintaY][z].pintaContenido(batcher,controller.world.getOffsetX() + pintaX, controller.world.getOffsetY() + pintaY, controller.world.getOffsetZ() + z,rect);
														if (objs!=null && z+1 < controller.mapa.getLevelTiles()[pintaX][pintaY].length){
															//meter el contenido en la tile superior
															for (int gg=0;gg<objs.size();gg++){
																if (!controller.mapa.getLevelTiles()[pintaX][pintaY][z + 1].objects.contains(objs.get(gg))){
																	objs.get(gg).removeAfterDrawing=true;
																	controller.mapa.getLevelTiles()[pintaX][pintaY][z + 1].objects.add(objs.get(gg));
																}
															}
														}
													}
												}catch(Exception e){
													Log.e("PlayScreen","Error en ["+pintaX+"]["+pintaY+"]["+z+"]",e);
												}
											}else{
												controller.mapa.getLevelTiles()[pintaX][pintaY][z].removeExtraObjs();
												if ((controller.getStatus() == GameController.STATUS_FREE_WORLD) && (z == controller.mapa.getLevelSelected() - controller.world.getOffsetZ() + 1) ){
													controller.mapa.getLevelTiles()[pintaX][pintaY][z].pinta(batcher,controller.world.getOffsetX() + pintaX, controller.world.getOffsetY() + pintaY, controller.world.getOffsetZ() + z,rect);
												}
											}
										}
									}
			
									xx++;
									yy--;
								}
			
								if(creceX) x++;
								if(creceY) y++;
			
								// When the start point passes the bottom edge, it is clamped there
								// and further passes move right along the bottom instead.
								if(y>matrizPintada.bottom){
									y=matrizPintada.bottom;
									creceY=false;
									x++;
									creceX=true;
								}
								if(x==matrizPintada.right && y==matrizPintada.bottom) terminado=true;
			
							}
						}
					}
				}
					
				// Status 16 with all three explosion coordinates set (none equal to -1) draws an
				// explosion sprite centered on that tile. camPosAux is read right after the call
				// as its screen position.
				if(controller.getStatus() == GameController.STATUS_ATTACK_FINISH && controller.explosionX!=-1 && controller.explosionY!=-1 && controller.explosionZ!=-1){
					
					getCameraPositionFromTile(controller.explosionX, controller.explosionY, controller.explosionZ);
					// Scale grows with the controller's timing and is capped at 1.5, e.g. a timing
					// of 0.5 gives 1.0 and a timing of 1.0 gives 1.5.
					float modif=controller.timing*2;
					if(modif>1.5f) modif=1.5f;
					Utils.drawTexture(batcher, UtilTextures.imageExplosion1.texture, UtilTextures.imageExplosion1.textureRegion, camPosAux.x - UtilTextures.imageExplosion1.textureRegion.width / 2.0f*modif ,camPosAux.y - UtilTextures.imageExplosion1.textureRegion.height / 2.0f*modif,rect,UtilTextures.imageExplosion1.textureRegion.width*modif,UtilTextures.imageExplosion1.textureRegion.height*modif);
				}

				batcher.endBatch();
					
				// Fades move 0.018 per frame, not per second, so a fade-in from 0 reaches the 0.75
				// cap after 42 frames.
				if(fadingOn){
					fadingAlpha+=0.018f;
					if(fadingAlpha>0.75f){
						fadingAlpha=0.75f;
						fadingOn=false;
					}
				}
				if(fadingOut){
					fadingAlpha-=0.018f;
					if(fadingAlpha<0.f){
						fadingAlpha=0.0f;
						fadingOut=false;
					}
				}
					
					
					
				// The fade sprite is always drawn over the whole view; at alpha 0 it covers
				// nothing.
				batcher.beginBatch(fading.texture,fadingAlpha);
				batcher.drawSprite((int) (guiCam.position.x) - guiCam.frustumWidth / 2,(int) (guiCam.position.y) - guiCam.frustumHeight / 2,guiCam.frustumWidth,guiCam.frustumHeight,fading.textureRegion);
				batcher.endBatch();
					
				gl.glColor4f(1, 1, 1, 1);
					
				// Components draw relative to this camera and batch into the same batcher as the
				// map.
				drawingSettings.camera=guiCam;
				drawingSettings.batcher=batcher;
					
				for(int i=0;i<componentes.size();i++){
					componentes.get(i).pinta(drawingSettings);
				}
				// The exclamation icon is centered on optionsButton, whose coordinates are offsets
				// from the view's bottom-left corner.
				if(pintarExclamation) Utils.drawTexture(batcher, exclamation.texture, exclamation.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+optionsButton.getX()+optionsButton.getWidth()/2-exclamation.textureRegion.width/2.0f, (int)(guiCam.position.y-guiCam.frustumHeight/2)+optionsButton.getY()+optionsButton.getHeight()/2-exclamation.textureRegion.height/2.0f,rect,exclamation.textureRegion.width,exclamation.textureRegion.height);
				
				// The compass sits 30 units from the left edge and touches the top edge, rotated
				// by compassAngle. A NaN angle hides it.
				if(compassVisible && !Float.isNaN(compassAngle)){
					Utils.drawTexture(batcher, compass.texture, compass.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+30, (int)(guiCam.position.y+guiCam.frustumHeight/2)-compass.textureRegion.height,compassAngle,rect,compass.textureRegion.width,compass.textureRegion.height);
					// The arrow at the compass center points up when the compass level is above
					// the character's level and down when it is below. Equal levels draw no arrow.
					if(compassLevel!=Integer.MIN_VALUE){
						if(compassLevel>controller.getCurrentCharacter().getLevel()){
							Utils.drawTexture(batcher, up_arrow.texture, up_arrow.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+30+compass.textureRegion.width/2.0f-up_arrow.textureRegion.width/2.0f, (int)(guiCam.position.y+guiCam.frustumHeight/2)-compass.textureRegion.height/2.0f-up_arrow.textureRegion.height/2.0f,rect,up_arrow.textureRegion.width,up_arrow.textureRegion.height);
						}else if(compassLevel<controller.getCurrentCharacter().getLevel()){
							Utils.drawTexture(batcher, down_arrow.texture, down_arrow.textureRegion, (int)(guiCam.position.x-guiCam.frustumWidth/2)+30+compass.textureRegion.width/2.0f-down_arrow.textureRegion.width/2.0f, (int)(guiCam.position.y+guiCam.frustumHeight/2)-compass.textureRegion.height/2.0f-down_arrow.textureRegion.height/2.0f,rect,down_arrow.textureRegion.width,down_arrow.textureRegion.height);
						}
					}
				}
				
				
				
				// Each status message is centered in messageBox: box x plus half its width minus
				// half the text width. For example, x=100, width=200 and text width 60 give 170
				// from the left edge. Status 8 shows probHitTarget truncated to a whole
				// percentage.
				if(controller.getStatus()== GameController.STATUS_SELECTING_TARGET){
					int prob=(int)controller.probHitTarget;
					String texto=prob+"%";
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}

				if(controller.getStatus()== GameController.STATUS_INIT_BATTLE){
					String texto=MESSAGE_START_BATTLE;
					// While initBattle is set, the start-battle box shows the loading label
					// instead.
					if(controller.initBattle) texto=LOADING;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				if(controller.getStatus()==GameController.STATUS_FINISH_BATTLE){
					String texto=MESSAGE_END_BATTLE;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				if(controller.getStatus()==GameController.STATUS_GAME_OVER){
					String texto=MESSAGE_GAME_OVER;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 4+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				// The free notification text sits at half the box height rather than a quarter,
				// unlike the other status messages.
				if(controller.getStatus()==GameController.STATUS_NOTIFICATION){
					String texto=controller.notificationText;
					int l=fontMenus.getTextSize(texto);
					fontMenus.drawText(batcher, texto,messageBox.getX()+ -l / 2 + messageBox.getWidth() / 2+(int) (guiCam.position.x-guiCam.frustumWidth/2),messageBox.getY() + messageBox.getHeight() / 2+(int) (guiCam.position.y-guiCam.frustumHeight/2));
				}
				
				// The action button's icon is chosen in a fixed priority: an item on the floor,
				// then an NPC being looked at, then a door, then a container, then a crafting
				// station. Only the first match is drawn.
				if(action.isVisible()){
					if(controller.isItemAtFloor()){
						GameItem item=controller.getItemAtFloor();
						if(item.item.image!=null){
							float proporcion=1;
							// A floor item image wider than the button is scaled by button width
							// over image width, so it fits the button's width; narrower images
							// keep their size.
							if(item.item.image.textureRegion.width>action.getWidth()){
								proporcion=action.getWidth()/item.item.image.textureRegion.width;
							}
							Utils.drawTexture(batcher, item.item.image.texture, item.item.image.textureRegion, guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-item.item.image.textureRegion.width*proporcion/2,guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-item.item.image.textureRegion.height*proporcion/2,rect,item.item.image.textureRegion.width*proporcion,item.item.image.textureRegion.height*proporcion);
						}
					}else if(controller.lookingAtNpc!=null){
						batcher.drawSprite(guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-textureDialogIcon.textureRegion.width/2.0f, guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-textureDialogIcon.textureRegion.height/2.0f,textureDialogIcon.textureRegion.width , textureDialogIcon.textureRegion.height, textureDialogIcon.textureRegion);
					}else if(controller.lookingAtDoor){
						batcher.drawSprite(guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-doorIcon.textureRegion.width/2.0f, guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-doorIcon.textureRegion.height/2.0f,doorIcon.textureRegion.width , doorIcon.textureRegion.height, doorIcon.textureRegion);
					}else if(controller.lookingAtContainer!=null){
						float ancho=controller.lookingAtContainer.tileContent.getTexture().textureRegion.width;
						float alto=controller.lookingAtContainer.tileContent.getTexture().textureRegion.height;
						float proporcion=ancho/action.getWidth();
						ancho*=proporcion;
						alto*=proporcion;
						
						ancho/=2.0f;
						alto/=2.0f;
						Utils.drawTexture(batcher, controller.lookingAtContainer.tileContent.getTexture().texture, controller.lookingAtContainer.tileContent.getTexture().textureRegion, guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-ancho/2.0f,guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-alto/2.0f,rect,ancho,alto);
					}else if(controller.lookingAtCrafting!=null){
						float ancho=controller.lookingAtCrafting.tileContent.getTexture().textureRegion.width;
						float alto=controller.lookingAtCrafting.tileContent.getTexture().textureRegion.height;
						float proporcion=ancho/action.getWidth();
						ancho*=proporcion;
						alto*=proporcion;
						
						ancho/=2.0f;
						alto/=2.0f;
						Utils.drawTexture(batcher, controller.lookingAtCrafting.tileContent.getTexture().texture, controller.lookingAtCrafting.tileContent.getTexture().textureRegion, guiCam.position.x - guiCam.frustumWidth / 2+action.getX()+action.getWidth()/2-ancho/2.0f,guiCam.position.y - guiCam.frustumHeight / 2+action.getY()+action.getHeight()/2-alto/2.0f,rect,ancho,alto);
					}
				}
				
				// Drawn at the same bottom-right spot as during loading, while the world reports
				// it is still loading.
				if(controller.world.loading){
					fontNotificaciones.drawText(batcher, LOADING, (int)guiCam.position.x+(int)(guiCam.frustumWidth/2)-fontNotificaciones.getTextSize(LOADING), (int)guiCam.position.y-(int)(guiCam.frustumHeight/2)+1);
				}
				
				if(controller.getStatus()==GameController.STATUS_ENEMY_MOVING){
					fontNotificaciones.drawText(batcher,ENEMY_MOVING, (int)guiCam.position.x-(int)(guiCam.frustumWidth/2)+50, (int)guiCam.position.y+(int)(guiCam.frustumHeight/2)-50);
				}
				
				// The notification box hangs yNotification units below the top edge, and the first
				// queued notification is centered horizontally inside it.
				if(showingNotification){
					Utils.drawTexture(batcher, message_box_texture.texture, message_box_texture.textureRegion, guiCam.position.x-message_box_texture.textureRegion.width/2.0f, guiCam.position.y+(int)(guiCam.frustumHeight/2)-yNotification, rect, message_box_texture.textureRegion.width, message_box_texture.textureRegion.height);
					fontMenus.drawText(batcher, controller.notifications[0], (int)(guiCam.position.x-fontMenus.getTextSize(controller.notifications[0])/2), (int)(guiCam.position.y+(int)(guiCam.frustumHeight/2)-yNotification+fontMenus.size));
				}
				
				// Status 4 draws a health bar and, one bar height above it, a movement bar. Each
				// fill is drawn 3 units inside its frame before the frame itself.
				if(controller.getStatus()==GameController.STATUS_BATTLE){
					float maxHealth=controller.getCurrentCharacter().getMaxHealth();
					float currentHealth=controller.getCurrentCharacter().health;
					float proporcion=currentHealth/maxHealth;
					if(proporcion<0){
						proporcion=0;
					}
					// The fill width is the bar width times the ratio minus 6, at least 1. For
					// example, a 200-wide bar at 50 of 100 health gives 94, and negative health
					// gives 1.
					int ancho=(int)(healthBar.textureRegion.width*proporcion-6);
					if(ancho<1) ancho=1;
					
					Utils.drawTexture(batcher,health.texture, health.textureRegion,  guiCam.position.x-healthBar.textureRegion.width/2.0f+3, guiCam.position.y-(int)(guiCam.frustumHeight/2)+healthBar.textureRegion.height/2.0f+3,rect,ancho,healthBar.textureRegion.height-6);
					
					Utils.drawTexture(batcher, healthBar.texture, healthBar.textureRegion,  guiCam.position.x-healthBar.textureRegion.width/2.0f, guiCam.position.y-(int)(guiCam.frustumHeight/2)+healthBar.textureRegion.height/2.0f,rect,healthBar.textureRegion.width,healthBar.textureRegion.height);
					
					float maxMovement=controller.getCurrentCharacter().getMaxMovement();
					float currentMovement=controller.getCurrentCharacter().movement;
					proporcion=currentMovement/maxMovement;
					if(proporcion<0){
						proporcion=0;
					}
					ancho=(int)(healthBar.textureRegion.width*proporcion-6);
					if(ancho<1) ancho=1;
					
					Utils.drawTexture(batcher,movement.texture, movement.textureRegion,  guiCam.position.x-movementBar.textureRegion.width/2.0f+3, guiCam.position.y-(int)(guiCam.frustumHeight/2)+movementBar.textureRegion.height*3/2.0f+3,rect,ancho,movementBar.textureRegion.height-6);
					
					Utils.drawTexture(batcher, movementBar.texture, movementBar.textureRegion,  guiCam.position.x-movementBar.textureRegion.width/2.0f, guiCam.position.y-(int)(guiCam.frustumHeight/2)+movementBar.textureRegion.height*3/2.0f,rect,movementBar.textureRegion.width,movementBar.textureRegion.height);
				}
				
				
				// Closes any batch still open from the overlays before blending is turned off.
				if(batcher.batchInited) batcher.endBatch();
				gl.glDisable(GL10.GL_BLEND);
				
				// Frees the loading background after the first normal frame, so the next loading
				// phase reloads it through changeFondo.
				if(fondo!=null){
					fondo.dispose();
					fondo=null;
					fondoRegion=null;
				}
				showAds=true;
			}
		}
	}

	// Elige al azar una de las imagenes de fondo de carga
	private void changeFondo() {
		// Disposing the old texture first keeps repeated calls from holding every loaded
		// background.
		if (fondo != null)
			fondo.dispose();
		// Rounding gives 0 to 5, but 0 and 5 are half as likely as the rest: random 0.05 gives
		// 0.25, which rounds to 0, and random 0.95 gives 4.75, which rounds to 5. So 0 and 5 each
		// get a 0.1 chance and 1 to 4 get 0.2 each.
		int r = (int) Math.round(Math.random() * 5);
		switch (r) {
		case 0:
			fondo = new Texture(glGame,
					"images/pantalla carga vigilantes2.png");
			// The region covers the whole texture, from (0,0) to its full width and height.
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 1:
			fondo = new Texture(glGame, "images/pantalla carga soldados.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 2:
			fondo = new Texture(glGame,
					"images/pantalla carga soldadossisi.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 3:
			fondo = new Texture(glGame,
					"images/pantalla carga vigi verde.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 4:
			fondo = new Texture(glGame, "images/pantalla carga zombis.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		case 5:
			fondo = new Texture(glGame, "images/pantalla carga soldados2.png");
			fondoRegion = new TextureRegion(fondo, 0, 0, fondo.width,
					fondo.height);
			break;
		}
	}

	// Ajusta la visibilidad de los controles segun el estado del controlador
	private void reloadStatus() {

		// These are separate ifs, not else-if, and getStatus() is called again for each test. If a
		// call inside one branch changes the status, a later branch can also run in the same pass.
		if (controller.getStatus() == GameController.STATUS_FREE_WORLD) {
			// Highlighting of occupied tiles is a global setting written by every branch; only
			// statuses 11, 4, 8 and 17 turn it on.
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(true);
			optionsButton.setVisible(true);
			action.setVisible(true);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = true;
			// The compass angle is recomputed only when lastFrame leaves remainder 1 mod 3 (1, 4,
			// 7, ...), not on every call.
			if (lastFrame % 3 == 1)
				updateCompassAngle();
		}

		if (controller.getStatus() == GameController.STATUS_CUTSCENE) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_CONVERSATION) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			// Lines are loaded from the controller only when the dialog has none, so text already
			// shown is not replaced on later calls.
			if (dialog.getLines() == null)
				dialog.setLines(controller.textDialog);
			for (int i = 0; i < componenteCapturado.length; i++)
				componenteCapturado[i] = -1;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(true);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// Textures are reloaded on every pass while status 6 lasts, after the lines are set.
			dialog.reloadTextures();
		}
		if (controller.getStatus() == GameController.STATUS_ENEMY_SPOTTED_TRAVELLING) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_ENEMY_MOVING) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_BATTLE) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			// Status 4 is the only branch that shows pad, action, attack and next together with
			// highlighting on.
			pad.setVisible(true);
			optionsButton.setVisible(true);
			action.setVisible(true);
			dialog.setVisible(false);
			attack.setVisible(true);
			messageBox.setVisible(false);
			next.setVisible(true);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_ATTACKING_ANIMATION) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_ATTACK_FINISH) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_INIT_BATTLE) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			dialog.setVisible(false);
			attack.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_FINISH_BATTLE) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_GAME_OVER) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_OPTIONS) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			// Statuses 5, 20 and 21 leave only the options button visible.
			optionsButton.setVisible(true);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// The previous status is saved before entrarEnOpciones and written back after it, so
			// the options entry does not change what the controller records as previous.
			if (submenu == MENU_OPCIONES) {
				int prev = controller.getPrevStatus();
				entrarEnOpciones();
				controller.setPrevStatus(prev);
			} else {
				// Any other submenu value stops fading and sets a fixed 0.75 alpha.
				fadingAlpha = 0.75f;
				fadingOn = false;
				fadingOut = false;
			}
			// Submenus 2 to 7 are checked after the fade step; at most one matches, since submenu
			// holds a single value.
			if (submenu == MENU_INVENTARIO)
				entrarEnMenuInventario();
			if (submenu == MENU_MISIONES)
				entrarEnMenuMisiones();
			if (submenu == MENU_PERSONAJE)
				entrarEnMenuPersonajes();
			if (submenu == MENU_SETTINGS)
				entrarEnMenuSettings();
			if (submenu == MENU_MAPA)
				entrarEnMenuMapa();
			if (submenu == MENU_COMPRAR)
				entrarEnMenuComprar();
		}

		if (controller.getStatus() == GameController.STATUS_MANAGE_CONTAINER) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(true);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// Unlike the menu branches, statuses 20 and 21 reopen their panel on every pass
			// without checking a submenu value.
			showManageContainer();
		}
		
		if (controller.getStatus() == GameController.STATUS_CRAFTING) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(true);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			showCrafting();
		}

		if (controller.getStatus() == GameController.STATUS_QUESTION_TEXT) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
			// question_type 2 shows the panel text as a question; any other value shows it as
			// plain text.
			if (panelTexto.question_type == 2)
				showQuestion(panelTexto.getTexto());
			else
				showText(panelTexto.getTexto());
		}

		if (controller.getStatus() == GameController.STATUS_TRAVELLING_TO_CURRENT_CHARACTER) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;

			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(false);
			next.setVisible(false);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_TRAVELLING_TO_TARGET) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = false;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			// Status 9 shows action, message box and next but no attack; status 8 below adds
			// attack and highlighting.
			action.setVisible(true);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(true);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_SELECTING_TARGET) {
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(true);
			attack.setVisible(true);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(true);
			compassVisible = false;
		}

		if (controller.getStatus() == GameController.STATUS_NOTIFICATION) {
			// Status 17 shows only the message box and next, with tile highlighting on.
			GameConfiguration.HIGHLIGHT_OCCUPIED_TILES = true;
			pad.setVisible(false);
			optionsButton.setVisible(false);
			action.setVisible(false);
			attack.setVisible(false);
			dialog.setVisible(false);
			messageBox.setVisible(true);
			next.setVisible(true);
			compassVisible = false;
		}

	}

	/**
	 * Per-frame entry point; seconds is the frame time and reaches the slide speeds through
	 * estabiliza, the notification timer and controller.tick.
	 */
	@Override
	public void update(float seconds) {
		if (!disposing){
			
			// Passes the current status along with the question so the controller has it while the
			// yes/no dialog is open.
			if (backPressed){
				controller.showQuestion("yes_no", questionSalir, yesAnswerSalir, null, controller.getStatus());
				
				backPressed =false;
			}
			
			
			// The flag is cleared before the synchronous query, so one request leads to one
			// inventory check however it turns out.
			if (consultaInventario){
				consultaInventario = false;
				BillingUtils.queryInventorySync();
				// With no inventory, nothing is unlocked or granted this time, and the flag is
				// already cleared.
				if (BillingUtils.inventory != null){
					// The unlock purchase is never consumed, so every check that finds it calls
					// setGameUnlocked again.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.unlockgame")){
						es.meltelin.zombiadventum.utils.Utils.setGameUnlocked();
					}					
					// Each consumable is consumed first and then granted. If consuming throws, the
					// error is only logged and the items are still granted with a notification.
					// This pack is five calls of one green plant each.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.greenplant")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.greenplant");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir planta verde.",e);
						}
						compradoItem("item_green_plant.xml", 1);
						compradoItem("item_green_plant.xml", 1);
						compradoItem("item_green_plant.xml", 1);
						compradoItem("item_green_plant.xml", 1);
						compradoItem("item_green_plant.xml", 1);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					// Same pattern: five single red plants, then one notification.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.redplant")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.redplant");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir planta roja.",e);
						}
						compradoItem("item_red_plant.xml", 1);
						compradoItem("item_red_plant.xml", 1);
						compradoItem("item_red_plant.xml", 1);
						compradoItem("item_red_plant.xml", 1);
						compradoItem("item_red_plant.xml", 1);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					// Same pattern: five single chemical items.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.chemical")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.chemical");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir chemical.",e);
						}
						compradoItem("item_chemical.xml", 1);
						compradoItem("item_chemical.xml", 1);
						compradoItem("item_chemical.xml", 1);
						compradoItem("item_chemical.xml", 1);
						compradoItem("item_chemical.xml", 1);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					// Same pattern: five single wood items.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.wood")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.wood");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir wood.",e);
						}
						compradoItem("item_wood.xml", 1);
						compradoItem("item_wood.xml", 1);
						compradoItem("item_wood.xml", 1);
						compradoItem("item_wood.xml", 1);
						compradoItem("item_wood.xml", 1);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					// Same pattern: five single metal items.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.metal")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.metal");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir metal.",e);
						}
						compradoItem("item_metal.xml", 1);
						compradoItem("item_metal.xml", 1);
						compradoItem("item_metal.xml", 1);
						compradoItem("item_metal.xml", 1);
						compradoItem("item_metal.xml", 1);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					// Ammo differs: three calls with amount 6 each instead of five calls with 1.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.ammo")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.ammo");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir ammo.",e);
						}
						compradoItem("item_ammo.xml", 6);
						compradoItem("item_ammo.xml", 6);
						compradoItem("item_ammo.xml", 6);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					// Three single medikits.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.medikit")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.medikit");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir medikit.",e);
						}
						compradoItem("item_medikit3.xml", 1);
						compradoItem("item_medikit3.xml", 1);
						compradoItem("item_medikit3.xml", 1);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					// Five single grenades.
					if (BillingUtils.inventory.hasPurchase("es.meltelin.zombiadventum.buy.grenade")){
						try {
							BillingUtils.consumePurchaseSync("es.meltelin.zombiadventum.buy.grenade");
						} catch (Exception e) {
							Log.e("Play", "Error al consumir grenade.",e);
						}
						compradoItem("item_grenade.xml", 1);
						compradoItem("item_grenade.xml", 1);
						compradoItem("item_grenade.xml", 1);
						compradoItem("item_grenade.xml", 1);
						compradoItem("item_grenade.xml", 1);
						controller.addNotification(MENSAJE_ITEM_COMPRADO, 1.3f);
					}
					
				}
			}
			
			// Touch events are fetched every frame but only handled further down, once loading has
			// ended and no map is loading.
			List<Input.TouchEvent> touchEvents = game.getInput().getTouchEvents();



			// Until endLoading is set, the update only does the back-button and purchase steps
			// above.
			if (endLoading){
				
				if (controller != null){
					// While a map loads, every pointer capture is released and the update returns
					// early, skipping panels, HUD, touches, queued events and the controller tick.
					if (controller.loadingMap){
						for (int i = 0; i < componenteCapturado.length; i++) {
							componenteCapturado[i] = -1;
						}
						return;
					}else{
						// Slide-out speeds up once past 100: it moves 10*estabiliza(seconds) per
						// frame below 100 and 50*estabiliza(seconds) above. When the offset
						// reaches twice the height, it is pinned there and the panel is hidden.
						// For example, a 300-high panel stops at 600.
						if (opcionesTravellingOut){
							if (opciones.getOffsetY() < 2*opciones.getHeight()){
								if (opciones.getOffsetY() < 100){
									opciones.setOffsetY(opciones.getOffsetY() + 10*estabiliza(seconds));
								}else{
									opciones.setOffsetY(opciones.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								opciones.setOffsetY(2*opciones.getHeight());
								opciones.setVisible(false);
								opcionesTravellingOut = false;
							}
						}
						// Slide-in runs the other way: fast (50) while the offset is below -100,
						// slow (10) for the last 100, then the offset snaps to exactly 0 so
						// rounding cannot leave a gap.
						if (opcionesTravellingIn){
							if (opciones.getOffsetY() < 0){
								if (opciones.getOffsetY() < -100){
									opciones.setOffsetY(opciones.getOffsetY() + 50*estabiliza(seconds));
								}else{
									opciones.setOffsetY(opciones.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								opciones.setOffsetY(0);
								opcionesTravellingIn = false;
							}
						}
						
						// Missions panel uses the same out/in slide rules as the options panel.
						if (menuMisionesTravellingOut){
							if (panelMisiones.getOffsetY() < 2*panelMisiones.getHeight()){
								if (panelMisiones.getOffsetY() < 100){
									panelMisiones.setOffsetY(panelMisiones.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelMisiones.setOffsetY(panelMisiones.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelMisiones.setOffsetY(2*panelMisiones.getHeight());
								panelMisiones.setVisible(false);
								menuMisionesTravellingOut = false;
							}
						}
						if (menuMisionesTravellingIn){
							if (panelMisiones.getOffsetY() < 0){
								if (panelMisiones.getOffsetY() < -100){
									panelMisiones.setOffsetY(panelMisiones.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelMisiones.setOffsetY(panelMisiones.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelMisiones.setOffsetY(0);
								menuMisionesTravellingIn = false;
							}
						}
						
						
						
						// Settings panel: same slide rules.
						if (menuSettingsTravellingOut){
							if (panelSettings.getOffsetY() < 2*panelSettings.getHeight()){
								if (panelSettings.getOffsetY() < 100){
									panelSettings.setOffsetY(panelSettings.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelSettings.setOffsetY(panelSettings.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelSettings.setOffsetY(2*panelSettings.getHeight());
								panelSettings.setVisible(false);
								menuSettingsTravellingOut = false;
							}
						}
						if (menuSettingsTravellingIn){
							if (panelSettings.getOffsetY() < 0){
								if (panelSettings.getOffsetY() < -100){
									panelSettings.setOffsetY(panelSettings.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelSettings.setOffsetY(panelSettings.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelSettings.setOffsetY(0);
								menuSettingsTravellingIn = false;
							}
						}
						// Map panel: same slide rules.
						if (menuMapaTravellingOut){
							if (panelMapa.getOffsetY() < 2*panelMapa.getHeight()){
								if (panelMapa.getOffsetY() < 100){
									panelMapa.setOffsetY(panelMapa.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelMapa.setOffsetY(panelMapa.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelMapa.setOffsetY(2*panelMapa.getHeight());
								panelMapa.setVisible(false);
								menuMapaTravellingOut = false;
							}
						}
						if (menuMapaTravellingIn){
							if (panelMapa.getOffsetY() < 0){
								if (panelMapa.getOffsetY() < -100){
									panelMapa.setOffsetY(panelMapa.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelMapa.setOffsetY(panelMapa.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelMapa.setOffsetY(0);
								menuMapaTravellingIn = false;
							}
						}		
						// Purchase panel: same slide rules.
						if (menuComprarTravellingOut){
							if (panelComprar.getOffsetY() < 2*panelComprar.getHeight()){
								if (panelComprar.getOffsetY() < 100){
									panelComprar.setOffsetY(panelComprar.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelComprar.setOffsetY(panelComprar.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelComprar.setOffsetY(2*panelComprar.getHeight());
								panelComprar.setVisible(false);
								menuComprarTravellingOut = false;
							}
						}
						if (menuComprarTravellingIn){
							if (panelComprar.getOffsetY() < 0){
								if (panelComprar.getOffsetY() < -100){
									panelComprar.setOffsetY(panelComprar.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelComprar.setOffsetY(panelComprar.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelComprar.setOffsetY(0);
								menuComprarTravellingIn = false;
							}
						}	
	
						// Container panel: same slide rules.
						if (menuContenedorTravellingOut){
							if (panelContenedor.getOffsetY() < 2*panelContenedor.getHeight()){
								if (panelContenedor.getOffsetY() < 100){
									panelContenedor.setOffsetY(panelContenedor.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelContenedor.setOffsetY(panelContenedor.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelContenedor.setOffsetY(2*panelContenedor.getHeight());
								panelContenedor.setVisible(false);
								menuContenedorTravellingOut = false;
							}
						}
						if (menuContenedorTravellingIn){
							if (panelContenedor.getOffsetY() < 0){
								if (panelContenedor.getOffsetY() < -100){
									panelContenedor.setOffsetY(panelContenedor.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelContenedor.setOffsetY(panelContenedor.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelContenedor.setOffsetY(0);
								menuContenedorTravellingIn = false;
							}
						}	
						// Crafting panel: same slide rules.
						if (menuCraftingTravellingOut){
							if (panelCrafting.getOffsetY() < 2*panelCrafting.getHeight()){
								if (panelCrafting.getOffsetY() < 100){
									panelCrafting.setOffsetY(panelCrafting.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelCrafting.setOffsetY(panelCrafting.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelCrafting.setOffsetY(2*panelCrafting.getHeight());
								panelCrafting.setVisible(false);
								menuCraftingTravellingOut = false;
							}
						}
						if (menuCraftingTravellingIn){
							if (panelCrafting.getOffsetY() < 0){
								if (panelCrafting.getOffsetY() < -100){
									panelCrafting.setOffsetY(panelCrafting.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelCrafting.setOffsetY(panelCrafting.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelCrafting.setOffsetY(0);
								menuCraftingTravellingIn = false;
							}
						}	
	
						// Characters panel: same slide, but once hidden it also calls
						// recycleCareto.
						if (menuPersonajesTravellingOut){
							if (panelPersonajes.getOffsetY() < 2*panelPersonajes.getHeight()){
								if (panelPersonajes.getOffsetY() < 100){
									panelPersonajes.setOffsetY(panelPersonajes.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelPersonajes.setOffsetY(panelPersonajes.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelPersonajes.setOffsetY(2*panelPersonajes.getHeight());
								panelPersonajes.setVisible(false);
								panelPersonajes.recycleCareto();
								menuPersonajesTravellingOut = false;
							}
						}
						if (menuPersonajesTravellingIn){
							if (panelPersonajes.getOffsetY() < 0){
								if (panelPersonajes.getOffsetY() < -100){
									panelPersonajes.setOffsetY(panelPersonajes.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelPersonajes.setOffsetY(panelPersonajes.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelPersonajes.setOffsetY(0);
								menuPersonajesTravellingIn = false;
							}
						}	
						
						// Inventory panel: same slide, and it also calls recycleCareto when
						// hidden.
						if (menuInventarioTravellingOut){
							if (panelInventario.getOffsetY() < 2*panelInventario.getHeight()){
								if (panelInventario.getOffsetY() < 100){
									panelInventario.setOffsetY(panelInventario.getOffsetY() + 10*estabiliza(seconds));
								}else{
									panelInventario.setOffsetY(panelInventario.getOffsetY() + 50*estabiliza(seconds));
								}
							}else{
								panelInventario.setOffsetY(2*panelInventario.getHeight());
								panelInventario.setVisible(false);
								panelInventario.recycleCareto();
								menuInventarioTravellingOut = false;
							}
						}
						if (menuInventarioTravellingIn){
							if (panelInventario.getOffsetY() < 0){
								if (panelInventario.getOffsetY() < -100){
									panelInventario.setOffsetY(panelInventario.getOffsetY() + 50*estabiliza(seconds));
								}else{
									panelInventario.setOffsetY(panelInventario.getOffsetY() + 10*estabiliza(seconds));
								}
							}else{
								panelInventario.setOffsetY(0);
								menuInventarioTravellingIn = false;
							}
						}	
						
						// The text panel slides horizontally: its positive offsetX falls to 0, by
						// 50 per step above 100 and by 10 below, then snaps to 0.
						if (textoTravellingIn){
							if (panelTexto.getOffsetX() > 0){
								if (panelTexto.getOffsetX() > 100){
									panelTexto.setOffsetX(panelTexto.getOffsetX() - 50*estabiliza(seconds));
								}else{
									panelTexto.setOffsetX(panelTexto.getOffsetX() - 10*estabiliza(seconds));
								}
							}else{
								Log.d("Play", "Terminamos scroll texto");
								panelTexto.setOffsetX(0);
								textoTravellingIn = false;
							}
						}
						// Slide-out moves left until offsetX passes -1000, then hides the panel
						// and resets offsetX to 0.
						if (textoTravellingOut){
							if (panelTexto.getOffsetX() > -1000){
								if (panelTexto.getOffsetX() < -100){
									panelTexto.setOffsetX(panelTexto.getOffsetX() - 50*estabiliza(seconds));
								}else{
									panelTexto.setOffsetX(panelTexto.getOffsetX() - 10*estabiliza(seconds));
								}
							}else{
								panelTexto.setOffsetX(0);
								panelTexto.setVisible(false);
								textoTravellingOut = false;
							}
						}
						
						// Loop index shared by the status blocks below.
						int i;
		
						// Each status block sets every HUD control's visibility; a status with no
						// block keeps whatever the previous frame set. Status 1 shows the
						// exclamation when any playable character has pendingPoints above zero.
						if (controller.getStatus() == GameController.STATUS_FREE_WORLD){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
							
							for (i = 0; i < controller.getPlayableCharacters().size(); i++) {
								if (controller.getPlayableCharacters().get(i).pendingPoints > 0){
									pintarExclamation = true;
								}
							}
								
							pad.setVisible(true);
							optionsButton.setVisible(true);
							action.setVisible(true);
							attack.setVisible(false);
							if (controller.mapa.numEnemiesSpotted>0) attack.setVisible(true);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = true;
							if ((lastFrame)%3==1) updateCompassAngle();
						}
						
						// Status 18 hides all HUD controls and the compass.
						if (controller.getStatus() == GameController.STATUS_CUTSCENE){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						// The dialog takes controller.textDialog only when it has no lines yet, so
						// text already loaded is not replaced each frame. All pointer captures are
						// released so no component keeps receiving touches while the dialog shows.
						if (controller.getStatus() == GameController.STATUS_CONVERSATION){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							
							if (dialog.getLines() == null){
								dialog.setLines(controller.textDialog);
							}
							
							for (i = 0; i < componenteCapturado.length; i++) {
								componenteCapturado[i] = -1;
							}
							
							dialog.setVisible(true);
							messageBox.setVisible(false);
							next.setVisible(false);
							
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						// Statuses 2, 10, 16, 19, 7 and 9 hide everything; 11 does the same but
						// turns tile highlighting on.
						if (controller.getStatus() == GameController.STATUS_ENEMY_SPOTTED_TRAVELLING){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
		
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						if (controller.getStatus() == GameController.STATUS_ENEMY_MOVING){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=true;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						// Next is offered only when more than one non-enemy playable character has
						// health above 0. For example, two living allies give cuantos = 2 and show
						// next, while one living ally keeps it hidden.
						if (controller.getStatus() == GameController.STATUS_BATTLE){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=true;
							pintarExclamation = false;
							
							pad.setVisible(true);
							optionsButton.setVisible(true);
							action.setVisible(true);
							attack.setVisible(true);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							int cuantos = 0;
							for (i = 0; i < controller.getPlayableCharacters().size(); i++) {
								if (!controller.getPlayableCharacters().get(i).enemy && controller.getPlayableCharacters().get(i).health>0){
									cuantos++;
								}
							}
							if (cuantos>1) next.setVisible(true);
							
							endTurn.setVisible(true);
							compassVisible = false;
						}
		
						if (controller.getStatus() == GameController.STATUS_ATTACKING_ANIMATION){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						if (controller.getStatus() == GameController.STATUS_ATTACK_FINISH){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						// Statuses 3, 14 and 13 show only the message box.
						if (controller.getStatus() == GameController.STATUS_INIT_BATTLE){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(true);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						if (controller.getStatus() == GameController.STATUS_FINISH_BATTLE){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(true);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}		
							
						if (controller.getStatus() == GameController.STATUS_GAME_OVER){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(true);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						// Statuses 5, 20 and 21 show only the options button.
						if (controller.getStatus() == GameController.STATUS_OPTIONS){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(true);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						if (controller.getStatus() == GameController.STATUS_MANAGE_CONTAINER){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(true);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						if (controller.getStatus() == GameController.STATUS_CRAFTING){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(true);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						if (controller.getStatus() == GameController.STATUS_QUESTION_TEXT){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						if (controller.getStatus() == GameController.STATUS_TRAVELLING_TO_CURRENT_CHARACTER){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						if (controller.getStatus() == GameController.STATUS_TRAVELLING_TO_TARGET){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=false;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(false);
							next.setVisible(false);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						// Status 8 shows action, attack, message box and next, with tile
						// highlighting on.
						if (controller.getStatus() == GameController.STATUS_SELECTING_TARGET){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=true;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(true);
							attack.setVisible(true);
							dialog.setVisible(false);
							messageBox.setVisible(true);
							next.setVisible(true);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						// Status 17 is like status 8 without action and attack.
						if (controller.getStatus() == GameController.STATUS_NOTIFICATION){
							GameConfiguration.HIGHLIGHT_OCCUPIED_TILES=true;
							pintarExclamation = false;
								
							pad.setVisible(false);
							optionsButton.setVisible(false);
							action.setVisible(false);
							attack.setVisible(false);
							dialog.setVisible(false);
							messageBox.setVisible(true);
							next.setVisible(true);
							endTurn.setVisible(false);
							compassVisible = false;
						}
						
						// The banner cycles through entering, waiting and leaving. Entering raises
						// yNotification by 5 per frame up to the texture height, not scaled by
						// time; a 40-pixel box takes 8 frames. It then waits until the accumulated
						// seconds exceed controller.timeNotification[0]. After that it drops by 5
						// per frame to 0, removes the notification from the controller and resets
						// itself.
						if (showingNotification){
							if (enteringNotification){
								if (yNotification < message_box_texture.textureRegion.height){
									yNotification+=5;
								}else{
									enteringNotification = false;
								}
							}else{
								timeNotification+=seconds;
								if (timeNotification>controller.timeNotification[0]){
									if (yNotification > 0){
										yNotification-=5;
									}else{
										controller.removeNotification();
										showingNotification = false;
										enteringNotification = false;
										timeNotification = 0;
									}
								}
							}
						}else{
							// When idle, a banner starts as soon as the controller holds at least
							// one notification.
							if (controller.numberNotifications > 0){
								showingNotification = true;
								enteringNotification = true;
								timeNotification = 0;
							}
						}
						
						game.getInput().getKeyEvents();
						
						// Each event is converted to GUI camera coordinates and goes first to any
						// component that owns its pointer.
						int len = touchEvents.size();
						for(int i1 = 0; i1 < len; i1++) {
						    Input.TouchEvent event = touchEvents.get(i1);
						    boolean capturado = false;
						    
						    touchPoint.x = event.x;
						    touchPoint.y = event.y;
						    
							guiCam.touchToScreen(touchPoint);
							
							// A captured pointer sends every event to its owner, wherever it
							// lands; type 1 ends the capture after it is delivered.
							if (componenteCapturado[event.pointer] != -1){
								/*
								 * El evento lo tiene capturado un componente anterior.
								 */
								componentes.get(componenteCapturado[event.pointer]).motion(touchPoint.x, touchPoint.y, event);
								if (event.type == 1){
									componenteCapturado[event.pointer] = -1;
								}
							}else{
								/*
								 * El evento aún no tiene dueño, hay que averiguar si alguien lo coge.
								 */
								if (event.type == 0){
									for(int j = 0; j < componentes.size() && !capturado; j++){
										capturado = componentes.get(j).motion(touchPoint.x, touchPoint.y, event);
										if (capturado){
											componenteCapturado[event.pointer] = j;
										}
									}
								}
								
								/*
								 * Evento sin capturar por la interfaz
								 */
								if (!capturado && (controller.getStatus() == GameController.STATUS_BATTLE || controller.getStatus() == GameController.STATUS_SELECTING_TARGET)){
									if (event.type == 0){
										previousPoint.set(event.x, event.y);
									}
									// previousPoint at (0,0) means no drag is in progress, so the
									// first move only records a start point. After that the camera
									// moves by the negated x delta and the y delta. For example,
									// dragging from (100,200) to (110,195) gives auxX 10 and auxY
									// -5, so the camera moves by (-10,-5).
									if (event.type == 2){
										if (previousPoint.x == 0 && previousPoint.y == 0){
											previousPoint.set(event.x, event.y);
										}else{
											float auxX = event.x - previousPoint.x;
											float auxY = event.y - previousPoint.y;
											try{
												guiCam.position.add(-auxX,  auxY);
												// In status 8 the camera centre becomes the
												// crosshair tile. The tile from getTileFromPixel is
												// shifted by level*3 plus constants minus offsetZ.
												// For example, level 2 with offsetZ 0 adds 8 to x
												// and 9 to y.
												if (controller.getStatus() == GameController.STATUS_SELECTING_TARGET){
													Point p = getTileFromPixel(guiCam.position.x,  -guiCam.position.y);
													p.x+=(controller.mapa.getLevelSelected()*3)+1-controller.world.getOffsetZ()+1;
													p.y+=(controller.mapa.getLevelSelected()*3)+2-controller.world.getOffsetZ()+1;

													// A tile outside the level array undoes this pan, so
													// the camera cannot leave the map while aiming and
													// the crosshair stays where it was.
													if (p.x-controller.world.getOffsetX() < 0 || p.x-controller.world.getOffsetX() >= controller.mapa.getLevelTiles().length || p.y-controller.world.getOffsetY() < 0 || p.y-controller.world.getOffsetY() >= controller.mapa.getLevelTiles()[0].length){
														guiCam.position.add(auxX,  -auxY);
													}else{
														Log.d("PlayScreen", "Crosshair en [" + controller.crosshair.x + "][" + controller.crosshair.y + "][" + controller.crosshair.level + "]");
														// The crosshair leaves its old tile's object list
														// before joining the new one, so it sits in only one
														// list. Array indices subtract the world offsets
														// because p is in world coordinates.
														if (controller.crosshair.getCurrentTile() != null){
															controller.crosshair.getCurrentTile().objects.remove(controller.crosshair);
														}
														controller.crosshair.x = p.x;
														controller.crosshair.y = p.y;
														controller.mapa.getLevelTiles()[p.x-controller.world.getOffsetX()][p.y-controller.world.getOffsetY()][controller.crosshair.level-controller.world.getOffsetZ()].objects.add(controller.crosshair);
														controller.crosshair.setCurrentTile(controller.mapa.getLevelTiles()[p.x-controller.world.getOffsetX()][p.y-controller.world.getOffsetY()][controller.crosshair.level-controller.world.getOffsetZ()], p.x-controller.world.getOffsetX(), p.y-controller.world.getOffsetY());
														Log.d("PlayScreen", "Crosshair en [" + controller.crosshair.x + "][" + controller.crosshair.y + "][" + controller.crosshair.level + "]");
														// Hit chance is recomputed for the current character
														// against the new crosshair tile.
														controller.hitChance(controller.getCurrentCharacter(), controller.crosshair.x, controller.crosshair.y, controller.crosshair.level);
													}
												}
												
												
												// previousPoint advances only after a successful
												// pan. If an exception is thrown, the pan is
												// reverted and the next move is measured from the
												// older point.
												previousPoint.set(event.x, event.y);
											}catch(Exception e){
												guiCam.position.add(auxX,  -auxY);
											}
										}
									}
									// Release ends any capture on the pointer and resets
									// previousPoint to the (0,0) sentinel for the next drag.
									if (event.type == 1){
										componenteCapturado[event.pointer] = -1;
										previousPoint.set(0, 0);
									}
									
								}
								
							}
						}
					}
						



					// Checked again so that queued events and the controller tick are skipped if
					// disposing became true earlier in this frame.
					if (!disposing){
						
						// Events run oldest first, each removed before it executes, and the loop
						// repeats until the list is empty. An event that queues another therefore
						// has it run in this same frame.
						while (eventos.size() > 0){
							GameEvent evento = eventos.get(0);
							eventos.remove(0);
							evento.execute();
						}
						
						
						
						// The controller ticks after the queued events, so their effects are in
						// place before game logic advances.
						controller.tick(seconds);
						// A cutscene's end event disposes this screen within the tick.
						if (disposing) return;
						
								
						// The camera follows the travel target in statuses 2, 7 and 9, and in
						// status 18 only during a travelling cutscene.
						if (controller.getStatus() == GameController.STATUS_ENEMY_SPOTTED_TRAVELLING || controller.getStatus() == GameController.STATUS_TRAVELLING_TO_CURRENT_CHARACTER || controller.getStatus() == GameController.STATUS_TRAVELLING_TO_TARGET || (controller.getStatus() == GameController.STATUS_CUTSCENE && controller.isTravellingCutscene())){
							
							controller.mapa.setLevelSelected((int)travellingLevel+controller.world.getOffsetZ());
							getCameraPositionFromTile(travellingX+controller.world.getOffsetX(), travellingY+controller.world.getOffsetY(), travellingLevel+controller.world.getOffsetZ());
							
							vector_aux.x = camPosAux.x-guiCam.position.x;
							vector_aux.y = camPosAux.y-guiCam.position.y;
							
							// The step is 5 * max(distance/100, 0.5) per frame, not scaled by
							// time. For example, 400 pixels away gives speed 4 and a 20-pixel
							// step, while 30 away is raised to speed 0.5 and a 2.5-pixel step.
							float speed = vector_aux.len()/100f;
							
							if (speed < 0.5f) speed = 0.5f;
							
							vector_aux = vector_aux.nor().mul(5f*speed);
							
							// Each axis is clamped after its step so the camera lands exactly on
							// the target instead of overshooting.
							if (camPosAux.x > guiCam.position.x){
								guiCam.position.x+=vector_aux.x;
								if (camPosAux.x < guiCam.position.x){
									guiCam.position.x = camPosAux.x;
								}
							}else{
								guiCam.position.x+=vector_aux.x;
								if (camPosAux.x > guiCam.position.x){
									guiCam.position.x = camPosAux.x;
								}
							}
							
							if (camPosAux.y > guiCam.position.y){
								guiCam.position.y+=vector_aux.y;
								if (camPosAux.y < guiCam.position.y){
									guiCam.position.y = camPosAux.y;
								}
							}else{
								guiCam.position.y+=vector_aux.y;
								if (camPosAux.y > guiCam.position.y){
									guiCam.position.y = camPosAux.y;
								}
							}
							
							// The exact float equality holds only thanks to the clamping above; it
							// ends travelling.
							if (guiCam.position.x == camPosAux.x && guiCam.position.y == camPosAux.y) travelling = false;
						}
					}
	
				}
			}
		}
	}

	/**
	 * Returns 1.0 when latencia is above 0.15 and 50 × latencia otherwise: 0.01 gives 0.5, 0.02
	 * gives 1.0, 0.15 gives 7.5 and 0.16 gives 1.0.
	 */
	private float estabiliza(float latencia) {
		if (latencia > 0.15f)
			return 1.0f;
		else
			return (50f * latencia);
	}// estabiliza(...)

	private void updateCompassAngle() {
		//Calculo del angulo de la brujula
		compassLevel = Integer.MIN_VALUE;
		compassAngle = Float.NaN;
		if (controller.misiones.size() > 0) {
			// Clamps selectedMission into range and writes it back to the controller, so this
			// update changes shared state.
			if (controller.selectedMission >= controller.misiones.size())
				controller.selectedMission = 0;
			if (controller.selectedMission < 0) controller.selectedMission = 0;
			
			try {
				if (controller.selectedMission >= 0) {
					
					Mission m = controller.misiones.get(controller.selectedMission);
					Target t = null;
					// Takes the first target in array order whose completed flag is false; if all
					// are complete, t stays null and the sentinels remain.
					for (int i = 0; i < m.targets.length; i++)
						if (!m.targets[i].completed) {
							t = m.targets[i];
							break;
						}
					if (t != null) {
						if (t instanceof TargetTalk2Character) {
							TargetTalk2Character tt = (TargetTalk2Character) t;
							if (tt.mapName.equals(controller.world.mapName)) {
								NPCStatus npc = controller.world.getNpc(tt.characterId);
								int posX;
								int posY;
								if (npc != null) {
									
									// Estimate from the stored NPC record: the block index times a
									// third of the tile array's first dimension, plus the offset
									// within the block. With length 96, x 2 and px 5, that gives 2
									// × 32 + 5 = 69.
									posX = npc.x * (controller.mapa.getLevelTiles().length /3) + npc.px;
									posY = npc.y * (controller.mapa.getLevelTiles().length /3)+ npc.py;
									// A live character overrides the stored estimate with its
									// rounded current position and its own level.
									if (npc.character != null) {
										posX = Math.round(npc.character.x);
										posY = Math.round(npc.character.y);
										compassLevel = npc.character.getLevel();
									} else
										
										compassLevel = npc.pz;
									// The vector runs from the target to the player in x, with y
									// flipped. It is rotated 45 degrees before angle() so it lines
									// up with the isometric screen axes.
									angleAux.x = controller.getCurrentCharacter().x - posX;
									angleAux.y = posY - controller.getCurrentCharacter().y;
									angleAux.rotate(45);
									compassAngle = angleAux.angle();
								} else {
									compassAngle = Float.NaN;
									compassLevel = Integer.MIN_VALUE;
								}
							} else {
								// The target is on another map, so the compass points at this
								// map's exit that leads there.
								TravelMap travel = controller.world.isTravelTo(tt.mapName);
								int posX;
								int posY;
								if (travel != null) {
									// Evaluated as (travel.x × length) / 3, plus the midpoint of
									// the exit's pxo..pxf span. For pxo 10 and pxf 4, the span
									// part is 6/2 + 4 = 7.
									posX = travel.x * controller.mapa.getLevelTiles().length /3 + Math.abs(travel.pxo - travel.pxf)/2 + Math.min(travel.pxo, travel.pxf);
									posY = travel.y * controller.mapa.getLevelTiles().length/3 + Math.abs(travel.pyo - travel.pyf)/2 + Math.min(travel.pyo, travel.pyf);
									angleAux.x = controller.getCurrentCharacter().x - posX;
									angleAux.y = posY - controller.getCurrentCharacter().y;
									angleAux.rotate(45);
									compassAngle = angleAux.angle();
									compassLevel = travel.pzo;
								} else {
									// No exit leads straight to the target map, so findTravel's
									// fixed table picks an exit toward an intermediate map.
									travel = findTravel(tt.mapName);
									if (travel != null) { //TODO MEJORAR
										posX = travel.x * controller.mapa.getLevelTiles().length /3 + Math.abs(travel.pxo - travel.pxf)/2 + Math.min(travel.pxo, travel.pxf);
										posY = travel.y * controller.mapa.getLevelTiles().length/3 + Math.abs(travel.pyo - travel.pyf)/2 + Math.min(travel.pyo, travel.pyf);
										angleAux.x = controller.getCurrentCharacter().x - posX;
										angleAux.y = posY - controller.getCurrentCharacter().y;
										angleAux.rotate(45);
										compassAngle = angleAux.angle();
										compassLevel = travel.pzo;
									} else {
										compassAngle = Float.NaN;
										compassLevel = Integer.MIN_VALUE;
									}
								}
							}
						}
						// Points at the centre of the target box. Its x and y are used as plain
						// coordinates, with no block scaling.
						if (t instanceof TargetGo2Place) {
							TargetGo2Place tt = (TargetGo2Place) t;
							int posX,posY;
							if (tt.world.equals(controller.world.mapName)) {
								posX = Math.abs(tt.max_mapx - tt.min_mapx)/2 + Math.min(tt.max_mapx, tt.min_mapx);
								posY = Math.abs(tt.max_mapy - tt.min_mapy)/2 + Math.min(tt.max_mapy, tt.min_mapy);
								angleAux.x = controller.getCurrentCharacter().x - posX;
								angleAux.y = posY - controller.getCurrentCharacter().y;
								angleAux.rotate(45);
								compassAngle = angleAux.angle();
								// Level is the midpoint of the z range: min 3 and max 9 give 3 + 3
								// = 6.
								compassLevel = Math.abs(tt.max_mapz - tt.min_mapz)/2 + Math.min(tt.max_mapz, tt.min_mapz);
							} else {
								TravelMap travel = controller.world.isTravelTo(tt.world);
								if (travel != null) {
									posX = travel.x * controller.mapa.getLevelTiles().length /3 + Math.abs(travel.pxo - travel.pxf)/2 + Math.min(travel.pxo, travel.pxf);
									posY = travel.y * controller.mapa.getLevelTiles().length/3 + Math.abs(travel.pyo - travel.pyf)/2 + Math.min(travel.pyo, travel.pyf);
									angleAux.x = controller.getCurrentCharacter().x - posX;
									angleAux.y = posY - controller.getCurrentCharacter().y;
									angleAux.rotate(45);
									compassAngle = angleAux.angle();
									compassLevel = travel.pzo;
								} else {
									travel = findTravel(tt.world);
									if (travel != null) {
										posX = travel.x * controller.mapa.getLevelTiles().length /3 + Math.abs(travel.pxo - travel.pxf)/2 + Math.min(travel.pxo, travel.pxf);
										posY = travel.y * controller.mapa.getLevelTiles().length/3 + Math.abs(travel.pyo - travel.pyf)/2 + Math.min(travel.pyo, travel.pyf);
										angleAux.x = controller.getCurrentCharacter().x - posX;
										angleAux.y = posY - controller.getCurrentCharacter().y;
										angleAux.rotate(45);
										compassAngle = angleAux.angle();
										compassLevel = travel.pzo;
									} else {
										compassAngle = Float.NaN;
										compassLevel = Integer.MIN_VALUE;
									}
								}
							}
						}
						// Same resolution as the talk target, but the record is looked up with
						// getEnemy.
						if (t instanceof TargetKillCharacter) {
							TargetKillCharacter tt = (TargetKillCharacter) t;
							if (tt.mapName.equals(controller.world.mapName)) {
								NPCStatus npc = controller.world
										.getEnemy(tt.characterId);
								int posX;
								int posY;
								if (npc != null) {
									posX = npc.x * (controller.mapa.getLevelTiles().length /3) + npc.px;
									posY = npc.y * (controller.mapa.getLevelTiles().length /3)+ npc.py;
									if (npc.character != null) {
										posX = Math.round(npc.character.x);
										posY = Math.round(npc.character.y);
										compassLevel = npc.character.getLevel();
									} else
										compassLevel = npc.pz;
									angleAux.x = controller.getCurrentCharacter().x
											- posX;
									angleAux.y = posY
											- controller.getCurrentCharacter().y;
									angleAux.rotate(45);
									compassAngle = angleAux.angle();

								} else {
									compassAngle = Float.NaN;
									compassLevel = Integer.MIN_VALUE;
								}
							} else {
								TravelMap travel = controller.world.isTravelTo(tt.mapName);
								int posX;
								int posY;
								if (travel != null) {
									posX = travel.x * controller.mapa.getLevelTiles().length /3 + Math.abs(travel.pxo - travel.pxf)/2 + Math.min(travel.pxo, travel.pxf);
									posY = travel.y * controller.mapa.getLevelTiles().length/3 + Math.abs(travel.pyo - travel.pyf)/2 + Math.min(travel.pyo, travel.pyf);
									angleAux.x = controller.getCurrentCharacter().x - posX;
									angleAux.y = posY - controller.getCurrentCharacter().y;
									angleAux.rotate(45);
									compassAngle = angleAux.angle();
									compassLevel = travel.pzo;
								} else {
									travel = findTravel(tt.mapName);
									if (travel != null) { //TODO MEJORAR
										posX = travel.x * controller.mapa.getLevelTiles().length /3 + Math.abs(travel.pxo - travel.pxf)/2 + Math.min(travel.pxo, travel.pxf);
										posY = travel.y * controller.mapa.getLevelTiles().length/3 + Math.abs(travel.pyo - travel.pyf)/2 + Math.min(travel.pyo, travel.pyf);
										angleAux.x = controller.getCurrentCharacter().x - posX;
										angleAux.y = posY - controller.getCurrentCharacter().y;
										angleAux.rotate(45);
										compassAngle = angleAux.angle();
										compassLevel = travel.pzo;
									} else {
										compassAngle = Float.NaN;
										compassLevel = Integer.MIN_VALUE;
									}
								}
							} 
						}
					}
				}

			} catch (Exception e) {
				// Values assigned before the failure stay as they are. For example, compassLevel
				// may already be set while compassAngle is still NaN.
				Log.e("PlayScreen",	"Error al actualizar brujula.");
			}
		} else {
			// compassLevel was already reset at the top, so only the angle needs setting here.
			compassAngle = Float.NaN;
		}
	}// updateCompassAngle()

	
	/**
	 * Fixed routing table keyed on the current map name, giving the exit toward the next hop to
	 * mapName. Only one block can match the current map. Exceptions are swallowed and fall
	 * through, so an unlisted map, an unlisted destination or a failed lookup all end in null.
	 */
	private TravelMap findTravel(String mapName) { //TODO MEJORAR, buscar algun camino para llegar
		//Casa de Tom
		if ("world_casaTom.xml".equals(controller.world.mapName)) {
			try {
				// On this map the first exit is used whatever the destination; an empty list
				// throws, which is caught and leads to null.
				return controller.world.travels.get(0);
			} catch (Exception e) {
			}
		}
		//Puerto
		if ("world_puerto.xml.xml".equals(controller.world.mapName)) {
			try {
				if ("world_casaTom.xml".equals(mapName))
					return controller.world.isTravelTo("world_sotano.xml");
				else
					return controller.world.isTravelTo("world_park.xml");
			} catch (Exception e) {
			}
		}
		//Militares
		if ("world_militares.xml".equals(controller.world.mapName)) {
			try {
				return controller.world.travels.get(0);
			} catch (Exception e) {
			}
		}
		//Sotano
		if ("world_sotano.xml".equals(controller.world.mapName)) {
			try {
				return controller.world.isTravelTo("world_park.xml");
			} catch (Exception e) {
			}
		}
		//Corporation
		if ("world_corporation.xml".equals(controller.world.mapName)) {
			try {
				return controller.world.isTravelTo("world_mountain.xml");
			} catch (Exception e) {
			}
		}
		//Mountain
		if ("world_mountain.xml".equals(controller.world.mapName)) {
			try {
				if ("world_corporation.xml".equals(mapName))
					return controller.world.isTravelTo("world_corporation.xml");
				else
					return controller.world.isTravelTo("world_pueblo.xml");
			} catch (Exception e) {
			}
		}
		//Parque
		if ("world_park.xml".equals(controller.world.mapName)) {
			try {
				if ("world_casaTom.xml".equals(mapName))
					return controller.world.isTravelTo("world_sotano.xml");
				else
					return controller.world.isTravelTo("world_campo1.xml");
			} catch (Exception e) {
			}
		}
		//Campo1
		if ("world_campo1.xml".equals(controller.world.mapName)) {
			try {
				// Destinations not listed here leave this chain without returning and reach the
				// final null.
				if ("world_casaTom.xml".equals(mapName))
					return controller.world.isTravelTo("world_park.xml");
				else if ("world_puerto.xml.xml".equals(mapName))
					return controller.world.isTravelTo("world_park.xml");
				else if ("world_sotano.xml".equals(mapName))
					return controller.world.isTravelTo("world_park.xml");
				else if ("world_corporation.xml".equals(mapName))
					return controller.world.isTravelTo("world_pueblo.xml");
			} catch (Exception e) {
			}
		}
		//Pueblo
		if ("world_pueblo.xml".equals(controller.world.mapName)) {
			try {
				if ("world_casaTom.xml".equals(mapName))
					return controller.world.isTravelTo("world_campo1.xml");
				else if ("world_militares.xml".equals(mapName))
					return controller.world.isTravelTo("world_campo1.xml");
				else if ("world_park.xml".equals(mapName))
					return controller.world.isTravelTo("world_campo1.xml");
				else if ("world_puerto.xml.xml".equals(mapName))
					return controller.world.isTravelTo("world_campo1.xml");
				else if ("world_sotano.xml".equals(mapName))
					return controller.world.isTravelTo("world_campo1.xml");
				else if ("world_corporation.xml".equals(mapName))
					return controller.world.isTravelTo("world_mountain.xml");
			} catch (Exception e) {
			}
		}
		// Reached when no routing rule applied or a lookup threw.
		return null;
	}// findTravel(...)

/**
 * Returns the clamped tile index range under the camera as a Rect of (x low, y low, x high, y
 * high) in the level's tile matrix.
 */
private Rect calculeVisibleMatrix() {

		// maxX is the first dimension and maxY the second, so the tile array must have at least
		// one row.
		int maxX = controller.mapa.getLevelTiles().length;
		int maxY = controller.mapa.getLevelTiles()[0].length;
		
		float anchoCamara = guiCam.frustumWidth;
		float altoCamara = guiCam.frustumHeight;

		//pasamos de pos. camara a coord. de matriz.
		
		float posCamX = -guiCam.position.y+(altoCamara  /2f);  //eje Y Negativo hacia Arriba.
		float posCamY = (guiCam.position.x-(anchoCamara /2f));
		
		float posCamX2 = -guiCam.position.y-(altoCamara   /2f);
		float posCamY2 = (guiCam.position.x+(anchoCamara   /2f));
		
		// tiles under the four corners of the camera
		Point topLeft = getTileFromPixel(posCamY,posCamX);
		Point topRight = getTileFromPixel(posCamY2,posCamX);
		Point bottomLeft = getTileFromPixel(posCamY,posCamX2);
		Point bottomRight = getTileFromPixel(posCamY2,posCamX2);

		// Only one coordinate is taken from each corner; each gives one bound of the
		// diamond-shaped view in tile space.
		int bottomLeft_x = bottomLeft.x;
		int bottomRight_y = bottomRight.y;
		int topLeft_y = topLeft.y;
		int topRight_x = topRight.x;
		
		// Widens the range for raised levels. At level 2 the lower bounds move by 3 − 6 = −3 and
		// the upper bounds by 6 + 4 = 10. At level 0 only the upper bounds grow, by 4.
		if (controller.mapa.getLevelSelected() !=0) {
			bottomLeft_x +=  3 - controller.mapa.getLevelSelected() * 3 ;
			bottomRight_y += 3 - controller.mapa.getLevelSelected() * 3 ;
		}
		topLeft_y += controller.mapa.getLevelSelected() * 3 + 4;
		topRight_x += controller.mapa.getLevelSelected() * 3 + 4;
		//Por el offset del mapa...
		bottomLeft_x -= controller.world.getOffsetX();
		topRight_x -= controller.world.getOffsetX();
		bottomRight_y -= controller.world.getOffsetY();
		topLeft_y -= controller.world.getOffsetY();
		
		// Clamps each bound to 0..max−1 so the Rect can index the array directly.
		if (bottomLeft_x < 0) bottomLeft_x = 0;
		if (bottomLeft_x >= maxX) bottomLeft_x = maxX - 1;
		if (topRight_x < 0) topRight_x = 0;
		if (topRight_x >= maxX) topRight_x = maxX - 1;
		if (bottomRight_y < 0) bottomRight_y = 0;
		if (bottomRight_y >= maxY) bottomRight_y = maxY - 1;
		if (topLeft_y < 0) topLeft_y = 0;
		if (topLeft_y >= maxY) topLeft_y = maxY - 1;
		
		return new Rect(bottomLeft_x, bottomRight_y, topRight_x, topLeft_y);
	}// calculeVisibleMatrix()

	
	
	/**
	 * Inverse isometric projection. The pixel point (96, 48) gives x = 48/48 + 96/96 = 2 and y = 1
	 * − 1 = 0. The int cast truncates toward zero, so −0.5 becomes 0.
	 */
	private static Point getTileFromPixel(float pixelx, float pixely) {

		// tile en Tiled.
		float x = (pixely / 48f) + (pixelx / 96f);
		float y = (pixely / 48f) - (pixelx / 96f);

		return new Point((int) x, (int) y);
	}// getTileFromPixel(...)

	/**
	 * Forward projection: posX = 48x − 48y and posY = 24x + 24y. For tile (2, 1) at level 0 that
	 * is (48, 72), which becomes (96, −24) after the flip and offset. Each level raises the result
	 * by 126, so level 1 gives y = 102.
	 */
	public Vector2 getCameraPositionFromTile(float x, float y, float level) {

		// Get pixels (top left corner of tile) from tiled coords
		float desplazamientoDerecho = -y * 48f;
		float desplazamientoInferior = x * 24f;
		float posX = (x * 48f) + desplazamientoDerecho;
		float posY = (y * 24f) + desplazamientoInferior;
		
		// each level is drawn 126 pixels higher
		posY = -(posY - 126f * level);
		
		// Offset to camera (center of the "tile" of the screen that is "x" in the middle)
		camPosAux.x = posX + 48f;
		camPosAux.y = posY + 48f;

		// Returns the shared camPosAux, not a new vector.
		return camPosAux;
	}// getCameraPositionFromTile

	@Override
	public void centerInTile(float x, float y, float level) {
		// Jumps straight to the target with no travelling, unlike travelling().
		getCameraPositionFromTile(x,y,level);
		guiCam.position.x = camPosAux.x;
		guiCam.position.y = camPosAux.y;
	}
	
	@Override
	public void centerInCharacter(GameCharacter character){
		//Conversion de coordenadas de tile a coordenadas isometricas de pantalla
		float desplazamientoDerecho = -character.getY()*48;
		float desplazamientoInferior = character.getX()*24;
		// Example: for x=2, y=1, level 0, desplazamientoDerecho is -48 and desplazamientoInferior
		// is 48, so posX is 96-48=48 and posY is 24+48=72.
		float posX = character.getX() * 48 + desplazamientoDerecho;
		float posY = character.getY() * 24 + desplazamientoInferior;
		posY = posY - (character.getLevel()*126);
		// The fractional parts of x and y locate the character inside its tile, so its floor
		// height is subtracted before the sign flip; with height 0 the example gives posY=-72.
		posY = -(posY - character.getCurrentTile().getAlturaPiso(character.getX()-(int)character.getX(),character.getY()-(int)character.getY()));
		if(controller.world.loadAll)
			posY = posY + ((character.getLevel()*48)/4);
		// The cast truncates toward zero before the 48 offset is added, so the example ends at
		// camera (96, -24).
		guiCam.position.x = (int) posX + 48;
		guiCam.position.y = (int) posY + 48;
	}

	@Override
	public boolean travelling(float posX, float posY, float level) {
		// Only computes the target and compares it with the camera; this method never moves the
		// camera. It returns true until the position matches exactly, and only then clears
		// travelling.
		boolean continuar = false;
		travelling = true;
		travellingX = posX;
		travellingY = posY;
		travellingLevel = level;
		//La posicion X e Y son relativas al mapa que estamos cargando
		getCameraPositionFromTile(travellingX+controller.world.getOffsetX(),travellingY+controller.world.getOffsetY(),travellingLevel+controller.world.getOffsetZ());
		if(guiCam.position.x == camPosAux.x && guiCam.position.y == camPosAux.y){
			Log.i("PlayScreen","Travelling terminado ["+posX+"]["+posY+"]["+level+"]");
			travelling = false;
		}else{
			continuar = true;
		}
		return continuar;
	}
	
	@Override
	public void onBackPressed() {
		if(controller!=null){
			if(controller.getStatus() == GameController.STATUS_OPTIONS){
				if(submenu==MENU_OPCIONES){
					salirDeOpciones();
				}
				if(submenu==MENU_MISIONES){
					salirDeMenuMisiones();
				}
				if(submenu==MENU_PERSONAJE){
					salirDeMenuPersonajes();
				}
				if(submenu==MENU_INVENTARIO){
					salirDeMenuInventario();
				}
				if(submenu==MENU_MAPA){
					salirDeMenuMapa();
				}
				if(submenu==MENU_SETTINGS){
					salirDeMenuSettings();
				}
				if(submenu==MENU_COMPRAR){
					salirDeMenuComprar();
				}
			}else if(controller.getStatus() == GameController.STATUS_FREE_WORLD || controller.getStatus() == GameController.STATUS_BATTLE){
				backPressed  = true;
			}else if(controller.getStatus() == GameController.STATUS_CONVERSATION){
				//No se hace nada en este estado
			}else if(controller.getStatus() == GameController.STATUS_QUESTION_TEXT){
				controller.cancelQuestion();
			}else if(controller.getStatus() == GameController.STATUS_MANAGE_CONTAINER){
				hideManageContainer();
			}else if(controller.getStatus() == GameController.STATUS_CRAFTING){
				hideCrafting();
			}else if(controller.getStatus() == GameController.STATUS_SELECTING_TARGET){
				controller.cancelAttack();
			}
		}
	}
	
	private void salirDeOpciones(){
		// Only this exit restores the controller status, because only entrarEnOpciones changes it
		// to 5.
		fadingOut = true;
		fadingAlpha = 0.75f;
		submenu = NO_MENU_OPCIONES;
		controller.backToPreviousStatus();
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
	}
	
	private void entrarEnOpciones(){
		fadingAlpha = 0f;
		fadingOn = true;
		fadingOut = false;
		submenu = MENU_OPCIONES;
		controller.changeStatus(GameController.STATUS_OPTIONS);
		opciones.setVisible(true);
		// Starts the panel one and a half heights off; for a height of 200 the offset is -300.
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void entrarEnMenuMisiones(){
		submenu = MENU_MISIONES;
		panelMisiones.setOffsetY((int)-(panelMisiones.getHeight()*3f/2f));
		panelMisiones.setVisible(true);
		// Resets an out-of-range selection, for example after the mission list shrinks, so the
		// panel indexes a valid mission. An empty list also gives 0.
		if(controller.selectedMission>=controller.misiones.size())
			controller.selectedMission = 0;
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuMisionesTravellingIn = true;
		menuMisionesTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuMisiones(){
		submenu = MENU_OPCIONES;
		// Re-arms the options panel at its start offset so it slides back in while the missions
		// panel slides out.
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuMisionesTravellingIn = false;
		menuMisionesTravellingOut = true;
	}
	
	private void entrarEnMenuSettings(){
		submenu = MENU_SETTINGS;
		panelSettings.setOffsetY((int)-(panelSettings.getHeight()*3f/2f));
		panelSettings.setVisible(true);
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuSettingsTravellingIn = true;
		menuSettingsTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuSettings(){
		submenu = MENU_OPCIONES;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuSettingsTravellingIn = false;
		menuSettingsTravellingOut = true;
		// Settings are saved before the language is reapplied both here and in the controller, so
		// both read the new values.
		es.meltelin.zombiadventum.utils.Utils.saveSettings();
		setIdioma();
		controller.setIdioma();
      if (GameConfiguration.musicOn) {
        // Music starts only when none is playing, so closing settings again does not restart or
        // duplicate the track.
        if (m == null) {
          m =
            game.getAudio().newMusic("music_game.ogg");
          m.setLooping(true);
          m.setVolume(1);
          m.play();
        }
      } else {
        if (m != null) {
          m.stop();
          m.dispose();
          // Nulled after disposal so that a later re-enable creates a fresh Music.
          m = null;
        }
      }
	}
	
	private void entrarEnMenuMapa(){
		submenu = MENU_MAPA;
		panelMapa.setOffsetY((int)-(panelMapa.getHeight()*3f/2f));
		panelMapa.setVisible(true);
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuMapaTravellingIn = true;
		menuMapaTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuMapa(){
		submenu = MENU_OPCIONES;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuMapaTravellingIn = false;
		menuMapaTravellingOut = true;
	}


	/**
	 * Opened from the inventory, not from options, so the inventory panel is the one that slides
	 * out.
	 */
	private void entrarEnMenuComprar() {
		submenu = MENU_COMPRAR;
		panelComprar.setOffsetY((int) -(panelComprar.getHeight() * 3f / 2f));
		panelComprar.setVisible(true);
		menuInventarioTravellingIn = false;
		menuInventarioTravellingOut = true;
		menuComprarTravellingIn = true;
		menuComprarTravellingOut = false;
		if (GameConfiguration.soundOn) {
			soundMenu.play(1);
		}
	}

	private void salirDeMenuComprar() {
		submenu = MENU_INVENTARIO;
		panelInventario.setOffsetY((int) -(panelInventario.getHeight() * 3f / 2f));
		panelInventario.setVisible(true);
		menuInventarioTravellingIn = true;
		menuInventarioTravellingOut = false;
		// The inventory face is reloaded when the panel comes back from the buy menu.
		panelInventario.loadFace();
		menuComprarTravellingIn = false;
		menuComprarTravellingOut = true;
	}

	private void entrarEnMenuPersonajes(){
		submenu = MENU_PERSONAJE;
		// Always reopens on the first character.
		panelPersonajes.personajeSelected = 0;
		panelPersonajes.setOffsetY((int)-(panelPersonajes.getHeight()*3f/2f));
		panelPersonajes.setVisible(true);
		panelPersonajes.loadFace();
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuPersonajesTravellingIn = true;
		menuPersonajesTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuPersonajes(){
		submenu = MENU_OPCIONES;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuPersonajesTravellingIn = false;
		menuPersonajesTravellingOut = true;
	}
	
	private void entrarEnMenuInventario(){
		submenu = MENU_INVENTARIO;
		panelInventario.setOffsetY((int)-(panelInventario.getHeight()*3f/2f));
		panelInventario.setVisible(true);
		// Preselects the acting character only when the menu was opened from status 4; otherwise
		// the last selection is kept.
		if(controller.getPrevStatus()==GameController.STATUS_BATTLE)
			panelInventario.personajeSelected = controller.getCharacterIndex();
		// A half-finished selection or give action from an earlier visit is cleared.
		panelInventario.selectedItem = null;
		panelInventario.giving = false;
		panelInventario.loadFace();
		opcionesTravellingIn = false;
		opcionesTravellingOut = true;
		menuInventarioTravellingIn = true;
		menuInventarioTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}
	
	private void salirDeMenuInventario(){
		submenu = MENU_OPCIONES;
		opciones.setOffsetY((int)-(opciones.getHeight()*3f/2f));
		opciones.setVisible(true);
		opcionesTravellingIn = true;
		opcionesTravellingOut = false;
		menuInventarioTravellingIn = false;
		menuInventarioTravellingOut = true;
	}
	
	
	@Override
	public void showQuestion(String[] text) {
		// Mode 2 marks a question and showText uses mode 1; the panel starts one view width off
		// along X.
		panelTexto.setTexto(text, 2);
		panelTexto.setOffsetX((int)guiCam.frustumWidth);
		panelTexto.setVisible(true);
		Log.d("Play","Mostramos pregunta.");
		textoTravellingIn = true;
		textoTravellingOut = false;
	}

	@Override
	public void showText(String[] text) {
		panelTexto.setTexto(text, 1);
		panelTexto.setOffsetX((int)guiCam.frustumWidth);
		panelTexto.setVisible(true);
		Log.d("Play","Mostramos texto.");
		textoTravellingIn = true;
		textoTravellingOut = false;
	}

	@Override
	public void hideQuestion() {
		// Only starts the slide out; visibility and the text are left as they are.
		textoTravellingOut = true;
	}

	@Override
	public void saveGame() {
		// Hands the controller and the game's file access to the shared save routine.
		es.meltelin.zombiadventum.utils.Utils.saveGame(glGame, controller, glGame.getFileIO());
	}
	
	@Override
	public void exitGame(boolean save) {
		// Saving is optional, so callers can leave without writing the game.
		if(save)
			saveGame();
		MainMenuScreen mms = new MainMenuScreen(glGame);
		mms.showAds = true;
		glGame.setScreen(mms);
		// Cleared so that a stale back press does not carry over.
		backPressed = false;
	}
	
	@Override
	public void endGame() {
		glGame.setScreen(new EndGameScreen(glGame));
	}

	@Override
	public void showManageContainer() {
		panelContenedor.setOffsetY((int)-(panelContenedor.getHeight()*3f/2f));
		panelContenedor.setVisible(true);
		panelContenedor.personajeSelected = controller.getCharacterIndex();
		menuContenedorTravellingIn = true;
		menuContenedorTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}

	public void hideManageContainer() {
		// The previous status is restored before the panel slides out, so input returns to the
		// earlier state.
		controller.backToPreviousStatus();
		menuContenedorTravellingIn = false;
		menuContenedorTravellingOut = true;
	}

	@Override
	public void showCrafting() {
		panelCrafting.setOffsetY((int)-(panelCrafting.getHeight()*3f/2f));
		panelCrafting.setVisible(true);
		// Unlike the menu panels, crafting leaves submenu unchanged, and back is routed by
		// controller status 21.
		menuCraftingTravellingIn = true;
		menuCraftingTravellingOut = false;
      if (GameConfiguration.soundOn) {
        soundMenu.play(1);
      }
	}

	public void hideCrafting(){
		controller.backToPreviousStatus();
		menuCraftingTravellingIn = false;
		menuCraftingTravellingOut = true;
	}

	/**
	 * Builds an item from the asset data/resource and drops it where the current character stands.
	 * Any failure is logged and swallowed, so nothing is added.
	 */
	public void compradoItem(String resource, int amount){
		try {
			InputStream fis = GameConfiguration.game.getFileIO().readAsset("data/" + resource);
			Item item = ItemParser.parse(fis);
			item.amount = amount;
			// An amount of 0 is raised to 1, so a bought item never has an empty stack.
			if (item.amount == 0) item.amount = 1;
			// The texture is registered and then looked up, so the item has its image before it is
			// placed.
			item.image = TextureContainer.getTexture(TextureContainer.addTexture(item.textureFilename));
			Log.i("Crafting", "Item creado");
			fis.close();
			GameItem gameItem = new GameItem();
			gameItem.currentTile = controller.getCurrentCharacter().getCurrentTile();
			gameItem.item = item;
			gameItem.level = controller.getCurrentCharacter().getLevel();
			// Rounding snaps the item to the nearest tile: x=3.6 gives 4 and x=3.4 gives 3.
			gameItem.x = Math.round(controller.getCurrentCharacter().x);
			gameItem.y = Math.round(controller.getCurrentCharacter().y);
			// The item goes both into the world list and into the tile's objects, so it is stored
			// in two places.
			controller.world.addItem(gameItem);
			controller.getCurrentCharacter().getCurrentTile().objects.add(gameItem);
		} catch (Exception ex) {
			Log.e("Play", "Error creando item comprado [" + resource + "]", ex);
		}
	}

}
