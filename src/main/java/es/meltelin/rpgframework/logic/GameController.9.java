package es.meltelin.rpgframework.logic;

import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameObject;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import java.util.ArrayList;

public class GameController {

	//Movimiento
	private static int auxX, auxY;
	/**
	 * Static, so shared by all instances; moveCharacter works on whichever character is stored
	 * here.
	 */
	private static GameCharacter character = null;

	private static int i;
	/**
	 * Candidate position for the step in progress; static, and overwritten on every moveCharacter
	 * call, as are auxX and auxY.
	 */
	private static float x,y;
	/**
	 * Speed scale applied to every step together with the frame delta.
	 */
	private static float delta = 0.2f;
	/**
	 * status 1 selects the mode in which only NPCs block and the mission, scrolling and follower
	 * handling run after a tile change.
	 */
	private int status = 1;


	private GameCharacter currentCharacter = null;
	private int characterIndex = 0;

    public String craftingList;
	
	public BattleMap mapa;
	public WorldMap world;
	
	/**
	 * Fixed capacity of 10. notifications and timeNotification are parallel arrays filled from
	 * index 0, with numberNotifications slots in use; both are guarded by locking the
	 * notifications array.
	 */
	public String[] notifications = new String[10];
	public float[] timeNotification = new float[10];
	public int numberNotifications = 0;
	
    public TileMap lookingAtCrafting = null;

    /**
     * Drops the oldest entry by shifting both arrays left and clearing the last slot. On an empty
     * queue the count stays 0.
     */
    public void removeNotification() {
		synchronized (notifications) {
	    	numberNotifications--;
	    	if (numberNotifications<0) numberNotifications = 0;
	    	for (int i = 0;i<notifications.length-1;i++) {
	    		notifications[i] = notifications[i+1];
	    		timeNotification[i] = timeNotification[i+1];
	    	}
	    	notifications[notifications.length-1] =  null;
	    	timeNotification[timeNotification.length-1] = 0;
		}
    }

    /**
     * Appends at the end; when all 10 slots are used the notification is dropped. Text equal to
     * the most recent entry is skipped, repeats of older entries are not. notification must be
     * non-null once the queue has entries, since equals is called on it.
     */
    public void addNotification(String notification,float time)
    {
        synchronized (notifications)
        {
                if (numberNotifications<notifications.length) {
                    if ((numberNotifications>0)&&(notification.equals(notifications[numberNotifications-1]))) return;
                    notifications[numberNotifications] = notification;
                    timeNotification[numberNotifications] = time;
                    numberNotifications++;
                }
        }
    }

    /**
     * Moves the static character by its velocity, correcting each axis against bounds, stairs,
     * walls, doors and occupants, then updates its tile, level, followers and the view. Requires
     * character, mapa and world to be set. Returns rx, or 0 when no move is attempted.
     */
    private float moveCharacter(float delta)
    {
        // Airborne characters are not moved here.
        if (character.z>0) return 0;
            // Example: velX 5 with a frame delta of 1 gives a step of 5 * 0.2 * 1 = 1 unit.
            x = character.getX() + character.getVelX()*this.delta*delta;
            y = character.getY() + character.getVelY()*this.delta*delta;
        auxX = Utils.round(x);
        auxY = Utils.round(y);
        // The current tile minus the world offset must index inside the loaded grid on all three
        // axes; otherwise nothing moves and 0 is returned.
        if (((character.getCurrentTileX()-world.getOffsetX())<0)||((character.getCurrentTileX()-world.getOffsetX())>=mapa.getLevelTiles().length)) return 0;
        if (((character.getCurrentTileY()-world.getOffsetY())<0)||((character.getCurrentTileY()-world.getOffsetY())>=mapa.getLevelTiles()[0].length)) return 0;
        if (((character.getLevel()-world.getOffsetZ())<0)||((character.getLevel()-world.getOffsetZ())>=mapa.getLevelTiles()[0][0].length)) return 0;
        TileMap old = character.currentTile;
            // Falls back to the grid cell when the character has no cached tile.
            if (old==null) old = mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
            if ((character.getCurrentTileX()!=auxX)||(character.getCurrentTileY()!=auxY)) {
                // Outside the world bounds both axes revert to the current position.
                if ((auxX<0)||(auxY<0)||(auxX>=world.getSizeX())||(auxY>=world.getSizeY())) {
                    x = character.getX();
                    y = character.getY();
                    auxX = Utils.round(x);
                    auxY = Utils.round(y);
                } else {
                    // auxLevel starts as the grid index of the character's level. When standing on
                    // the second stretch of stairs and stepping back against the climb, the
                    // destination is checked one level higher. That means lower x on left stairs
                    // and lower y on up stairs.
                    int auxLevel = character.getLevel()-world.getOffsetZ();
                    if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel]!=null) {
                        if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent!=null) {
                            if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isLeftStairs()&&(mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                if (auxX<character.getCurrentTileX()) {
                                    auxLevel++;
                                }
                            } else if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isUpStairs()&&(mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                if (auxY<character.getCurrentTileY()) {
                                    auxLevel++;
                                }
                            }
                        }
                    }
                    // Keeps the level index inside the grid's third dimension; at the top level
                    // the destination is checked on that same level.
                    if (auxLevel>=mapa.getLevelTiles()[0][0].length) {
                        auxLevel = mapa.getLevelTiles()[0][0].length-1;
                    }
                    if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel]!=null) {
                        // Leaving a stair tile sideways: for the current, non-enemy character, a
                        // railing on that side cancels only the crossing axis. On up stairs the
                        // railings block x: left blocks decreasing x, right blocks increasing x.
                        // On left stairs they block y: left blocks increasing y, right blocks
                        // decreasing y.
                        if (old.tileContent!=null&&(old.tileContent.hasStairs())) {
                            //Comprobamos si nos quiere obligar a recorrer todos los penjaos de una.
                            if (old.tileContent.isUpStairs()) {
                                if ((auxX<character.getCurrentTileX())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isLeftRailing()) {
                                        x = character.getX();
                                        auxX = Utils.round(x);
                                    }
                                }
                                if ((auxX>character.getCurrentTileX())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isRightRailing()) {
                                        x = character.getX();
                                        auxX = Utils.round(x);
                                    }
                                }
                            }
                            if (old.tileContent.isLeftStairs()) {
                                if ((auxY>character.getCurrentTileY())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isLeftRailing()) {
                                        y = character.getY();
                                        auxY = Utils.round(y);
                                    }
                                }
                                if ((auxY<character.getCurrentTileY())&&(!character.enemy)&&(character.equals(currentCharacter))) {
                                    if (old.tileContent.isRightRailing()) {
                                        y = character.getY();
                                        auxY = Utils.round(y);
                                    }
                                }
                            }
                        }

                        if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent!=null) {
                            if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.hasStairs()) {
                                 if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isUpStairs()&&(mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                     // Entering the second stretch of up stairs, other than by
                                     // moving to lower y: for non-enemies, x is cancelled if the
                                     // side move crosses a railing of the old tile or the old tile
                                     // is not stairs. An old tile without content cancels both
                                     // axes, but only for the current character.
                                     if (auxY>=character.getCurrentTileY()) {
                                         //Si se mueve hacia arriba, hay que chequear si desde el current tile se puede pillar los penjaos a su izquierda o la derecha, porque si salimos de unas escaleras, no podemos.
                                         if (old.tileContent!=null) {
                                             boolean cancelar = false;
                                             if ((auxX<character.getCurrentTileX())&&(old.tileContent.isLeftRailing())) {
                                                    cancelar = true;
                                             }
                                             if ((auxX>character.getCurrentTileX())&&(old.tileContent.isRightRailing())) {
                                                    cancelar = true;
                                             }
                                             if (!old.tileContent.hasStairs()) cancelar = true;
                                             if ((!character.enemy)&&(cancelar)) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                             }
                                         } else {
                                             if ((!character.enemy)&&(character.equals(currentCharacter))) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                             }
                                         }
                                     }
                                 } else if (mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isLeftStairs()&&(mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isSecondStrechtStairs())) {
                                     // Same rule for left stairs, with x and y swapped; moving to
                                     // lower x is exempt.
                                     if (auxX>=character.getCurrentTileX()) {
                                         //Si se mueve hacia la derecha, hay que chequear si desde el current tile se puede pillar los penjaos a su arriba o abajo, porque si salimos de unas escaleras, no podemos.
                                         if (old.tileContent!=null) {
                                             boolean cancelar = false;
                                             if ((auxY>character.getCurrentTileY())&&(old.tileContent.isLeftRailing())) {
                                                    cancelar = true;
                                             }
                                             if ((auxY<character.getCurrentTileY())&&(old.tileContent.isRightRailing())) {
                                                    cancelar = true;
                                             }
                                             if (!old.tileContent.hasStairs()) cancelar = true;
                                             if ((!character.enemy)&&(cancelar)) {
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                             }
                                         } else {
                                             if ((!character.enemy)&&(character.equals(currentCharacter))) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                             }
                                         }
                                     }
                                 }
                            } else {
                                // Solid tile or closed door: each axis is cancelled only if the
                                // tile reached by moving along that axis alone has content, so a
                                // diagonal push along a wall keeps sliding on the free axis.
                                // Example: from tile (4,4) toward (5,5), content at (5,4) but none
                                // at (4,5) cancels x and keeps y.
                                if (!mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isWalkable()) {
                                    if (!mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isDoor()) {
                                        if (auxX!=character.getCurrentTileX()) {
                                            if (mapa.getLevelTiles()[auxX-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                x = character.getX();
                                                auxX = Utils.round(x);
                                            }
                                        }
                                        if (auxY!=character.getCurrentTileY()) {
                                            if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                y = character.getY();
                                                auxY = Utils.round(y);
                                            }
                                        }
                                    } else {
                                        if (!mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent.isOpenDoor()) {
                                            if (auxX!=character.getCurrentTileX()) {
                                                if (mapa.getLevelTiles()[auxX-world.getOffsetX()][character.getCurrentTileY()-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                    x = character.getX();
                                                    auxX = Utils.round(x);
                                                }
                                            }
                                            if (auxY!=character.getCurrentTileY()) {
                                                if (mapa.getLevelTiles()[character.getCurrentTileX()-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].tileContent!=null) {
                                                    y = character.getY();
                                                    auxY = Utils.round(y);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A tile without content is blocked only by characters standing on it.
                            // With status other than 1 any character blocks; with status 1 only an
                            // NPC blocks, whoever is moving.
                            boolean mover = true;
                            ArrayList<GameObject> listchr = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][auxLevel].objects;
                            if (status!=1) {
                                if (listchr.size()>0) {
                                    for (int i = 0;i<listchr.size();i++) {
                                           if (listchr.get(i) instanceof GameCharacter) mover=false;
                                    }
                                }
                            } else {
                                if (listchr.size()>0) {
                                    for (int i = 0;i<listchr.size();i++){
                                        if (listchr.get(i) instanceof GameCharacter) {
                                                if (!character.npc&&((GameCharacter)listchr.get(i)).npc) mover=false;
                                                if (character.npc&&((GameCharacter)listchr.get(i)).npc) mover=false;
                                        }
                                    }
                                }
                            }
                            // Only the axes that actually changed tile are reverted.
                            if (!mover) {
                                if (auxX!=character.getCurrentTileX()) {
                                    x = character.getX();
                                    auxX = Utils.round(x);
                                }
                                if (auxY!=character.getCurrentTileY()) {
                                    y = character.getY();
                                    auxY = Utils.round(y);
                                }
                            }
                        }//Si la celda no existe, no lo podemos pisar
                    } else {
                        // A null destination cell cannot be stepped on; both axes revert.
                        x = character.getX();
                        y = character.getY();
                        auxX = Utils.round(x);
                        auxY = Utils.round(y);
                    }
                }
            }
            // rx is taken after every axis correction but before setX, so it covers only the
            // movement actually accepted; a cancelled axis adds nothing to it.
            float rx = (float)Utils.hypot(x-character.getX(),y-character.getY());
            float px = character.getX();
            float py = character.getY();
            character.setX(x);
            character.setY(y);
            if ((character.getCurrentTileX()!=auxX)||(character.getCurrentTileY()!=auxY)) {
                // The new tile is looked up on the character's stored level, not on the auxLevel
                // used for the checks above.
                TileMap tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                // Stepping off the second stretch of stairs moves the character up one level when
                // a level exists above. At the top of the grid the move is undone by writing px
                // and py straight into the fields.
                if ((old!=null)&&(old.tileContent!=null)) {
                    if ((old.tileContent.isSecondStrechtStairs())) {
                        //Si estamos encima de unas escaleras, habría que mover al personaje a un slot superior
                        if ((auxY>=character.getCurrentTileY())&&(auxX==character.getCurrentTileX())) {
                                if ((auxX>=character.getCurrentTileX())&&(auxY==character.getCurrentTileY())) {
                                } else {
                                    //Y habriamos cambiado de nivel, ya no estaríamos encima de las escaleras, ya no habria que mediar.
                                    if (character.getLevel()-world.getOffsetZ()+1<mapa.getLevelTiles()[0][0].length) {
                                        character.setLevel(character.getLevel()+1);
                                        tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                                    } else {
                                        //No nos podemos mover...
                                        character.x = px;
                                        character.y = py;
                                        x = character.getX();
                                        y = character.getY();
                                        auxX = Utils.round(x);
                                        auxY = Utils.round(y);
                                    }
                                }
                        } else {
                            if (character.getLevel()-world.getOffsetZ()+1<mapa.getLevelTiles()[0][0].length) {
                                character.setLevel(character.getLevel()+1);
                                tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                            } else {
                                //No nos podemos mover...
                                character.x = px;
                                character.y = py;
                                x = character.getX();
                                y = character.getY();
                                auxX = Utils.round(x);
                                auxY = Utils.round(y);
                            }
                        }
                          
                    }
                }
                //una cosita, si en el tile pisado lo tenemos que hacer realmente en un objeto inferior... lo comprobamos
                if (tile!=null) {
                    if (tile.floor==null) {
                        if (character.getLevel()-world.getOffsetZ()-1>=0) {
                            Log.d("Controller","Buscamos celda inferior ["+(auxX-world.getOffsetX())+"]["+(auxY-world.getOffsetY())+"]["+(character.getLevel()-world.getOffsetZ()-1)+"]");
                            TileMap tile2 = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()-1];
                            if (tile2.tileContent==null) {
                                character.setLevel(character.getLevel()-1);
                                tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                                if (tile.tileContent==null) {
                                    Log.d("MoveCharacter","Caemos a ["+auxX+"]["+auxY+"]["+character.getLevel()+"]");
                                    ((GameCharacter)character).z = 126.0f;
                                }
                            } else if (tile2.tileContent.hasStairs()) {
                                character.setLevel(character.getLevel()-1);
                                tile = mapa.getLevelTiles()[auxX-world.getOffsetX()][auxY-world.getOffsetY()][character.getLevel()-world.getOffsetZ()];
                            }
                        }
                    }
                    // For the current character the selected display level is one above its own
                    // while it stands on second-stretch stairs, otherwise its own level.
                    if (tile.tileContent!=null) {
                        if (tile.tileContent.isSecondStrechtStairs()) {
                            if (getCurrentCharacter().equals(character)) {
                                mapa.setLevelSelected((character.getLevel()+1));
                            }
                        } else {
                            if (getCurrentCharacter().equals(character)) {
                                mapa.setLevelSelected(character.getLevel());
                            }
                        }
                    } else {
                        if (getCurrentCharacter().equals(character)) {
                            mapa.setLevelSelected(character.getLevel());
                        }
                    }
                }
                // Tile membership changes under the mapa lock. remove is looped until it returns
                // false so duplicate entries are all cleared, and the guarded add leaves the
                // character in the new tile's list exactly once. With a null tile the character is
                // only removed from the old list.
                synchronized(mapa) {
                    if (character.getCurrentTile()!=null) while (character.getCurrentTile().objects.remove(character));
                    character.setCurrentTile (tile,auxX,auxY);
                    if (tile!=null) {
                        while (character.getCurrentTile().objects.remove(character));
                        if (!tile.objects.contains(character)) tile.objects.add(character);
                    }
                }
                // Enemies recompute their vision each time they change tile.
                if (character.enemy) mapa.calculeVision(character,world.getOffsetX(),world.getOffsetY(),world.getOffsetZ(),2,characterIndex);
                if (status==1) {
                    if (getCurrentCharacter().equals(character)) {
                        checkMissionGo2Place(character);
                        // The world view scrolls one step per axis when the current character
                        // leaves the band that starts at the centre offset and spans a third of
                        // the grid width. Example: with a grid 30 tiles wide the band is 10 tiles;
                        // a tile offset of -1 gives desplX -1, an offset of 10 gives +1.
                        int desplX = 0;
                        int desplY = 0;
                        if (character.getCurrentTileX()-world.getOffsetCenterX()<0) desplX--;
                        if (character.getCurrentTileX()-world.getOffsetCenterX()>=mapa.getLevelTiles().length/3) desplX++;
                        if (character.getCurrentTileY()-world.getOffsetCenterY()<0) desplY--;
                        if (character.getCurrentTileY()-world.getOffsetCenterY()>=mapa.getLevelTiles().length/3) desplY++;

                        if (character.getFollower()!=null) {
                            //Recolocamos al seguid0r
                            if (character.getFollower().getLevel()!=character.getLevel()) {
                                Log.i("Controller","Acercando seguidor ["+character.getFollower().getLevel()+"] ["+character.getLevel()+"]");
                                while(character.getFollower().getCurrentTile().objects.remove(character.getFollower()));
                                character.getFollower().setCurrentTile(character.getCurrentTile(),character.getCurrentTileX(),character.getCurrentTileY());
                                while(character.getFollower().getCurrentTile().objects.remove(character.getFollower()));
                                character.getFollower().getCurrentTile().objects.add(character.getFollower());
                                character.getFollower().x = Utils.round(character.x);
                                character.getFollower().y = Utils.round(character.y);
                                character.getFollower().setLevel(character.getLevel());
                                //Si estamos pisando unas escaleras ahora, subimos al seguidor
                                if (((GameCharacter)character).currentTile.tileContent!=null) {
                                    if (((GameCharacter)character).currentTile.tileContent.isSecondStrechtStairs()) {
                                        character.getFollower().setLevel(character.getLevel()+1);
                                    }
                                }
                                character.getFollower().setMoving(false);
                            }
                            if (character.getFollower().getFollower()!=null) {
                                if (character.getFollower().getFollower().getLevel()!=character.getFollower().getLevel()) {
                                    while(character.getFollower().getFollower().getCurrentTile().objects.remove(character.getFollower().getFollower()));
                                    character.getFollower().getFollower().setCurrentTile(character.getFollower().getCurrentTile(),character.getFollower().getCurrentTileX(),character.getFollower().getCurrentTileY());
                                    character.getFollower().getFollower().getCurrentTile().objects.add(character.getFollower().getFollower());
                                    character.getFollower().getFollower().x = Utils.round(character.getFollower().x);
                                    character.getFollower().getFollower().y = Utils.round(character.getFollower().y);
                                    character.getFollower().getFollower().setLevel(character.getFollower().getLevel());
                                    if (((GameCharacter)character).currentTile.tileContent!=null) {
                                        if (((GameCharacter)character).currentTile.tileContent.isSecondStrechtStairs()) {
                                            character.getFollower().getFollower().setLevel(character.getLevel()+1);
                                        }
                                    }                                      
                                    character.getFollower().getFollower().setMoving(false);
                                }
                            }
                        }
                        world.move(world.getCurrentX()+desplX,world.getCurrentY()+desplY,character.getLevel());
                    } else if (!character.npc&&!character.enemy&&(getCurrentCharacter().getLevel()!=character.getLevel())) {
                        Log.i("Controller","Acercando seguidor ["+character.getLevel()+"] ["+getCurrentCharacter().getLevel()+"]");
                        while(character.getCurrentTile().objects.remove(character));
                        character.setCurrentTile(getCurrentCharacter().getCurrentTile(),getCurrentCharacter().getCurrentTileX(), getCurrentCharacter().getCurrentTileY());
                        while(character.getCurrentTile().objects.remove(character));
                        character.getCurrentTile().objects.add(character);
                        character.x = Utils.round(getCurrentCharacter().x);
                        character.y = Utils.round(getCurrentCharacter().y);
                        character.setLevel(getCurrentCharacter().getLevel());
                        character.setMoving(false);
                    }
                }
            }
            return rx;
      }

    /**
     * An explicitly set craftingList wins. Otherwise the list comes from the tile being looked at,
     * whose tileContent must be non-null. With neither set, null.
     */
    public String getCraftingList() {
        if (craftingList!=null) return craftingList;
        if (lookingAtCrafting==null) return null;
        return lookingAtCrafting.tileContent.craftingList;
    }

}
