/*
 * Runs the per-frame logic of the play screen on top of a GameController. Each update first
 * handles any pending back-button question and a one-shot check of purchases, which grants items
 * for each consumable found. It does nothing more until loading has ended and no map is loading.
 * After that it slides panels in or out, sets which HUD controls show for the controller status,
 * and steps the notification banner. It then routes touches either to the component that owns the
 * pointer or to camera panning and crosshair moves. Last, it runs the queued GameEvents, ticks the
 * controller and glides the camera toward the travelling target.
 */
package es.meltelin.zombiadventum.screens;
import android.graphics.Point;

import com.android.util.BillingUtils;
import es.meltelin.opengl.framework.Input;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.logic.GameEvent;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.ButtonGL;
import es.meltelin.rpgframework.view.Component;
import es.meltelin.rpgframework.view.DialogGL;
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
import java.util.List;

public class PlayScreen extends GLScreen implements BattlePicture{
	
	/**
	 * Notification text passed to controller.addNotification, with 1.3f, after each granted
	 * purchase; it is public static and not final, so other code can replace it.
	 */
	public static String MENSAJE_ITEM_COMPRADO = "Nuevo item";
	
	/**
	 * Travel target tile, relative to the world offsets: update adds controller.world's X, Y and Z
	 * offsets before asking for the camera position, and casts the level to int for
	 * setLevelSelected.
	 */
	public float travellingX;
	public float travellingY;
	public float travellingLevel;
	
	
	/**
	 * Camera used both to map raw touch coordinates into screen space and as the view whose
	 * position is panned by drags and by travelling.
	 */
	Camera2D guiCam;
	/**
	 * Source of the status that drives HUD visibility, touch handling and travel; update only
	 * reads it inside a null check.
	 */
	GameController controller;
	
	/**
	 * HUD buttons whose visibility is rewritten every frame by the status blocks in update.
	 */
	ButtonGL endTurn, next, pad;
	/**
	 * Componentes pintables y responder al input.
	 */
	private ArrayList<Component> componentes = new ArrayList<Component>();
	/**
	 * Eventos que el controller provoca esperando a que la interfaz los lea.
	 */
	private DataList<GameEvent> eventos = new DataList<GameEvent>();
	/**
	 * Bandera para detectar el fin de la carga.
	 */
	private boolean endLoading = false;
	/**
	 * Textos a mostrar en los mensajes de salida.
	 */
	String[] questionSalir = new String[1];
	/**
	 * Acciones Yes
	 */
	Action[] yesAnswerSalir;
	/**
	 * Si hay personajes disponibles para pintar la exclamacion.
	 */
	private boolean pintarExclamation = false;
	

	/**
	 * Options button, shown in statuses 1, 4, 5, 20 and 21 and hidden in the other listed
	 * statuses.
	 */
	ButtonGL optionsButton;
	
	/**
	 * Shown in statuses 1, 4 and 8.
	 */
	private ButtonGL action = null;
	
	/**
	 * Shown in statuses 4 and 8, and in status 1 only while controller.mapa.numEnemiesSpotted is
	 * above zero.
	 */
	private ButtonGL attack = null;
	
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
	
	/**
	 * Si el compass está visible o no
	 */
	private boolean compassVisible = true;
	/**
	 * Panel de dialogo
	 */
	DialogGL dialog = null;
    
    /**
     * While true, update returns without doing anything; it is tested again before queued events
     * run and the controller ticks.
     */
    private boolean disposing = false;
	
	/**
	 * Read only by status 1, which refreshes the compass angle when lastFrame % 3 equals 1; update
	 * never changes it.
	 */
	int lastFrame = 0;
	
	/**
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
	 * Contiene el índice del componente que ha capturado un evento down, para 
	 * reenviarle los mensajes move y up hasta su finalización. Si es -1, no hay
	 * ninguno capturado.
	 */
	private int[] componenteCapturado = new int[10];
	
	/**
	 * Texture box para notificaciones
	 */
	TextureData message_box_texture;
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
	private float timeNotification = 0.0f;
	/**
	 * Si la notificación se está mostrando bajando o subiendo.
	 */
	private boolean enteringNotification = false;
	
	/**
	 * Scratch vector for the camera step toward camPosAux during travel, reassigned every
	 * travelling frame.
	 */
	public Vector2 vector_aux = new Vector2();
	
	/**
	 * Cleared by update once the camera position equals camPosAux on both axes.
	 */
	public boolean travelling = false;
	/**
	 * Read as the travel target right after getCameraPositionFromTile is called in update.
	 */
	private Vector2 camPosAux = new Vector2();
	
	
	/**
	 * One-shot request: the next update shows the exit question and clears it, so each press asks
	 * once.
	 */
	boolean backPressed = false;
	/**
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
						if (controller.getStatus() == 1){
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
						if (controller.getStatus() == 18){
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
						if (controller.getStatus() == 6){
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
						if (controller.getStatus() == 2){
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
						
						if (controller.getStatus() == 11){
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
						if (controller.getStatus() == 4){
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
		
						if (controller.getStatus() == 10){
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
						
						if (controller.getStatus() == 16){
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
						if (controller.getStatus() == 3){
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
						
						if (controller.getStatus() == 14){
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
							
						if (controller.getStatus() == 13){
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
						if (controller.getStatus() == 5){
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
						if (controller.getStatus() == 20){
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
						if (controller.getStatus() == 21){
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
						if (controller.getStatus() == 19){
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
						if (controller.getStatus() == 7){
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
						if (controller.getStatus() == 9){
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
						if (controller.getStatus() == 8){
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
						if (controller.getStatus() == 17){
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
								if (!capturado && (controller.getStatus() == 4 || controller.getStatus() == 8)){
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
												if (controller.getStatus() == 8){
													Point p = getTileFromPixel(guiCam.position.x,  -guiCam.position.y);
													p.x+=(controller.mapa.getLevelSelected()*3)+1-controller.world.getOffsetZ()+1;
													p.y+=(controller.mapa.getLevelSelected()*3)+2-controller.world.getOffsetZ()+1;

													// A tile outside the level array undoes this pan, so
													// the camera cannot leave the map while aiming and
													// the crosshair stays where it was.
													if (p.x < 0 || p.x >= controller.mapa.getLevelTiles().length || p.y < 0 || p.y >= controller.mapa.getLevelTiles()[0].length){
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
						
								
						// The camera follows the travel target in statuses 2, 7 and 9, and in
						// status 18 only during a travelling cutscene.
						if (controller.getStatus() == 2 || controller.getStatus() == 7 || controller.getStatus() == 9 || (controller.getStatus() == 18 && controller.isTravellingCutscene())){
							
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

}
