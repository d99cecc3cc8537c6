package es.meltelin.rpgframework.logic;

import es.meltelin.opengl.framework.Sound;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.Projectile;
import es.meltelin.rpgframework.data.TileMap;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;

/**
 * Holds the state of one attack in progress: attacker, target, weapon, the shared projectile, and
 * the result shown afterwards.
 */
public class GameController {

    private DataList<GameCharacter> playableCharacters = new DataList<>();
    GameCharacter attacker;
    GameCharacter attacked;
    public Weapon weaponAttack;
    public int attackResult;
    public BattleMap mapa;
    public WorldMap world;
    private BattlePicture battlePanel;

    public static String MESSAGE_MISS = "Miss!!";
    public static String MESSAGE_HP = " HP";

    boolean attackMissed = false;
    public Projectile proyectil = new Projectile();
    /**
     * These stay -1 until a grenade lands, and are then set to its rounded world position.
     */
    public int explosionX = -1, explosionY = -1, explosionZ = -1;
    /**
     * Reset to 0 whenever an attack result is shown.
     */
    public float timing = 0;

    private static int i;

    // Auxiliar data used by the controller in differents methods
    Vector2 vector_aux = new Vector2();


    /**
     * This advances the current attack by one step per call. A grenade weapon follows its own
     * path, attackDistance above 1 fires a straight projectile, and anything else resolves as a
     * melee hit on the target tile. Every path that ends the attack goes through finishAttack.
     */
    private void attackAnimation() {
        try {
        boolean isGrenade=false;
        if(weaponAttack!=null && weaponAttack.grenade)
        	isGrenade=true;
        
        if (isGrenade) {
            // Lanzamiento desde un punto a otro
            mapa.setLevelSelected(Math.round(this.proyectil.z));
            this.battlePanel.centerInTile(this.proyectil.x, this.proyectil.y, this.proyectil.z);
            
            // The distance is measured before this step's move, because the frame count below
            // depends on it.
            float distancia = (float) Math.hypot(this.proyectil.x - this.proyectil.targetX, this.proyectil.y - this.proyectil.targetY);
            
            vector_aux.x = this.proyectil.targetX - this.proyectil.x;
            vector_aux.y = this.proyectil.targetY - this.proyectil.y;
            // The grenade moves a fixed 0.1 tiles per call along the flat direction to its target,
            // so a target 3 tiles away takes about 30 calls.
            vector_aux.nor().mul(0.1f);
            
            // Step (Only refresh ...)
            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.remove(this.proyectil);
            this.proyectil.x += vector_aux.x;
            this.proyectil.y += vector_aux.y;
            
            // Projectile coordinates are world coordinates. Tile arrays are indexed after
            // subtracting the world offset on each axis, and a rounded index outside the array
            // ends the attack as a miss with no target.
            if (Math.round(this.proyectil.x) - this.world.getOffsetX() >= this.mapa.getLevelTiles().length
                    || Math.round(this.proyectil.x) - this.world.getOffsetX() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.y) - this.world.getOffsetY() >= this.mapa.getLevelTiles()[0].length
                    || Math.round(this.proyectil.y) - this.world.getOffsetY() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }
            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.add(this.proyectil);
            this.proyectil.setCurrentTile(
                    this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()],
                    Math.round(this.proyectil.x) - this.world.getOffsetX(), Math.round(this.proyectil.y) - this.world.getOffsetY());

            // Obstaculos (si para la trayectoria horizontal)
            boolean verATraves = false;
            // Tile content whose texture is no taller than TILE_HEIGHT_VISION does not block.
            // Stairs and open doors do not block either.
            if (this.proyectil.getCurrentTile() != null && this.proyectil.getCurrentTile().tileContent != null) {
                if (this.proyectil.getCurrentTile().tileContent.getTexture() != null
                        && this.proyectil.getCurrentTile().tileContent
                        .getTexture().textureRegion.height <= GameConfiguration.TILE_HEIGHT_VISION) {
                    verATraves = true;
                }
                if(!verATraves && !this.proyectil.getCurrentTile().tileContent.hasStairs() && (!this.proyectil.getCurrentTile().tileContent.isDoor() || !this.proyectil.getCurrentTile().tileContent.isOpenDoor())){
                    // Choca contra un obstaculo al no estar en escaleras ni muy bajo
                    this.proyectil.x -= vector_aux.x;
                    this.proyectil.y -= vector_aux.y;
                    this.proyectil.targetX = this.proyectil.x;
                    this.proyectil.targetY = this.proyectil.y;
                    this.proyectil.targetZ = this.proyectil.z;
                }
            }
            
            
            // Remaining steps are the distance left before this step divided by the step length,
            // and z moves that fraction of the height gap so it reaches targetZ together with x
            // and y. For example, 2.0 tiles left at 0.1 per step gives 20 steps, so a one-level
            // gap raises z by 0.05. When the count rounds to 0, z is left alone, so there is no
            // division by zero.
            int num_frames = Math.round(distancia / vector_aux.len());
            if(num_frames>0) {
                this.proyectil.z += (this.proyectil.targetZ - this.proyectil.z)/num_frames;
            }
            // The grenade ends only when currentFrame has reached totalFrames. It explodes at the
            // rounded projectile position, not at the original target.
            if (this.proyectil.currentFrame >= this.proyectil.totalFrames) {
                this.explosionX = Math.round(this.proyectil.x);
                this.explosionY = Math.round(this.proyectil.y);
                this.explosionZ = Math.round(this.proyectil.z);
                finishAttack();
            }
        } else if (this.attacker.attackDistance > 1) {

            // Lanzamiento recto
            mapa.setLevelSelected(Math.round(this.proyectil.z));
            this.battlePanel.centerInTile(this.proyectil.x, this.proyectil.y, this.proyectil.z);

            // prevZ must be read before the velocity is applied, so the level-crossing check below
            // can compare the old and new levels.
            float prevZ = this.proyectil.z; // used to detect a change of level

            // Step (Only refresh ...)
            if(this.proyectil.currentTile!=null)
        		this.proyectil.currentTile.objects.remove(this.proyectil);
            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length) {
                // Salir del mapa en Z
                this.attackMissed = true;
                finishAttack();
                return;
            }
            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.remove(this.proyectil);
            this.proyectil.x += this.proyectil.velX;
            this.proyectil.y += this.proyectil.velY;
            this.proyectil.z += this.proyectil.velZ;
            
            if (Math.round(this.proyectil.x) - this.world.getOffsetX() >= this.mapa.getLevelTiles().length
                    || Math.round(this.proyectil.x) - this.world.getOffsetX() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.y) - this.world.getOffsetY() >= this.mapa.getLevelTiles()[0].length
                    || Math.round(this.proyectil.y) - this.world.getOffsetY() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }
            if (Math.round(this.proyectil.z) - this.world.getOffsetZ() < 0
                    || Math.round(this.proyectil.z) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.add(this.proyectil);
            this.proyectil.setCurrentTile(
                    this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()],
                    Math.round(this.proyectil.x) - this.world.getOffsetX(), Math.round(this.proyectil.y) - this.world.getOffsetY());

            // Range is measured horizontally from the attacker to the projectile. Once it exceeds
            // attackDistance, the shot ends as a miss.
            float distancia = (float) Math.hypot(
                    (this.proyectil.x) - this.attacker.getX(), (this.proyectil.y) - this.attacker.getY());
            if (distancia > this.attacker.attackDistance) {
                // Límite de distancia completada
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            // Tile superior 
            if (Math.round(prevZ) != Math.round(this.proyectil.z)) {
                TileMap tilePrev = this.mapa.getLevelTiles()[Math.round(this.proyectil.x)][Math
                        .round(this.proyectil.y)][Math.round(prevZ) - this.world.getOffsetZ()];
                TileMap tileNew = this.mapa.getLevelTiles()[Math.round(this.proyectil.x)][Math
                        .round(this.proyectil.y)][Math.round(this.proyectil.z) - this.world.getOffsetZ()];
                
                if (this.proyectil.z > prevZ) {
                    if (tileNew.floor != null) {
                        this.attackMissed = true;
                        this.attacked = null;
                        finishAttack();
                        return;
                    }
                } else {
                    // Descendiendo
                    if (tilePrev.floor != null) {
                        this.attackMissed = true;
                        this.attacked = null;
                        finishAttack();
                        return;
                    }
                }
            }

            int i;
            // Personajes alcanzados en el tile
            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.size() > 0) {
                // The first character in list order that is not the attacker and still has health
                // above 0 is hit. Dead characters and other objects do not stop the projectile.
                for (i = 0; i < this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].objects.size(); i++) {
                    if (!this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()].objects.get(i).equals(this.attacker)
                            && this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()].objects.get(i) instanceof GameCharacter
                            && ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ()].objects.get(i)).health > 0) {
                        // Alcanza un personaje
                        this.attacked = ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                                - this.world.getOffsetX()][Math.round(this.proyectil.y)
                                - this.world.getOffsetY()][Math.round(this.proyectil.z)
                                - this.world.getOffsetZ()].objects.get(i));
                        finishAttack();
                        return;
                    }
                }
            }

            // Tile inferior en escalera (si la hay no estamos en suelo) 
            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].floor == null
                    && Math.round(this.proyectil.z) - this.world.getOffsetZ() - 1 >= 0
                    && this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y) - this.world.getOffsetY()][Math
                                    .round(this.proyectil.z) - this.world.getOffsetZ() - 1].tileContent != null
                    && this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                            .round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].tileContent.isSecondStrechtStairs()) {
                for (i = 0; i < this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ() - 1].objects.size(); i++) {
                    if (!this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].objects.get(i).equals(this.attacker)
                            && this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].objects.get(i) instanceof GameCharacter
                            && ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                            - this.world.getOffsetX()][Math.round(this.proyectil.y)
                            - this.world.getOffsetY()][Math.round(this.proyectil.z)
                            - this.world.getOffsetZ() - 1].objects.get(i)).health > 0) {
                        // Alcanza un personaje (inferior escalera)
                        this.attacked = ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                                - this.world.getOffsetX()][Math.round(this.proyectil.y)
                                - this.world.getOffsetY()][Math.round(this.proyectil.z)
                                - this.world.getOffsetZ() - 1].objects.get(i));
                        finishAttack();
                        return;
                    }
                }
            }

            // Obstaculos (si para la trayectoria horizontal)
            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                    .round(this.proyectil.y) - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].tileContent != null) {
                boolean verATraves = false;
                if (this.mapa.getLevelTiles()[Math.round(this.proyectil.x) - this.world.getOffsetX()][Math
                        .round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent
                        .getTexture() != null
                        && this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent
                        .getTexture().textureRegion.height <= GameConfiguration.TILE_HEIGHT_VISION) {
                    verATraves = true;
                }
                if (!verATraves && !this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent.hasStairs()) {
                	if(!this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                        - this.world.getOffsetX()][Math.round(this.proyectil.y)
                        - this.world.getOffsetY()][Math.round(this.proyectil.z)
                        - this.world.getOffsetZ()].tileContent.isOpenDoor()){
                	
                    // Choca contra un obstaculo al no estar en escaleras ni muy bajo
                    this.attackMissed = true;
                    this.attacked = null;
                    finishAttack();
                	}
                }
            }
        } else {
            // Golpe cuerpo a cuerpo
            if (Math.round(this.proyectil.targetX) - this.world.getOffsetX() >= this.mapa.getLevelTiles().length
                    || Math.round(this.proyectil.targetX) - this.world.getOffsetX() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.targetY) - this.world.getOffsetY() >= this.mapa.getLevelTiles()[0].length
                    || Math.round(this.proyectil.targetY) - this.world.getOffsetY() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (Math.round(this.proyectil.targetZ) - this.world.getOffsetZ() >= this.mapa.getLevelTiles()[0][0].length
                    || Math.round(this.proyectil.targetZ) - this.world.getOffsetZ() < 0) {
                // Salir del mapa
                this.attackMissed = true;
                this.attacked = null;
                finishAttack();
                return;
            }

            if (this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX) - this.world.getOffsetX()][Math
                    .round(this.proyectil.targetY) - this.world.getOffsetY()][Math
                            .round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.size() > 0) {
                // As with projectiles, the first living character other than the attacker on the
                // target tile is the one hit.
                for (int i = 0; i < this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                        - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                        - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                        - this.world.getOffsetZ()].objects.size(); i++) {
                    if (!this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                            - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                            - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.get(i).equals(this.attacker)
                            && this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                            - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                            - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.get(i) instanceof GameCharacter
                            && ((GameCharacter) this.mapa.getLevelTiles()[Math.round(this.proyectil.targetX)
                            - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                            - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                            - this.world.getOffsetZ()].objects.get(i)).health > 0) {
                        // Alcanza un personaje
                        this.attacked = ((GameCharacter) this.mapa.getLevelTiles()[Math
                                .round(this.proyectil.targetX)
                                - this.world.getOffsetX()][Math.round(this.proyectil.targetY)
                                - this.world.getOffsetY()][Math.round(this.proyectil.targetZ)
                                - this.world.getOffsetZ()].objects.get(i));
                        this.attackMissed = false;
                        finishAttack();
                        return;
                    }
                }
            }
            finishAttack();
        }
        } catch (Exception e) {
            // Reset de ataque (Salirse del mapa ...)
            attackMissed = true;
            attacked = null;
            finishAttack();
        }
    }

    
    

    /**
     * Finished the attack calculating the result, damage receipt, starting
     * animations and effects.
     */
    public void finishAttack() {
        boolean isGrenade = false;
        attacker.attacking = true;
        removeProjectiles();
        if(proyectil!=null && proyectil.currentTile!=null)
    		proyectil.currentTile.objects.remove(proyectil);
        // The coordinate-based removal can fail when the projectile lies outside the tile arrays.
        // The failure is only logged so that damage is still applied.
        try {
            // Delete the projectile from the current tile
            this.mapa.getLevelTiles()[Math.round(this.proyectil.x)
                    - this.world.getOffsetX()][Math.round(this.proyectil.y)
                    - this.world.getOffsetY()][Math.round(this.proyectil.z)
                    - this.world.getOffsetZ()].objects.remove(this.proyectil);
        } catch (Exception e) {
        	Log.e("FinishAttack", "Error quitando proyectil", e);
        }
        // The attacker's own attack value is used only when no weapon is set. A weapon's damage
        // replaces it.
        int damage = this.attacker.attack;
        Log.i("AttackFinish", "Damage character: "+damage);

        if (weaponAttack != null) {
            // Weapon Attack
            damage = this.weaponAttack.damage;
            Log.i("AttackFinish", "Damage weapon: "+damage);
            isGrenade = this.weaponAttack.grenade;
            if (weaponAttack.soundFinishAttack != null && GameConfiguration.soundOn) {
                Sound s = GameConfiguration.sounds.get(weaponAttack.soundFinishAttack);
                s.play(1.0f);
            }
        }
        
        // A grenade ignores attacked and hits every living playable character within one level of
        // explosionZ.
        if (isGrenade) {
        	
        	this.attackResult=0;
	            // Explosion !!!
            for (int i = 0; i < this.playableCharacters.size(); i++) {
                GameCharacter ch = playableCharacters.get(i);
                if (ch.health <= 0) continue;
                if (ch.getLevel() > this.explosionZ + 1
                    || ch.getLevel() < this.explosionZ - 1 ) continue;
            	
            	double distancia = Math.hypot((ch.getX()) - this.explosionX, (ch.getY()) - this.explosionY);
                if(distancia<1)
                	distancia=1;
                if(distancia>5)
                	continue;
                
                // A character is left unhurt when obstaclesBetween reports something between it
                // and the explosion. The explosion and the character are both given in tile-array
                // x and y coordinates.
                if( obstaclesBetween(this.explosionX - this.world.getOffsetX(),
                                        this.explosionY - this.world.getOffsetY(),
                                        this.explosionZ,
                                        ((ch.getX()) - this.world.getOffsetX()),
                                        (ch.getY()) - this.world.getOffsetY(),
                                        ch.getLevel() - this.world.getOffsetZ()) )
                        continue;


            	// Grenade damage falls off with horizontal distance, which is clamped to at least
            	// 1. With damage 20, a character 2 tiles away loses 10, one at 0.5 tiles loses the
            	// full 20, and one at 5 tiles loses 4. Anyone beyond 5 tiles is skipped.
            	ch.health -= (damage / distancia);
            	// The compound assignment truncates each share to the int attackResult before it
            	// is added, so 20 / 3 adds 6. The total therefore counts all characters reached.
            	this.attackResult+=(damage/distancia);
            	if(ch.health<=0) { 
            		this.killedCharacter(ch);
            	}
        		// hit picks one of two values with equal chance.
        		if(Math.random()<0.5f) {
					ch.hit=1;
				} else {
					ch.hit=2;
				}
        		
            }
            
	            
           	// The notification shows the summed grenade damage as a negative HP figure, which is 0
           	// when nobody was reached.
           	this.addNotification((-this.attackResult)+MESSAGE_HP, 0.8f);
        	changeStatus(16); // show attack result
        	this.timing = 0f;
        	
        } else if (this.attacked != null) {

            // Direct-hit damage is half the base plus a random part below half. damage / 2 is
            // integer division here, so damage 10 gives 5 to just under 10, and damage 7 gives 3.5
            // to just under 6.5.
            double i_aleatorio = Math.random() * (damage / 2);

            // Attack success
            double hitDamage = damage / 2.0f + (float) i_aleatorio;
            // attacked and attackMissed can both be set, for example from the catch branch paths
            // or an earlier state. In that case the character is still hit, but for half the
            // damage.
            if (this.attackMissed) {
                // Reducir el daño si no ha impactado directamente en el punto de impacto
            	hitDamage = hitDamage / 2;
            }

            this.attacked.health -= hitDamage;
            if (this.attacked.health <= 0) {
                // Les matamos 
            	this.killedCharacter(this.attacked);
            }
            // The reported result is the damage truncated to int, even though health is reduced by
            // the unrounded value.
            this.attackResult = (int) hitDamage;
			if(Math.random()<0.5f) {
				this.attacked.hit=1;
			} else {
				this.attacked.hit=2;
			}
			this.addNotification((-this.attackResult)+MESSAGE_HP, 0.8f);
			// The generic hit sound plays only for unarmed attacks, since weapons play their own
			// finish sound above.
			if(weaponAttack==null && GameConfiguration.soundOn && GameConfiguration.soundHit!=null) {
                Sound s = GameConfiguration.sounds.get(GameConfiguration.soundHit);
                s.play(1.0f);
			}

            changeStatus(16); // show attack result
            this.timing = 0f;
            
        } else {
            this.attackResult = 0;
            if (this.attacker.attackDistance == 1) {
                // Miss message
                this.addNotification(GameController.MESSAGE_MISS, 0.8f);
                changeStatus(16); // show attack result
                this.timing = 0f;
            } else {
                this.addNotification(GameController.MESSAGE_MISS, 0.8f);
                changeStatus(16); // show attack result
            }
        }
        
        // The projectile object is kept and reused. It is detached from its tile, loses its
        // texture, and is parked at -1 on every axis.
        if(proyectil.getCurrentTile()!=null) {
        	proyectil.getCurrentTile().objects.remove(proyectil);
    		proyectil.currentTile=null;
        }
        proyectil.textureData = null;
        proyectil.x=-1;
        proyectil.y=-1;
        proyectil.z=-1;
        
    }


}
