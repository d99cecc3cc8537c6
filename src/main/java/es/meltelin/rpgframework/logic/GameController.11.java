package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.InventoryItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.ItemContainer;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.xml.WorldParser;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Holds the running game state, moves items between characters, floor tiles and containers, and
 * hands map loading, follower paths and enemy vision to a background thread.
 */
public class GameController {

    private static GameCharacter character;
    private static int i;
    private static float x;
    private static float y;

    private BattlePicture battlePanel;

    public DataList<ItemContainer> containers = new DataList<ItemContainer>();

    public WorldMap world;
    public BattleMap mapa;
    public TravelMap travelTo;

    GameCharacter startBattleBy;

    private BackgroundOperations operations = null;


    /**
     * Status 1 and 4 are the only states where floor items can be seen or picked up. The worker
     * scans enemy vision only in status 1 and calls changeStatus(2) when an enemy spots the party.
     */
    private int status = 1;
    private int prevStatus = 1;

    public static String MESSAGE_NOT_ENOUGH_ROOM = "Inventory full";
    public static String MESSAGE_HP = " HP";

    public String lastTravelDestination, lastTravelNameDestination;
    public int lastTravelPX, lastTravelPY, lastTravelX, lastTravelY, lastTravelZ;

    public int target = 0;
    public boolean loadingMap = false;

    GLGame game;

    private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();
    private GameCharacter currentCharacter = null;


    public DataList<Mission> misiones = new DataList<Mission>();
    public DataList<Mission> misionesCompletadas = new DataList<Mission>();
    
    /**
     * Queues a trip only when one is set and the worker has none pending. With store set, the game
     * is saved before travel. loadingMap is cleared by the worker once the new map is placed.
     * operations must be non-null.
     */
    private void cambiaMapa(boolean store) {
    	if(travelTo!=null && operations.travelTo==null) {
    		if(store) battlePanel.saveGame();
    		operations.travelTo = travelTo;
    		loadingMap = true;
    	}
    }

    public boolean isItemAtFloor() {
    	if((status==1) || (status==4))
    		if(!currentCharacter.enemy) {
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem)
    						return true;
    			}
    		}
    	return false;
    }

    public GameItem getItemAtFloor() {
    	if((status==1) || (status==4))
    		if(!currentCharacter.enemy) {
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem)
    						return (GameItem) tile.objects.get(i);
    			}
    		}
    	return null;
    }

    /**
     * Picks up at most one floor item per call. In status 4 it goes to the current character. In
     * status 1 each playable character is tried in order and the first with room gets it. If
     * nothing fits, or the status is neither, the "Inventory full" notification is shown.
     */
    public void catchItemAtFloor() {
    	if(status==4) {
    		if(!currentCharacter.enemy) {
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem) {
    						// intentamos coger objeto
    						GameItem item = (GameItem) tile.objects.get(i);
    						// Stackable items merge into the first stack of the same resource
    						// whose total stays within maxAmount, for example 3 + 4 with maxAmount
    						// 10 gives 7. The floor item's amount is absorbed and the floor object
    						// is removed.
    						if(item.item.maxAmount>1) {
    							for(int j=0; j<currentCharacter.items.size(); j++) {
    								InventoryItem inv = currentCharacter.items.get(j);
    								if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
    									// Si cabe en el primer espacio...
    									inv.item.amount+=item.item.amount;
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    						// Rows are the outer loop, so the item lands in the top-most row with
    						// room, then the left-most spot in it. giveItemFromTo scans columns
    						// first instead.
    						for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++)  {
    							for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++) {
    								boolean valido = true;
    								// Every cell of the sizeX by sizeY footprint must be free.
    								// Once one cell fails, valido stays false. Cells past the grid
    								// edge fail in isCellAvailable, so an item never overhangs the
    								// inventory.
    								for(int ii=x; ii<item.item.sizeX+x; ii++)
    									for(int jj=y; jj<item.item.sizeY+y; jj++)
    										if((!valido) || (!isCellAvailable(currentCharacter, ii, jj)))
    											valido = false;
    										else
    											valido = true;
    								if(valido) {
    									InventoryItem inv = new InventoryItem();
    									// The new inventory entry holds the same Item object as
    									// the floor item.
    									inv.item = item.item;
    									inv.posX = x;
    									inv.posY = y;
    									currentCharacter.items.add(inv);
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    					}
    			}
    		}
    	} else if(status==1) {
	    	for(int ci=0; ci<playableCharacters.size(); ci++) {
    			GameCharacter chr = playableCharacters.get(ci);
    			// The tile is always the current character's tile; only the receiving character
    			// changes between passes.
    			TileMap tile = currentCharacter.getCurrentTile();
    			if(tile!=null) {
    				for(int i=0; i<tile.objects.size(); i++)
    					if(tile.objects.get(i) instanceof GameItem) {
    						// intentamos coger objeto
    						GameItem item = (GameItem) tile.objects.get(i);
    						if(item.item.maxAmount>1) {
    							for(int j=0; j<chr.items.size(); j++) {
    								InventoryItem inv = chr.items.get(j);
    								if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
    									// Si cabe en el primer espacio...
    									inv.item.amount+=item.item.amount;
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    						for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++)  {
    							for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++) {
    								boolean valido = true;
    								for(int ii=x; ii<item.item.sizeX+x; ii++)
    									for(int jj=y; jj<item.item.sizeY+y; jj++)
    										if((!valido) || (!isCellAvailable(chr, ii, jj)))
    											valido = false;
    										else
    											valido = true;
    								if(valido) {
    									InventoryItem inv = new InventoryItem();
    									inv.item = item.item;
    									inv.posX = x;
    									inv.posY = y;
    									chr.items.add(inv);
    									tile.objects.remove(item);
    									world.removeItem(item);
    									return;
    								}
    							}
    						}
    					}
    			}
	    	}
    	}
    	addNotification(MESSAGE_NOT_ENOUGH_ROOM, 1.2f);
    }

    /**
     * Only the upper grid bounds are checked; callers start at 0. An item covers posX to
     * posX+sizeX-1 inclusive, so one at posX 2 with sizeX 2 occupies columns 2 and 3.
     */
    private boolean isCellAvailable(GameCharacter chr, int x, int y) {
    	if((x>=GameConfiguration.INVENTORY_WIDTH) || (y>=GameConfiguration.INVENTORY_HEIGHT))
    		return false;
    	else {
			for(int i=0; i<chr.items.size(); i++) {
				InventoryItem item = chr.items.get(i);
				if((item.posX<=x) && ((item.posX+item.item.sizeX-1)>=x))
					if((item.posY<=y) && ((item.posY+item.item.sizeY-1)>=y)) {
						return false;
					}
			}
			return true;
    	}
    }

    private boolean isCellAvailable(ItemContainer container, int x, int y) {
    	if((x>=GameConfiguration.INVENTORY_WIDTH) || (y>=GameConfiguration.INVENTORY_HEIGHT))
    		return false;
    	else {
			for(int i=0; i<container.items.size(); i++) {
				InventoryItem item = container.items.get(i);
				if((item.posX<=x) && ((item.posX+item.item.sizeX-1)>=x))
					if((item.posY<=y) && ((item.posY+item.item.sizeY-1)>=y)) {
						return false;
					}
			}
			return true;
    	}
    }

    /**
     * from may be null for an item not yet owned by anyone. Returns false and changes nothing when
     * there is no room. A weapon always ends up deselected. from is reloaded only when the weapon
     * was selected and prevStatus is 4.
     */
    public boolean giveItemFromTo(GameCharacter from, GameCharacter to, InventoryItem item) {
		if(item.item.maxAmount>1) {
			for(int j=0; j<to.items.size(); j++) {
				InventoryItem inv = to.items.get(j);
				// When stacking, the passed InventoryItem is removed from from and dropped; it is
				// never added to to.
				if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
					// Si cabe en el primer espacio...
					inv.item.amount+=item.item.amount;
					if(from!=null)
						from.items.remove(item);
					if((from!=null) && (prevStatus==4) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							reloadCharacter(from);
						}
					}
					if(item.item instanceof Weapon)
						((Weapon)item.item).selected = false;
					return true;
				}
			}
		}
		// Columns are the outer loop, so the left-most column with room wins. posX and posY are
		// overwritten with the new slot.
		for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++)  {
			for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++) {
				boolean valido = true;
				for(int ii=x; ii<item.item.sizeX+x; ii++)
					for(int jj=y; jj<item.item.sizeY+y; jj++)
						if((!valido) || (!isCellAvailable(to, ii, jj)))
							valido = false;
						else
							valido = true;
				if(valido) {
					if(from!=null)
						from.items.remove(item);
					to.items.add(item);
					item.posX = x;
					item.posY = y;
					if((from!=null) && (prevStatus==4) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							reloadCharacter(from);
						}
					}
					if(item.item instanceof Weapon)
						((Weapon)item.item).selected = false;
					return true;
				}
			}
		}
		Log.d("GiveItem", "No se puede entregar objeto.");
		return false;
    }

    /**
     * Same placement as the character version, but in the grid path a selected weapon is
     * deselected and from reloaded whatever prevStatus is.
     */
    public boolean giveItemFromTo(GameCharacter from, ItemContainer to, InventoryItem item) {
		if(item.item.maxAmount>1) {
			for(int j=0; j<to.items.size(); j++) {
				InventoryItem inv = to.items.get(j);
				if((inv.item.resource.equals(item.item.resource)) && ((inv.item.amount+item.item.amount)<=inv.item.maxAmount)) {
					// Si cabe en el primer espacio...
					inv.item.amount+=item.item.amount;
					if(from!=null)
						from.items.remove(item);
					if((from!=null) && (prevStatus==4) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							reloadCharacter(from);
						}
					}
					if(item.item instanceof Weapon)
						((Weapon)item.item).selected = false;
					return true;
				}
			}
		}
		for(int x=0; x<GameConfiguration.INVENTORY_WIDTH; x++)  {
			for(int y=0; y<GameConfiguration.INVENTORY_HEIGHT; y++) {
				boolean valido = true;
				for(int ii=x; ii<item.item.sizeX+x; ii++)
					for(int jj=y; jj<item.item.sizeY+y; jj++)
						if((!valido) || (!isCellAvailable(to, ii, jj)))
							valido = false;
						else
							valido = true;
				if(valido) {
					if(from!=null)
						from.items.remove(item);
					to.items.add(item);
					item.posX = x;
					item.posY = y;
					if((from!=null) && (item.item instanceof Weapon)) {
						if(((Weapon)item.item).selected) {
							((Weapon)item.item).selected = false;
							reloadCharacter(from);
						}
					}
					return true;
				}
			}
		}
		Log.d("GiveItem", "No se puede entregar objeto.");
		return false;
    }

    /**
     * item.use is split on ';' and the first token is the action. "recoverHealth;N" adds N, capped
     * at getMaxHealth. Unknown actions do nothing. An empty string or a missing N throws
     * NoSuchElementException, and a non-numeric N throws NumberFormatException. The item itself is
     * not consumed here.
     */
    public void useItem(GameCharacter chr, Item item) {
    	if(item.use!=null) {
    		StringTokenizer st = new StringTokenizer(item.use, ";");
    		String action = st.nextToken();
    		if("recoverHealth".equals(action)) {
    			String valor = st.nextToken();
    			chr.health+=Integer.parseInt(valor);
    			if(chr.health>chr.getMaxHealth())
    				chr.health=chr.getMaxHealth();
    			addNotification("+"+Integer.parseInt(valor)+" "+MESSAGE_HP, 1.2f);
    		}
    	}
    }

    /**
     * Only one unit is removed across the party: from the first non-enemy member whose
     * removeOneItem reports success.
     */
    public void removeOneItemFromParty(String resource) {
    	for(int i=0; i<playableCharacters.size(); i++) {
    		GameCharacter chr = playableCharacters.get(i);
    		if(!chr.enemy)
    			if(chr.removeOneItem(resource))
    				break;
    	}
    }

    /**
     * Characters, NPCs and enemies are reloaded first, then floor items, then containers and map
     * tiles. endLoading is called after each batch. A failing item texture is logged and skipped
     * so the rest still load.
     */
    public void reloadTextures() {
    	for(int i=0; i<playableCharacters.size(); i++) {
    		reloadCharacter(playableCharacters.get(i));
    		for(int j=0; j<playableCharacters.get(i).items.size(); j++) {
    			try {
					int id = TextureContainer.addTexture(playableCharacters.get(i).items.get(j).item.textureFilename);
					playableCharacters.get(i).items.get(j).item.image = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading inventario", e);
				}
    		}
    	}
		for(int i=0; i<world.npcs.size(); i++) {
			if(world.npcs.get(i).character!=null) {
				reloadCharacter(world.npcs.get(i).character);
    		}
		}
		for(int i=0; i<world.enemys.size(); i++) {
			if(world.enemys.get(i).character!=null) {
				reloadCharacter(world.enemys.get(i).character);
			}
		}
		TextureContainer.endLoading();
		for(int i=0; i<world.items.size(); i++) {
			if(world.items.get(i).gameItem!=null) {
    			try {
					int id = TextureContainer.addTexture(world.items.get(i).gameItem.item.textureFilename);
					world.items.get(i).gameItem.item.image = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading item", e);
				}
    		}
		}
		TextureContainer.endLoading();
		for(int i=0; i<containers.size(); i++) {
			for(int j=0; j<containers.get(i).items.size(); j++) {
    			try {
					int id = TextureContainer.addTexture(containers.get(i).items.get(j).item.textureFilename);
					containers.get(i).items.get(j).item.image = TextureContainer.getTexture(id);
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading item", e);
				}
			}
		}
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
    		for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
    			for(int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
    				if(mapa.getLevelTiles()[x][y][z]!=null) {
    					mapa.getLevelTiles()[x][y][z].reload();
    				}
    			}
    		}
    	}
		TextureContainer.endLoading();
    }

    /**
     * Uses the same batches and endLoading calls as reloadTextures.
     */
    public void unloadTextures() {
    	for(int i=0; i<playableCharacters.size(); i++) {
    		playableCharacters.get(i).recycle();
    		for(int j=0; j<playableCharacters.get(i).items.size(); j++) {
    			try {
					playableCharacters.get(i).items.get(j).recycle();
				} catch (Exception e) {
					Log.e("Reloading", "Error unloading inventario", e);
				}
    		}
    	}
		for(int i=0; i<world.npcs.size(); i++) {
			if(world.npcs.get(i).character!=null) {
				world.npcs.get(i).character.recycle();
    		}
		}
		for(int i=0; i<world.enemys.size(); i++) {
			if(world.enemys.get(i).character!=null) {
				world.enemys.get(i).character.recycle();
			}
		}
		TextureContainer.endLoading();
		for(int i=0; i<world.items.size(); i++) {
			if(world.items.get(i).gameItem!=null) {
    			try {
    				world.items.get(i).gameItem.recycle();
				} catch (Exception e) {
					Log.e("Reloading", "Error reloading item", e);
				}
    		}
		}
		TextureContainer.endLoading();
		for(int i=0; i<containers.size(); i++) {
			for(int j=0; j<containers.get(i).items.size(); j++) {
    			try {
					containers.get(i).items.get(j).recycle();
				} catch (Exception e) {
					Log.e("Reloading", "Error unloading item", e);
				}
			}
		}
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
    		for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
    			for(int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
    				if(mapa.getLevelTiles()[x][y][z]!=null) {
    					mapa.getLevelTiles()[x][y][z].unloadTextures();
    				}
    			}
    		}
    	}
		TextureContainer.endLoading();
    }

    /**
    * Clase interna para ejecutar cargas de mapas en segundo plano.
    * Mientras no se cargan mapas ni se calculan caminos, se calcula la visibilidad de los enemigos.
    */
    public class BackgroundOperations extends Thread {

    	/**
    	 * Set by cambiaMapa and read and cleared by run.
    	 */
    	public TravelMap travelTo = null;
    	public boolean termina=false;

    	private GameCharacter calculePathFollower;

    	private int enemyIndex = -1;
    	int ticks = 0;

    	/**
    	 * A new follower is accepted only when none is pending; later requests are ignored until
    	 * run clears it.
    	 */
    	public void setCalculePathFollower(GameCharacter calculePathFollower) {
			if(this.calculePathFollower==null)
				this.calculePathFollower = calculePathFollower;
		}

		@Override
    	public void run() {
    		// Each pass does one job in priority order: map travel, then a follower path, then the
    		// enemy vision scan.
    		while(!termina) {
        	    try {
        	    	if(travelTo!=null) {
        	    		// Descarga mapa original
        	    		for(int i=0; i<playableCharacters.size(); i++) {
        	    			GameCharacter s = playableCharacters.get(i);
        	    			if(s.getCurrentTile()!=null)
        	    				s.getCurrentTile().objects.remove(s);
        	    		}
        	    		mapa.clearAll();
        	    		// Between here and the parse below, mapa and world are null while
        	    		// loadingMap is still true.
        	    		mapa = null;
        	    		world.clearAll();
        	    		world = null;
        	    		TextureContainer.check();

        	    		// Cargamos mapa destino
        	    		InputStream fis = game.getFileIO().readAsset("data/"+travelTo.destination);
        				world = WorldParser.parseWorldScenarios(fis, travelTo.destination, misiones, misionesCompletadas, playableCharacters);
        				world.setContext(TextureContainer.context);
        				Log.i("GameController", "Cargando mapa destino en ["+travelTo.destx+","+travelTo.desty+","+travelTo.destz+"]");
        				fis.close();
        				world.setCurrentX(travelTo.destx);
        				world.setCurrentY(travelTo.desty);
        				world.setCurrentZ(travelTo.destz);
        				lastTravelX = travelTo.destx;
        				lastTravelY = travelTo.desty;
        				lastTravelZ = travelTo.destz;
        				lastTravelPX = travelTo.destpx;
        				lastTravelPY = travelTo.destpy;
        				lastTravelDestination = travelTo.destination;
        				lastTravelNameDestination = travelTo.nameDestination;
        				mapa = world.getBattleMap();

        				// A map is split into three blocks per axis and dest x/y pick the block.
        				// For example, 96 columns gives ancho 32, and destx 1 with destpx 5 gives
        				// tile x 37.
        				int ancho = mapa.getLevelTiles().length/3;

    					for(int i=0; i<playableCharacters.size(); i++) {
    						GameCharacter s = playableCharacters.get(i);
	    					s.x = travelTo.destpx + (travelTo.destx*ancho);
	    					s.y = travelTo.desty * ancho + travelTo.destpy;

	    					s.setLevel(travelTo.destz);
	        				s.setCurrentTileX(travelTo.destpx + (travelTo.destx*ancho));
	        				s.setCurrentTileY(travelTo.destpy + (travelTo.desty*ancho));
	        				// Array indices are world coordinates minus the world offsets.
	        				mapa.getLevelTiles()[(int) s.getX()-world.getOffsetX()][(int) s.getY()-world.getOffsetY()][s.getLevel()-world.getOffsetZ()].objects.add(s);
	        				s.setCurrentTile(mapa.getLevelTiles()[(int) s.getX()-world.getOffsetX()][(int) s.getY()-world.getOffsetY()][s.getLevel()], (int) s.getX(), (int) s.getY());
    					}
        				mapa.setLevelSelected(travelTo.destz);
        				// travelTo is cleared last, so cambiaMapa cannot queue another trip until
        				// the party is placed and the status reset.
        				loadingMap = false;
        				status = 1;
        				travelTo = null;
        	    	} else if(calculePathFollower!=null) {
        	    		Log.i("Controller.Operations", "Calculando camino para seguidor atascado.");
        	    		boolean calculated_previously = calculePathFollower.getFollower().path.calculated;
        	    		mapa.calculePath(calculePathFollower.getFollower().path,
        	    				calculePathFollower.getFollower().getCurrentTileX()-world.getOffsetX(),
        	    				calculePathFollower.getFollower().getCurrentTileY()-world.getOffsetY(),
        	    				calculePathFollower.getFollower().getLevel()-world.getOffsetZ(),
        	    				calculePathFollower.getX()-world.getOffsetX(),
        	    				calculePathFollower.getY()-world.getOffsetY(),
        	    				calculePathFollower.getLevel()-world.getOffsetZ(), 12.0f, true);
        	    		if(calculated_previously)
        	    			calculePathFollower.getFollower().path.nodoActual--;
        	    		calculePathFollower = null;
        	    	} else {
    					// ticks counts 150 ms sleeps. One enemy is scanned after three of them,
    					// roughly every 450 ms, and only in status 1.
    					if(ticks>2) {
    						if(getStatus()==1) {
	    						ticks=0;
	    						enemyIndex++;
	    						if(enemyIndex>world.enemys.size())
	    							enemyIndex=0;
	    						if((world.enemys.get(enemyIndex)!=null) && (world.enemys.get(enemyIndex).character!=null)) {
		    						mapa.calculeVision(world.enemys.get(enemyIndex).character, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ(), 2, 4);
		    						// On a sighting the enemy becomes the first spotted and
		    						// targets the current character. Status changes to 2 and the
		    						// enemy is stored as startBattleBy.
		    						if(mapa.numFriendsSpotted>0) {
		    							mapa.enemiesSpotted[0] = world.enemys.get(enemyIndex).character;
		    							world.enemys.get(enemyIndex).character.target = getCurrentCharacter();
		    							changeStatus(2);
		    							startBattleBy = world.enemys.get(enemyIndex).character;
		    						}
	    						}
    						}
    					} else {
    						sleep(150L);
    						ticks++;
    					}
        	    	}
        	    } catch (Exception ex) {
        	    	Log.e("CargadorMapa", "Error al cargar mapa.", ex);
        	    	try {
	        			sleep(250);
        	    	} catch (InterruptedException ie) {
        	    		// No hacer nada...
        	    	}
        	    }
    		}
    	}
    }
}
