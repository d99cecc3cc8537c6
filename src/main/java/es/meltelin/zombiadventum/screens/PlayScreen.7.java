/*
 * Holds a game screen's compass and camera geometry. updateCompassAngle finds the first unfinished
 * target of the selected mission and locates it, either directly on the current map or through an
 * exit to another map. It stores the result in compassAngle and compassLevel. calculeVisibleMatrix
 * projects the camera corners into tile coordinates with getTileFromPixel, then clamps them to the
 * tile array. getCameraPositionFromTile goes the other way, from a tile and level to a camera
 * position. The scratch vectors angleAux and camPosAux are reused on every call, so values taken
 * from them are overwritten by the next call.
 */
package es.meltelin.zombiadventum.screens;
import android.graphics.Point;
import android.graphics.Rect;
import es.meltelin.opengl.framework.Music;
import es.meltelin.opengl.framework.gl.Camera2D;
import es.meltelin.opengl.framework.impl.GLScreen;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.NPCStatus;
import es.meltelin.rpgframework.data.Target;
import es.meltelin.rpgframework.data.TargetGo2Place;
import es.meltelin.rpgframework.data.TargetKillCharacter;
import es.meltelin.rpgframework.data.TargetTalk2Character;
import es.meltelin.rpgframework.data.TravelMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.GameController;
import es.meltelin.rpgframework.view.BattlePicture;

public class PlayScreen extends GLScreen implements BattlePicture {

	Camera2D guiCam;
	GameController controller;
	/**
	 * Starts at 0, but updateCompassAngle uses Float.NaN to mean there is no direction to show.
	 */
	private float compassAngle = 0;
	/**
	 * Integer.MIN_VALUE means no level is known; it pairs with a NaN compassAngle.
	 */
	private int compassLevel = Integer.MIN_VALUE;
	/**
	 * Scratch vector for the player-to-target direction, reused so each update allocates nothing.
	 */
	private Vector2 angleAux = new Vector2();
	/**
	 * Returned by getCameraPositionFromTile itself, so a caller must copy it before calling again.
	 */
	private Vector2 camPosAux = new Vector2();

	Music m;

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
			
			int blink = controller.selectedMission;
			try {
				if (blink >= 0) {
					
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
		
		Rect ret = new Rect(bottomLeft_x, bottomRight_y, topRight_x, topLeft_y);
		return ret;
	}// calculeVisibleMatrix()

	
	
	/**
	 * Inverse isometric projection. The pixel point (96, 48) gives x = 48/48 + 96/96 = 2 and y = 1
	 * − 1 = 0. The int cast truncates toward zero, so −0.5 becomes 0.
	 */
	private static Point getTileFromPixel(float pixelx, float pixely) {

		// tile en Tiled.
		float x = (pixely / 48f) + (pixelx / 96f);
		float y = (pixely / 48f) - (pixelx / 96f);

		Point ret = new Point((int) x, (int) y);
		return ret;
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

}// class
