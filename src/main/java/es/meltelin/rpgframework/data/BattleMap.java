/*
 * Holds a battle's tile grid, indexed [x][y][level], and answers two questions about it: what each
 * character can see, and how a character can walk from one tile to another. Vision casts fans of
 * rays from a character's tile. Each ray marks the tiles it reaches as discovered and visible, and
 * gathers living characters of the other side into fixed arrays. Vision runs either at once or
 * through a background thread that polls for the latest request and calls the same full-pass
 * methods. Pathfinding is A* over eight-neighbour steps that change level on stairs and where
 * floors are missing. Results come back inside the caller's Path object. The grid, the spotted
 * arrays with their counters, and the A* lists are all fields reused across calls, so
 * setLevelTiles must run before any vision or path call.
 */
package es.meltelin.rpgframework.data;

import es.meltelin.rpgframework.data.Path.Nodo;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.Utils;

//Mapa en batalla del que haya personajes
public class BattleMap {
    /**
     * Side selectors for a vision pass: SPOT_ENEMIES gathers enemy characters and sets the
     * friends-visibility flag, SPOT_FRIENDS does the reverse, and SPOT_NOTHING only marks tiles as
     * discovered and seen by the character.
     */
    public static final int SPOT_NOTHING=0;
    public static final int SPOT_ENEMIES=1;
    public static final int SPOT_FRIENDS=2;
    //Tiles del mapa
	private TileMap[][][] levelTiles;
	//Nivel del mapa (la z)
	private int levelSelected=0;
    
    /**
     * Holds at most 30 entries; a character found once the array is full is not stored. During a
     * pass it is filled through numEnemiesSpottedAux. Slots beyond the published count can still
     * hold references from earlier passes, except after enemiesAtSight, which nulls the whole
     * array.
     */
    public GameCharacter[] enemiesSpotted=new GameCharacter[30]; //Enemigos vistos por la máquina en su turno
    public int numEnemiesSpotted=0; //Numero enemigos vistos por la máquina
    /**
     * The counter executeVision actually increments; numEnemiesSpotted is copied from it only when
     * a whole pass ends.
     */
    public int numEnemiesSpottedAux=0; //Numero enemigos vistos por la máquina auxiliar
    /**
     * Same capacity rule as enemiesSpotted, but numFriendsSpotted is incremented directly while
     * the pass runs, with no separate aux counter.
     */
    public GameCharacter[] friendsSpotted=new GameCharacter[30]; //Amigos vistos por party en su turno    
    public int numFriendsSpotted=0; //Numero amigos vistos por el party
	/**
	 * Both counters are reset at the start of every executeVision call, so they describe only the
	 * most recent sector pair.
	 */
	int tiles=0; //Tiles que hemos calculado
	int tilesEvaluated=0; //Tiles que hemos evaluado, que difiere porque a veces se para la línea de visión al llegar a un obstáculo
	/**
	 * These three lists are reused by every calculePath call and cleared as it goes; vecinos is
	 * rebuilt by calculaVecinos for each expanded node.
	 */
	DataList<Nodo> abiertos=new DataList<Nodo>(); //Lista de nodos abiertos por Astar
	DataList<Nodo> cerrados=new DataList<Nodo>(); //Lista de nodos cerrados por Astar
	DataList<Nodo> vecinos=new DataList<Nodo>();  //Lista de nodos que tienen en cuenta Astar
	private HiloVision hiloVision; //Representación de visión que sigue calculando a medida que se mueven los personajes
    
	/**
	 * With executeVision false, hiloVision stays null. The two queueing calculeVision overloads
	 * dereference it when VISIBILITY_SIMULATION is on, so they need an instance built with true.
	 */
	public BattleMap(boolean executeVision) {
		if (executeVision)
		{
			hiloVision= new HiloVision();
			hiloVision.setName("HiloVision");
			hiloVision.setPriority(4);
			hiloVision.start();
			
		}		
	}
    
	
	public void clearAll ()
	{
		// Only raises the stop flag; the thread leaves its loop after finishing its current pass
		// and 70 ms sleep, so it may still read the grid briefly.
		if (hiloVision!=null)
		{
			hiloVision.termina=true;
		}
		// Each non-null tile is recycled before the grid reference is dropped; afterwards
		// levelTiles is null and vision or path calls need setLevelTiles first.
		if (levelTiles!=null)
		{
			for (int x=0;x<levelTiles.length;x++)
			{
				for (int y=0;y<levelTiles[x].length;y++)
				{
					for (int z=0;z<levelTiles[x][y].length;z++)
					{
						if (levelTiles[x][y][z]!=null)
						{
							levelTiles[x][y][z].recycle();							
						}
					}
				}
			}
		}
		levelTiles=null;		
	}	
	public TileMap[][][] getLevelTiles() {
		return levelTiles;
	}

	/**
	 * The grid is taken as given. Other methods read the level count from [0][0].length and the y
	 * range from [0].length, so every column is treated as having that same shape.
	 */
	public void setLevelTiles(TileMap[][][] levelTiles) {
		this.levelTiles = levelTiles;
	}

	public int getLevelSelected() {
		return levelSelected;
	}

	public void setLevelSelected(int levelSelected) {
		this.levelSelected = levelSelected;
	}
	public void levelUp()
	{
		// Caps at the last level index: with 3 levels, levelSelected can rise to 2 but no further.
		if (levelSelected<levelTiles[0][0].length-1)
		{
			levelSelected++;
		}
	}
	public void levelDown()
	{
		if (levelSelected>0)
		{
			levelSelected--;
		}
	}

    //Encarga al hilo de visión el cálculo para un conjunto de personajes
    public void calculeVision(DataList<GameCharacter> characters,int offsetX,int offsetY,int offsetZ)
    {        
        // Hands the whole list to the background thread, which later runs the full-list overload
        // against levelTiles. A newer list request replaces one that is still pending.
        if(GameConfiguration.VISIBILITY_SIMULATION)
        {
        	hiloVision.addEvento(characters,offsetX,offsetY,offsetZ);
        }
    }
    //Encarga al hilo de visión el cálculo para un personaje
    public void calculeVision(GameCharacter character,int offsetX,int offsetY,int offsetZ)
    {        
        // Queues a single-character pass; the thread drops it if a list request is pending at the
        // same time.
        if(GameConfiguration.VISIBILITY_SIMULATION)
        {
        	hiloVision.addEvento(character,offsetX,offsetY,offsetZ);
        }
    }
    //Cálculo de visión inmediato para un personaje
    public void calculeVision(GameCharacter character,int offsetX,int offsetY,int offsetZ,int spotCharacters,int characterIndex)
    {        
        if(GameConfiguration.VISIBILITY_SIMULATION)
        {
            // Only the counter of the side being gathered is reset, so a SPOT_FRIENDS pass leaves
            // the enemy aux count from the previous pass in place.
            if(spotCharacters==SPOT_ENEMIES)
            {
            	numEnemiesSpottedAux=0;
            }
            else
            {
                numFriendsSpotted=0;
            }
            // Turns world position into grid indices by subtracting the offsets: a character at
            // (10,7) with offsets (2,3) lands on tile (8,4).
            int x=Utils.round(character.getX())-offsetX;
            int y=Utils.round(character.getY())-offsetY;
            int level=character.getLevel()-offsetZ;
            int looking=character.getLookingAt();
            int visionDepth=character.visionDepth;
    		// Only the level index is range-checked here; x and y must already be inside the grid.
    		if (level>=0 && level<levelTiles[0][0].length)
    		{
                // characterIndex is passed through to setVisibleByCharacter, so the tiles record
                // which character's slot saw them.
                executeVision(x,y,level,looking,visionDepth,levelTiles,spotCharacters,characterIndex);
    		}
    		// Publishes the enemy count in both modes; after a SPOT_FRIENDS pass this simply
    		// repeats the previous enemy count.
    		numEnemiesSpotted=numEnemiesSpottedAux;
        }
    }
	//Cálculo de visión para todos los personajes vivos
	public void calculeVision(TileMap[][][] mapLevels,DataList<GameCharacter> characters,int offsetX,int offsetY,int offsetZ)
	{
		if(GameConfiguration.VISIBILITY_SIMULATION)
		{
            // Reset once before the loop, so the characters seen by every character build up in
            // one list per side, repeats included; only enemiesAtSight removes duplicates.
            numEnemiesSpottedAux=0;
            // Dead characters are skipped here, and the running count of their spotted characters
            // is left unchanged.
            numFriendsSpotted=0;
			for(int i=0;i< characters.size();i++)
			{
                if (characters.get(i).health<=0) continue; //Si esá muerto seguimos sin cálculo de visión
				int x=Utils.round(characters.get(i).getX())-offsetX;
				int y=Utils.round(characters.get(i).getY())-offsetY;
				int level=characters.get(i).getLevel()-offsetZ;
				// A character with no current tile is given the grid tile at its computed indices,
				// without a bounds check, so its position must lie on the map.
				if(characters.get(i).getCurrentTile()==null)
				{
					characters.get(i).setCurrentTile(mapLevels[x][y][level],x,y);
				}
				if(characters.get(i).getCurrentTile().tileContent!=null)
				{
					// Standing on the second stretch of a stair raises the viewpoint one level, so
					// vision is cast from the level the stair leads to.
					if(characters.get(i).getCurrentTile().tileContent.isSecondStrechtStairs())
	                {
						level++;
	                }
				}
                
                int looking=characters.get(i).getLookingAt();
                int visionDepth=characters.get(i).visionDepth;                
                int spotCharacters;                
                // Enemies look for friends and everyone else looks for enemies; the list position
                // i becomes the per-character visibility slot.
                if(characters.get(i).enemy)
                {
                	spotCharacters=SPOT_FRIENDS;
                }
                else
                {
                	spotCharacters=SPOT_ENEMIES;
                }                		
                // A character whose viewpoint falls outside the level range is skipped silently,
                // but any found earlier in the loop stay counted.
                if (level>=0 && level<mapLevels[0][0].length)
                {
    				executeVision(x,y,level,looking,visionDepth,mapLevels,spotCharacters,i);
                }
			}
	        numEnemiesSpotted=numEnemiesSpottedAux;
		}
	}
    //Cálculo de visión para un único personaje vivo
    public void calculeVision(TileMap[][][] mapLevels,GameCharacter character,int offsetX,int offsetY,int offsetZ)
    {        
        if(GameConfiguration.VISIBILITY_SIMULATION)
        {
            // Both counters start at zero. A dead character returns before the publish step below,
            // leaving numEnemiesSpotted at its previous value while the aux counter is zero. A
            // null character publishes zero.
            numEnemiesSpottedAux=0;
            numFriendsSpotted=0;
            if (character!=null)
            {
                if (character.health<=0) return; //Si esá muerto seguimos sin cálculo de visión
                int x=Utils.round(character.getX())-offsetX;
                int y=Utils.round(character.getY())-offsetY;
                int level=character.getLevel()-offsetZ;
                if(character.getCurrentTile()==null)
                {
                    character.setCurrentTile(mapLevels[x][y][level],x,y);
                }
                if(character.getCurrentTile().tileContent!=null)
                {
                    if(character.getCurrentTile().tileContent.isSecondStrechtStairs())
                    {
                        level++;
                    }
                }
                
                int looking=character.getLookingAt();
                int visionDepth=character.visionDepth;                
                int spotCharacters;                
                if(character.enemy)
                {
                    spotCharacters=SPOT_FRIENDS;
                }
                else
                {
                    spotCharacters=SPOT_ENEMIES;
                }                        
                if (level>=0 && level<mapLevels[0][0].length)
                {
                    // Always uses visibility slot 0, whatever the character's position in any
                    // list.
                    executeVision(x,y,level,looking,visionDepth,mapLevels,spotCharacters,0);
                }
            }
            numEnemiesSpotted=numEnemiesSpottedAux;
        }
    }
    public void enemiesAtSight(int posX,int posY,int level,int visionDepth,int characterIndex)
	{
        // Unlike the other passes, this clears every array slot, so entries beyond the count are
        // null afterwards.
        numEnemiesSpottedAux=0;        
        for(int i=0;i< enemiesSpotted.length;i++)
        {
            enemiesSpotted[i]=null;
        }
		// Running all eight directions gives a full circle of 90-degree cones. The cones overlap,
		// so one enemy is usually added several times, and the tile flags and characterIndex marks
		// are updated as in any pass. No level range check is made before these calls.
		executeVision(posX,posY,level,GameCharacter.LOOKING_DOWN,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);
		executeVision(posX,posY,level,GameCharacter.LOOKING_DOWN_LEFT,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);
		executeVision(posX,posY,level,GameCharacter.LOOKING_LEFT,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);
		executeVision(posX,posY,level,GameCharacter.LOOKING_UP_LEFT,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);
		executeVision(posX,posY,level,GameCharacter.LOOKING_UP,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);
		executeVision(posX,posY,level,GameCharacter.LOOKING_UP_RIGHT,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);
		executeVision(posX,posY,level,GameCharacter.LOOKING_RIGHT,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);
		executeVision(posX,posY,level,GameCharacter.LOOKING_DOWN_RIGHT,visionDepth,levelTiles,SPOT_ENEMIES,characterIndex);        
        //Con esto eliminaremos duplicados de los personajes vistos
        for(int i=0;i< numEnemiesSpottedAux;i++)
        {
            // Removes later copies of enemiesSpotted[i] by shifting the tail left. j is stepped
            // back so the slot just filled is checked again. For [A,B,A,A] with count 4: i=0, j=2
            // matches, giving [A,B,A,null] with count 3; j=2 is checked again and matches, giving
            // [A,B,null,null] with count 2.
            for(int j=i+1;j< numEnemiesSpottedAux;j++)
            {
                if(enemiesSpotted[i].equals(enemiesSpotted[j]))
                {
                    for(int k=j;k< numEnemiesSpottedAux -1;k++)
                    {
                        enemiesSpotted[k]=enemiesSpotted[k+1];
                    }
                    enemiesSpotted[ numEnemiesSpottedAux -1]=null;
                    numEnemiesSpottedAux--;
                    j--;
                }
            }
        }
        numEnemiesSpotted=numEnemiesSpottedAux;
	}
	//VISTA POR CAMPO DE VISIÓN
	private void executeVision(int xo,int yo,int level,int looking,int visionDepth,TileMap[][][] mapLevels,int spotCharacters,int characterIndex)
	{
		long time=System.currentTimeMillis();
		tiles=0;
		tilesEvaluated=0;
		// Each facing runs two half-fans. A straight facing fans to both sides of one axis, about
		// 45 degrees each way. A diagonal facing runs the right half along one axis and the left
		// half along the other, so both halves meet at the diagonal. For LOOKING_UP_RIGHT, the
		// (0,-1) right half sweeps from up toward the diagonal, and the (1,0) left half sweeps
		// from right toward it. A facing matching none of these marks nothing.
		int direccionX=0,direccionY=0;
		if (looking==GameCharacter.LOOKING_UP)
		{
			direccionY=-1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		if (looking==GameCharacter.LOOKING_UP_RIGHT)
		{
			direccionY=-1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			direccionY=0;
			direccionX=1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		if (looking==GameCharacter.LOOKING_RIGHT)
		{
			direccionX=1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		if (looking==GameCharacter.LOOKING_DOWN_RIGHT)
		{
			direccionX=1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			direccionX=0;
			direccionY=1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		if (looking==GameCharacter.LOOKING_DOWN)
		{
			direccionY=1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		if (looking==GameCharacter.LOOKING_DOWN_LEFT)
		{
			direccionY=1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			direccionY=0;
			direccionX=-1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		if (looking==GameCharacter.LOOKING_LEFT)
		{
			direccionX=-1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		if (looking==GameCharacter.LOOKING_UP_LEFT)
		{
			direccionX=-1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,true,mapLevels,spotCharacters,characterIndex);
			direccionX=0;
			direccionY=-1;
			calculaSector(xo,yo,level,visionDepth,direccionX,direccionY,false,mapLevels,spotCharacters,characterIndex);
		}
		long l=System.currentTimeMillis()-time;
	}
	//Lanza rayos en abanico desde (xo,yo,level) hacia un lado de la dirección indicada
	private void calculaSector(int xo,int yo,int level,int visionDepth,int direccionX,int direccionY,boolean ladoDerecho,TileMap[][][] mapLevels,int spotCharacters,int characterIndex)
	{
		// modificador picks the side: +1 pushes rays to the right of the main direction, -1 to the
		// left.
		float modificador=1;
		if (!ladoDerecho)
		{
			modificador=-1;
		}
		// Sets the number of vertical ray slopes: half the depth, capped at 8, then rounded up to
		// even so the step-by-2 loop below passes through 0. Depth 7 gives 3, then 4, so the
		// slopes are 4,2,0,-2,-4. Depth 20 gives 8, so there are nine slopes. Depth 1 gives 0, so
		// only the flat ray runs.
		int angulos=visionDepth/2;
		if (angulos>8) 
		{
			angulos=8;
		}
		if (angulos%2==1) 
		{
			angulos++;
		}		
		int prevX=xo;
		int prevY=yo;
		// The lateral offset runs through visionDepth+1 values. For depth 4 on the right side,
		// sect_deltaX is 1, 0.75, 0.5, 0.25, 0, sweeping from the 45-degree diagonal to straight
		// ahead.
		for (int i=0;i<=visionDepth;i++)
		{
			//Desviación lateral del rayo respecto a la dirección principal
			float sect_deltaX=(((float)(visionDepth-i)*modificador)/(float)(visionDepth));
			for (int angulo=angulos;angulo>=-angulos;angulo=angulo-2)
			{				
				// Vertical slope in levels per step: with depth 8 and angulo 8, the ray climbs one
				// level per tile.
				float sect_deltaZ= (float)angulo/(float)visionDepth;
				int prevZ=level;
				boolean sect_visionCortada=false;
				// d starts at 0, so the viewer's own tile is always marked before any blocking
				// test can cut the ray.
				for (int d=0;d<=visionDepth;d++)
				{
					if (sect_visionCortada)
					{
						break;
					}
					tiles++;
					int sect_tileX=xo+direccionX*d;
					int sect_tileY=yo+direccionY*d;					
					int sect_tileZ=Utils.round(level+d*sect_deltaZ);
                    // Leaving the level range ends the ray. Leaving the grid in x or y, or going
                    // past the radius, only skips that step, and the ray carries on.
                    if (sect_tileZ>=levelTiles[0][0].length || sect_tileZ<0)
                    {
                        break; //Fuera de los niveles del mapa
                    }
                    sect_tileX=sect_tileX-Utils.round((direccionY*sect_deltaX*d));
                    sect_tileY=sect_tileY+Utils.round((direccionX*sect_deltaX*d));
                    // Skips steps whose planar distance from the origin is over visionDepth,
                    // trimming the fan to a disc: with depth 4, a step at offset (3,3) has
                    // distance about 4.24, is floored to 4, and is kept.
                    if (Utils.floor(abs(Utils.hypot(xo-sect_tileX,yo-sect_tileY)))>visionDepth) {continue;}
					if (sect_tileX>=levelTiles.length || sect_tileX<0) {continue;}
					if (sect_tileY>=levelTiles[sect_tileX].length || sect_tileY<0) {continue;}
                    
					// Setting sect_visionCortada and continuing leaves this tile unmarked, and the
					// check at the top of the next step ends the ray.
					if (levelTiles[sect_tileX][sect_tileY][sect_tileZ]==null) 
                    {
                        sect_visionCortada=true;
                        continue;
                    }
					//Al cambiar de nivel, un suelo en medio corta la visión
					if (sect_tileZ!=prevZ)
					{		
                         // Going up a level is blocked when both the new tile and the previous
                         // column have a floor at the upper level. Going down is blocked when both
                         // have a floor at the current level.
                         if (sect_tileZ>prevZ)
	                        {
                         		if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].floor!=null && levelTiles[prevX][prevY][sect_tileZ].floor!=null)
                         		{
    								sect_visionCortada=true;
    								continue;
                        	 	}
                     	}else
                     	{
                      		if (levelTiles[sect_tileX][sect_tileY][prevZ].floor!=null && levelTiles[prevX][prevY][prevZ].floor!=null)
                         	{
    							sect_visionCortada=true;
    							continue;
	                        }
   	                	}
					}
					// Content no taller than TILE_HEIGHT_VISION is looked over. Taller content
					// cuts the ray unless it is a stair or an open door. Any opaque content then
					// cuts it too, even a stair, and finally an open door lifts the cut again. A
					// blocking tile is still marked below: the wall itself is seen, and the ray
					// stops after it.
					boolean verATraves=false;
					if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent!=null)
					{
						if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent.getTexture()!=null)
						{
							if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent.getTexture().textureRegion.height<=GameConfiguration.TILE_HEIGHT_VISION)
							{
								verATraves=true;
							}
						}
						if (!verATraves)
						{
							if (!levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent.hasStairs())
							{
								if (!levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent.isOpenDoor())
								{
									sect_visionCortada=true;
								}
							}
						}
					}
					if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent!=null && !verATraves)
					{
						if (!levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent.isTransparent())
						{
							sect_visionCortada=true;
						}
					}
					if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent!=null && !verATraves)
					{
						if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent.isDoor()&&levelTiles[sect_tileX][sect_tileY][sect_tileZ].tileContent.isOpenDoor())
						{
							sect_visionCortada=false;							
						}
					}
					// Discovery and the per-character mark are set in every mode; the side-wide
					// flag depends on which side is looking.
					levelTiles[sect_tileX][sect_tileY][sect_tileZ].setDiscovered(true);	
					levelTiles[sect_tileX][sect_tileY][sect_tileZ].setVisibleByCharacter(characterIndex,true);
					tilesEvaluated++;
                    if(spotCharacters==SPOT_ENEMIES)
                    {
                    	levelTiles[sect_tileX][sect_tileY][sect_tileZ].setVisibleByFriends(true);                    	
                    }
                    if(spotCharacters==SPOT_FRIENDS)
                    {
                    	levelTiles[sect_tileX][sect_tileY][sect_tileZ].setVisibleByEnemies(true);
                    }
                    // Gathers living characters of the opposite side on this tile. An exception
                    // from one object is ignored and the loop moves on to the next. An exception
                    // outside that inner loop is logged, and the ray carries on.
                    if (spotCharacters!=SPOT_NOTHING)
                    {
                        if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].objects!=null)
                        {
	                        try
	                        {                        	
		                        if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].objects.size()>0)
		                        {
	                                for(int ci=0;ci<levelTiles[sect_tileX][sect_tileY][sect_tileZ].objects.size();ci++)
                            		{
                            			try
                            			{
				                            if (levelTiles[sect_tileX][sect_tileY][sect_tileZ].objects.get(ci) instanceof GameCharacter)
				                            {
	                                            GameCharacter ch=(GameCharacter)levelTiles[sect_tileX][sect_tileY][sect_tileZ].objects.get(ci);
	                                            if(ch.health>0f)
	                                            {
		                                            if(ch.enemy && spotCharacters==SPOT_ENEMIES)
		                                            {
		                                                if(numEnemiesSpottedAux<enemiesSpotted.length)
		                                                {
		                                                    enemiesSpotted[numEnemiesSpottedAux]=ch;
		                                                    numEnemiesSpottedAux++;
		                                                }
		                                            }
		                                            if(!ch.enemy && spotCharacters==SPOT_FRIENDS)
		                                            {
		                                                if(numFriendsSpotted<friendsSpotted.length)
		                                                {
		                                                    friendsSpotted[numFriendsSpotted]=ch;
		                                                    numFriendsSpotted++;
		                                            	}
		                                            }
	                                            }		                                            
	                        				}
                                		}
     							   		catch(Exception e)
     							   		{
     							   		}
		                            }	                            
		                        }
	                                
	                        }
	                        catch (Exception ex){
	                        	Log.e("BattleMap","Error en vision: "+ex.getMessage(),ex);
	                        }
                        }
                    }
                    // Remembers this tile so the next step's level-change floor test can compare
                    // against it.
                    prevX=sect_tileX;
                    prevY=sect_tileY;
                    prevZ=sect_tileZ;
				}
			}
		}
	}
    private double abs(double value) 
    {
        return value < 0 ? -value : value;
    }
	/**
	 * Clears only the side-wide flags and leaves discovery and per-character marks alone. Unlike
	 * resetVisibility(), it does not skip null tiles, so every slot must hold a tile.
	 */
	public void resetVisibility(boolean enemies,boolean friends)
	{
		if (enemies||friends)
		{
			for (int x=0;x<levelTiles.length;x++)
			{
				for (int y=0;y<levelTiles[x].length;y++)
				{
					for (int z=0;z<levelTiles[x][y].length;z++)
					{
						if(enemies)
						{
							levelTiles[x][y][z].setVisibleByEnemies(false);	
						}
						if(friends)
						{
							levelTiles[x][y][z].setVisibleByFriends(false);	
						}
					}
				}
			}	
		}
	}
	//Resetear toda visibilidad
	public void resetVisibility()
		{
			// Calls clearVisibility on every non-null tile; what that covers is decided by
			// TileMap.
			for (int x=0;x<levelTiles.length;x++)
			{
				for (int y=0;y<levelTiles[x].length;y++)
				{
					for (int z=0;z<levelTiles[x][y].length;z++)
					{
						if (levelTiles[x][y][z]!=null)
						{
							levelTiles[x][y][z].clearVisibility();							
						}
					}
				}
			}
		}
	
	
	//Cálculo de camino por A*
	public void calculePath(Path path,int xo,int yo,int zo,float xf,float yf,int zf,float costeMaximo,boolean ignore_characters)
	{
		Log.d("BattleMap","Calculamos camino desde ["+xo+","+yo+","+zo+"] hasta ["+xf+","+yf+"," +zf+"]");		
		// The open list is unsorted; each round removes the node with the lowest cost so far plus
		// planar and level distance to the goal. The goal match uses Nodo.equals. Neighbours
		// costlier than costeMaximo are never generated, so the search space is bounded by that
		// budget.
		abiertos.clear();
		Nodo origen=path.new Nodo();
		origen.x=xo;
		origen.y=yo;
		origen.z=zo;
		abiertos.add(origen);
		Nodo destino=path.new Nodo();
		destino.x=xf;
		destino.y=yf;
		destino.z=zf;
		cerrados.clear();
		while (abiertos.size()>0)
		{
            //Evaluamos el nodos con menor coste siendo reales + distancia con final (distancia más cercana)
	        Nodo actual=getNodoMenorDistancia(abiertos, destino);
			
			Log.d("BattleMap","Evaluando nodo ["+actual.x+", " + actual.y+", " + actual.z+"]");
            cerrados.add(actual);
	        if (actual.equals(destino))//actual==destino
	        {        
	            // path.path is the goal node, and the origin is reached by following anterior
	            // links. nodoActual is the link count minus one. For origin to A to goal there are
	            // 2 links, so nodoActual is 1; when the origin already matches the goal it is -1.
	            path.path=actual;
	            path.calculated=true;
				Nodo aux=path.path;
				int nodoActual=0;
				while (aux.anterior!=null)
				{
					aux=aux.anterior;
					nodoActual++;
				}        	
				nodoActual--;
				path.nodoActual=nodoActual;
				Log.d("BattleMap","Camino encontrado, devolviendo hasta["+actual.x+","+actual.y+","+actual.z+"]");
	            return;
	        }
			calculaVecinos(path, actual, costeMaximo,destino,ignore_characters);			
	        for (int i=0;i<vecinos.size();i++)
	        {
	            Nodo vecino=vecinos.get(i);            
	            //Calculamos el coste real que supondría llegar hasta el vecino desde actual y el coste total al pasar por él
	            float distancia=(float)Utils.hypot(actual.x-vecino.x, actual.y-vecino.y);
	            float tentative_g=actual.coste_real+distancia;
	            // A node already closed is reconsidered only when this route is strictly cheaper;
	            // lookups go through contains, which uses Nodo.equals.
	            if (cerrados.contains(vecino))
	            {
	                if(tentative_g>=vecino.coste_real)
	                {
	                    continue;
	                }
	            }
	            if (!abiertos.contains(vecino) || tentative_g<vecino.coste_real)
	            {
	                //Lo "descubrimos", añadimos el vecino
	                vecino.anterior=actual;
	                vecino.coste_real=tentative_g;
	                if (!abiertos.contains(vecino))
	                {
	                    abiertos.add(vecino);
	                }
	            }
	        }
		}
		//No encuentro solución, te devuelvo el mejor nodo cerrado que he enontrado pa estar mas cerca
	    Nodo masCercano=getNodoMenorCoste(cerrados, destino);	    
        // Falls back to the closed node nearest the goal by distance alone, ignoring cost, so the
        // caller still gets a partial path. The origin is always closed in the first round, so
        // this node is never null.
        path.path=masCercano;
        path.calculated=true;
		Nodo aux=path.path;
		int nodoActual=0;
		while (aux.anterior!=null)
		{
			aux=aux.anterior;
			nodoActual++;
		}        	
		nodoActual--;
		path.nodoActual=nodoActual;
		Log.d("BattleMap","Camino no encontrado, devolviendo hasta["+masCercano.x+","+masCercano.y+","+masCercano.z+"]");
	}
	private void calculaVecinos(Path p,Nodo n,float costeMaximo,Nodo destino,boolean ignore_characters)
	{
		// Tries the eight moves in order: y-1, the x+1,y-1 diagonal, x+1, x+1,y+1, y+1, x-1,y+1,
		// x-1, then x-1,y-1. A diagonal is offered only when both straight moves it passes between
		// are walkable, so paths never cut a blocked corner.
		vecinos.clear();
        int aux_x=Utils.round(n.x);
        int aux_y=Utils.round(n.y);
		if (puedoAndar(n.x,n.y,n.z,n.x,n.y-1,destino,ignore_characters))
		{
			Nodo nuevo=p.new Nodo();
			nuevo.x=n.x;
			nuevo.y=n.y-1;
			nuevo.z=n.z;
			// A target tile with no floor at this level means the step drops one level. Leaving
			// the second stretch of an up stair toward y-1 climbs one.
			if (levelTiles[aux_x][aux_y-1][nuevo.z].floor==null)
			{
				nuevo.z--;
			}
			if (levelTiles[aux_x][aux_y][n.z].tileContent!=null)
			{
				if (levelTiles[aux_x][aux_y][n.z].tileContent.isSecondStrechtStairs()&&levelTiles[aux_x][aux_y][n.z].tileContent.isUpStairs())
				{
					nuevo.z++;
				}
			}
			float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
			nuevo.coste_real=n.coste_real+distancia;
			// Keeps the neighbour only within budget: with costeMaximo 3 and a current cost of 2,
			// a straight step (3) stays and a diagonal (about 3.41) is dropped.
			if (nuevo.coste_real<=costeMaximo)
			{				
				vecinos.add(nuevo);
			}
		}
		if (puedoAndar(n.x,n.y,n.z,n.x+1,n.y-1,destino,ignore_characters))
		{
			if (puedoAndar(n.x,n.y,n.z,n.x,n.y-1,destino,ignore_characters) && puedoAndar(n.x,n.y,n.z,n.x+1,n.y,destino,ignore_characters))
			{
				Nodo nuevo=p.new Nodo();
				nuevo.x=n.x+1;
				nuevo.y=n.y-1;
				nuevo.z=n.z;
				if (levelTiles[aux_x+1][aux_y-1][nuevo.z].floor==null)
				{
					nuevo.z--;
				}
				if (levelTiles[aux_x][aux_y][n.z].tileContent!=null)
				{
					if (levelTiles[aux_x][aux_y][n.z].tileContent.isSecondStrechtStairs()&&levelTiles[aux_x][aux_y][n.z].tileContent.isUpStairs())
					{
						nuevo.z++;
					}
				}
				float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
				nuevo.coste_real=n.coste_real+distancia;
				if (nuevo.coste_real<=costeMaximo)
				{				
					vecinos.add(nuevo);
				}				
			}
		}
		if (puedoAndar(n.x, n.y, n.z, n.x+1, n.y,destino,ignore_characters))
		{
			Nodo nuevo=p.new Nodo();
			nuevo.x=n.x+1;
			nuevo.y=n.y;
			nuevo.z=n.z;
			if (levelTiles[aux_x+1][aux_y][nuevo.z].floor==null)
			{
				nuevo.z--;
			}
			float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
			nuevo.coste_real=n.coste_real+distancia;
			if (nuevo.coste_real<=costeMaximo)
			{				
				vecinos.add(nuevo);
			}
		
        }
		if (puedoAndar(n.x,n.y,n.z,n.x+1,n.y+1,destino,ignore_characters))
		{
			if (puedoAndar(n.x,n.y,n.z,n.x,n.y+1,destino,ignore_characters) && puedoAndar(n.x,n.y,n.z,n.x+1,n.y,destino,ignore_characters))
			{
				Nodo nuevo=p.new Nodo();
				nuevo.x=n.x+1;
				nuevo.y=n.y+1;
				nuevo.z=n.z;
				if (levelTiles[aux_x+1][aux_y+1][nuevo.z].floor==null)
				{
					nuevo.z--;
				}
				float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
				nuevo.coste_real=n.coste_real+distancia;
				if (nuevo.coste_real<=costeMaximo)
				{				
					vecinos.add(nuevo);
				}
			}
		}
		if (puedoAndar(n.x, n.y, n.z, n.x, n.y+1,destino,ignore_characters))
		{
			Nodo nuevo=p.new Nodo();
			nuevo.x=n.x;
			nuevo.y=n.y+1;
			nuevo.z=n.z;
			if (levelTiles[aux_x][aux_y+1][nuevo.z].floor==null)
			{
				nuevo.z--;
			}
			float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
			nuevo.coste_real=n.coste_real+distancia;
			if (nuevo.coste_real<=costeMaximo)
			{				
				vecinos.add(nuevo);
			}
		
        }
		if (puedoAndar(n.x,n.y,n.z,n.x-1,n.y+1,destino,ignore_characters))
		{
			if (puedoAndar(n.x,n.y,n.z,n.x,n.y+1,destino,ignore_characters) && puedoAndar(n.x,n.y,n.z,n.x-1,n.y,destino,ignore_characters))
			{
				Nodo nuevo=p.new Nodo();
				nuevo.x=n.x-1;
				nuevo.y=n.y+1;
				nuevo.z=n.z;
				// Here the climb from a left stair is applied first. The drop then needs both a
				// missing floor and the second stretch of an up stair on the target at the
				// resulting level.
				if (levelTiles[aux_x][aux_y][n.z].tileContent!=null)
				{
					if (levelTiles[aux_x][aux_y][n.z].tileContent.isSecondStrechtStairs()&&levelTiles[aux_x][aux_y][n.z].tileContent.isLeftStairs())
					{
						nuevo.z++;
					}
				}
				if (levelTiles[aux_x-1][aux_y+1][nuevo.z].floor==null&&levelTiles[aux_x-1][aux_y+1][nuevo.z].tileContent!=null)
				{
					if (levelTiles[aux_x-1][aux_y+1][nuevo.z].tileContent.isSecondStrechtStairs()&&levelTiles[aux_x-1][aux_y+1][nuevo.z].tileContent.isUpStairs())
					{
						nuevo.z--;
					}
				}
				float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
				nuevo.coste_real=n.coste_real+distancia;
				if (nuevo.coste_real<=costeMaximo)
				{				
					vecinos.add(nuevo);
				}
			}
		}
		if (puedoAndar(n.x,n.y,n.z,n.x-1,n.y,destino,ignore_characters))
		{
			Nodo nuevo=p.new Nodo();
			nuevo.x=n.x-1;
			nuevo.y=n.y;
			nuevo.z=n.z;			
			if (levelTiles[aux_x-1][aux_y][nuevo.z].floor==null)
			{
				nuevo.z--;
			}
			if (levelTiles[aux_x][aux_y][n.z].tileContent!=null)
			{
				if (levelTiles[aux_x][aux_y][n.z].tileContent.isSecondStrechtStairs()&&levelTiles[aux_x][aux_y][n.z].tileContent.isLeftStairs())
				{
					nuevo.z++;
				}
			}
			float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
			nuevo.coste_real=n.coste_real+distancia;
			if (nuevo.coste_real<=costeMaximo)
			{				
				vecinos.add(nuevo);
			}
			
		}
		if (puedoAndar(n.x,n.y,n.z,n.x-1,n.y-1,destino,ignore_characters))
		{
			if (puedoAndar(n.x,n.y,n.z,n.x,n.y-1,destino,ignore_characters) && puedoAndar(n.x,n.y,n.z,n.x-1,n.y,destino,ignore_characters))
			{
				Nodo nuevo=p.new Nodo();
				nuevo.x=n.x-1;
				nuevo.y=n.y-1;
				nuevo.z=n.z;			
				if (levelTiles[aux_x-1][aux_y-1][nuevo.z].floor==null)
				{
					nuevo.z--;
				}
				if (levelTiles[aux_x][aux_y][n.z].tileContent!=null)
				{
					// The x-1,y-1 diagonal climbs from the second stretch of either a left or an
					// up stair, since it moves against both directions.
					if (levelTiles[aux_x][aux_y][n.z].tileContent.isSecondStrechtStairs()&&(levelTiles[aux_x][aux_y][n.z].tileContent.isLeftStairs()||levelTiles[aux_x][aux_y][n.z].tileContent.isUpStairs()))
					{
						nuevo.z++;
					}
				}
				float distancia=(float)Utils.hypot(n.x-nuevo.x, n.y-nuevo.y);
				nuevo.coste_real=n.coste_real+distancia;
				if (nuevo.coste_real<=costeMaximo)
				{				
					vecinos.add(nuevo);
				}				
			}
        }		
	}
	
	public boolean puedoAndar(float xo,float yo,int zo,float xf,float yf,Nodo destinoFinal,boolean ignore_characters)
	{
		// Rounded coordinates must lie in the grid; the y range is taken from column 0.
		if (Utils.round(xo)<0||Utils.round(xo)>=levelTiles.length) return false;
		if (Utils.round(xf)<0||Utils.round(xf)>=levelTiles.length) return false;
		if (Utils.round(yo)<0||Utils.round(yo)>=levelTiles[0].length) return false;
		if (Utils.round(yf)<0||Utils.round(yf)>=levelTiles[0].length) return false;
		if (Utils.round(zo)<0||Utils.round(zo)>=levelTiles[0][0].length) return false;
		TileMap origen=levelTiles[Utils.round(xo)][Utils.round(yo)][zo];
		int zf=zo;
		//Desde el segundo tramo de una escalera se sube al nivel siguiente
		if (origen.tileContent!=null)
		{
			// Stepping off a stair's second stretch in its climbing direction targets the next
			// level: x decreasing on a left stair, or y decreasing on an up stair.
			if (origen.tileContent.isSecondStrechtStairs())
			{
				if (xf<xo&&origen.tileContent.isLeftStairs())
				{
					zf++;
				}
				if (yf<yo&&origen.tileContent.isUpStairs())
				{
					zf++;
				}
			}
		}
		// Caps the climb at one level: moving x-1,y-1 from a stair that is both left and up would
		// otherwise give zo+2.
		if (zf>zo)
		{
			zf=zo+1;
		}
		TileMap destino=levelTiles[Utils.round(xf)][Utils.round(yf)][zf];
		if (destino==null)
		{
			return false;
		}
		// An empty target, or a call told to ignore characters, goes on to the terrain checks. An
		// occupied target skips them and is judged only by who stands there.
		if (ignore_characters||destino.objects.size()<=0)
		{			
			//MIRO QUE NO HAYA UNA RODILLERA O RAILING QUE ME IMPIDA MOVERME
			if (origen.tileContent!=null)
			{
				if (origen.tileContent.hasStairs())
				{
					// On a stair, a railing on the side of the move blocks leaving it. Up stairs
					// block +x with a right railing and -x with a left railing. Left stairs block
					// +y with a left railing and -y with a right railing.
					if (xf>xo)
					{
						//Si la escalera apunta hacia donde me muevo
						if (origen.tileContent.isUpStairs())
						{
							//Veremos si lo que obstaculiza es la rodillera de la derecha
							if (origen.tileContent.isRightRailing())
							{
								return false;
							}
						}
					}
					if (xf<xo)
					{
						//Si la escalera apunta hacia donde me muevo
						if (origen.tileContent.isUpStairs())
						{
							if (origen.tileContent.isLeftRailing())
							{
								return false;
							}
						}
					}
					if (yf>yo)
					{
						//Si la escalera apunta hacia donde me muevo
						if (origen.tileContent.isLeftStairs())
						{
							//Veremos si lo que obstaculiza es la rodillera de la izquierda
							if (origen.tileContent.isLeftRailing())
							{
								return false;
							}
						}
					}
					if (yf<yo)
					{
						//Si la escalera apunta hacia donde me muevo
						if (origen.tileContent.isLeftStairs())
						{
							//Veremos si lo que obstaculiza es la rodillera de la derecha
							if (origen.tileContent.isRightRailing())
							{
								return false;
							}
						}
					}

				}
			}
			//COMPRUEBO SI EL LUGAR AL QUE SE QUIERE MOVER ES ANDABLE
			if (destino.tileContent!=null)
			{
				// Any door, open or closed, is enterable; no further test is made.
				if (destino.tileContent.isDoor())
				{
					return true;
				}
				if (!destino.tileContent.hasStairs())//COMPRUEBO SI NO HAY UNA ESCALERA PARA PODER SUBIR
				{
					if (!destino.tileContent.isDoor()&&!destino.tileContent.isWalkable())
					{
						return false;
					}
				}
				else
				{
					// A stair's second stretch can only be entered from another stair tile; a
					// first stretch, or a tile with no content, falls through to true.
					if (destino.tileContent.isSecondStrechtStairs())
					{
						if (origen.tileContent!=null)
						{
							return origen.tileContent.hasStairs();
						}
						else
						{
							return false;
						}
					}
				}
			}
		}
		else
		{	//Es que hay un personaje, ver que este personaje es el final de camino.
			//Comprobar si el personaje que puede haber es el destino al que me quiero mover
			if (destinoFinal!=null)
			{
				// An occupied tile can still be entered when it is the path's goal, so a path may
				// end on a target character. Otherwise it is blocked only by living characters;
				// corpses and other objects do not block.
				if (Utils.round(xf)==Utils.round(destinoFinal.x) && Utils.round(yf)==Utils.round(destinoFinal.y) && zf==destinoFinal.z)
				{
					return true;
				}
				else
				{
					boolean vivos=false;
					for (int i=0;i<destino.objects.size();i++)
					{
						if (destino.objects.get(i) instanceof GameCharacter)
						{
							if (((GameCharacter)destino.objects.get(i)).health>0f)
							{
								vivos=true;
							}
						}
					}
					return !vivos;
				}
			}
			else
			{
				// Without a final goal, any occupied tile is refused.
				return false;
			}
		}

		return true;
	}
	private Nodo getNodoMenorDistancia(DataList<Nodo> lista,Nodo destino)
	{
		int index_menor=-1;
		float menor=Float.MAX_VALUE;
		for (int i=0;i<lista.size();i++)
		{			
			Nodo n=lista.get(i);
			//Se tiene en cuenta también la diferencia de nivel
			float distancia=n.coste_real+(float)Utils.hypot(n.x-destino.x, n.y-destino.y);
			distancia=distancia + Math.abs(n.z - destino.z);

			if (distancia<menor)
			{
				menor=distancia;
				index_menor=i;
			}
		}
		// Removes the chosen node from the open list. Ties go to the earlier entry because the
		// comparison is strict, and an empty list gives null.
		return (index_menor!=-1)?lista.remove(index_menor):null;
	}
	/**
	 * Picks a closed node without removing it: the one with the least planar distance plus level
	 * difference to the goal. The first node wins ties.
	 */
	private Nodo getNodoMenorCoste(DataList<Nodo> lista,Nodo destino)
	{
		int index_menor=-1;
		float menor=Float.MAX_VALUE;
		for (int i=0;i<lista.size();i++)
		{
			Nodo n=lista.get(i);
			float distancia=(float)Utils.hypot(n.x-destino.x, n.y-destino.y);
			distancia=distancia+Math.abs(n.z - destino.z);
			if (distancia<menor)
			{
				menor=distancia;
				index_menor=i;
			}
		}
		return (index_menor!=-1)?lista.get(index_menor):null;
	}
	/**
	 * Polls a single request slot every 70 ms. Each addEvento overwrites the offsets and its own
	 * field, so only the latest request of each kind is kept. If a list and a single character are
	 * both pending, the list runs and both are cleared, so the single request is dropped. A request
	 * is taken off the slot before it runs, so one added meanwhile runs next.
	 */
	class HiloVision extends Thread
	{
		/**
		 * The single pending request: a list, a single character, or both, plus offsets that both
		 * kinds share.
		 */
		class DatosVision
		{
			DataList<GameCharacter> characters;
            GameCharacter character;
			int offsetX;
			int offsetY;
			int offsetZ;
		}
		/**
		 * Set by clearAll and checked once per loop iteration.
		 */
		public boolean termina=false;
		DatosVision evento=new DatosVision();
        public void addEvento(DataList<GameCharacter> characters,int offsetX,int offsetY,int offsetZ)
        {
            evento.characters=characters;
            evento.offsetX=offsetX;
            evento.offsetY=offsetY;
            evento.offsetZ=offsetZ;
        }
		public void addEvento(GameCharacter character,int offsetX,int offsetY,int offsetZ)
		{
		    evento.character=character;
			evento.offsetX=offsetX;
			evento.offsetY=offsetY;
			evento.offsetZ=offsetZ;
		}
		@Override
		public void run() 
		{
			while (!termina)
			{
				try
				{
					if (evento.characters!=null)
					{
                        DataList<GameCharacter> characters=evento.characters;
                        evento.characters=null;
                        evento.character=null;
                        // Runs the full-list pass against whatever levelTiles holds now, not the
                        // grid as it was when the request was queued.
                        calculeVision(levelTiles,characters,evento.offsetX,evento.offsetY,evento.offsetZ);
					}
					if (evento.character!=null)
					{
						GameCharacter character=evento.character;
						evento.character=null;
						calculeVision(levelTiles,character,evento.offsetX,evento.offsetY,evento.offsetZ);
					}
					// The loop polls every 70 ms. An exception from a pass is logged, and the loop
					// keeps polling.
					sleep(70);
				}
				catch (Exception ex)
				{
					Log.e("HiloVision","Error" ,ex);
				}
			}
		}
	}
}
