/*
 * Assembles a tiled world from per-scenario map assets laid out on a grid of scenario names, with
 * one asset per scenario and vertical level. With loadAll set, getBattleMap stitches every
 * scenario and level into one tile array. Otherwise it keeps a window of 3x3 scenarios and four
 * levels (two below the centre level, one above) around currentX, currentY, currentZ. Later calls
 * to move hand a new centre to a background thread, which shifts the window, recycles tiles that
 * leave it, loads the ones that enter, recomputes stacked heights and places NPCs and enemies. The
 * getters translate world tile coordinates into window indexes.
 */
package es.meltelin.rpgframework.data;

import android.content.Context;
import android.os.Debug;

import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.xml.CharacterParser;
import es.meltelin.rpgframework.xml.MapParser;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Scenarios are treated as square throughout: a width read from the x dimension of a loaded map is
 * also used to offset y, and the window's thirds along y are often computed from ret.length.
 */
public class WorldMap {
	public String mapName;
	public String mapTexture;
	/**
	 * Grid of scenario base names indexed [x][y]. The asset for one scenario and level is
	 * data/<name>_<z>, and the grid's lengths bound the x and y that cargaEscenario accepts.
	 */
	private String[][] worldScenarios;
	/**
	 * Supplies the asset manager for both scenario and character files, so it must be set before
	 * any map or character is loaded.
	 */
	private Context context;
	/**
	 * Number of vertical levels per scenario. cargaEscenario rejects z at or above it, and
	 * whole-world mode sizes its third dimension by it.
	 */
	private int numLevels;
	/**
	 * When true the whole world is loaded at once: offsets read as zero, move requests are dropped
	 * and sizes come straight from the tile array.
	 */
	public boolean loadAll=false;
	/**
	 * Per-NPC records holding scenario coordinates x and y, level pz, position px and py inside
	 * the scenario, and the loaded character, or null when it is not in memory.
	 */
	public DataList<NPCStatus> npcs=new DataList<NPCStatus>();
	/**
	 * Same record type for enemies; their lookingAt is also used when they are reloaded.
	 */
	public DataList<NPCStatus> enemys=new DataList<NPCStatus>();
	/**
	 * Travel zones given by scenario coordinates plus inclusive local rectangles and level ranges,
	 * tested by checkTravel.
	 */
	public DataList<TravelMap> travels=new DataList<TravelMap>();
	/**
	 * Items stored by scenario and local position; cargaEscenario attaches each matching item to a
	 * scenario as that scenario is parsed.
	 */
	public DataList<ItemMapStatus> items=new DataList<ItemMapStatus>();
	
	/**
	 * Its constructor calls start, so every WorldMap owns a running polling thread from
	 * construction until clearAll sets termina.
	 */
	private MoveMapThread hiloMover=new MoveMapThread();
	
	public String[][] getWorldScenarios() {
		return worldScenarios;
	}

	/**
	 * Replacing the grid does not touch the window already built; it only affects later loads and
	 * the size getters.
	 */
	public void setWorldScenarios(String[][] worldScenarios) {
		this.worldScenarios = worldScenarios;
	}

	/**
	 * World width in tiles. In streaming mode the window holds three scenarios across, so a third
	 * of its width is one scenario's width: a 150-wide window over 5 scenario columns gives 5*50 =
	 * 250. Needs currentBattleMap to exist.
	 */
	public int getSizeTilesX(){
		if (loadAll)
			return currentBattleMap.getLevelTiles().length;
		else
			return worldScenarios.length*(currentBattleMap.getLevelTiles().length/3);
	}
	
	/**
	 * Same as getSizeTilesX along y, using the window's second dimension and the number of
	 * scenario rows.
	 */
	public int getSizeTilesY(){
		if (loadAll)
			return currentBattleMap.getLevelTiles()[0].length;
		else
			return worldScenarios[0].length*(currentBattleMap.getLevelTiles()[0].length/3);
	}
	
	/**
	 * Centre of the window as scenario column x, row y and level z. getBattleMap and moveMap pull
	 * a centre on the grid's first or last column or row one step inwards and raise z to at least
	 * 2 before using it.
	 */
	private int currentX,currentY,currentZ;
	/**
	 * The tile holder created by the first getBattleMap call; later calls return this same object
	 * and moveMap only swaps its tile array.
	 */
	private BattleMap currentBattleMap;
	
	
	public void setContext(Context c){
		context=c;
	}	
	
	public Context getContext(){
		return context;
	}

	public int getNumLevels() {
		return numLevels;
	}

	/**
	 * Must be set before the first getBattleMap, since both the clamping of z and the whole-world
	 * array size depend on it.
	 */
	public void setNumLevels(int numLevels) {
		this.numLevels = numLevels;
	}

	public int getCurrentX() {
		return currentX;
	}

	public void setCurrentX(int currentX) {
		this.currentX = currentX;
	}

	public int getCurrentY() {
		return currentY;
	}

	public void setCurrentY(int currentY) {
		this.currentY = currentY;
	}

	public int getCurrentZ() {
		return currentZ;
	}

	public void setCurrentZ(int currentZ) {
		this.currentZ = currentZ;
	}
	
	/**
	 * Subtracting this from a world tile x gives the window index. The window starts one scenario
	 * left of the centre, so with 50-tile scenarios and currentX=2 the offset is 50*2-50 = 50 and
	 * world x 120 lands at index 70.
	 */
	public int getOffsetX(){
		if (loadAll) return 0;
		else return ((currentBattleMap.getLevelTiles().length/3)*currentX-currentBattleMap.getLevelTiles().length/3);
	}
	
	/**
	 * Same as getOffsetX along y, using the window's second dimension; zero when the whole world
	 * is loaded.
	 */
	public int getOffsetY(){
		if (!loadAll)
			return ((currentBattleMap.getLevelTiles()[0].length/3)*currentY-currentBattleMap.getLevelTiles()[0].length/3);
		else return 0;
	}
	
	/**
	 * Window level 0 holds world level currentZ-2, so world level pz sits at index pz-currentZ+2:
	 * with currentZ=3, world level 4 is index 3, the top of the window.
	 */
	public int getOffsetZ(){
		if (loadAll) return 0;
		return currentZ-2;
	}
	
	/**
	 * World tile x where the centre scenario begins, one scenario width past getOffsetX: with
	 * 50-tile scenarios and currentX=2 it is 100.
	 */
	public int getOffsetCenterX(){
		if (loadAll) return 0;
		return ((currentBattleMap.getLevelTiles().length/3)*currentX);
	}
	
	/**
	 * World tile y where the centre scenario begins; zero in whole-world mode.
	 */
	public int getOffsetCenterY(){
		if (!loadAll) return ((currentBattleMap.getLevelTiles()[0].length/3)*currentY);
		return 0;
	}
	
	/**
	 * Same result as getSizeTilesX: the whole world's width in tiles, not the window's.
	 */
	public int getSizeX(){
		if (loadAll) return currentBattleMap.getLevelTiles().length;
		return ((currentBattleMap.getLevelTiles().length/3))*worldScenarios.length;
	}
	
	/**
	 * Same result as getSizeTilesY along y.
	 */
	public int getSizeY(){
		if (loadAll) return currentBattleMap.getLevelTiles()[0].length;
		return ((currentBattleMap.getLevelTiles()[0].length/3))*worldScenarios[0].length;
	}
	
	/**
	 * True while the mover thread is inside moveMap; set and cleared only by MoveMapThread.run.
	 */
	public boolean loading=false;
	
	/**
	 * Only queues the request: the thread applies it later and ignores it while another move is
	 * still pending or running. With loadAll there is no window to shift, so the request is
	 * dropped.
	 */
	public void move(int x,int y, int z) {
		if (loadAll) return;
		hiloMover.move(x, y, z);		
	}
	
	/**
	 * Shifts the streaming window so its centre is (x, y, z), reusing tiles that stay in view. A
	 * level change takes priority: any x or y difference in the same call is dropped and the
	 * window moves exactly one level, whatever the gap between z and currentZ. Otherwise the
	 * window shifts one scenario width along x and/or y and each block that scrolled in is
	 * reloaded on all four levels. Requires getBattleMap to have built currentBattleMap, whose
	 * array it copies first.
	 */
	private void moveMap(int x,int y, int z) {
		// Linear filtering is switched off for the whole load and the saved value is put back at
		// the end.
		boolean linear=Texture.APPLY_LINEAR_FILTER;
		Texture.APPLY_LINEAR_FILTER=false;
		// Same clamp as getBattleMap: a centre on an edge column or row, or on the lowest levels,
		// is pulled inwards so its neighbours and the two levels below exist. With 5 columns, x=4
		// becomes 3 and x=0 becomes 1.
		if (x==0) x=1;
		if (y==0) y=1;
		if (z<2) z=2;
		if (x==worldScenarios.length-1&&worldScenarios.length>0) x=worldScenarios.length-2;
		if (y==worldScenarios[0].length-1&&worldScenarios[0].length>0) y=worldScenarios[0].length-2;
		// Runs before the second z<2 test, so with numLevels 3 a request for level 2 is first
		// lowered to 1 and then raised back to 2; with numLevels 5, z=4 becomes 3.
		if (z==numLevels-1&&numLevels>2) z=numLevels-2;
		if (z<2) z=2;		
		// Work is done only if the clamped centre differs from the current one; otherwise just the
		// filter flag is restored.
		if (x!=currentX||y!=currentY||z!=currentZ||currentBattleMap==null){
			Log.i("WorldMap","Moviendo mapa con centro en "+x+", "+y+", "+z);
					
			// ret is a new array holding the same TileMap references, so rotating entries inside
			// it does not disturb the array currentBattleMap keeps returning until setLevelTiles
			// swaps ret in.
			TileMap[][][] levelTiles=currentBattleMap.getLevelTiles();
			TileMap[][][] ret=new TileMap[levelTiles.length][levelTiles[0].length][levelTiles[0][0].length];
			for (int ix=0;ix<ret.length;ix++)
				for (int iy=0;iy<ret[ix].length;iy++)
					for (int iz=0;iz<ret[ix][iy].length;iz++){
						ret[ix][iy][iz]=levelTiles[ix][iy][iz];
					}
			
					
			// Level change: x and y go back to the current centre, so only the vertical shift
			// happens in this call.
			if (z!=currentZ) {//Hemos cambiado de nivel
				x=currentX;
				y=currentY;
				
				// Going down: the window's top level, index 3, leaves view and its tiles are
				// recycled before their slots are overwritten.
				if (z<currentZ){
					//Bajamos de nivel-rotamos el array hacia abajo
					
					//eliminamos 3º nivel
					for (int ix=0;ix<ret.length;ix++)
						for (int iy=0;iy<ret[ix].length;iy++){
							if (ret[ix][iy][3]!=null) ret[ix][iy][3].recycle();
						}
							
					// Copied from index 2 down to 0 so each level is moved before it is
					// overwritten: 3 takes old 2, 2 takes old 1 and 1 takes old 0. Index 0 keeps
					// the old references until the nine scenarios of world level z-2 below replace
					// or null them.
					for (int iz=2;iz>=0;iz--){//Desplazamos cada nivel 1 hacia abajo
						for (int ix=0;ix<ret.length;ix++){
							for (int iy=0;iy<ret[ix].length;iy++){
								ret[ix][iy][iz+1]=ret[ix][iy][iz];
							}
						}				
					}
					
					//Abajo izquierda nivel 0
					BattleMap mapAbajoIzquierdaMenos=cargaEscenario(x-1,y+1,z-2);
					// Each scenario block sits at (column*width, row*width), with x-1, x, x+1
					// mapped to columns 0, 1, 2 and y-1, y, y+1 to rows 0, 1, 2; this one, x-1 and
					// y+1, is column 0, row 2. Only level 0 of each scenario asset is read.
					if (mapAbajoIzquierdaMenos!=null){
						int ancho=mapAbajoIzquierdaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoIzquierdaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoIzquierdaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][2*ancho+iy][0]=mapAbajoIzquierdaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						// A missing scenario leaves a hole: the matching ninth of the level is set
						// to null so no tile from before the shift stays there. Here the size is
						// read from the y dimension, elsewhere from x; both are equal for the
						// square window.
						int ancho=ret[0].length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Izquierda nivel 0--------------------------
					BattleMap mapIzquierdaMenos=cargaEscenario(x-1,y,z-2);
					// Column 0, row 1: with width 50, local (ix, iy) lands at (ix, iy+50).
					if (mapIzquierdaMenos!=null){
						int ancho=mapIzquierdaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapIzquierdaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapIzquierdaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][iy+ancho][0]=mapIzquierdaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=ancho/3;iy<ancho*2/3;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Arriba izquierda nivel 0--------------------------
					BattleMap mapArribaIzquierdaMenos=cargaEscenario(x-1,y-1,z-2);
					// Column 0, row 0 needs no offset, so the width is not read.
					if (mapArribaIzquierdaMenos!=null){
						for (int ix=0;ix<mapArribaIzquierdaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapArribaIzquierdaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][iy][0]=mapArribaIzquierdaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=0;iy<ancho/3;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Arriba derecha nivel 0
					BattleMap mapArribaDerechaMenos=cargaEscenario(x+1,y-1,z-2);
					// Column 2, row 0: with width 50, local (ix, iy) lands at (100+ix, iy).
					if (mapArribaDerechaMenos!=null){
						int ancho=mapArribaDerechaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapArribaDerechaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapArribaDerechaMenos.getLevelTiles()[ix].length;iy++){
								ret[2*ancho+ix][iy][0]=mapArribaDerechaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=2*ancho/3;ix<ancho;ix++){
							for (int iy=0;iy<ancho/3;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Derecha nivel 0----------------------------
					BattleMap mapDerechaMenos=cargaEscenario(x+1,y,z-2);
					// Column 2, row 1: offsets of twice and once the width.
					if (mapDerechaMenos!=null){
						int ancho=mapDerechaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapDerechaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapDerechaMenos.getLevelTiles()[ix].length;iy++){
								ret[2*ancho+ix][iy+ancho][0]=mapDerechaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=2*ancho/3;ix<ancho;ix++){
							for (int iy=ancho/3;iy<ancho*2/3;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Abajo derecha nivel 0-------------------
					BattleMap mapAbajoDerechaMenos=cargaEscenario(x+1,y+1,z-2);
					// Column 2, row 2, the block at both far edges.
					if (mapAbajoDerechaMenos!=null){
						int ancho=mapAbajoDerechaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoDerechaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoDerechaMenos.getLevelTiles()[ix].length;iy++){
								ret[2*ancho+ix][2*ancho+iy][0]=mapAbajoDerechaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=2*ancho/3;ix<ancho;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Arriba nivel 0----------------------------
					BattleMap mapArribaMenos=cargaEscenario(x,y-1,z-2);
					// Column 1, row 0: shifted one width along x only.
					if (mapArribaMenos!=null){
						int ancho=mapArribaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapArribaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapArribaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix+ancho][iy][0]=mapArribaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=ancho/3;ix<ancho*2/3;ix++){
							for (int iy=0;iy<ancho/3;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Abajo nivel 0----------------------------
					BattleMap mapAbajoMenos=cargaEscenario(x,y+1,z-2);
					// Column 1, row 2.
					if (mapAbajoMenos!=null){
						int ancho=mapAbajoMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoMenos.getLevelTiles()[ix].length;iy++){
								ret[ix+ancho][2*ancho+iy][0]=mapAbajoMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=ancho/3;ix<ancho*2/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					//Central nivel 0
					BattleMap mapCentralMenos=cargaEscenario(x,y,z-2);
					// The centre block is reloaded too, because the new bottom level has new
					// content at all nine positions.
					if (mapCentralMenos!=null){
						int ancho=mapCentralMenos.getLevelTiles().length;
						for (int ix=0;ix<mapCentralMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapCentralMenos.getLevelTiles()[ix].length;iy++){
								ret[ix+ancho][iy+ancho][0]=mapCentralMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=ancho/3;ix<ancho*2/3;ix++){
							for (int iy=ancho/3;iy<ancho*2/3;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
					
				
				} else {
					//Subimos, ahora tenemos que rotar hacia arriba
					//eliminamos nivel 0
					for (int ix=0;ix<ret.length;ix++)
						for (int iy=0;iy<ret[ix].length;iy++){
							// Going up mirrors going down: the bottom level, index 0, leaves view
							// and is recycled first.
							if (ret[ix][iy][0]!=null) ret[ix][iy][0].recycle();
						}

					// Copied in rising order so 0 takes old 1, 1 takes old 2 and 2 takes old 3
					// before anything is lost; index 3 then receives world level z+1.
					for (int iz=1;iz<=3;iz++){//Desplazamos cada nivel 1 hacia arriba
						for (int ix=0;ix<ret.length;ix++){
							for (int iy=0;iy<ret[ix].length;iy++){
								ret[ix][iy][iz-1]=ret[ix][iy][iz];
							}
						}				
					}
					
					//Abajo izquierda nivel 3
					BattleMap mapAbajoIzquierdaMenos=cargaEscenario(x-1,y+1,z+1);
					// Same block layout as the descending branch, but written into window level 3
					// from world level z+1.
					if (mapAbajoIzquierdaMenos!=null){
						int ancho=mapAbajoIzquierdaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoIzquierdaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoIzquierdaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][2*ancho+iy][3]=mapAbajoIzquierdaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret[0].length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Izquierda nivel 3--------------------------
					BattleMap mapIzquierdaMenos=cargaEscenario(x-1,y,z+1);
					// Column 0, row 1 of the new top level.
					if (mapIzquierdaMenos!=null){
						int ancho=mapIzquierdaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapIzquierdaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapIzquierdaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][iy+ancho][3]=mapIzquierdaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=ancho/3;iy<ancho*2/3;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Arriba izquierda nivel 3--------------------------
					BattleMap mapArribaIzquierdaMenos=cargaEscenario(x-1,y-1,z+1);
					// Column 0, row 0 of the new top level, with no offset.
					if (mapArribaIzquierdaMenos!=null){
						for (int ix=0;ix<mapArribaIzquierdaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapArribaIzquierdaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][iy][3]=mapArribaIzquierdaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=0;iy<ancho/3;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Arriba derecha nivel 3
					BattleMap mapArribaDerechaMenos=cargaEscenario(x+1,y-1,z+1);
					// Column 2, row 0 of the new top level.
					if (mapArribaDerechaMenos!=null){
						int ancho=mapArribaDerechaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapArribaDerechaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapArribaDerechaMenos.getLevelTiles()[ix].length;iy++){
								ret[2*ancho+ix][iy][3]=mapArribaDerechaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=2*ancho/3;ix<ancho;ix++){
							for (int iy=0;iy<ancho/3;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Derecha nivel 3----------------------------
					BattleMap mapDerechaMenos=cargaEscenario(x+1,y,z+1);
					// Column 2, row 1 of the new top level.
					if (mapDerechaMenos!=null){
						int ancho=mapDerechaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapDerechaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapDerechaMenos.getLevelTiles()[ix].length;iy++){
								ret[2*ancho+ix][iy+ancho][3]=mapDerechaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=2*ancho/3;ix<ancho;ix++){
							for (int iy=ancho/3;iy<ancho*2/3;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Abajo derecha nivel 3-------------------
					BattleMap mapAbajoDerechaMenos=cargaEscenario(x+1,y+1,z+1);
					// Column 2, row 2 of the new top level.
					if (mapAbajoDerechaMenos!=null){
						int ancho=mapAbajoDerechaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoDerechaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoDerechaMenos.getLevelTiles()[ix].length;iy++){
								ret[2*ancho+ix][2*ancho+iy][3]=mapAbajoDerechaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=2*ancho/3;ix<ancho;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Arriba nivel 3----------------------------
					BattleMap mapArribaMenos=cargaEscenario(x,y-1,z+1);
					// Column 1, row 0 of the new top level.
					if (mapArribaMenos!=null){
						int ancho=mapArribaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapArribaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapArribaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix+ancho][iy][3]=mapArribaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=ancho/3;ix<ancho*2/3;ix++){
							for (int iy=0;iy<ancho/3;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Abajo nivel 3----------------------------
					BattleMap mapAbajoMenos=cargaEscenario(x,y+1,z+1);
					// Column 1, row 2 of the new top level.
					if (mapAbajoMenos!=null){
						int ancho=mapAbajoMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoMenos.getLevelTiles()[ix].length;iy++){
								ret[ix+ancho][2*ancho+iy][3]=mapAbajoMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=ancho/3;ix<ancho*2/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Central nivel 3
					BattleMap mapCentralMenos=cargaEscenario(x,y,z+1);
					// Centre block of the new top level, needed because all nine positions are new
					// at this height.
					if (mapCentralMenos!=null){
						int ancho=mapCentralMenos.getLevelTiles().length;
						for (int ix=0;ix<mapCentralMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapCentralMenos.getLevelTiles()[ix].length;iy++){
								ret[ix+ancho][iy+ancho][3]=mapCentralMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret.length;
						for (int ix=ancho/3;ix<ancho*2/3;ix++){
							for (int iy=ancho/3;iy<ancho*2/3;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}					
				}
				
			
			}
			else {
				// aux[column][row] stays true for blocks whose content is still valid after the
				// shift; a false entry means that block is loaded from assets on all four levels.
				// The centre entry is never cleared or tested, since after a one-step move the
				// centre block holds scenarios already in the window.
				boolean aux[][]={{true,true,true},{true,true,true},{true,true,true}};
				// Moving to a smaller x: the right third, on every level, leaves view and is
				// recycled. With a 150-wide window, columns 100..149 are recycled, 99..0 are
				// copied to 149..50, and block column 0 is flagged for reload.
				if (x<currentX){
					for (int desplX=ret.length*2/3;desplX<ret.length;desplX++)
						for (int desplY=0;desplY<ret[desplX].length;desplY++)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								if (ret[desplX][desplY][desplZ]!=null)
									ret[desplX][desplY][desplZ].recycle();
							}

					//Rotamos hacia Derecha
					for (int desplX=ret.length*2/3-1;desplX>=0;desplX--)
						for (int desplY=0;desplY<ret[desplX].length;desplY++)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								// Iterating from high x downwards keeps each source column intact
								// until it has been copied.
								ret[desplX+ret.length/3][desplY][desplZ]=ret[desplX][desplY][desplZ];
							}
					aux[0][0]=false;
					aux[0][1]=false;
					aux[0][2]=false;
				}
				// Moving to a larger x: the left third is recycled and the rest copied one block
				// left in rising order, so block column 2 is the one reloaded.
				if (x>currentX){
					for (int desplX=0;desplX<ret.length/3;desplX++)
						for (int desplY=0;desplY<ret[desplX].length;desplY++)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								if (ret[desplX][desplY][desplZ]!=null)
									ret[desplX][desplY][desplZ].recycle();
							}
					//Rotamos hacia Izquierda
					for (int desplX=ret.length/3;desplX<ret.length;desplX++)
						for (int desplY=0;desplY<ret[desplX].length;desplY++)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								ret[desplX-ret.length/3][desplY][desplZ]=ret[desplX][desplY][desplZ];
							}
					aux[2][0]=false;
					aux[2][1]=false;
					aux[2][2]=false;
				}
				// Moving to a smaller y: the highest-y third leaves view and rows shift towards
				// larger y, copied from the top down. The y bounds use ret.length, relying on the
				// window being square.
				if (y<currentY){
					for (int desplX=0;desplX<ret.length;desplX++)
						for (int desplY=ret.length*2/3;desplY<ret[desplX].length;desplY++)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								if (ret[desplX][desplY][desplZ]!=null)
									ret[desplX][desplY][desplZ].recycle();
							}

					//Rotamos hacia Abajo

					for (int desplX=0;desplX<ret.length;desplX++)
						for (int desplY=ret[desplX].length*2/3-1;desplY>=0;desplY--)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								ret[desplX][desplY+ret.length/3][desplZ]=ret[desplX][desplY][desplZ];
							}
					aux[0][0]=false;
					aux[1][0]=false;
					aux[2][0]=false;
				}
				// Moving to a larger y mirrors the previous case. An x and a y shift can both
				// apply in one call; a corner block then ends up flagged by both.
				if (y>currentY){
					for (int desplX=0;desplX<ret.length;desplX++)
						for (int desplY=0;desplY<ret[desplX].length/3;desplY++)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								if (ret[desplX][desplY][desplZ]!=null)
									ret[desplX][desplY][desplZ].recycle();
							}

					//Rotamos hacia Arriba
					for (int desplX=0;desplX<ret.length;desplX++)
						for (int desplY=ret.length/3;desplY<ret.length;desplY++)
							for (int desplZ=0;desplZ<ret[desplX][desplY].length;desplZ++){
								ret[desplX][desplY-ret.length/3][desplZ]=ret[desplX][desplY][desplZ];
							}
					aux[0][2]=false;
					aux[1][2]=false;
					aux[2][2]=false;
				}
				// System.gc is only a request to the VM; it comes after the old blocks are
				// recycled and before the new scenarios are parsed.
				System.gc();
				Log.d("WorldMap","Liberando Heap en moveMap1");
				if (!aux[0][2]){
					//Abajo izquierda nivel 2
					BattleMap mapAbajoIzquierda=cargaEscenario(x-1,y+1,z);
					// Each flagged block loads world levels z, z+1, z-1 and z-2 into window
					// indexes 2, 3, 1 and 0; this one is column 0, row 2.
					if (mapAbajoIzquierda!=null){
						int ancho=mapAbajoIzquierda.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoIzquierda.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoIzquierda.getLevelTiles()[ix].length;iy++){
								ret[ix][2*ancho+iy][2]=mapAbajoIzquierda.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret[0].length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][2]=null;
							}
						}	
					}
					//Abajo izquierda nivel 3
					BattleMap mapAbajoIzquierdaMas=cargaEscenario(x-1,y+1,z+1);
					// Same block at world level z+1, window index 3.
					if (mapAbajoIzquierdaMas!=null){
						int ancho=mapAbajoIzquierdaMas.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoIzquierdaMas.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoIzquierdaMas.getLevelTiles()[ix].length;iy++){
								ret[ix][2*ancho+iy][3]=mapAbajoIzquierdaMas.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret[0].length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][3]=null;
							}
						}	
					}
					//Abajo izquierda nivel 1
					BattleMap mapAbajoIzquierdaMenos=cargaEscenario(x-1,y+1,z-1);
					// Same block at world level z-1, window index 1.
					if (mapAbajoIzquierdaMenos!=null){
						int ancho=mapAbajoIzquierdaMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoIzquierdaMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoIzquierdaMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][2*ancho+iy][1]=mapAbajoIzquierdaMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret[0].length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][1]=null;
							}
						}	
					}
					//Abajo izquierda nivel 0
					BattleMap mapAbajoIzquierdaMenosMenos=cargaEscenario(x-1,y+1,z-2);
					// Same block at world level z-2, window index 0; z is at least 2, so this
					// level exists.
					if (mapAbajoIzquierdaMenosMenos!=null){
						int ancho=mapAbajoIzquierdaMenosMenos.getLevelTiles().length;
						for (int ix=0;ix<mapAbajoIzquierdaMenosMenos.getLevelTiles().length;ix++)
							for (int iy=0;iy<mapAbajoIzquierdaMenosMenos.getLevelTiles()[ix].length;iy++){
								ret[ix][2*ancho+iy][0]=mapAbajoIzquierdaMenosMenos.getLevelTiles()[ix][iy][0];
							}
					}
					else {
						int ancho=ret[0].length;
						for (int ix=0;ix<ancho/3;ix++){
							for (int iy=2*ancho/3;iy<ancho;iy++){
								ret[ix][iy][0]=null;
							}
						}	
					}
				}
				if (!aux[0][1]){
				//Izquierda nivel 2
				BattleMap mapIzquierda=cargaEscenario(x-1,y,z);
				// Column 0, row 1, reloaded when moving to a smaller x.
				if (mapIzquierda!=null){
					int ancho=mapIzquierda.getLevelTiles().length;
					for (int ix=0;ix<mapIzquierda.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapIzquierda.getLevelTiles()[ix].length;iy++){
							ret[ix][iy+ancho][2]=mapIzquierda.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][2]=null;
						}
					}	
				}
				//Izquierda nivel 3
				BattleMap mapIzquierdaMas=cargaEscenario(x-1,y,z+1);
				// Column 0, row 1 at world level z+1.
				if (mapIzquierdaMas!=null){
					int ancho=mapIzquierdaMas.getLevelTiles().length;
					for (int ix=0;ix<mapIzquierdaMas.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapIzquierdaMas.getLevelTiles()[ix].length;iy++){
							ret[ix][iy+ancho][3]=mapIzquierdaMas.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][3]=null;
						}
					}	
				}
				//Izquierda nivel 1
				BattleMap mapIzquierdaMenos=cargaEscenario(x-1,y,z-1);
				// Column 0, row 1 at world level z-1.
				if (mapIzquierdaMenos!=null){
					int ancho=mapIzquierdaMenos.getLevelTiles().length;
					for (int ix=0;ix<mapIzquierdaMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapIzquierdaMenos.getLevelTiles()[ix].length;iy++){
							ret[ix][iy+ancho][1]=mapIzquierdaMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][1]=null;
						}
					}	
				}
				//Izquierda nivel 0
				BattleMap mapIzquierdaMenosMenos=cargaEscenario(x-1,y,z-2);
				// Column 0, row 1 at world level z-2.
				if (mapIzquierdaMenosMenos!=null){
					int ancho=mapIzquierdaMenosMenos.getLevelTiles().length;
					for (int ix=0;ix<mapIzquierdaMenosMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapIzquierdaMenosMenos.getLevelTiles()[ix].length;iy++){
							ret[ix][iy+ancho][0]=mapIzquierdaMenosMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][0]=null;
						}
					}	
				}
				}
				if (!aux[0][0]){
				//Arriba izquierda
				BattleMap mapArribaIzquierda=cargaEscenario(x-1,y-1,z);
				// Column 0, row 0, flagged by a shift along either axis.
				if (mapArribaIzquierda!=null){
					for (int ix=0;ix<mapArribaIzquierda.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaIzquierda.getLevelTiles()[ix].length;iy++){
							ret[ix][iy][2]=mapArribaIzquierda.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][2]=null;
						}
					}	
				}
				// Same block at world level z+1, window index 3.
				BattleMap mapArribaIzquierdaMas=cargaEscenario(x-1,y-1,z+1);
				if (mapArribaIzquierdaMas!=null){
					for (int ix=0;ix<mapArribaIzquierdaMas.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaIzquierdaMas.getLevelTiles()[ix].length;iy++){
							ret[ix][iy][3]=mapArribaIzquierdaMas.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][3]=null;
						}
					}	
				}
				// Same block at world level z-1, window index 1.
				BattleMap mapArribaIzquierdaMenos=cargaEscenario(x-1,y-1,z-1);
				if (mapArribaIzquierdaMenos!=null){
					for (int ix=0;ix<mapArribaIzquierdaMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaIzquierdaMenos.getLevelTiles()[ix].length;iy++){
							ret[ix][iy][1]=mapArribaIzquierdaMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][1]=null;
						}
					}	
				}
				// Same block at world level z-2, window index 0.
				BattleMap mapArribaIzquierdaMenosMenos=cargaEscenario(x-1,y-1,z-2);
				if (mapArribaIzquierdaMenosMenos!=null){
					for (int ix=0;ix<mapArribaIzquierdaMenosMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaIzquierdaMenosMenos.getLevelTiles()[ix].length;iy++){
							ret[ix][iy][0]=mapArribaIzquierdaMenosMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=0;ix<ancho/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][0]=null;
						}
					}	
				}
				}
				//Arriba derecha
				if (!aux[2][0]){
				// Column 2, row 0: with width 50, local (ix, iy) goes to (100+ix, iy).
				BattleMap mapArribaDerecha=cargaEscenario(x+1,y-1,z);
				if (mapArribaDerecha!=null){
					int ancho=mapArribaDerecha.getLevelTiles().length;
					for (int ix=0;ix<mapArribaDerecha.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaDerecha.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy][2]=mapArribaDerecha.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][2]=null;
						}
					}	
				}
				// Column 2, row 0 at world level z+1.
				BattleMap mapArribaDerechaMas=cargaEscenario(x+1,y-1,z+1);
				if (mapArribaDerechaMas!=null){
					int ancho=mapArribaDerechaMas.getLevelTiles().length;
					for (int ix=0;ix<mapArribaDerechaMas.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaDerechaMas.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy][3]=mapArribaDerechaMas.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][3]=null;
						}
					}	
				}
				// Column 2, row 0 at world level z-1.
				BattleMap mapArribaDerechaMenos=cargaEscenario(x+1,y-1,z-1);
				if (mapArribaDerechaMenos!=null){
					int ancho=mapArribaDerechaMenos.getLevelTiles().length;
					for (int ix=0;ix<mapArribaDerechaMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaDerechaMenos.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy][1]=mapArribaDerechaMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][1]=null;
						}
					}	
				}
				// Column 2, row 0 at world level z-2.
				BattleMap mapArribaDerechaMenosMenos=cargaEscenario(x+1,y-1,z-2);
				if (mapArribaDerechaMenosMenos!=null){
					int ancho=mapArribaDerechaMenosMenos.getLevelTiles().length;
					for (int ix=0;ix<mapArribaDerechaMenosMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaDerechaMenosMenos.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy][0]=mapArribaDerechaMenosMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][0]=null;
						}
					}	
				}				
				}
				//Derecha
				if (!aux[2][1]){
				// Column 2, row 1, reloaded when moving to a larger x.
				BattleMap mapDerecha=cargaEscenario(x+1,y,z);
				if (mapDerecha!=null){
					int ancho=mapDerecha.getLevelTiles().length;
					for (int ix=0;ix<mapDerecha.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapDerecha.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy+ancho][2]=mapDerecha.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][2]=null;
						}
					}	
				}
				// Column 2, row 1 at world level z+1.
				BattleMap mapDerechaMas=cargaEscenario(x+1,y,z+1);
				if (mapDerechaMas!=null){
					int ancho=mapDerechaMas.getLevelTiles().length;
					for (int ix=0;ix<mapDerechaMas.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapDerechaMas.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy+ancho][3]=mapDerechaMas.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][3]=null;
						}
					}	
				}
				// Column 2, row 1 at world level z-1.
				BattleMap mapDerechaMenos=cargaEscenario(x+1,y,z-1);
				if (mapDerechaMenos!=null){
					int ancho=mapDerechaMenos.getLevelTiles().length;
					for (int ix=0;ix<mapDerechaMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapDerechaMenos.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy+ancho][1]=mapDerechaMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][1]=null;
						}
					}	
				}
				// Column 2, row 1 at world level z-2.
				BattleMap mapDerechaMenosMenos=cargaEscenario(x+1,y,z-2);
				if (mapDerechaMenosMenos!=null){
					int ancho=mapDerechaMenosMenos.getLevelTiles().length;
					for (int ix=0;ix<mapDerechaMenosMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapDerechaMenosMenos.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][iy+ancho][0]=mapDerechaMenosMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=ancho/3;iy<ancho*2/3;iy++){
							ret[ix][iy][0]=null;
						}
					}	
				}					
				}
				//Abajo derecha
				if (!aux[2][2]){
				// Column 2, row 2, flagged by a larger x or a larger y.
				BattleMap mapAbajoDerecha=cargaEscenario(x+1,y+1,z);
				if (mapAbajoDerecha!=null){
					int ancho=mapAbajoDerecha.getLevelTiles().length;
					for (int ix=0;ix<mapAbajoDerecha.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajoDerecha.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][2*ancho+iy][2]=mapAbajoDerecha.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][2]=null;
						}
					}	
				}
				// Column 2, row 2 at world level z+1.
				BattleMap mapAbajoDerechaMas=cargaEscenario(x+1,y+1,z+1);
				if (mapAbajoDerechaMas!=null){
					int ancho=mapAbajoDerechaMas.getLevelTiles().length;
					for (int ix=0;ix<mapAbajoDerechaMas.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajoDerechaMas.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][2*ancho+iy][3]=mapAbajoDerechaMas.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][3]=null;
						}
					}	
				}
				// Column 2, row 2 at world level z-1.
				BattleMap mapAbajoDerechaMenos=cargaEscenario(x+1,y+1,z-1);
				if (mapAbajoDerechaMenos!=null){
					int ancho=mapAbajoDerechaMenos.getLevelTiles().length;
					for (int ix=0;ix<mapAbajoDerechaMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajoDerechaMenos.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][2*ancho+iy][1]=mapAbajoDerechaMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][1]=null;
						}
					}	
				}
				// Column 2, row 2 at world level z-2.
				BattleMap mapAbajoDerechaMenosMenos=cargaEscenario(x+1,y+1,z-2);
				if (mapAbajoDerechaMenosMenos!=null){
					int ancho=mapAbajoDerechaMenosMenos.getLevelTiles().length;
					for (int ix=0;ix<mapAbajoDerechaMenosMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajoDerechaMenosMenos.getLevelTiles()[ix].length;iy++){
							ret[2*ancho+ix][2*ancho+iy][0]=mapAbajoDerechaMenosMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=2*ancho/3;ix<ancho;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][0]=null;
						}
					}	
				}					
				}
				//Arriba
				if (!aux[1][0]){
				// Column 1, row 0, reloaded when moving to a smaller y.
				BattleMap mapArriba=cargaEscenario(x,y-1,z);
				if (mapArriba!=null){
					int ancho=mapArriba.getLevelTiles().length;
					for (int ix=0;ix<mapArriba.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArriba.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][iy][2]=mapArriba.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][2]=null;
						}
					}	
				}
				// Column 1, row 0 at world level z+1.
				BattleMap mapArribaMas=cargaEscenario(x,y-1,z+1);
				if (mapArribaMas!=null){
					int ancho=mapArribaMas.getLevelTiles().length;
					for (int ix=0;ix<mapArribaMas.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaMas.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][iy][3]=mapArribaMas.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][3]=null;
						}
					}	
				}
				// Column 1, row 0 at world level z-1.
				BattleMap mapArribaMenos=cargaEscenario(x,y-1,z-1);
				if (mapArribaMenos!=null){
					int ancho=mapArribaMenos.getLevelTiles().length;
					for (int ix=0;ix<mapArribaMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaMenos.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][iy][1]=mapArribaMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][1]=null;
						}
					}	
				}
				// Column 1, row 0 at world level z-2.
				BattleMap mapArribaMenosMenos=cargaEscenario(x,y-1,z-2);
				if (mapArribaMenosMenos!=null){
					int ancho=mapArribaMenosMenos.getLevelTiles().length;
					for (int ix=0;ix<mapArribaMenosMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapArribaMenosMenos.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][iy][0]=mapArribaMenosMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=0;iy<ancho/3;iy++){
							ret[ix][iy][0]=null;
						}
					}	
				}					
				}
				//Abajo
				if (!aux[1][2]){

				// Column 1, row 2, reloaded when moving to a larger y.
				BattleMap mapAbajo=cargaEscenario(x,y+1,z);
				if (mapAbajo!=null){
					int ancho=mapAbajo.getLevelTiles().length;
					for (int ix=0;ix<mapAbajo.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajo.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][2*ancho+iy][2]=mapAbajo.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][2]=null;
						}
					}	
				}
				// Column 1, row 2 at world level z+1.
				BattleMap mapAbajoMas=cargaEscenario(x,y+1,z+1);
				if (mapAbajoMas!=null){
					int ancho=mapAbajoMas.getLevelTiles().length;
					for (int ix=0;ix<mapAbajoMas.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajoMas.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][2*ancho+iy][3]=mapAbajoMas.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][3]=null;
						}
					}	
				}
				// Column 1, row 2 at world level z-1.
				BattleMap mapAbajoMenos=cargaEscenario(x,y+1,z-1);
				if (mapAbajoMenos!=null){
					int ancho=mapAbajoMenos.getLevelTiles().length;
					for (int ix=0;ix<mapAbajoMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajoMenos.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][2*ancho+iy][1]=mapAbajoMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][1]=null;
						}
					}	
				}
				// Column 1, row 2 at world level z-2.
				BattleMap mapAbajoMenosMenos=cargaEscenario(x,y+1,z-2);
				if (mapAbajoMenosMenos!=null){
					int ancho=mapAbajoMenosMenos.getLevelTiles().length;
					for (int ix=0;ix<mapAbajoMenosMenos.getLevelTiles().length;ix++)
						for (int iy=0;iy<mapAbajoMenosMenos.getLevelTiles()[ix].length;iy++){
							ret[ix+ancho][2*ancho+iy][0]=mapAbajoMenosMenos.getLevelTiles()[ix][iy][0];
						}
				}
				else {
					int ancho=ret.length;
					for (int ix=ancho/3;ix<ancho*2/3;ix++){
						for (int iy=2*ancho/3;iy<ancho;iy++){
							ret[ix][iy][0]=null;
						}
					}	
				}					
				}
			
			}
			
		
			Log.d("WorldMap","Mapa movido");
			
			
			Log.d("WorldMap","Terminando de cargar texturas");
			
			// Called once, after every scenario load of this move, as getBattleMap also does after
			// its loads.
			TextureContainer.endLoading();
			// The new centre, the heights and the tile array are written while holding this
			// object's lock, so code that also locks this WorldMap sees them change together.
			synchronized (this){
				currentX=x;
				currentY=y;
				currentZ=z;	
				// Heights are recomputed on the whole window, because shifted and newly loaded
				// levels change what lies beneath each tile.
				recalculaAlturas(ret);
				currentBattleMap.setLevelTiles(ret);
			}
			// Must follow the coordinate update: loadCharacters filters by the new centre and
			// places characters through offsets derived from it and from the newly set array.
			this.loadCharacters(ret);
			// Characters now outside the window lose their reference, so they are loaded afresh if
			// the window returns to them.
			limpiaNpcs();
			System.gc();
			Log.d("WorldMap","Liberando Heap en moveMap2");
			Log.i("WorldMap","memoria libre: "+Debug.getNativeHeapFreeSize()+" bytes de un total de "+Debug.getNativeHeapSize());
		}
		Texture.APPLY_LINEAR_FILTER=linear;
	}
	
	/**
	 * For each column (ix, iy) it walks up the levels, giving each non-null tile the summed floor
	 * heights of the tiles below it. Example: floor heights 2 at level 0, 3 at level 1, a gap at
	 * level 2 and 1 at level 3 give alturaTileUnder 0, 2 and 5. posX and posY of every visited
	 * tile are reset to positive infinity.
	 */
	private void recalculaAlturas(TileMap[][][] levels) {
		Log.i("WorldMap","Recalculando alturas");
		for (int ix=0;ix<levels.length;ix++){
			for (int iy=0;iy<levels[ix].length;iy++){
				int alturaAcumulada=0;
				for (int iz=0;iz<levels[ix][iy].length;iz++){
					if (levels[ix][iy][iz]!=null){
						if (iz==0)
							levels[ix][iy][iz].alturaTileUnder=0;
						else {
							levels[ix][iy][iz].alturaTileUnder=alturaAcumulada;
						}
						levels[ix][iy][iz].posX=Float.POSITIVE_INFINITY;
						levels[ix][iy][iz].posY=Float.POSITIVE_INFINITY;
						
						
						//TODO Comprobar si dejamos a un lado la altura del tile por la alturaAcumulada
						
						
						alturaAcumulada+=levels[ix][iy][iz].getAlturaPiso();
						// A tile with zero floor height and no floor takes the highest floor among
						// its four same-level neighbours instead: neighbours of 2, 5, none and 3
						// give 5, which becomes its alturaTileUnder, even on level 0, and is added
						// to the running total.
						if (levels[ix][iy][iz].getAlturaPiso()==0&&levels[ix][iy][iz].floor==null){
							//Si no tiene libreria de piso, obtenemos la altura del piso del tile mas alto que le rodea
							int alturaMas=0;
							// The index checks keep every neighbour in bounds; any exception is
							// logged and the tile keeps the value assigned earlier in this loop.
							try {
								if (ix<levels.length-1&&levels[ix+1][iy][iz]!=null)
									alturaMas=levels[ix+1][iy][iz].getAlturaPiso();
								if (ix>0&&levels[ix-1][iy][iz]!=null)
									alturaMas=Math.max(alturaMas, levels[ix-1][iy][iz].getAlturaPiso());
								if (iy<levels[ix].length-1&&levels[ix][iy+1][iz]!=null)
									alturaMas=Math.max(alturaMas, levels[ix][iy+1][iz].getAlturaPiso());
								if (iy>0&&levels[ix][iy-1][iz]!=null)
									alturaMas=Math.max(alturaMas, levels[ix][iy-1][iz].getAlturaPiso());
								levels[ix][iy][iz].alturaTileUnder=alturaMas;
								alturaAcumulada+=alturaMas;
							} catch (Exception e) {
								Log.w("BattleMap","No se puede comprobar altura de piso",e);
							}
						}	
					}
				}
			}
		}
		Log.i("WorldMap","Teminado Recalculando alturas");			
	}

	/**
	 * Drops the loaded character of every NPC and enemy outside the window: scenario x or y more
	 * than one away from the centre, or level outside currentZ-2..currentZ+1. Only the reference
	 * is cleared; the record stays, and loadCharacters reloads it once it is back in range.
	 */
	private void limpiaNpcs(){
		for (int i=0;i<npcs.size();i++){
			if (npcs.get(i).x<currentX-1||npcs.get(i).x>currentX+1){
				npcs.get(i).character=null;
			} else if (npcs.get(i).y<currentY-1||npcs.get(i).y>currentY+1){
				npcs.get(i).character=null;
			} else if (npcs.get(i).pz<currentZ-2||npcs.get(i).pz>currentZ+1){
				npcs.get(i).character=null;
			}		
		}
		// Same test for enemies, which keep their records as well.
		for (int i=0;i<enemys.size();i++){
			if (enemys.get(i).x<currentX-1||enemys.get(i).x>currentX+1){
				enemys.get(i).character=null;
			} else if (enemys.get(i).y<currentY-1||enemys.get(i).y>currentY+1){
				enemys.get(i).character=null;
			} else if (enemys.get(i).pz<currentZ-2||enemys.get(i).pz>currentZ+1){
				enemys.get(i).character=null;
			}		
		}		
	}
	
	/**
	 * Builds the tile array once and returns the same object on every later call, while moveMap
	 * changes its contents afterwards. Both modes load scenarios, end texture loading, recompute
	 * heights, install the array and then load characters, in that order.
	 */
	public BattleMap getBattleMap() {
		Log.i("WorldMap","Solicitando mapa con centro en "+currentX+", "+currentY+", "+currentZ);
		if (currentBattleMap!=null)
			return currentBattleMap; //Si ya esta cargado todo el mapa debemos obtener el mismo mapa
		// As in moveMap, linear filtering is off while loading and restored before returning.
		boolean linear=Texture.APPLY_LINEAR_FILTER;
		Texture.APPLY_LINEAR_FILTER=false;
		// Whole-world mode: the centre is reset to the origin and scenario (0,0,0) is loaded first
		// to learn the scenario width, so that scenario must load.
		if (loadAll) {
			currentX=0;
			currentY=0;
			currentZ=0;
			currentBattleMap=new BattleMap(true);
			BattleMap map=cargaEscenario(currentX,currentY,currentZ);
			int anchoWM=map.getLevelTiles().length;
			// One array covering every scenario and level: 4x3 scenarios of 50 tiles over 3 levels
			// give 200x150x3. The same width is applied to both x and y.
			TileMap[][][] levels=new TileMap[anchoWM*worldScenarios.length][anchoWM*worldScenarios[0].length][numLevels];
			for (int ix=0;ix<map.getLevelTiles().length;ix++)
				for (int iy=0;iy<map.getLevelTiles()[ix].length;iy++){
					levels[ix][iy][0]=map.getLevelTiles()[ix][iy][0];
				}
			for (int ix=0;ix<worldScenarios.length;ix++)
				for (int iy=0;iy<worldScenarios[0].length;iy++)
					for (int iz=0;iz<numLevels;iz++){
						// The origin scenario was already copied; each other one lands at
						// (ix*width, iy*width) on its own level, and missing scenarios stay null.
						if (ix!=0||iy!=0||iz!=0){
							map=cargaEscenario(ix,iy,iz);
							if (map!=null){				
								for (int xt=0;xt<map.getLevelTiles().length;xt++)
									for (int yt=0;yt<map.getLevelTiles()[xt].length;yt++){
										levels[ix*anchoWM+xt][iy*anchoWM+yt][iz]=map.getLevelTiles()[xt][yt][0];
									}
							}
						}
					}
			TextureContainer.endLoading();
			recalculaAlturas(levels);
			currentBattleMap.setLevelTiles(levels);
			this.loadCharacters(levels);
		}
		else {
			// Same clamp as moveMap, applied to the stored centre before the first window is
			// built.
			if (currentX==0) currentX=1;
			if (currentY==0) currentY=1;
			if (currentZ<2) currentZ=2;
			if (currentX==worldScenarios.length-1&&worldScenarios.length>0) currentX=worldScenarios.length-2;
			if (currentY==worldScenarios[0].length-1&&worldScenarios[0].length>0) currentY=worldScenarios[0].length-2;
			if (currentZ==numLevels-1&&numLevels>2) currentZ=numLevels-2;
			if (currentZ<2) currentZ=2;
			System.gc();
			Log.d("WorldMap","Liberando Heap en getBattleMap1");
			Log.i("WorldMap","antes: memoria libre: "+Debug.getNativeHeapFreeSize()+" bytes de un total de "+Debug.getNativeHeapSize());
			
			int x=currentX;
			int y=currentY;
			int z=currentZ;
			currentBattleMap=new BattleMap(true);
			// All 36 window scenarios are loaded up front: 9 positions times the levels z, z+1,
			// z-1 and z-2. Because z is at least 2 here, z-2 does not go below level 0.
			BattleMap mapArriba=cargaEscenario(x,y-1,z);
			BattleMap mapArribaMas=cargaEscenario(x,y-1,z+1);
			BattleMap mapArribaMenos=cargaEscenario(x,y-1,z-1);
			BattleMap mapArribaMenosMenos=cargaEscenario(x,y-1,z-2);
			BattleMap mapArribaDerecha=cargaEscenario(x+1,y-1,z);
			BattleMap mapArribaDerechaMas=cargaEscenario(x+1,y-1,z+1);
			BattleMap mapArribaDerechaMenos=cargaEscenario(x+1,y-1,z-1);
			BattleMap mapArribaDerechaMenosMenos=cargaEscenario(x+1,y-1,z-2);
			BattleMap mapDerecha=cargaEscenario(x+1,y,z);
			BattleMap mapDerechaMas=cargaEscenario(x+1,y,z+1);
			BattleMap mapDerechaMenos=cargaEscenario(x+1,y,z-1);
			BattleMap mapDerechaMenosMenos=cargaEscenario(x+1,y,z-2);
			BattleMap mapAbajoDerecha=cargaEscenario(x+1,y+1,z);
			BattleMap mapAbajoDerechaMas=cargaEscenario(x+1,y+1,z+1);
			BattleMap mapAbajoDerechaMenos=cargaEscenario(x+1,y+1,z-1);
			BattleMap mapAbajoDerechaMenosMenos=cargaEscenario(x+1,y+1,z-2);
			BattleMap mapAbajo=cargaEscenario(x,y+1,z);
			BattleMap mapAbajoMas=cargaEscenario(x,y+1,z+1);
			BattleMap mapAbajoMenos=cargaEscenario(x,y+1,z-1);
			BattleMap mapAbajoMenosMenos=cargaEscenario(x,y+1,z-2);
			BattleMap mapAbajoIzquierda=cargaEscenario(x-1,y+1,z);
			BattleMap mapAbajoIzquierdaMas=cargaEscenario(x-1,y+1,z+1);
			BattleMap mapAbajoIzquierdaMenos=cargaEscenario(x-1,y+1,z-1);
			BattleMap mapAbajoIzquierdaMenosMenos=cargaEscenario(x-1,y+1,z-2);
			BattleMap mapIzquierda=cargaEscenario(x-1,y,z);
			BattleMap mapIzquierdaMas=cargaEscenario(x-1,y,z+1);
			BattleMap mapIzquierdaMenos=cargaEscenario(x-1,y,z-1);
			BattleMap mapIzquierdaMenosMenos=cargaEscenario(x-1,y,z-2);
			BattleMap mapArribaIzquierda=cargaEscenario(x-1,y-1,z);
			BattleMap mapArribaIzquierdaMas=cargaEscenario(x-1,y-1,z+1);
			BattleMap mapArribaIzquierdaMenos=cargaEscenario(x-1,y-1,z-1);
			BattleMap mapArribaIzquierdaMenosMenos=cargaEscenario(x-1,y-1,z-2);
			BattleMap mapCentral=cargaEscenario(x,y,z);
			BattleMap mapCentralMas=cargaEscenario(x,y,z+1);
			BattleMap mapCentralMenos=cargaEscenario(x,y,z-1);
			BattleMap mapCentralMenosMenos=cargaEscenario(x,y,z-2);
			TextureContainer.endLoading();
			
			// Scenario width: 50 when none of the 36 loaded; otherwise the last non-null in this
			// chain wins, so the centre scenario of level z-2 has the final say. All scenarios are
			// expected to share one width.
			int anchoWM=50;
			if (mapArriba!=null) anchoWM=mapArriba.getLevelTiles().length;
			if (mapArribaDerecha!=null) anchoWM=mapArribaDerecha.getLevelTiles().length;
			if (mapDerecha!=null) anchoWM=mapDerecha.getLevelTiles().length;
			if (mapAbajoDerecha!=null) anchoWM=mapAbajoDerecha.getLevelTiles().length;
			if (mapAbajo!=null) anchoWM=mapAbajo.getLevelTiles().length;
			if (mapAbajoIzquierda!=null) anchoWM=mapAbajoIzquierda.getLevelTiles().length;
			if (mapIzquierda!=null) anchoWM=mapIzquierda.getLevelTiles().length;
			if (mapArribaIzquierda!=null) anchoWM=mapArribaIzquierda.getLevelTiles().length;
			if (mapCentral!=null) anchoWM=mapCentral.getLevelTiles().length;
			if (mapArribaMas!=null) anchoWM=mapArribaMas.getLevelTiles().length;
			if (mapArribaDerechaMas!=null) anchoWM=mapArribaDerechaMas.getLevelTiles().length;
			if (mapDerechaMas!=null) anchoWM=mapDerechaMas.getLevelTiles().length;
			if (mapAbajoDerechaMas!=null) anchoWM=mapAbajoDerechaMas.getLevelTiles().length;
			if (mapAbajoMas!=null) anchoWM=mapAbajoMas.getLevelTiles().length;
			if (mapAbajoIzquierdaMas!=null) anchoWM=mapAbajoIzquierdaMas.getLevelTiles().length;
			if (mapIzquierdaMas!=null) anchoWM=mapIzquierdaMas.getLevelTiles().length;
			if (mapArribaIzquierdaMas!=null) anchoWM=mapArribaIzquierdaMas.getLevelTiles().length;
			if (mapCentralMas!=null) anchoWM=mapCentralMas.getLevelTiles().length;
			if (mapArribaMenos!=null) anchoWM=mapArribaMenos.getLevelTiles().length;
			if (mapArribaDerechaMenos!=null) anchoWM=mapArribaDerechaMenos.getLevelTiles().length;
			if (mapDerechaMenos!=null) anchoWM=mapDerechaMenos.getLevelTiles().length;
			if (mapAbajoDerechaMenos!=null) anchoWM=mapAbajoDerechaMenos.getLevelTiles().length;
			if (mapAbajoMenos!=null) anchoWM=mapAbajoMenos.getLevelTiles().length;
			if (mapAbajoIzquierdaMenos!=null) anchoWM=mapAbajoIzquierdaMenos.getLevelTiles().length;
			if (mapIzquierdaMenos!=null) anchoWM=mapIzquierdaMenos.getLevelTiles().length;
			if (mapArribaIzquierdaMenos!=null) anchoWM=mapArribaIzquierdaMenos.getLevelTiles().length;
			if (mapCentralMenos!=null) anchoWM=mapCentralMenos.getLevelTiles().length;
			if (mapArribaMenosMenos!=null) anchoWM=mapArribaMenosMenos.getLevelTiles().length;
			if (mapArribaDerechaMenosMenos!=null) anchoWM=mapArribaDerechaMenosMenos.getLevelTiles().length;
			if (mapDerechaMenosMenos!=null) anchoWM=mapDerechaMenosMenos.getLevelTiles().length;
			if (mapAbajoDerechaMenosMenos!=null) anchoWM=mapAbajoDerechaMenosMenos.getLevelTiles().length;
			if (mapAbajoMenosMenos!=null) anchoWM=mapAbajoMenosMenos.getLevelTiles().length;
			if (mapAbajoIzquierdaMenosMenos!=null) anchoWM=mapAbajoIzquierdaMenosMenos.getLevelTiles().length;
			if (mapIzquierdaMenosMenos!=null) anchoWM=mapIzquierdaMenosMenos.getLevelTiles().length;
			if (mapArribaIzquierdaMenosMenos!=null) anchoWM=mapArribaIzquierdaMenosMenos.getLevelTiles().length;
			if (mapCentralMenosMenos!=null) anchoWM=mapCentralMenosMenos.getLevelTiles().length;

			// Square window three scenarios wide with four levels: width 50 gives 150x150x4.
			// Blocks whose scenario is missing simply stay null.
			TileMap[][][] levels=new TileMap[anchoWM*3][anchoWM*3][4];
			//Situamos el 2º nivel
			if (mapArribaIzquierda!=null){
				// Window level 2 holds world level z; each block goes at (column*width, row*width)
				// as in moveMap, column 0, row 0 here.
				for (int ix=0;ix<mapArribaIzquierda.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaIzquierda.getLevelTiles()[ix].length;iy++){
						levels[ix][iy][2]=mapArribaIzquierda.getLevelTiles()[ix][iy][0];
					}
			}
			// Column 1, row 0: one width along x.
			if (mapArriba!=null){
				for (int ix=0;ix<mapArriba.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArriba.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy][2]=mapArriba.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapArribaDerecha!=null){
				for (int ix=0;ix<mapArribaDerecha.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaDerecha.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy][2]=mapArribaDerecha.getLevelTiles()[ix][iy][0];
					}
			}
			//SEGUNDA LINEA
			if (mapIzquierda!=null){
				// Column 0, row 1: one width along y.
				for (int ix=0;ix<mapIzquierda.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapIzquierda.getLevelTiles()[ix].length;iy++){
						levels[ix][iy+anchoWM*1][2]=mapIzquierda.getLevelTiles()[ix][iy][0];
					}
			}
			// Centre block at (width, width).
			if (mapCentral!=null){
				for (int ix=0;ix<mapCentral.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapCentral.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy+anchoWM*1][2]=mapCentral.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapDerecha!=null){
				for (int ix=0;ix<mapDerecha.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapDerecha.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy+anchoWM*1][2]=mapDerecha.getLevelTiles()[ix][iy][0];
					}
			}
			//TERCERA LINEA
			if (mapAbajoIzquierda!=null){
				// Column 0, row 2: twice the width along y.
				for (int ix=0;ix<mapAbajoIzquierda.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoIzquierda.getLevelTiles()[ix].length;iy++){
						levels[ix][2*anchoWM+iy][2]=mapAbajoIzquierda.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajo!=null){
				for (int ix=0;ix<mapAbajo.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajo.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][2*anchoWM+iy][2]=mapAbajo.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajoDerecha!=null){
				for (int ix=0;ix<mapAbajoDerecha.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoDerecha.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][2*anchoWM+iy][2]=mapAbajoDerecha.getLevelTiles()[ix][iy][0];
					}
			}
			//SITUAMOS EL 3º NIVEL
			if (mapArribaIzquierdaMas!=null){
				// Window level 3 holds world level z+1, laid out the same way.
				for (int ix=0;ix<mapArribaIzquierdaMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaIzquierdaMas.getLevelTiles()[ix].length;iy++){
						levels[ix][iy][3]=mapArribaIzquierdaMas.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapArribaMas!=null){
				for (int ix=0;ix<mapArribaMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaMas.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy][3]=mapArribaMas.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapArribaDerechaMas!=null){
				for (int ix=0;ix<mapArribaDerechaMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaDerechaMas.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy][3]=mapArribaDerechaMas.getLevelTiles()[ix][iy][0];
					}
			}
			//SEGUNDA LINEA
			if (mapIzquierdaMas!=null){
				for (int ix=0;ix<mapIzquierdaMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapIzquierdaMas.getLevelTiles()[ix].length;iy++){
						levels[ix][iy+anchoWM*1][3]=mapIzquierdaMas.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapCentralMas!=null){
				for (int ix=0;ix<mapCentralMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapCentralMas.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy+anchoWM*1][3]=mapCentralMas.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapDerechaMas!=null){
				for (int ix=0;ix<mapDerechaMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapDerechaMas.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy+anchoWM*1][3]=mapDerechaMas.getLevelTiles()[ix][iy][0];
					}
			}
			//TERCERA LINEA
			if (mapAbajoIzquierdaMas!=null){
				for (int ix=0;ix<mapAbajoIzquierdaMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoIzquierdaMas.getLevelTiles()[ix].length;iy++){
						levels[ix][2*anchoWM+iy][3]=mapAbajoIzquierdaMas.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajoMas!=null){
				for (int ix=0;ix<mapAbajoMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoMas.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][2*anchoWM+iy][3]=mapAbajoMas.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajoDerechaMas!=null){
				for (int ix=0;ix<mapAbajoDerechaMas.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoDerechaMas.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][2*anchoWM+iy][3]=mapAbajoDerechaMas.getLevelTiles()[ix][iy][0];
					}
			}
			//SITUAMOS EL 1º NIVEL
			if (mapArribaIzquierdaMenos!=null){
				// Window level 1 holds world level z-1.
				for (int ix=0;ix<mapArribaIzquierdaMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaIzquierdaMenos.getLevelTiles()[ix].length;iy++){
						levels[ix][iy][1]=mapArribaIzquierdaMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapArribaMenos!=null){
				for (int ix=0;ix<mapArribaMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaMenos.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy][1]=mapArribaMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapArribaDerechaMenos!=null){
				for (int ix=0;ix<mapArribaDerechaMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaDerechaMenos.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy][1]=mapArribaDerechaMenos.getLevelTiles()[ix][iy][0];
					}
			}
			//SEGUNDA LINEA
			if (mapIzquierdaMenos!=null){
				for (int ix=0;ix<mapIzquierdaMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapIzquierdaMenos.getLevelTiles()[ix].length;iy++){
						levels[ix][iy+anchoWM*1][1]=mapIzquierdaMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapCentralMenos!=null){
				for (int ix=0;ix<mapCentralMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapCentralMenos.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy+anchoWM*1][1]=mapCentralMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapDerechaMenos!=null){
				for (int ix=0;ix<mapDerechaMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapDerechaMenos.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy+anchoWM*1][1]=mapDerechaMenos.getLevelTiles()[ix][iy][0];
					}
			}
			//TERCERA LINEA
			if (mapAbajoIzquierdaMenos!=null){
				for (int ix=0;ix<mapAbajoIzquierdaMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoIzquierdaMenos.getLevelTiles()[ix].length;iy++){
						levels[ix][2*anchoWM+iy][1]=mapAbajoIzquierdaMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajoMenos!=null){
				for (int ix=0;ix<mapAbajoMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoMenos.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][2*anchoWM+iy][1]=mapAbajoMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajoDerechaMenos!=null){
				for (int ix=0;ix<mapAbajoDerechaMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoDerechaMenos.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][2*anchoWM+iy][1]=mapAbajoDerechaMenos.getLevelTiles()[ix][iy][0];
					}
			}
			//SITUAMOS EL 0º NIVEL
			if (mapArribaIzquierdaMenosMenos!=null){
				// Window level 0 holds world level z-2.
				for (int ix=0;ix<mapArribaIzquierdaMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaIzquierdaMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[ix][iy][0]=mapArribaIzquierdaMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapArribaMenosMenos!=null){
				for (int ix=0;ix<mapArribaMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy][0]=mapArribaMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapArribaDerechaMenosMenos!=null){
				for (int ix=0;ix<mapArribaDerechaMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapArribaDerechaMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy][0]=mapArribaDerechaMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			//SEGUNDA LINEA
			if (mapIzquierdaMenosMenos!=null){
				for (int ix=0;ix<mapIzquierdaMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapIzquierdaMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[ix][iy+anchoWM*1][0]=mapIzquierdaMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapCentralMenosMenos!=null){
				for (int ix=0;ix<mapCentralMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapCentralMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][iy+anchoWM*1][0]=mapCentralMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapDerechaMenosMenos!=null){
				for (int ix=0;ix<mapDerechaMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapDerechaMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][iy+anchoWM*1][0]=mapDerechaMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			//TERCERA LINEA
			if (mapAbajoIzquierdaMenosMenos!=null){
				for (int ix=0;ix<mapAbajoIzquierdaMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoIzquierdaMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[ix][2*anchoWM+iy][0]=mapAbajoIzquierdaMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajoMenosMenos!=null){
				for (int ix=0;ix<mapAbajoMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[ix+anchoWM*1][2*anchoWM+iy][0]=mapAbajoMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			if (mapAbajoDerechaMenosMenos!=null){
				for (int ix=0;ix<mapAbajoDerechaMenosMenos.getLevelTiles().length;ix++)
					for (int iy=0;iy<mapAbajoDerechaMenosMenos.getLevelTiles()[ix].length;iy++){
						levels[2*anchoWM+ix][2*anchoWM+iy][0]=mapAbajoDerechaMenosMenos.getLevelTiles()[ix][iy][0];
					}
			}
			// Heights need the full stack of four levels, so they are computed only after every
			// level is placed.
			recalculaAlturas(levels);
			currentBattleMap.setLevelTiles(levels);
			this.loadCharacters(levels);
		}
		System.gc();
		Log.d("WorldMap","Liberando Heap en getBattleMap2");
		Log.i("WorldMap","despues: memoria libre: "+Debug.getNativeHeapFreeSize()+" bytes de un total de "+Debug.getNativeHeapSize());
		Texture.APPLY_LINEAR_FILTER=linear;
		return currentBattleMap;
	}

	/**
	 * Instantiates every NPC and enemy record whose scenario lies in the window and whose
	 * character is not loaded (or every record when loadAll is set), parsing data/<chr>, and adds
	 * it to the objects of its tile in ret. World position is px plus scenario x times the
	 * scenario width; the offsets then turn it into window indexes. Example: width 50, x=2, px=10
	 * and currentX=2 give world x 110 and window index 60.
	 */
	private void loadCharacters(TileMap[][][] ret) {
		//Cargamos los NPCS que esten en la zona cargada
		try {
			for (int i=0;i<npcs.size();i++){
				if (((npcs.get(i).x>=currentX-1&&npcs.get(i).x<=currentX+1)&&(npcs.get(i).y>=currentY-1&&npcs.get(i).y<=currentY+1)&&npcs.get(i).pz>=currentZ-2&&npcs.get(i).pz<=currentZ+1&&npcs.get(i).character==null)||loadAll){
					Log.i("WorldMap","Cargamos NPC ["+npcs.get(i).chr+"]");
					InputStream is=context.getAssets().open("data/"+npcs.get(i).chr);
					GameCharacter character=CharacterParser.parse(is,npcs.get(i).chr);
					is.close();
					character.id=npcs.get(i).id;
					// ret.length/3 is one scenario width in the streaming window.
					character.setX(npcs.get(i).px+(ret.length/3)*npcs.get(i).x);
					character.setY(npcs.get(i).py+(ret[0].length/3)*npcs.get(i).y);
					character.setLevel(npcs.get(i).pz);
					// NPCs start facing down and keep their start position in startX and startY,
					// which enemies do not set.
					character.setLookingAt(GameCharacter.LOOKING_DOWN);	
					character.npc=true;
					character.startX=(int)character.getX();
					character.startY=(int)character.getY();
					character.enemy=false;
					// Window indexes are the world position minus getOffsetX/Y/Z; level pz=3 with
					// currentZ=3 lands at index 2. A null tile at that cell throws and ends
					// loading.
					ret[(int) character.x-getOffsetX()][(int) character.y-getOffsetY()][character.getLevel()-getOffsetZ()].objects.add(character);
					character.setCurrentTile((ret[(int) character.x-getOffsetX()][(int) character.y-getOffsetY()][character.getLevel()-getOffsetZ()]), (int) character.getX(), (int) character.getY());
					// Storing the character marks the record as loaded, so later calls skip it
					// until limpiaNpcs clears it.
					npcs.get(i).character=character;
				}
			}
			// Same window test and placement for enemies.
			for (int i=0;i<enemys.size();i++){
				if (((enemys.get(i).x>=currentX-1&&enemys.get(i).x<=currentX+1)&&(enemys.get(i).y>=currentY-1&&enemys.get(i).y<=currentY+1)&&enemys.get(i).pz>=currentZ-2&&enemys.get(i).pz<=currentZ+1&&enemys.get(i).character==null)||loadAll){
					Log.i("WorldMap","Cargamos Enemigo ["+enemys.get(i).chr+"]");
					InputStream is=context.getAssets().open("data/"+enemys.get(i).chr);
					GameCharacter character=CharacterParser.parse(is,enemys.get(i).chr);
					is.close();
					character.id=enemys.get(i).id;
					character.setX(enemys.get(i).px+(ret.length/3)*enemys.get(i).x);
					character.setY(enemys.get(i).py+(ret[0].length/3)*enemys.get(i).y);
					character.setLevel(enemys.get(i).pz);
					// Enemies keep the facing saved in their record and are flagged enemy as well
					// as npc.
					character.setLookingAt(enemys.get(i).lookingAt);	
					character.npc=true;
					character.enemy=true;
					ret[(int) character.x-getOffsetX()][(int) character.y-getOffsetY()][character.getLevel()-getOffsetZ()].objects.add(character);
					character.setCurrentTile((ret[(int) character.x-getOffsetX()][(int) character.y-getOffsetY()][character.getLevel()-getOffsetZ()]), (int) character.getX(), (int) character.getY());
					enemys.get(i).character=character;
				}
			}			
		} catch (Exception e) {
			// One try covers both loops: any failure, such as a missing asset, a parse error or a
			// null tile, stops loading the remaining NPCs and enemies and is only logged.
			Log.e("WorldMap","Error cargando personajes",e);
		}

	}

	/**
	 * Parses the asset for scenario (x, y) at level z and returns it, or null when x or y is
	 * outside the grid, z is at or above numLevels, or the asset cannot be opened or parsed;
	 * callers turn null into an empty block. z is bounded only from above here.
	 */
	private BattleMap cargaEscenario(int x,int y,int z) {
		Log.i("cargaEscenario","Cargando escenario "+x+", "+y+", "+z);
		if (x<0||x>=worldScenarios.length) return null;
		if (y<0||y>=worldScenarios[x].length) return null;
		if (z>=numLevels) return null;
		try {
			InputStream is=context.getAssets().open("data/"+worldScenarios[x][y]+"_"+z);
			BattleMap map=MapParser.parseMap(is);
			is.close();
			// Items of this scenario and level are attached to level 0 of the freshly parsed map,
			// with world position set to local position plus scenario offset: width 50, scenario
			// (2,1), local (5,7) gives (105,57). The map is parsed anew on every load, so items
			// are attached again each time the scenario comes into view.
			for (int i=0;i<items.size();i++){
				if (items.get(i).x==x&&items.get(i).y==y&&items.get(i).pz==z){
					Log.i("WorldMap","Cargamos Item ["+items.get(i).gameItem.item.name+"]");
					items.get(i).gameItem.x=items.get(i).px+(x*map.getLevelTiles().length);
					items.get(i).gameItem.y=items.get(i).py+(y*map.getLevelTiles().length);
					items.get(i).gameItem.level=items.get(i).pz;
					map.getLevelTiles()[items.get(i).px][items.get(i).py][0].objects.add(items.get(i).gameItem);
					items.get(i).gameItem.currentTile=map.getLevelTiles()[items.get(i).px][items.get(i).py][0];
				}
			}			
			return map;
		} catch (FileNotFoundException e) {
			Log.e("Error", "No encontrado escenario: "+worldScenarios[x][y]+"_"+z, e);
			return null;
		} catch (Exception e) {
			Log.e("Error", "Error al cargar escenario: "+worldScenarios[x][y]+"_"+z, e);
			return null;
		}
		
	}
	
	/**
	 * Asks the mover thread to stop (it leaves its loop at its next check, after the current sleep
	 * or move), drops the grid and tile array, and empties the character and item lists. Requires
	 * currentBattleMap to exist, since its clearAll is called.
	 */
	public void clearAll(){
		if (hiloMover!=null) hiloMover.termina=true;
		worldScenarios=null;
		currentBattleMap.clearAll();
		currentBattleMap=null;
		enemys.clear();
		npcs.clear();
		items.clear();
	}

	/**
	 * Returns the first travel zone containing world tile (x, y) on the given level, or null. Each
	 * zone's local bounds are shifted by its scenario offset and all bounds are inclusive: width
	 * 50, scenario (1,2), pxo=10, pxf=12 covers x 60..62 and y pyo+100..pyf+100.
	 */
	public TravelMap checkTravel(int x,int y, int level){
		int ancho=currentBattleMap.getLevelTiles().length/3;
		TravelMap travel=null;
		for (int i=0;i<travels.size();i++){
			int ix=travels.get(i).x*ancho;//Desplazamiento del escenario
			int iy=travels.get(i).y*ancho;
			if (x>=travels.get(i).pxo+ix&&x<=travels.get(i).pxf+ix&&y>=travels.get(i).pyo+iy&&y<=travels.get(i).pyf+iy&&level>=travels.get(i).pzo&&level<=travels.get(i).pzf){
				return travels.get(i);
			}
		}
		return travel;
	}
	
	/**
	 * First zone whose destination equals dest, or null if none; every zone's destination must be
	 * non-null.
	 */
	public TravelMap isTravelTo(String dest){
		for (int i=0;i<travels.size();i++){
			if (travels.get(i).destination.equals(dest)){
				return travels.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Splits the item's world position into scenario and local coordinates by the scenario width
	 * (window width / 3): x=123 with width 50 gives scenario 2, local 23. The record is used the
	 * next time that scenario is parsed; nothing is placed in the current tiles here.
	 */
	public void addItem(GameItem item){
		ItemMapStatus itemStatus=new ItemMapStatus();
		itemStatus.gameItem=item;
		int ancho=currentBattleMap.getLevelTiles().length/3;
		itemStatus.x=(int) (item.x/ancho);
		itemStatus.y=(int) (item.y/ancho);
		itemStatus.pz=item.level;
		itemStatus.px=(int) item.x%ancho;
		itemStatus.py=(int) item.y%ancho;
		items.add(itemStatus);							
	}
	
	/**
	 * Removes only the first record whose item equals the given one; tiles the item was already
	 * added to are not touched.
	 */
	public void removeItem(GameItem item){
		for (int i=0;i<items.size();i++){
			if (items.get(i).gameItem.equals(item)){
				items.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Removes the first enemy with this id and recycles its loaded character, if any.
	 */
	public void removeEnemy(String id){
		for (int i=0;i<enemys.size();i++){
			if (enemys.get(i).id.equals(id)){
				NPCStatus st=enemys.remove(i);
				if (st.character!=null)
					st.character.recycle();
				break;
			}
		}	
	}

	
	/**
	 * Removes the first NPC with this id; unlike removeEnemy, the loaded character is not
	 * recycled.
	 */
	public void removeNpc(String id){
		for (int i=0;i<npcs.size();i++){
			if (npcs.get(i).id.equals(id)){
				npcs.remove(i);
				break;
			}
		}	
	}
	
	/**
	 * Linear search by id; null when absent.
	 */
	public NPCStatus getNpc(String id){
		for (int i=0;i<npcs.size();i++){
			if (npcs.get(i).id.equals(id)){
				return npcs.get(i);
			}
		}
		return null;	
	}

	/**
	 * Linear search by id over enemies; null when absent.
	 */
	public NPCStatus getEnemy(String id){
		for (int i=0;i<enemys.size();i++){
			if (enemys.get(i).id.equals(id)){
				return enemys.get(i);
			}
		}
		return null;	
	}
	
	/**
	 * Records a live enemy with scenario and local coordinates, split as in addItem, and keeps the
	 * character itself, so loadCharacters does not load a second copy while the record holds it.
	 */
	public void addEnemy(GameCharacter chr){
		NPCStatus npc=new NPCStatus();
		npc.character=chr;
		npc.chr=chr.fileName;
		npc.id=chr.id;
		npc.lookingAt=chr.getLookingAt();
		int ancho=currentBattleMap.getLevelTiles().length/3;
		npc.x=(int) chr.x/ancho;
		npc.px=(int) chr.x%ancho;
		npc.y=(int) chr.y/ancho;
		npc.py=(int) chr.y%ancho;
		npc.pz=chr.getLevel();
		enemys.add(npc);
	}

	/**
	 * Same as addEnemy but into the NPC list.
	 */
	public void addNPC(GameCharacter chr){
		NPCStatus npc=new NPCStatus();
		npc.character=chr;
		npc.chr=chr.fileName;
		npc.id=chr.id;
		npc.lookingAt=chr.getLookingAt();
		int ancho=currentBattleMap.getLevelTiles().length/3;
		npc.x=(int) chr.x/ancho;
		npc.px=(int) chr.x%ancho;
		npc.y=(int) chr.y/ancho;
		npc.py=(int) chr.y%ancho;
		npc.pz=chr.getLevel();
		npcs.add(npc);	
	}
	/**
	 * Single-slot request queue polled every 40 ms: move stores a centre only when the slot is
	 * empty, and run calls moveMap with it and then empties the slot, so requests arriving during
	 * a move are dropped rather than queued.
	 */
	class MoveMapThread extends Thread{
		private int newX=-1;
		private int newY=-1;
		private int newZ=-1;
		public boolean termina=false;
		/**
		 * The thread starts from this constructor, while the enclosing WorldMap's own field
		 * initializers are still running.
		 */
		public MoveMapThread(){
			start();
		}
		
		public void move(int x, int y,int z){
			// -1 in all three fields marks the slot empty; a request arriving while one is pending
			// is ignored.
			if (newX==-1&&newY==-1&&newZ==-1){
				newX=x;
				newY=y;
				newZ=z;
			}
		}
		
		@Override
		public void run(){
			while (!termina){
				try{
					// loading is true only around moveMap. If moveMap throws, the slot is not
					// emptied and loading stays true, so the same move is tried again on the next
					// pass.
					if (newX!=-1&&newY!=-1&&newZ!=-1){
						loading=true;
						moveMap(newX,newY,newZ);
						newX=-1;
						newY=-1;
						newZ=-1;
						loading=false;
					}
					else Thread.sleep(40);
				} catch (Exception e) {
					// Errors are logged and the loop keeps running until termina is set.
					Log.e("MoveMapThread", "Error moviendo mapa",e);
				}
			}
		}
	}
}
