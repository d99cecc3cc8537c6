package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.CenterInCharacterEvent;
import es.meltelin.rpgframework.data.CenterInTileEvent;
import es.meltelin.rpgframework.data.ChangeCharacterEvent;
import es.meltelin.rpgframework.data.CloseDoorEvent;
import es.meltelin.rpgframework.data.ConversationEvent;
import es.meltelin.rpgframework.data.CreateCharacterEvent;
import es.meltelin.rpgframework.data.CreateDoorEvent;
import es.meltelin.rpgframework.data.CreateEnemyEvent;
import es.meltelin.rpgframework.data.CreateItemEvent;
import es.meltelin.rpgframework.data.CreateMissionEvent;
import es.meltelin.rpgframework.data.Cutscene;
import es.meltelin.rpgframework.data.CutsceneEvent;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.EndGameEvent;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.GameItem;
import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.LanguageProperties;
import es.meltelin.rpgframework.data.LookCharacterEvent;
import es.meltelin.rpgframework.data.MoveCharacterEvent;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.OpenDoorEvent;
import es.meltelin.rpgframework.data.Path;
import es.meltelin.rpgframework.data.QuestionEvent;
import es.meltelin.rpgframework.data.RemoveCharacterEvent;
import es.meltelin.rpgframework.data.TeleportCharacterEvent;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.TravelEvent;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.xml.CharacterParser;
import es.meltelin.rpgframework.xml.ItemParser;
import java.io.InputStream;

public class GameController {
	
	/**
	 * Scale factor in the enemy stuck test of status 11.
	 */
	private static float delta = 0.2f;
	GLGame game;
	private int status = 1;
	
	private BackgroundOperations operations = null;
	
	private static int auxX;
	private static int auxY;
	private BattlePicture battlePanel;
	private DataList<GameCharacter> playableCharacters = new DataList<GameCharacter>();
	private GameCharacter currentCharacter = null;
	
	public BattleMap mapa;
	public WorldMap world;
	
	public int target = 0;
	public int explosionX = -1; 
	public int explosionY = -1;
	public int explosionZ = -1;
	/**
	 * Static and shared across instances. tick assigns it just before each moveCharacter call,
	 * which takes no character argument, so that assignment must come first.
	 */
	private static GameCharacter character;
	public Weapon weaponAttack;
	GameCharacter attacker;
	public TravelMap travelTo;
	private boolean travelCancelled = false;
	public float timing = 0;
	/*
	 * Contador de tiempo
	 */
	public float timeFreeWorld = 0;
	private boolean recoverHealth = false;
	private Cutscene currentCutscene;	
	Vector2 vector_aux = new Vector2();
	
	private Action[] yesAnswer;
	private Action[] noAnswer;
	GameCharacter startBattleBy;
	/**
	 * Static loop index, shared by every instance and by the loops over playableCharacters in
	 * tick.
	 */
	private static int i;
	public boolean loadingMap = false;
	public boolean initBattle = false;
	private int initBattleCount = 0;
	public GameCharacter lookingAtNpc = null;
	
	private Action[] actionTravel;
	private Action[] cancelTravel;
	private String[] questionTravel;
	
	private static float x,y;
	
	/**
	 * Advances the game one frame. The value of status decides which block runs. Blocks that
	 * change status let later blocks of the same tick see the new value.
	 */
	public void tick(float seconds) {
		
		// While a map loads, nothing ticks, not even the time counters.
		if (loadingMap)
			return;
		
		//Actualizamos contadores de tiempo
		if (status==1) {
			
			timeFreeWorld += seconds;
			
			if (!recoverHealth) {
				// The recoverHealth latch keeps healing to one point per matching second. Without
				// it, every frame inside that second would heal. With a period of 10, every frame
				// from 10.0s to 10.99s gives 0; only the first one heals, and the latch clears at
				// 11.0s. The first second (0 % n == 0) also heals once.
				if (((int)timeFreeWorld) % GameConfiguration.TIME_RECOVER_HEALTH==0) {
					recoverHealth = true;
					Log.d("Controller","Recovering health");
					for (int i=0;i<playableCharacters.size();i++) {
						playableCharacters.get(i).health += 1;
						if (playableCharacters.get(i).health>playableCharacters.get(i).getMaxHealth()) {
							playableCharacters.get(i).health = playableCharacters.get(i).getMaxHealth();
						}
					}
				}
			} else {
				if (((int)timeFreeWorld) % GameConfiguration.TIME_RECOVER_HEALTH!=0) {
					recoverHealth = false;
				}				
			}
		}
		
		GameConfiguration.timeCurrentFrame = seconds;
		
		// The clamp applies after timeFreeWorld and timeCurrentFrame took the raw value. Only
		// timing and movement see at most 0.03s, so one long frame cannot carry a character far in
		// one step.
		if (seconds>0.03f)
			seconds = 0.03f;	
		
		timing+=seconds;		
		
		// Height falls by a fixed 4 per tick, not scaled by seconds. On reaching 0 it is clamped
		// and checkFall runs once.
		for (i=0;i<this.playableCharacters.size();i++) {
			if (playableCharacters.get(i).z > 0 ) {
				playableCharacters.get(i).z -= 4.0f;
				if (playableCharacters.get(i).z<=0) {
					playableCharacters.get(i).z = 0;
					checkFall(playableCharacters.get(i));
				}
			}
		}
		
		// Any exception ends the rest of this tick. It is logged and the next tick runs normally.
		try {
			if (status==1) {
				if (playableCharacters!=null) {
					for (i=0;i<playableCharacters.size();i++) {
						character = playableCharacters.get(i);
						
						//Movimiento del personaje
						if (!(character.z>0) && character.isMoving()) {
							synchronized (world) {
								moveCharacter(seconds);
							}
						}
						
						// Only the current character updates vision, camera and travel prompts.
						if (getCurrentCharacter().equals(character)) {
							mapa.calculeVision(character, world.getOffsetX(), world.getOffsetY(), world.getOffsetZ());
							lookingAtNpc = lookingAt(character);
							battlePanel.centerInCharacter(character);
							
							//Comprobamos si estamos en un punto de viaje
							TravelMap travelTo = world.checkTravel((int)character.x, (int)character.y, character.level);
							// A new travel point asks and clears the cancel flag. The same point
							// asks again only while travelCancelled is false. Leaving every travel
							// point clears both, so coming back asks again.
							if (travelTo!=null) {
								if (travelTo.equals(this.travelTo)) {
									if (!travelCancelled) {
										setIdioma();
										questionTravel[1] = LanguageProperties.getValue(travelTo.nameDestination);
										showQuestion("yes_no", questionTravel, actionTravel, cancelTravel, status);
										this.travelTo = travelTo;
									}
								} else {
									questionTravel[1] = LanguageProperties.getValue(travelTo.nameDestination);
									setIdioma();
									showQuestion("yes_no", questionTravel, actionTravel, cancelTravel, status);
									this.travelTo = travelTo;
									travelCancelled = false;
								}
							} else {
								this.travelTo = null;
								travelCancelled = false;
							}
						}
						
						//El seguidor va detrás del personaje
						if (character.getFollower()!=null) {
							// The follower stands still within 1.5 tiles. Under 4 tiles on the
							// same level it steers straight at the leader. Over 25 tiles it is
							// moved onto the leader's tile. Any other case, including a short
							// distance on another level, uses path finding.
							double distancia = Utils.hypot(character.getX()-character.getFollower().getX(), character.getY()-character.getFollower().getY());
							if (distancia>1.5) {
								if (distancia<4 && character.getLevel()==character.getFollower().getLevel()) {
									float velX = character.getX()-character.getFollower().getX();
									float velY = character.getY()-character.getFollower().getY();
									character.getFollower().path.calculated = false;
									int lookAt = GameCharacter.getLookAt(velX, velY);
									character.getFollower().move(lookAt, 10*velX, 10*velY);
								} else if (distancia>25) {
									//Demasiado lejos: lo llevamos junto al personaje
									character.getFollower().getCurrentTile().objects.remove(character.getFollower());
									character.getFollower().setCurrentTile(character.getCurrentTile(), character.getCurrentTileX(), character.getCurrentTileY());
									character.getFollower().getCurrentTile().objects.add(character.getFollower());
									character.getFollower().x = character.x;
									character.getFollower().y = character.y;
									character.getFollower().level = character.getLevel();
								} else {
									// The path is rebuilt in the background when missing. A random
									// refresh, about 0.2% per tick, also keeps it from going
									// stale.
									if (!character.getFollower().path.calculated || Math.random()>0.998) {
										operations.setCalculePathFollower(character);
									}
									if (character.getFollower().path.calculated) {
										Path.Nodo n = character.getFollower().path.getNodoActual();
										if (n!=null) {
											if (Utils.round(n.x)==character.getFollower().getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==character.getFollower().getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==character.getFollower().getLevel()-world.getOffsetZ()) {
												// The follower already stands on this node, so it
												// steps to the previous one. Up to two nodes are
												// skipped.
												character.getFollower().path.nodoActual--;
												n = n.anterior;
												if (character.getFollower().path.nodoActual<1) {
													n = null;
												} else if (Utils.round(n.x)==character.getFollower().getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==character.getFollower().getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==character.getFollower().getLevel()-world.getOffsetZ()) {
													character.getFollower().path.nodoActual--;
													n = n.anterior;
													if (character.getFollower().path.nodoActual<1) {
														n = null;
													}
												}
											}
											if (n!=null) {
												float velX = n.x - (character.getFollower().getX()-world.getOffsetX());
												float velY = n.y - (character.getFollower().getY()-world.getOffsetY());
												int lookAt = GameCharacter.getLookAt(velX, velY);
												vector_aux.x = velX;
												vector_aux.y = velY;
												// Fixed speed of 25 toward the node.
												vector_aux.nor().mul(25);
												velX = vector_aux.x;
												velY = vector_aux.y;
												character.getFollower().move(lookAt, velX, velY);
												
												//Si están las puertas cerradas, las abrimos
												if (mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent!=null && 
													!mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isOpenDoor() &&
													mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isDoor()) {
													mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.openDoor();
												}
												
												if (Utils.round(n.x)==character.getFollower().getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==character.getFollower().getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==character.getFollower().getLevel()-world.getOffsetZ()) {
													character.getFollower().path.nodoActual--;
												}
											} else {
												character.getFollower().path.calculated = false;
											}
										}
									}
								}
							} else {
								character.getFollower().path.calculated = false;
								character.getFollower().setMoving(false);
							}
						}
					}
				}
				
				//Movimiento de los npcs
				for (int i=0;i<world.npcs.size();i++) {
					if (world.npcs.get(i).character!=null) {
						GameCharacter npc = world.npcs.get(i).character;
						if (npc.isMoving()) {
							// An NPC's path.path holds a single target node in absolute
							// coordinates. Movement stops within 0.15 of it.
							if (Utils.hypot(npc.x-npc.path.path.x, npc.y-npc.path.path.y)<0.15) {
								npc.setMoving(false);
							} else {
								float velX = npc.path.path.x - npc.getX();
								float velY = npc.path.path.y - npc.getY();
								int lookAt = GameCharacter.getLookAt(velX, velY);
								vector_aux.x = velX;
								vector_aux.y = velY;
								vector_aux = vector_aux.nor().mul(3);
								npc.move(lookAt, vector_aux.x, vector_aux.y);
								character = npc;
								float auxX = character.getX();
								float auxY = character.getY();
								synchronized (world) {
									moveCharacter(seconds);
								}
								//Si no ha podido avanzar, lo paramos
								if (auxX==character.getX() && auxY==character.getY()) {
									npc.setMoving(false);
								}
							}
						} else if (Math.random()>0.995) {
							//Paseo aleatorio alrededor de su posición inicial
							int desplX = (int)Math.round(Math.random()*2-1);
							int desplY = (int)Math.round(Math.random()*2-1);
							int newX = npc.startX + desplX;
							int newY = npc.startY + desplY;
							if (mapa.puedoAndar(npc.x-world.getOffsetX(), npc.y-world.getOffsetY(), npc.getLevel()-world.getOffsetZ(), newX-world.getOffsetX(), newY-world.getOffsetY(), null, false)) {
								float velX = newX - npc.getX();
								float velY = newY - npc.getY();
								int lookAt = GameCharacter.getLookAt(velX, velY);
								Log.i("GameController", "Movemos NPC a [" + velX + "," + velY + "]");
								vector_aux.x = velX;
								vector_aux.y = velY;
								vector_aux = vector_aux.nor().mul(3);
								npc.move(lookAt, vector_aux.x, vector_aux.y);
								npc.path.path = npc.path.new Nodo();
								npc.path.path.x = newX;
								npc.path.path.y = newY;
							}
						}
					}
				}
			}   
			
			if (status == 7) {
				
				// Standing on the second stretch of stairs counts as the level above for the
				// camera.
				int level = currentCharacter.getLevel();
				if (currentCharacter.getCurrentTile().tileContent!=null && currentCharacter.getCurrentTile().tileContent.isSecondStrechtStairs()) {
					level++;
				}				
				
				boolean moviendo = false;
				boolean ejecuto = true;
				//Los enemigos ocultos no se enseñan
				if (currentCharacter.enemy && currentCharacter.getCurrentTile()!=null && !currentCharacter.getCurrentTile().isVisibleByFriends() && GameConfiguration.HIDE_ENEMIES_SIMULATION) {
					ejecuto = false;
				}
				if (ejecuto) {
					moviendo = battlePanel.travelling(currentCharacter.getCurrentTileX()-world.getOffsetX(), currentCharacter.getCurrentTileY()-world.getOffsetY(), level-world.getOffsetZ());
				}
				if (!moviendo) {
					changeStatus(4);
				}				
			}
				
			if (status == 4) {								
				 
				checkFinishBattle();
			}       
			
			// Checked again because checkFinishBattle may have changed status.
			if (status == 4) {
				character = currentCharacter;
				if (character.enemy) {
					changeStatus(11);
				} else {
					//Movimiento del personaje
					if (character.isMoving()) {
						synchronized (world) {
							if (character.movement>0) {
								float movement = moveCharacter(seconds);
								battlePanel.centerInCharacter(character);
								character.movement -= movement;
								// The movement budget drops by the distance moved and never goes
								// below 0.
								if (character.movement<0) {
									character.movement = 0;
								}
							}
						}
					}
					lookingAtNpc = lookingAt(character);
				}
			}
			
			if (status == 11) {
				

				character = currentCharacter;
				boolean centrar = true;
				if (currentCharacter.enemy && 
						 currentCharacter.getCurrentTile()!=null && !currentCharacter.getCurrentTile().isVisibleByFriends() && GameConfiguration.HIDE_ENEMIES_SIMULATION) {
						centrar = false;
					
				}					
					executeIA();
						
						//Movimiento del personaje
					if (currentCharacter.isMoving()) {
						synchronized (world) {
							if (currentCharacter.movement>0) {
								double vel = Utils.hypot(currentCharacter.velX, currentCharacter.velY);
								float movement = moveCharacter(seconds);
								if (centrar)
									battlePanel.centerInCharacter(currentCharacter);
								currentCharacter.movement -= movement;
								//Vamos descontando los puntos de movimiento. El bucle termina cuando
								//ya no puede moverse más
								if (currentCharacter.movement<=0 || movement<seconds*vel*delta/4) {							
									currentCharacter.movement = 0;							
								}
							}
						}
					}
					
					
						
					// A spent budget ends this enemy's turn.
					if (currentCharacter.movement<=0) {
						currentCharacter.movement = 0;										
						currentCharacter.setMoving(false);
						nextEnemyCharacter();
					}
			}
			
			if (status==2) {
				
				// enemiesSpotted must hold at least one enemy here.
				int level = mapa.enemiesSpotted[0].getLevel();
				if (mapa.enemiesSpotted[0].getCurrentTile().tileContent!=null && mapa.enemiesSpotted[0].getCurrentTile().tileContent.isSecondStrechtStairs()) {
					level++;
				}				
				
				boolean moviendo = battlePanel.travelling(mapa.enemiesSpotted[0].getCurrentTileX()-world.getOffsetX(), mapa.enemiesSpotted[0].getCurrentTileY()-world.getOffsetY(), level-world.getOffsetZ());
				if (!moviendo) {
					changeStatus(3);
					initBattle = false;
					initBattleCount = 0;
					for (int i=0;i<this.playableCharacters.size();i++) {
						this.playableCharacters.get(i).setMoving(false);
					}
				}				
			}
			
			if (status == 9) {
				// target must be a valid index into enemiesSpotted.
				int level = mapa.enemiesSpotted[target].getLevel();
				if (mapa.enemiesSpotted[target].getCurrentTile().tileContent!=null && mapa.enemiesSpotted[target].getCurrentTile().tileContent.isSecondStrechtStairs()) {
					level++;
				}				
				
				boolean moviendo = battlePanel.travelling(mapa.enemiesSpotted[target].getCurrentTileX()-world.getOffsetX(), mapa.enemiesSpotted[target].getCurrentTileY()-world.getOffsetY(), level-world.getOffsetZ());
				if (!moviendo) {
					changeStatus(8);
				
				}
			}
			
			if (status == 10) {
				attackAnimation();
			}
			
			// Cleanup waits until one second of clamped time has passed. A pending grenade
			// explosion is cleared first and timing is reset. That gives the explosion another
			// full second, because the inner timing check then fails until it passes 1 again.
			if (status == 16 && timing>1) {
				if (weaponAttack!=null && weaponAttack.grenade && explosionX!=-1 && explosionY!=-1 && explosionZ!=-1) {
					explosionX = -1;
					explosionY = -1;
					explosionZ = -1;
					timing = 0;
				}
				if (timing>1) {
					attacker.attacking = false;
					currentCharacter.attacking = false;
					explosionX = -1;
					explosionY = -1;
					explosionZ = -1;
					weaponAttack = null;
					for (int i=0;i<this.playableCharacters.size();i++) {
						playableCharacters.get(i).hit = 0;
						playableCharacters.get(i).attacking = false;
					}
					removeProjectiles();
					removeDeadCharacters();
					explosionX = -1;
					explosionY = -1;
					explosionZ = -1;
					weaponAttack = null;
					attacker.attacking = false;
					currentCharacter.attacking = false;
					// checkFinishBattle may leave status 16. Only if it did not does the turn go
					// on: to 7 when the current character survived, to changeCharacter when it
					// died.
					if (currentCharacter.health>0) {
						checkFinishBattle();
						if (status == 16) {
							changeStatus(7);
						}
					} else {
						checkFinishBattle();
						if (status == 16) {
							changeCharacter();
						}
					}
				}
			}
			
			if (status == 3 && initBattle) {
				// initBattleCount is reset to 0 when status 3 is entered. With initBattle set, the
				// battle starts on the fourth tick: three ticks raise the count to 3, then 3 > 2
				// passes.
				if (this.initBattleCount>2) {
		
					for (int i=0;i<this.playableCharacters.size();i++) {
						if (playableCharacters.get(i).getSelectedWeapon()!=null)
							reloadCharacter(playableCharacters.get(i));							
					}			
		
					battlePanel.centerInCharacter(currentCharacter);	
					
					// The first character starts the battle with its full movement budget.
					currentCharacter.movement = currentCharacter.getMaxMovement();
		       	
					startBattleBy = null;
					changeStatus(4);

				} else
					initBattleCount++;
			}  		
			
			// Status 18 runs at most one cutscene event per tick. The centre and move events
			// advance currentEvent only when done. Every other event advances right away, even
			// when its action threw, so one bad event does not stall the cutscene.
			if (status == 18) {
				if (currentCutscene!=null) {
					if (currentCutscene.currentEvent<currentCutscene.events.size()) {
						CutsceneEvent ev = currentCutscene.events.get(currentCutscene.currentEvent);
						if (ev instanceof CenterInTileEvent) {
							CenterInTileEvent c = (CenterInTileEvent)ev;
							
							// Event coordinates are map cell times cell size plus offset inside
							// the cell. The cell size is a third of the tile array's width. With
							// 96 columns, the cell size is 32, so x=2, px=5 gives tile 69.
							boolean moviendo = battlePanel.travelling(c.x * (mapa.getLevelTiles().length/3) + c.px, c.y * (mapa.getLevelTiles().length/3) + c.py, c.pz - world.getOffsetZ());
							if (!moviendo) {
								currentCutscene.currentEvent++;
							}							
						}
						
						if (ev instanceof CreateDoorEvent) {
							CreateDoorEvent c = (CreateDoorEvent)ev;
							try {
								Log.i("Cutscene", "Creando puerta a [" + c.x + "][" + c.y + "][" + c.z + "]");
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.setDoor(true);
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.setWalkable(true);
								Log.i("Cutscene","Creando puerta a [" + mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.isDoor());
								
							} catch (Exception e) {
								Log.e("Cutscene","Error creando puerta");
							}
							currentCutscene.currentEvent++;
						}
						if (ev instanceof OpenDoorEvent) {
							OpenDoorEvent c = (OpenDoorEvent)ev;
							try {
								Log.i("Cutscene","Abriendo puerta a [" + c.x + "][" + c.y + "][" + c.z + "]");
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.openDoor();
								Log.i("Cutscene","Abriendo puerta a [" + mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.isOpenDoor());
							} catch (Exception e) {
								Log.e("Cutscene","Error abriendo puerta");
							}
							currentCutscene.currentEvent++;
						}
						if (ev instanceof CloseDoorEvent) {
							CloseDoorEvent c = (CloseDoorEvent)ev;
							try {
								Log.i("Cutscene","Cerrando puerta a [" + c.x + "][" + c.y + "][" + c.z + "]");
								mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.closeDoor();
								Log.i("Cutscene","Cerrando puerta a [" + mapa.getLevelTiles()[c.x - world.getOffsetX()][c.y - world.getOffsetY()][c.z - world.getOffsetZ()].tileContent.isOpenDoor());
							} catch (Exception e) {
								Log.e("Cutscene","Error cerrando puerta");
							}
							currentCutscene.currentEvent++;
						}						
						if (ev instanceof LookCharacterEvent) {
							LookCharacterEvent m = (LookCharacterEvent)ev;
							GameCharacter gc = null;
							// Lookup order is NPCs, then enemies, then the party. The first id
							// match wins. A matching NPC entry whose character is not loaded
							// leaves gc null, so the search goes on in the next list.
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando npc [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									break;
								}
							}
							if (gc==null)
								for (int i=0;i<world.enemys.size();i++) {
									Log.i("Cutscene","Buscando npc [" + world.enemys.get(i).id + "]");
									if (m.id.equals(world.enemys.get(i).id)) {
										gc = world.enemys.get(i).character;
										break;
									}
								}	
							if (gc==null)
								for (int i=0;i<this.playableCharacters.size();i++) {
									if (m.id.equals(this.playableCharacters.get(i).id)) {
										gc = this.playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								gc.setLookingAt(m.look);
							}								
							currentCutscene.currentEvent++;
						}						
						if (ev instanceof EndGameEvent) {
							battlePanel.endGame();
							currentCutscene.currentEvent++;
						}						
						if (ev instanceof CenterInCharacterEvent) {
							CenterInCharacterEvent m = (CenterInCharacterEvent)ev;
							Log.i("Cutscene","Evento de centrar a [" + m.id + "]");
							GameCharacter gc = null;
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando npc [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									break;
								}
							}
							if (gc==null)
							for (int i=0;i<world.enemys.size();i++) {
								Log.i("Cutscene","Buscando npc [" + world.enemys.get(i).id + "]");
								if (m.id.equals(world.enemys.get(i).id)) {
									gc = world.enemys.get(i).character;
									break;
								}
							}									
							if (gc==null)
								for (int i=0;i<this.playableCharacters.size();i++) {
									if (m.id.equals(this.playableCharacters.get(i).id)) {
										gc = this.playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								boolean moviendo = battlePanel.travelling(gc.x, gc.y, gc.getLevel());
								if (!moviendo) {
									currentCutscene.currentEvent++;
								}
							} else {
								currentCutscene.currentEvent++;
							}
						}
						
						
						if (ev instanceof ConversationEvent) {
							ConversationEvent c = (ConversationEvent)ev;
							startConversation(c.conversationId);
							currentCutscene.currentEvent++;
						}
						
						if (ev instanceof CreateMissionEvent) {
							CreateMissionEvent c = (CreateMissionEvent)ev;
							newMission(c.missionId);
							currentCutscene.currentEvent++;
						}
						
						if (ev instanceof QuestionEvent) {
							QuestionEvent c = (QuestionEvent)ev;
							// The cutscene question passes 18 where the travel prompt passes the
							// current status.
							showQuestion(c.questionType, c.text, c.yesAnswer, c.noAnswer, 18);
							currentCutscene.currentEvent++;
						}
						
						if (ev instanceof RemoveCharacterEvent) {
							RemoveCharacterEvent r = (RemoveCharacterEvent)ev;
							// Removal by id covers both world lists and every tile. The ci-- keeps
							// the index on the element that slid into the removed slot.
							world.removeNpc(r.id);
							world.removeEnemy(r.id);
							for (int i=0;i<mapa.getLevelTiles().length;i++) {
								for (int j=0;j<mapa.getLevelTiles()[i].length;j++) {
									for (int k=0;k<mapa.getLevelTiles()[i][j].length;k++) {
										// Quito personajes
										if (mapa.getLevelTiles()[i][j][k]!=null) {
											for (int ci=0;ci<mapa.getLevelTiles()[i][j][k].objects.size();ci++) {
												if (mapa.getLevelTiles()[i][j][k].objects.get(ci) instanceof GameCharacter) {
													GameCharacter gc =  (GameCharacter)mapa.getLevelTiles()[i][j][k].objects.get(ci);
													if (r.id.equals(gc.id)) {														
														gc.recycle();
														
														mapa.getLevelTiles()[i][j][k].objects.remove(ci);
														ci--;
													}
												}
											}
										}
									}
								}
							}							
							currentCutscene.currentEvent++;
						}
						
						
						// Cambiar personajes del grupo
						
						if (ev instanceof ChangeCharacterEvent) {
							ChangeCharacterEvent c = (ChangeCharacterEvent)ev;
							String id = c.id;
							String resource = c.resource;
							GameCharacter gc = null;
							// Only party members can change resource.
							for (int i=0;i<playableCharacters.size();i++) {
								if (id.equals(this.playableCharacters.get(i).id)) {
									gc = this.playableCharacters.get(i);
									break;
								}
							}
							if (gc!=null) {
								gc.resource = resource;
								reloadCharacter(gc);
							}
							currentCutscene.currentEvent++;
						}						
						
						
						
						if (ev instanceof CreateCharacterEvent) {
							CreateCharacterEvent c = (CreateCharacterEvent)ev;
							Log.i("Cutscene","Evento de crear a " + c.id);
							String npc_file = c.file;
							String npc_id = c.id;
							int x = c.x;
							int y = c.y;
							int z = c.z;				
							
							try {
	
								//Creamos el npc	
								NPCStatus npc = new NPCStatus();		
								npc.chr = npc_file + ".xml";
								npc.id = npc_id;
								// This splits an absolute tile coordinate into a cell and an
								// offset. With a cell size of 32, x=69 gives npc.x=2 and npc.px=5.
								npc.x = x / (mapa.getLevelTiles().length/3);
								npc.px = x % (mapa.getLevelTiles().length/3);
								npc.y = y / (mapa.getLevelTiles().length/3);
								npc.py = y % (mapa.getLevelTiles().length/3);
								npc.pz = z;
								Log.i("Cutscene","Creado npc en [" + npc.x + "][" + npc.px + "][" + npc.y + "][" + npc.py + "][" + npc.pz + "]");
								
								// The NPC is always registered. Its character is only parsed and
								// placed on a tile when its cell is within one cell of the current
								// one and pz lies in [currentZ-2, currentZ+1], or when loadAll is
								// set. && binds tighter than ||, so loadAll alone is enough.
								world.npcs.add(npc);
								
								if ((npc.x>=world.getCurrentX()-1)  && 
																		   (npc.x<=world.getCurrentX()+1) &&  
																		   (npc.y>=world.getCurrentY()-1) && 
																		   (npc.y<=world.getCurrentY()+1) &&
																		   (npc.pz>=world.getCurrentZ()-2) &&
																		   (npc.pz<=world.getCurrentZ()+1) 		
								 	||
							 		(world.loadAll)) {
										InputStream fis;
										
										fis = game.getFileIO().readAsset("data/" + npc_file + ".xml");
										GameCharacter chr = CharacterParser.parse(fis,npc_file + ".xml");
										fis.close();								
									
										chr.id = npc_id;
										chr.enemy = false;
										chr.npc = true;
										
										chr.x = x;
										chr.y = y;
										chr.setLevel(z);
										
										npc.character = chr;
										
										// The start position anchors the random wander of status
										// 1.
										chr.startX = x;
										chr.startY = y;	
										
										mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()].objects.add(chr);
										chr.setCurrentTile(mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()],x,y);
								}
						
		
							} catch (Exception e) {
								Log.e("Controller", "Error al generar npc.", e);
							}
							
							currentCutscene.currentEvent++;
						}	
						
						if (ev instanceof CreateEnemyEvent) {
							CreateEnemyEvent c = (CreateEnemyEvent)ev;
							String npc_file = c.file;
							String npc_id = c.id;
							int look = c.look;
							int x = c.x;
							int y = c.y;
							int z = c.z;			
							
							try {
	
								//Creamos el enemigo	
								NPCStatus npc = new NPCStatus();		
								npc.chr = npc_file + ".xml";
								npc.id = npc_id;
								npc.lookingAt = look;
								npc.x = x / (mapa.getLevelTiles().length/3);
								npc.px = x % (mapa.getLevelTiles().length/3);
								npc.y = y / (mapa.getLevelTiles().length/3);
								npc.py = y % (mapa.getLevelTiles().length/3);
								npc.pz = z;
								
								world.enemys.add(npc);
								
								// Same load rule as for NPCs, but the enemy gets its facing and no
								// wander anchor.
								if ((npc.x>=world.getCurrentX()-1)  && 
																		   (npc.x<=world.getCurrentX()+1) &&  
																		   (npc.y>=world.getCurrentY()-1) && 
																		   (npc.y<=world.getCurrentY()+1) &&
																		   (npc.pz>=world.getCurrentZ()-2) &&
																		   (npc.pz<=world.getCurrentZ()+1) 		
									||
								    (world.loadAll)) {
										InputStream fis;	
											
										fis = game.getFileIO().readAsset("data/" + npc_file + ".xml");
										GameCharacter chr = CharacterParser.parse(fis,npc_file + ".xml");
										fis.close();								
									
										chr.id = npc_id;
										chr.enemy = true;
										chr.npc = true;
										chr.setLookingAt(look);
										
										chr.x = x;
										chr.y = y;
										chr.setLevel(z);
										
										npc.character = chr;
										
										mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()].objects.add(chr);
										chr.setCurrentTile(mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()],x,y);
								}
						
		
							} catch (Exception e) {
								Log.e("Controller", "Error al generar enemy.", e);
							}
							
							currentCutscene.currentEvent++;
						}							
						
						if (ev instanceof TravelEvent) {
							TravelEvent t = (TravelEvent)ev;
							// A travel event builds its own TravelMap, which replaces the field
							// before cambiaMapa.
							this.travelTo = new TravelMap();
							this.travelTo.destination = t.map;
							this.travelTo.destx = t.x;
							this.travelTo.desty = t.y;
							this.travelTo.destz = t.z;
							this.travelTo.destpx = t.px;
							this.travelTo.destpy = t.py;
							cambiaMapa(false);	
							currentCutscene.currentEvent++;
						}
						
						if (ev instanceof CreateItemEvent) {
							CreateItemEvent c = (CreateItemEvent)ev;
							String item = c.file;
							int x = c.x;
							int y = c.y;
							int z = c.z;						
							try {	
								InputStream fis;	
								fis = game.getFileIO().readAsset("data/" + item + ".xml");
								Item itemm = ItemParser.parse(fis);	
								fis.close();
								GameItem inv = new GameItem();												

								itemm.image = TextureContainer.getTexture(TextureContainer.addTexture(itemm.textureFilename));
								inv.item = itemm;			
								inv.x = x;
								inv.y = y;
								inv.level = z;
								
								world.addItem(inv);
								
								// Items are placed on a tile only when their offset position falls
								// inside the tile array, or when loadAll is set. They are always
								// registered with the world.
								if (((inv.x - world.getOffsetX()>=0 && inv.x - world.getOffsetX()<mapa.getLevelTiles().length) &&
									(inv.y - world.getOffsetY()>=0 && inv.y - world.getOffsetY()<mapa.getLevelTiles()[0].length) &&
									(inv.level - world.getOffsetZ()>=0 && inv.level - world.getOffsetZ()<mapa.getLevelTiles()[0][0].length)) ||
									world.loadAll ) {									
									inv.currentTile = mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()];
									mapa.getLevelTiles()[x - world.getOffsetX()][y - world.getOffsetY()][z - world.getOffsetZ()].objects.add(inv);
								}
							} catch (Exception e) {
								Log.e("Controller", "Error al generar item.", e);
							}						
							
							currentCutscene.currentEvent++;
						}	
		
						//TeleportCharacterEvent
						if (ev instanceof TeleportCharacterEvent) {
							TeleportCharacterEvent m = (TeleportCharacterEvent)ev;
							Log.i("Cutscene","Evento de teleportar a [" + m.id + "] a [" + m.x + "][" + m.y + "][" + m.px + "][" + m.py + "][" + m.pz + "]");
							GameCharacter gc = null;
							boolean isNpc = false;
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									isNpc = true;
									break;
								}
							}
							if (gc==null)
								for (int i=0;i<world.enemys.size();i++) {
									Log.i("Cutscene","Buscando [" + world.enemys.get(i).id + "]");
									if (m.id.equals(world.enemys.get(i).id)) {
										gc = world.enemys.get(i).character;
										isNpc = true;
										break;
									}
								}									
							if (gc==null)
								for (int i=0;i<playableCharacters.size();i++) {
									if (m.id.equals(playableCharacters.get(i).id)) {
										gc = playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								// The x cell size comes from the array width and the y cell size
								// from its depth.
								int x = m.x * (mapa.getLevelTiles().length/3) + m.px;
								int y = m.y * (mapa.getLevelTiles()[0].length/3) + m.py;
								int z = m.pz;
								//Recalculamos el camino
								gc.path.calculated = false;
								//Retiramos el objeto del tile anterior, y lo estableces en el nuevo
								gc.getCurrentTile().objects.remove(gc);
								
								TileMap tile = mapa.getLevelTiles()[x - world.getOffsetX()][y  - world.getOffsetY()][z - world.getOffsetZ()];
								
								gc.setCurrentTile(tile, x, y);
								tile.objects.add(gc);
								
								gc.x = x;
								gc.y = y;
								gc.setLevel(z);
								// For NPCs and enemies, the wander anchor and every stored
								// NPCStatus entry with this id are moved too, so the new position
								// is kept.
								if (isNpc) {
									gc.startX = x;
									gc.startY = y;
									if (gc.enemy) {
										for (int i=0;i<world.enemys.size();i++) {
											if (m.id.equals(world.enemys.get(i).id)) {
												world.enemys.get(i).x = m.x;
												world.enemys.get(i).y = m.y;
												world.enemys.get(i).px = m.px;
												world.enemys.get(i).py = m.py;
												world.enemys.get(i).pz = m.pz;
											}
										}
									} else {
										for (int i=0;i<world.npcs.size();i++) {
											if (m.id.equals(world.npcs.get(i).id)) {
												world.npcs.get(i).x = m.x;
												world.npcs.get(i).y = m.y;
												world.npcs.get(i).px = m.px;
												world.npcs.get(i).py = m.py;
												world.npcs.get(i).pz = m.pz;
											}
										}									
									}										
								}
							} 
							currentCutscene.currentEvent++;
						}							
						if (ev instanceof MoveCharacterEvent) {
							MoveCharacterEvent m = (MoveCharacterEvent)ev;
							Log.i("Cutscene","Evento de mover a [" + m.id + "] a [" + m.x + "][" + m.y + "][" + m.px + "][" + m.py + "][" + m.pz + "]");
							GameCharacter gc = null;
							for (int i=0;i<world.npcs.size();i++) {
								Log.i("Cutscene","Buscando [" + world.npcs.get(i).id + "]");
								if (m.id.equals(world.npcs.get(i).id)) {
									gc = world.npcs.get(i).character;
									break;
								}
							}
							if (gc==null)
								for (int i=0;i<world.enemys.size();i++) {
									Log.i("Cutscene","Buscando [" + world.enemys.get(i).id + "]");
									if (m.id.equals(world.enemys.get(i).id)) {
										gc = world.enemys.get(i).character;
										break;
									}
								}									
							if (gc==null)
								for (int i=0;i<playableCharacters.size();i++) {
									if (m.id.equals(playableCharacters.get(i).id)) {
										gc = playableCharacters.get(i);
										break;
									}
								}							
							if (gc!=null) {
								
								// Arrival is checked on rounded coordinates. Reaching the target
								// advances the event, stops the character and ends this tick.
								if (Utils.round(gc.x)==m.x*(mapa.getLevelTiles().length/3)+m.px && Utils.round(gc.y)==m.y*(mapa.getLevelTiles().length/3)+m.py && gc.getLevel()==m.pz) {
									Log.i("Cutscene","Llegamos a destino [" + gc.x + "][" + gc.y  + "][" + gc.level + "]");
									//Si hemos llegado a destino, continuamos con el siguiente evento
									currentCutscene.currentEvent++;
									gc.setMoving(false);
									gc.path.calculated = false;
									return;
								}
								
								// If calculePath fails, nothing moves and the attempt repeats next
								// tick.
								if (!gc.path.calculated ) {										
									mapa.calculePath(gc.path, gc.getCurrentTileX()-world.getOffsetX(),gc.getCurrentTileY()-world.getOffsetY(),gc.getLevel()-world.getOffsetZ(), m.x*(mapa.getLevelTiles().length/3)+m.px,m.y*(mapa.getLevelTiles().length/3)+m.py,m.pz-world.getOffsetZ(), 30f, false);								
								}									
	
								if (gc.path.calculated) {
									Path.Nodo n = gc.path.getNodoActual();
									
									if (n!=null) {
										// Path nodes are in offset-relative tile coordinates,
										// counted down through nodoActual and followed via
										// anterior. A node the character already stands on is
										// skipped, at most twice per tick. A nodoActual below 1
										// means the path is used up, so the event ends.
										if ((Utils.round(n.x)==gc.getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==gc.getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==gc.getLevel() - world.getOffsetZ())) {
											
												gc.path.nodoActual--;
												
												n = n.anterior;
												if (gc.path.nodoActual<1) {						
													currentCutscene.currentEvent++;
													gc.path.calculated = false;
													gc.setMoving(false);
													return;
												} 
												
												if ((Utils.round(n.x)==gc.getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==gc.getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==gc.getLevel() - world.getOffsetZ())) {															
													gc.path.nodoActual--;
													n = n.anterior;
													if (gc.path.nodoActual<1) {		
														gc.path.calculated = false;
														currentCutscene.currentEvent++;
														gc.setMoving(false);
														return;
													} 																					
												}											
											}
											
										if (n!=null) {	
											float velX = n.x - (gc.getX()-world.getOffsetX());
											float velY = n.y - (gc.getY()-world.getOffsetY());
											
											int lookAt = GameCharacter.getLookAt(velX, velY);
											vector_aux.x = velX;
											vector_aux.y = velY;
											// Fixed speed of 15 toward the next node, whatever the
											// distance.
											vector_aux.nor().mul(15);
											velX = vector_aux.x;
											velY = vector_aux.y;
											
											gc.move(lookAt, velX, velY);
											
											if (m.follow)
												battlePanel.centerInCharacter(gc);
											
											character = gc;
											moveCharacter(seconds);
											
											//Si están las puertas cerradas, las abrimos 
											if (mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent!=null && 
												mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isDoor() &&
												!mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.isOpenDoor() ){
												
												mapa.getLevelTiles()[Utils.round(n.x)][Utils.round(n.y)][n.z].tileContent.openDoor();
												
											}									
																				
												if ((Utils.round(n.x)==gc.getCurrentTileX()-world.getOffsetX() && Utils.round(n.y)==gc.getCurrentTileY()-world.getOffsetY() && Utils.round(n.z)==gc.getLevel()-world.getOffsetZ())) {
												gc.path.nodoActual--;
											}
											} else {
												// This stops without advancing the event. The path
												// is recomputed next tick.
												gc.path.calculated = false;
												gc.setMoving(false);
												return;
											}									
									}
								} 
							} else {
								Log.i("Cutscene","El character es null");
								//Si personaje es null, siguiente evento.
								currentCutscene.currentEvent++;
							}									
							
						}										
						
						
					} else {
						//Cerramos la cutscene
						currentCutscene = null;
						// Past the last event, the cutscene is dropped and free movement resumes.
						// A null cutscene does the same.
						changeStatus(1);
					}
				} else {
					changeStatus(1);
				}
			}               	
			
		} catch (Exception e ) {
			Log.e("Controlador", "Error en controlador: ", e);
		}
	}

}
