package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.CenterInCharacterEvent;
import es.meltelin.rpgframework.data.CenterInTileEvent;
import es.meltelin.rpgframework.data.Crosshair;
import es.meltelin.rpgframework.data.Cutscene;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.Path;
import es.meltelin.rpgframework.data.Projectile;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.xml.ItemParser;
import java.io.InputStream;

/**
 * This class drives turns on the battle map: falling through floorless tiles, clearing the
 * projectile and crosshair from every tile, removing the dead with random item drops, and running
 * enemy AI for currentCharacter.
 */
public class GameController {

	private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();
	private GameCharacter currentCharacter = null;
	//Indice del personaje actual
	private int characterIndex = 0;
	private Cutscene currentCutscene;
	
	/** Escena de combate que se está jugando. */
	public BattleMap mapa;
	/** Escena de mundo que se está jugando. */
	public WorldMap world;
	
	public Crosshair crosshair = new Crosshair();
	public Projectile proyectil = new Projectile();
	Vector2 vector_aux = new Vector2();
	GLGame game;
	
	private static int i;
	private static float x;
	private static float y;

	/**
	 * A character falls only when its tile exists and has neither floor nor tile content. Each
	 * call drops it a single level, so a deeper fall needs repeated calls.
	 */
	private void checkFall(GameCharacter gameCharacter) {
		TileMap tile = gameCharacter.getCurrentTile();
		Log.d("MoveCharacter", "Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
		if (tile!=null) {
			Log.d("MoveCharacter", "2Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
			if(tile.floor==null) {
				Log.d("MoveCharacter", "3Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
				if (tile.tileContent==null) {
					Log.d("MoveCharacter", "4Comprobamos seguir cayendo a ["+gameCharacter.getCurrentTileX()+"]["+gameCharacter.getCurrentTileY()+"]["+gameCharacter.getLevel()+"]");
					gameCharacter.setLevel(gameCharacter.getLevel()-1);
					// The character must leave the old tile's object list before its current tile
					// is replaced; otherwise it stays drawn on the level above.
					gameCharacter.getCurrentTile().objects.remove(gameCharacter);
					// The level is lowered before this lookup, so the tile fetched is the one
					// directly below. Level tiles are indexed from the world offsets, so world X,
					// Y and level minus offset X, Y and Z give the local index.
					gameCharacter.setCurrentTile(mapa.getLevelTiles()[gameCharacter.getCurrentTileX()-world.getOffsetX()][gameCharacter.getCurrentTileY()-world.getOffsetY()][gameCharacter.getLevel()-world.getOffsetZ()], gameCharacter.getCurrentTileX(), gameCharacter.getCurrentTileY());
					gameCharacter.getCurrentTile().objects.add(gameCharacter);
					gameCharacter.z = 126f;
				}
			}
		}
	}

	private void removeProjectiles() {
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
			for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
				for (int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
					// List.remove(Object) drops one occurrence per call, so the loop repeats until
					// the projectile is gone from this tile even if it was added more than once.
					if (mapa.getLevelTiles()[x][y][z]!=null) {
						while(mapa.getLevelTiles()[x][y][z].objects.remove(proyectil)) {};
					}
				}
			}
		}
	}
	
	private void removeCrosshair() {
		for(int x=0; x<mapa.getLevelTiles().length; x++) {
			for(int y=0; y<mapa.getLevelTiles()[x].length; y++) {
				for (int z=0; z<mapa.getLevelTiles()[x][y].length; z++) {
					// This repeats until no copy of the crosshair remains in this tile.
					if (mapa.getLevelTiles()[x][y][z]!=null) {
						while (mapa.getLevelTiles()[x][y][z].objects.remove(crosshair)) {};
					}
				}
			}
		}
	}

	public boolean isTravellingCutscene() {
		// The bounds check must come first, because get() on an index equal to events.size() would
		// throw once the cutscene has run out of events.
		return currentCutscene != null && currentCutscene.currentEvent < currentCutscene.events.size() && (currentCutscene.events.get(currentCutscene.currentEvent) instanceof CenterInTileEvent || currentCutscene.events.get(currentCutscene.currentEvent) instanceof CenterInCharacterEvent);
	}

	private void removeDeadCharacters() {
		for(int i=0; i<playableCharacters.size(); i++) {
			// Setting the tile to null marks a dead character as handled. Dead playable characters
			// stay in the list but are skipped on later passes.
			if (playableCharacters.get(i).health<=0 && playableCharacters.get(i).getCurrentTile()!=null) {
				if (playableCharacters.get(i).dropItem!=null && Math.random()<GameConfiguration.PROB_DROP_ITEM) {
					GameItem gameItem = new GameItem();
					gameItem.x = Math.round(getPlayableCharacters().get(i).x);
					gameItem.y = Math.round(getPlayableCharacters().get(i).y);
					gameItem.level = getPlayableCharacters().get(i).getLevel();
					gameItem.currentTile = getPlayableCharacters().get(i).getCurrentTile();
					gameItem.currentTile.objects.add(gameItem);
					gameItem.item = loadItem(playableCharacters.get(i).dropItem, playableCharacters.get(i).dropItemMaxAmount);
					world.addItem(gameItem);
				}
				playableCharacters.get(i).getCurrentTile().objects.remove(playableCharacters.get(i));
				playableCharacters.get(i).setCurrentTile(null, playableCharacters.get(i).getCurrentTileX(), playableCharacters.get(i).getCurrentTileY());
				if (playableCharacters.get(i).enemy) {
					world.removeEnemy(playableCharacters.get(i).id);
					playableCharacters.remove(i);
					// Removing an enemy shifts later entries down one place, so the index steps
					// back to avoid skipping the next character.
					i--;
				}
			}
		}
	}

	private Item loadItem(String resource, int dropItemMaxAmount) {
		Item item;
		try {
			InputStream fis = game.getFileIO().readAsset("data/"+ resource + ".xml");
			item = ItemParser.parse(fis);
			// Math.random() is in [0,1), so the rounded amount ranges from 0 to dropItemMaxAmount.
			// For a max of 3, 0.1 gives 0 and 0.9 gives 2.7, which rounds to 3.
			item.amount = (int) Math.round(Math.random() * dropItemMaxAmount);
			// A zero amount is raised to 1, so a drop always holds at least one unit. A max of 0
			// therefore always yields 1.
			if (item.amount == 0) item.amount = 1;
			fis.close();
		} catch (Exception ex) {
			Log.e("Controller", "Error al cargar item.", ex);
			item = null;
		}
		return item;
	}

	private void executeIA() {
		// With less than one point of movement left, the turn ends and the character stops. An ia
		// value matching none of the strings below leaves movement unchanged.
		if (currentCharacter.movement>=1) {
			if (currentCharacter.target!=null) {
				if (currentCharacter.target.health<=0)
					currentCharacter.target = null;
			}
			//Si es un zombi ejecuta la IA
			if ("stupid_zombi".equals(currentCharacter.ia)) {
				executeZombiIA();
			}
			//Si es un zombi ejecuta la IA
			if ("smart_zombi".equals(currentCharacter.ia)) {
				executeSmartZombiIA();
			}
			if ("soldier".equals(currentCharacter.ia)) {
				executeSoldierIA();
			}
		}else {
			currentCharacter.movement = 0;
			currentCharacter.setMoving(false);
		}
	}

	private void executeZombiIA() {
		searchTargets();

		if (currentCharacter.target != null) {
			//Calculamos si estamos lo suficiente cerca para atacar al enemigo
			if (Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY()) <= currentCharacter.attackDistance) {
				//Si está lo suficientemente cerca para atacar lo atacamos
				currentCharacter.setMoving(false);
				//Nos quedamos con la distancia de x e y al objetivo
				float distancia = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
				//Le sumamos la diferencia de niveles entre el target y su enemigo
				distancia += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
				boolean puedo_atacar = false;
				//Comprobamos si estamos a distancia del ataque
				if (Math.round(distancia)<= currentCharacter.attackDistance) puedo_atacar = true;
				//Comprobamos si es casilla a distancia
				if (currentCharacter.attackDistance==1) {
					puedo_atacar = tilesAdjacent(currentCharacter, currentCharacter.target);
				}
				// Even in range, an attack needs at least attackMovement points left.
				if (currentCharacter.movement<currentCharacter.attackMovement) puedo_atacar = false;
				if (puedo_atacar) {
					//Si está a distancia de ataque ataque	
					attack(currentCharacter, currentCharacter.target);
				}else {
					//Si no acabamos el turno
					currentCharacter.movement = 0;
				}
			}else {
				float velX = currentCharacter.target.getX() - currentCharacter.getX();
				float velY = currentCharacter.target.getY() - currentCharacter.getY();
				int lookAt = GameCharacter.getLookAt(velX,velY);
				vector_aux.x = velX;
				vector_aux.y = velY;
				//Normalizamos la dirección y la escalamos a 8.
				vector_aux = vector_aux.nor().mul(8);
				currentCharacter.move(lookAt, vector_aux.x, vector_aux.y);		
			}
		}else {
			//Si no hemos encontrado objetivo acabamos el turno.
			currentCharacter.movement = 0;
		}
	}
	
	/**
	 * The closest spotted friend with health above 0 replaces the current target only when it is
	 * strictly nearer. The final check drops a target whose health has reached 0.
	 */
	private void searchTargets() {
		//Compobamos si vemos alguna amigo
		mapa.calculeVision(currentCharacter, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ(), 2, characterIndex);
		if (mapa.numFriendsSpotted>0) {
			//Buscamos el más cernano.
			GameCharacter newTarget = mapa.friendsSpotted[0];
			for(int i=1; i<mapa.numFriendsSpotted; i++) {
				if (mapa.friendsSpotted[i].health>0 && Utils.hypot(currentCharacter.getX()-mapa.friendsSpotted[i].getX(), currentCharacter.getY()-mapa.friendsSpotted[i].getY())<Utils.hypot(currentCharacter.getX()-newTarget.getX(), currentCharacter.getY()-newTarget.getY())) {
					newTarget = mapa.friendsSpotted[i];
				}
			}
			
			//Comprobamos si el encontrado es más cercano
			if (currentCharacter.target!=null) {
				if (Utils.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY())>Utils.hypot(currentCharacter.getX()-newTarget.getX(), currentCharacter.getY()-newTarget.getY())) {
					currentCharacter.target = newTarget;
				}
			}else { //Si nuestro target era null lo guardamos
				currentCharacter.target = newTarget;
			}
		}
		//Comprobaciones de seguridad.
		if (currentCharacter.target!=null) {
			if (currentCharacter.target.health<=0) {
				currentCharacter.target = null;
			}
		}
	}

	private void executeSmartZombiIA() {
		searchTargets();

		if (currentCharacter.target != null) {
			//Nos quedamos con la distancia de x e y al objetivo
			float distancia = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
			//Le sumamos la diferencia de niveles entre el target y su enemigo
			distancia += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
			boolean puedo_atacar = false;
			//Comprobamos si estamos a distancia del ataque
			if (Math.round(distancia)<= currentCharacter.attackDistance) puedo_atacar = true;
			//Comprobamos si es casilla a distancia
			if (currentCharacter.attackDistance==1) {
				puedo_atacar = tilesAdjacent(currentCharacter, currentCharacter.target);
			}
			if (currentCharacter.movement<currentCharacter.attackMovement) puedo_atacar = false;
			if (puedo_atacar) {
				Log.i("Controller", "Smart zombi attacking");
				currentCharacter.setMoving(false);
				//Si estamos en el mismo nivel le atacamos
				if (currentCharacter.getLevel()==currentCharacter.target.getLevel())
					attack(currentCharacter, currentCharacter.target);
				else //Si no acabamos el turno.
					currentCharacter.movement = 0;
			}else {
				//Si no estamos inicializados debemos hacer una búsqueda.
				if (!currentCharacter.path.calculated) {
					Log.i("GameController", "Calculando IA smartZombi");
					// The path search radius is twice the remaining movement, capped at 15. For
					// example, 5 gives 10, while 9 gives 18 and is clamped to 15.
					float mov = currentCharacter.movement*2;
					if (mov>15) mov = 15;
					// Both ends of the path are converted to local level-tile indices by
					// subtracting the world offsets.
					mapa.calculePath(currentCharacter.path, currentCharacter.getCurrentTileX()-world.getOffsetX(), currentCharacter.getCurrentTileY()-world.getOffsetY(), currentCharacter.getLevel()-world.getOffsetZ(), 
							currentCharacter.target.getX()-world.getOffsetX(), currentCharacter.target.getY()-world.getOffsetY(), currentCharacter.target.getLevel()-world.getOffsetZ(), mov, false);
				}
				if (currentCharacter.path.calculated) {
					//Si hemos llegado al destino
					Path.Nodo celda = currentCharacter.path.path;
					// path.path is the destination node, and each anterior link leads one node
					// back toward the start. A match with the current tile means the character has
					// arrived.
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && Math.round(celda.z)==currentCharacter.getLevel()-world.getOffsetZ()) {
						Log.i("GameController", "Hemos llegado al destino.");
						//Comprobamos la distancia al enemigo
						float distancia1 = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
						//Le sumamos la diferencia de niveles entre el target y su enemigo
						distancia1 += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
						Log.d("Controller", "Distancia al objetivo: "+distancia1);
						if (Math.round(distancia1)<= currentCharacter.attackDistance) {
							Log.i("Controller", "Smart zombi attacking");
							currentCharacter.setMoving(false);
							//Si estamos en el mismo nivel le atacamos
							if (currentCharacter.getLevel()==currentCharacter.target.getLevel())
								attack(currentCharacter, currentCharacter.target);
							else //Si no acabamos el turno.
								currentCharacter.movement = 0;
						}else {
							// The character has arrived but the target is still out of reach, so
							// the turn ends with the path kept as it is.
							currentCharacter.movement = 0;
							return;
						}
						
					}
					//Si nadie nos ha reseteado el nodo actual, ahora es el último
					if (currentCharacter.path.nodoActual==-1) {
						int nodoActual = 0;
						Path.Nodo aux = currentCharacter.path.path;
						while (aux.anterior!=null) {
							aux = aux.anterior;
							nodoActual++;
						}
						nodoActual -= 1;
						currentCharacter.path.nodoActual = nodoActual;
					}
					//Obtenemos el nodo actual del camino
					for(int i=0; i<currentCharacter.path.nodoActual; i++) {
						celda = celda.anterior;
					}
					//Si hemos llegado al nodo actual pasamos al siguiente
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && celda.z==currentCharacter.getLevel()-world.getOffsetZ()) {
						currentCharacter.path.nodoActual -=1;
						Log.d("Controller", "Cambiamos al paso ["+currentCharacter.path.nodoActual+"] del camino.");
						//Si hemos llegado al destino salimos para continuar con el turno que nos queda
						if (currentCharacter.path.nodoActual<0) {
							return;
						}
						celda = currentCharacter.path.path;
						for(int j=0; j<currentCharacter.path.nodoActual; j++) {
							celda = celda.anterior;
						}
					}
					//Nos movemos 
					float velX = celda.x - (currentCharacter.getX()-world.getOffsetX());
					float velY = celda.y - (currentCharacter.getY()-world.getOffsetY());
					int lookAt = GameCharacter.getLookAt(velX,velY);
					//Si nuestra ruta original tiene una puerta abrimos la puerta
					if (mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent!=null && 
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isDoor() &&
						!mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isOpenDoor()) {
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.openDoor();
					}
					vector_aux.x = velX;
					vector_aux.y = velY;
					//Normalizamos la dirección y la escalamos a 8.
					vector_aux = vector_aux.nor().mul(8);
					currentCharacter.move(lookAt, vector_aux.x, vector_aux.y);	
				}else {
					currentCharacter.movement = 0;
				}
			}
		}else {
			//Si no hemos encontrado objetivo acabamos el turno.
			currentCharacter.movement = 0;
		}
	}

	/**
	 * This follows the same path logic as the smart zombi. It differs only in the line-of-sight
	 * and clear-shot checks before attacking and in attacking whenever those pass, whatever the
	 * level.
	 */
	private void executeSoldierIA() {
		searchTargets();
		
		if (currentCharacter.target != null) {
			//Nos quedamos con la distancia de x e y al objetivo
			float distancia = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
			//Le sumamos la diferencia de niveles entre el target y su enemigo
			distancia += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
			boolean puedo_atacar = false;
			//Comprobamos si estamos a distancia del ataque
			if (Math.round(distancia)<= currentCharacter.attackDistance) puedo_atacar = true;
			//Comprobamos si es casilla a distancia
			if (currentCharacter.attackDistance==1) {
				puedo_atacar = tilesAdjacent(currentCharacter, currentCharacter.target);
			}else if(!currentCharacter.target.getCurrentTile().isVisibleByCharacter(characterIndex)) { //Comprobamos línea de tiro
				Log.d("Soldier", "No tengo linea de tiro.");
				puedo_atacar = false;
			}else if (!shotClear(currentCharacter, currentCharacter.target)) { //Compruebo si hay alguino por medio
				Log.d("Soldier", "Algun compañero en la línea de tiro.");
				puedo_atacar = false;
			}
			if (currentCharacter.movement<currentCharacter.attackMovement) puedo_atacar = false;
			if (puedo_atacar) {
				Log.i("Controller", "Soldier attacking");
				currentCharacter.setMoving(false);
				attack(currentCharacter, currentCharacter.target);
			}else {
				//Si no estamos inicializados debemos hacer una búsqueda.
				if (!currentCharacter.path.calculated) {
					Log.i("GameController", "Calculando IA soldier");
					float mov = currentCharacter.movement*2;
					if (mov>15) mov = 15;
					mapa.calculePath(currentCharacter.path, currentCharacter.getCurrentTileX()-world.getOffsetX(), currentCharacter.getCurrentTileY()-world.getOffsetY(), currentCharacter.getLevel()-world.getOffsetZ(), 
							currentCharacter.target.getX()-world.getOffsetX(), currentCharacter.target.getY()-world.getOffsetY(), currentCharacter.target.getLevel()-world.getOffsetZ(), mov, false);
				}
				if (currentCharacter.path.calculated) {
					//Si hemos llegado al destino
					Path.Nodo celda = currentCharacter.path.path;
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && Math.round(celda.z)==currentCharacter.getLevel()-world.getOffsetZ()) {
						Log.i("GameController", "Hemos llegado al destino.");
						//Comprobamos la distancia al enemigo
						float distancia1 = (float) Math.hypot(currentCharacter.getX()-currentCharacter.target.getX(), currentCharacter.getY()-currentCharacter.target.getY());
						//Le sumamos la diferencia de niveles entre el target y su enemigo
						distancia1 += Math.abs(currentCharacter.getLevel()-currentCharacter.target.getLevel());
						Log.d("Controller", "Distancia al objetivo: "+distancia1);
						if (Math.round(distancia1)<= currentCharacter.attackDistance) {
							Log.i("Controller", "Smart zombi attacking");
							currentCharacter.setMoving(false);
							//Si estamos en el mismo nivel le atacamos
							if (currentCharacter.getLevel()==currentCharacter.target.getLevel())
								attack(currentCharacter, currentCharacter.target);
							else //Si no acabamos el turno.
								currentCharacter.movement = 0;
						}else {
							currentCharacter.movement = 0;
							return;
						}
						
					}
					//Si nadie nos ha reseteado el nodo actual, ahora es el último
					if (currentCharacter.path.nodoActual==-1) {
						int nodoActual = 0;
						Path.Nodo aux = currentCharacter.path.path;
						while (aux.anterior!=null) {
							aux = aux.anterior;
							nodoActual++;
						}
						nodoActual -= 1;
						currentCharacter.path.nodoActual = nodoActual;
					}
					//Obtenemos el nodo actual del camino
					for(int i=0; i<currentCharacter.path.nodoActual; i++) {
						celda = celda.anterior;
					}
					//Si hemos llegado al nodo actual pasamos al siguiente
					if (Math.round(celda.x)==currentCharacter.getCurrentTileX()-world.getOffsetX() && Math.round(celda.y)==currentCharacter.getCurrentTileY()-world.getOffsetY() && celda.z==currentCharacter.getLevel()-world.getOffsetZ()) {
						currentCharacter.path.nodoActual -=1;
						Log.d("Controller", "Cambiamos al paso ["+currentCharacter.path.nodoActual+"] del camino.");
						//Si hemos llegado al destino salimos para continuar con el turno que nos queda
						if (currentCharacter.path.nodoActual<0) {
							return;
						}
						celda = currentCharacter.path.path;
						for(int j=0; j<currentCharacter.path.nodoActual; j++) {
							celda = celda.anterior;
						}
					}
					//Nos movemos 
					float velX = celda.x - (currentCharacter.getX()-world.getOffsetX());
					float velY = celda.y - (currentCharacter.getY()-world.getOffsetY());
					int lookAt = GameCharacter.getLookAt(velX,velY);
					//Si nuestra ruta original tiene una puerta abrimos la puerta
					if (mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent!=null && 
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isDoor() &&
						!mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.isOpenDoor()) {
						mapa.getLevelTiles()[Math.round(celda.x)][Math.round(celda.y)][celda.z].tileContent.openDoor();
					}
					vector_aux.x = velX;
					vector_aux.y = velY;
					//Normalizamos la dirección y la escalamos a 8.
					vector_aux = vector_aux.nor().mul(8);
					currentCharacter.move(lookAt, vector_aux.x, vector_aux.y);	
				}else {
					currentCharacter.movement = 0;
				}
			}
		}else {
			//Si no hemos encontrado objetivo acabamos el turno.
			currentCharacter.movement = 0;
		}
	}

}
