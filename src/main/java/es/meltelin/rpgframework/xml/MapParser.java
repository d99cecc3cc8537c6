/*
 * Reads a plain-text map stream into a BattleMap. The first three lines are key=value pairs read
 * by position as width, height and altitude, and they size a three-dimensional TileMap grid that
 * is filled completely before any other line is read. Each later line sets one property of one
 * tile: the key's third to fifth dot-separated fields give x, y and level, and the next two fields
 * choose the element (floor or content) and the variable to set. Textures are registered through
 * TextureContainer, and animation lines add frames in file order. The finished grid is handed to
 * the map with setLevelTiles.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.rpgframework.data.AnimationGL;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.Floor;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.TileContent;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.TextureContainer;
import es.meltelin.rpgframework.view.TextureData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Parser para el mapa. Está acondicionado para leer el formato especial:
 * tres líneas iniciales clave=valor con el ancho, alto y altitud, y después
 * líneas del tipo a.b.x.y.nivel.elemento.variable=valor
 *
 */
public class MapParser {
	public static final String FLOOR_TEXT = "f";
	public static final String X_TEXT = "x";
	public static final String Y_TEXT = "y";
	public static final String CONTENT_TEXT = "c";
	public static final String TEXTURE_TEXT = "t";
	public static final String ANIMATION_TEXT = "a";
	public static final String CRAFTING_TEXT = "b";
	/**
	 * Has the same text as CONTENT_TEXT, but the two never clash because CONTENT_TEXT is compared
	 * with the element field and this one with the variable field.
	 */
	public static final String CONTAINER_TEXT = "c";
	public static final String TRANSPARENT_TEXT = "v";
	public static final String WALKABLE_TEXT = "w";
	public static final String STAIRS_TEXT = "stairs";
	public static final String DOOR_TEXT = "door";
	
	public static BattleMap parseMap(InputStream is)  throws Exception
	{	
		// Start time in milliseconds; at the end it is turned into the elapsed load time that gets
		// logged.
		long inicio = System.currentTimeMillis();
		BattleMap ret = new BattleMap(false);
		//Primero leemos los 3 parametros iniciales
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		int widthX;
		int heightY;
		int altZ;
		// Only the position of the header line matters, not its key, so "w=20" and "width=20" both
		// give 20; a missing header line or one with no value throws and stops the parse.
		widthX= Integer.parseInt(getValue(rd.readLine()));
		heightY= Integer.parseInt(getValue(rd.readLine()));
		altZ= Integer.parseInt(getValue(rd.readLine()));
		//Creamos la matriz con todos los tilesmap
		TileMap [][][] levelMaps = new TileMap[widthX][heightY][altZ];
		// Every cell gets a TileMap up front, so tiles that no later line mentions still exist.
		// They start discovered only when discovery simulation is off.
		for (int x=0;x<widthX;++x)
			for (int y=0;y<heightY;++y)
				for (int z=0;z<altZ;++z)
				{
					levelMaps[x][y][z] = new TileMap();
					levelMaps[x][y][z].setDiscovered(!GameConfiguration.DISCOVERY_SIMULATION);
				}
		//Rellenamos con el resto de datos
		String line = rd.readLine();
		StringTokenizer st;
		StringTokenizer st2;
		String elemento;//floor/contenido
		String variable;//textura/lo que tenga que tener
		int x; int y; int level;
		String clave; String valor;
		while (line != null)
		{
			// Only the first two "="-separated tokens are used, so a value containing "=" is cut
			// at that sign; a blank line or one with an empty value has no second token and
			// throws.
			st = new StringTokenizer(line, "=");
			clave = st.nextToken();
			valor = st.nextToken();
			//Ahora separamos la clave
			st2= new StringTokenizer(clave, ".");
			// Example key "a.b.3.4.0.f.t" gives x=3, y=4, level=0, element "f", variable "t".
			// Indexes outside the header sizes throw ArrayIndexOutOfBoundsException, and any key
			// fields after the seventh are ignored.
			st2.nextToken();//se ignora
			st2.nextToken();//se ignora
			x = Integer.parseInt(st2.nextToken());//width
			y = Integer.parseInt(st2.nextToken());//height
			level=Integer.parseInt(st2.nextToken());//altitude
			elemento = st2.nextToken();
			variable = st2.nextToken();
			
			if (levelMaps[x][y][level] == null)
			{
				levelMaps[x][y][level] = new TileMap();
				levelMaps[x][y][level].setDiscovered(!GameConfiguration.DISCOVERY_SIMULATION);
			}
			//Asignaremos los valores
			if (FLOOR_TEXT.equals(elemento))
			{
				if (TEXTURE_TEXT.equals(variable))
				{
					// A texture line always creates a new Floor, which discards animation frames
					// already added for this tile, so a floor's texture line must come before its
					// animation lines.
					levelMaps[x][y][level].floor = new Floor();
					TextureData td = TextureContainer.getTexture(TextureContainer.addTexture(valor));
					levelMaps[x][y][level].floor.setTexture(td);
				}
				if (ANIMATION_TEXT.equals(variable))
				{
					// Creates the floor and its animation if needed, then appends one frame;
					// several lines for the same tile build the animation in file order.
					if (levelMaps[x][y][level].floor == null) levelMaps[x][y][level].floor = new Floor();
					if (levelMaps[x][y][level].floor.getAnimation() == null)levelMaps[x][y][level].floor.setAnimation(new AnimationGL());
					levelMaps[x][y][level].floor.getAnimation().addFrame(valor,0);
				}
			}
			
			if (CONTENT_TEXT.equals(elemento))
			{
				// The content object is created on the first content line for a tile and then
				// shared by all later content lines for that tile.
				if (levelMaps[x][y][level].tileContent == null) levelMaps[x][y][level].tileContent = new TileContent();
				if (X_TEXT.equals(variable))
				{
					levelMaps[x][y][level].tileContent.setContentX(Integer.parseInt(valor));
				}
				if (Y_TEXT.equals(variable))
				{
					levelMaps[x][y][level].tileContent.setContentY(Integer.parseInt(valor));
				}
				if (STAIRS_TEXT.equals(variable))
				{
					levelMaps[x][y][level].tileContent.setStairs(Integer.parseInt(valor));
				}
				if (DOOR_TEXT.equals(variable))
				{
					// "true" marks a door and starts it closed; any other value clears the door
					// flag.
					if ("true".equals(valor))
					{
						levelMaps[x][y][level].tileContent.setDoor(true);
						levelMaps[x][y][level].tileContent.closeDoor();
					}
					else
						levelMaps[x][y][level].tileContent.setDoor(false);
				}
				if (WALKABLE_TEXT.equals(variable))
				{
					// Only "true" changes walkable, transparent or container, so a "false" value
					// leaves whatever TileContent had before.
					if ("true".equals(valor))
						levelMaps[x][y][level].tileContent.setWalkable(true);
				}
				if (TRANSPARENT_TEXT.equals(variable))
				{
					if ("true".equals(valor))
						levelMaps[x][y][level].tileContent.setTransparent(true);
				}
				if (CONTAINER_TEXT.equals(variable))
				{
					if ("true".equals(valor))
						levelMaps[x][y][level].tileContent.setContainer(true);
				}
				if (CRAFTING_TEXT.equals(variable))
				{
					// Any value turns crafting on, and the raw value is kept as the crafting list.
					levelMaps[x][y][level].tileContent.setCrafting(true);
					levelMaps[x][y][level].tileContent.craftingList = valor;
				}
				if (TEXTURE_TEXT.equals(variable))
				{
					// A failing content texture is logged and that line is skipped. A failing
					// floor texture above is not caught, so it aborts the whole parse.
					try{
					TextureData td = TextureContainer.getTexture(TextureContainer.addTexture(valor));
					levelMaps[x][y][level].tileContent.setTexture(td);
					}catch (Exception e) {
						Log.e("MapParser", "Error al cargar contenido", e);
					}
				}
				if (ANIMATION_TEXT.equals(variable))
				{
					if (levelMaps[x][y][level].tileContent.getAnimation() == null)levelMaps[x][y][level].tileContent.setAnimation(new AnimationGL());
					levelMaps[x][y][level].tileContent.getAnimation().addFrame(valor,0);
				}
			}
				
			line = rd.readLine();
		}
		
		ret.setLevelTiles(levelMaps);
		// Elapsed time in milliseconds for the whole load, written to the info log.
		inicio = System.currentTimeMillis()-inicio;
		Log.i("MapParser", "Cargado escenario. "+inicio);
		return ret;
	}

	/**
	 * Devuelve el contenido de una linea de texto separada por un =
	 * @param readLine La línea de texto a procesar
	 * @return un string con el contenido a partir del ="="
	 */
	private static String getValue(String readLine)
	{
		// Returns the text between the first and second "=", so "height=15" gives "15". A null
		// line, or one with no value, throws.
		StringTokenizer st;
		st = new StringTokenizer(readLine, "=");
		st.nextToken();
		return st.nextToken();
	}
}
