package es.meltelin.rpgframework.logic;
import es.meltelin.opengl.framework.math.Vector2;
import es.meltelin.rpgframework.data.BattleMap;
import es.meltelin.rpgframework.data.Crosshair;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.Projectile;
import es.meltelin.rpgframework.data.UtilTextures;
import es.meltelin.rpgframework.data.Weapon;
import es.meltelin.rpgframework.data.WorldMap;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.BattlePicture;

/**
 * Resolves attacks on the battle map: hit chance, projectile setup, grenade scatter and ammo use.
 * The same projectile and vector_aux are reused for every attack.
 */
public class GameController {

	private static int i;
	public static String MESSAGE_NOT_ENEMIES = "No enemies at sight";
	public static String MESSAGE_NOT_ENOUGH_AMMO = "No ammo";
	
	public Crosshair crosshair=new Crosshair();
	
	public float probHitTarget;
	
	boolean attackMissed=false;
	public Projectile proyectil=new Projectile();
	/**
	 * Tile where the last grenade landed, -1 until one is thrown.
	 */
	public int explosionX=-1;
	public int explosionY=-1;
	public int explosionZ=-1;
	public BattleMap mapa;
	GameCharacter attacker;
	GameCharacter attacked;
	public WorldMap world;
	public Weapon weaponAttack;
	private BattlePicture battlePanel;
	private DataList<GameCharacter> playableCharacters=new DataList<>();
	
	Vector2 vector_aux=new Vector2();
	
	private void showNotEnemiesNotification()
	{
		addNotification(MESSAGE_NOT_ENEMIES, 1.4f);
	}
	
	private void showNotEnoughAmmoNotification()
	{
		addNotification(MESSAGE_NOT_ENOUGH_AMMO, 1.4f);
	}
	
	public float hitChance(GameCharacter attacker,GameCharacter attacked)
	{
		return hitChance(attacker,attacked.getX(),attacked.getY(),attacked.getLevel());
	}
	
	/**
	 * Returns a chance on the same 0..100 scale as the roll in attack, and also stores it in
	 * probHitTarget. Beyond attackDistance it is 0.
	 */
	public float hitChance(GameCharacter attacker,float targetX,float targetY,int targetZ)
	{
		float probHit=0;
		double var=Math.hypot(targetX-attacker.getX(), targetY-attacker.getY());
		
		// Within two tiles after rounding, full accuracy applies whatever attackDistance is. A
		// diagonal of (2,2) has length 2.83, rounds to 3 and falls through.
		if(Math.round(var)<=2)
		{
			probHitTarget=attacker.getAccuracy();
			probHit=attacker.getAccuracy();
		}
		else
		{
			if(Math.round(var)>attacker.attackDistance)
			{
				probHitTarget=0;
			}
			else
			{
				// Chance decreases linearly with distance up to the attack range
				float aux_prob=(float)attacker.getAccuracy()/(float)attacker.attackDistance;
				// Chance falls off linearly with rounded distance d: accuracy * (attackDistance -
				// d + 1) / attackDistance. With accuracy 80 and attackDistance 8, distance 5 gives
				// 80 * 4 / 8 = 40, and distance 8 gives 10.
				probHitTarget=(float)((((double)attacker.attackDistance-(double)Math.round(var))+1)*aux_prob);
				probHit=probHitTarget;
			}
		}
		
		return probHit;
	}
	
	public void attack(GameCharacter attacker,float targetX,float targetY,float targetZ)
	{
		// Nothing happens when the target rounds to the attacker's own tile and level.
		if(Math.round(attacker.x)!=Math.round(targetX) 
				|| Math.round(attacker.y)!=Math.round(targetY)
				|| attacker.getLevel()!=Math.round(targetZ))
		{
			removeCrosshair();
			
			if(crosshair.getCurrentTile()!=null)
			{
				crosshair.getCurrentTile().objects.remove(crosshair);
			}
			
			// An out-of-range target is logged and the attack still goes ahead. In that case
			// attacked keeps its previous value.
			try
			{
				if(mapa.getLevelTiles()[Math.round(targetX)-world.getOffsetX()][Math.round(targetY)-world.getOffsetY()][Math.round(targetZ)-world.getOffsetZ()].objects.size()>0 &&
						mapa.getLevelTiles()[Math.round(targetX)-world.getOffsetX()][Math.round(targetY)-world.getOffsetY()][Math.round(targetZ)-world.getOffsetZ()].objects.get(0) instanceof GameCharacter)
				{
					attacked=(GameCharacter)(mapa.getLevelTiles()[Math.round(targetX)-world.getOffsetX()][Math.round(targetY)-world.getOffsetY()][Math.round(targetZ)-world.getOffsetZ()].objects.get(0));
				}
			}
			catch(Exception e)
			{
				Log.e("Controller", "Error mirando tile destino: ",e);
			}
			
			changeStatus(10);
			attacker.attacking=true;
			weaponAttack=attacker.getSelectedWeapon();
							
			Log.d("Controller","Atacando personaje en ["+attacker.getX()+"]["+attacker.getY()+"]["+attacker.getLevel()+"] a ["+targetX+"]["+targetY+"]["+targetZ+"]");
			
			battlePanel.centerInCharacter(attacker);
			
			this.attacker=attacker;
			
			attacker.movement-=attacker.attackMovement;
			
			proyectil.x=Math.round(attacker.getX());
			proyectil.y=Math.round(attacker.getY());
			proyectil.z=attacker.getLevel();
			
			// A ranged shot fired from the second stretch of stairs starts one level higher.
			if(attacker.attackDistance>1 && attacker.getCurrentTile()!=null && attacker.getCurrentTile().tileContent!=null)
			{
				if(attacker.getCurrentTile().tileContent.isSecondStrechtStairs())
				{
					proyectil.z++;
				}
			}
			
			proyectil.targetX=targetX;
			proyectil.targetY=targetY;
			proyectil.targetZ=targetZ;
						
			attacker.setLookingAt(GameCharacter.getLookAt(proyectil.targetX - proyectil.x, proyectil.targetY - proyectil.y));
			
			double probTirado=Math.random()*100;
			// A player attack makes every enemy without a target take the attacker as its target.
			if(!attacker.enemy)
			{
				for(int i=0;i<playableCharacters.size();i++)
				{
					GameCharacter chr_en=playableCharacters.get(i);
					if(chr_en.enemy && chr_en.target==null)
					{
						((GameCharacter)chr_en).target=attacker;
					}
				}
			}
				
			boolean grenade=false;
			
			if(attacker.getSelectedWeapon()!=null && attacker.getSelectedWeapon().grenade)
				grenade=true;
				
			if(grenade)
			{
				// Uses up the selected grenade, then selects the first one left. With none left,
				// the character is reloaded.
				for(int i=0;i<attacker.items.size();i++)
				{
					if(attacker.items.get(i).item instanceof Weapon && ((Weapon)attacker.items.get(i).item).grenade && ((Weapon)attacker.items.get(i).item).selected)
					{
						attacker.items.remove(i);
						break;
					}
				}
				
				boolean nuevaGranada=false;
				
				for(int i=0;i<attacker.items.size();i++)
				{
					if(attacker.items.get(i).item instanceof Weapon && ((Weapon)attacker.items.get(i).item).grenade)
					{
						((Weapon)(attacker.items.get(i).item)).selected=true;
						nuevaGranada=true;
						break;
					}
				}
				
				if(!nuevaGranada)
				{
					reloadCharacter(attacker);
				}
				
				proyectil.textureData=UtilTextures.grenade;
				mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()].objects.add(proyectil);
				proyectil.setCurrentTile(mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()]
						,Math.round(proyectil.x)-world.getOffsetX(),Math.round(proyectil.y)-world.getOffsetY());
				
				// These locals shadow the explosion fields until the scatter has been applied.
				int explosionX=Math.round(proyectil.targetX);
				int explosionY=Math.round(proyectil.targetY);
				int explosionZ=Math.round(proyectil.targetZ);
				
				if(probTirado>hitChance(attacker, targetX, targetY, Math.round(targetZ)))
				{
					attackMissed=true;
					// Scatter radius grows by one tile for every 15 points the roll missed by,
					// capped at 3. A roll of 70 against a chance of 40 gives 30 / 15 + 1 = 3.
					int cuadros=(int)(((float)(probTirado-hitChance(attacker, proyectil.targetX, proyectil.targetY, Math.round(proyectil.targetZ))))/15f)+1;
					if(cuadros>3)
						cuadros=3;
					
					// The offset is random in [0, cuadros) and the int cast truncates the shifted
					// coordinate, so a missed grenade can still land on the aimed tile. Z is never
					// scattered.
					if(Math.random()>0.5)
						explosionX=(int)(explosionX+(Math.random()*cuadros));
					else
						explosionX=(int)(explosionX-(Math.random()*cuadros));
					
					if(Math.random()>0.5)
						explosionY=(int)(explosionY+(Math.random()*cuadros));
					else
						explosionY=(int)(explosionY-(Math.random()*cuadros));
				}
				
				this.explosionX=explosionX;
				this.explosionY=explosionY;
				this.explosionZ=explosionZ;
				proyectil.targetX=explosionX;
				proyectil.targetY=explosionY;
				proyectil.targetZ=explosionZ;
				
				float distancia=(float)Math.hypot(proyectil.x-proyectil.targetX, proyectil.y-proyectil.targetY);
				
				vector_aux.x=proyectil.targetX-proyectil.x;
				vector_aux.y=proyectil.targetY-proyectil.y;
				vector_aux.nor();
				vector_aux.mul(0.1f);
				
				proyectil.velX=vector_aux.x;
				
				proyectil.velY=vector_aux.y;
				
				// Grenades move 0.1 tiles per frame, so a 5-tile throw takes 50 frames. velZ
				// spreads the height change evenly over those frames.
				int frames=Math.round(distancia/vector_aux.len());
				proyectil.totalFrames=frames;
				proyectil.currentFrame=0;
				if(frames>0)
					proyectil.velZ=((proyectil.targetZ-proyectil.z)/frames);
			}
			else
			{
				proyectil.textureData=null;
				
				if(probTirado<=hitChance(attacker, targetX, targetY, Math.round(targetZ)))
				{
					attackMissed=false;
					Log.i("Controller","Acierto en ["+proyectil.targetX+"]["+proyectil.targetY+"]["+proyectil.targetZ+"]");
				}
				else
				{
					// Bullets stray up to one tile in X and Y for every 5 points of miss, capped
					// at 4 tiles.
					float fallo=((float)(probTirado-hitChance(attacker, targetX, targetY, Math.round(targetZ))))/5f;
					if(fallo>4)
						fallo=4;
					
					if(Math.random()>0.5)
						proyectil.targetX=(float)(proyectil.targetX+(Math.random()*fallo));
					else
						proyectil.targetX=(float)(proyectil.targetX-(Math.random()*fallo));
					
					if(Math.random()>0.5)
						proyectil.targetY=(float)(proyectil.targetY+(Math.random()*fallo));
					else
						proyectil.targetY=(float)(proyectil.targetY-(Math.random()*fallo));
					
					// On a miss, height only ever drops, by at most fallo / 5, and only half of
					// the time.
					if(!(Math.random()>0.5))
						proyectil.targetZ=(float)(proyectil.targetZ-((Math.random()*fallo)/5));
					
					// Keeps targetZ above -0.5 so that Math.round never yields a level below 0.
					if(proyectil.targetZ<=-0.5f)
					{
						proyectil.targetZ=-0.49f;
					}
					
					// Faces the deflected target so that the bullet sprite chosen below matches
					// it.
					attacker.setLookingAt(GameCharacter.getLookAt(proyectil.targetX - proyectil.x, proyectil.targetY - proyectil.y));
					
					attackMissed=true;
					Log.i("Controller","Fallo ["+probTirado+"][prob. "+hitChance(attacker, targetX, targetY, Math.round(targetZ))+"] en ["+proyectil.targetX+"]["+proyectil.targetY+"]["+proyectil.targetZ+"]");
				}
				
				if(attacker.attackDistance>1)
				{
					// Bullet sprite by facing direction
					if(attacker.getLookingAt()==5)
						proyectil.textureData=UtilTextures.bulletDown;
					
					if(attacker.getLookingAt()==6)
						proyectil.textureData=UtilTextures.bulletDownLeft;
					
					if(attacker.getLookingAt()==7)
						proyectil.textureData=UtilTextures.bulletLeft;
					
					if(attacker.getLookingAt()==8)
						proyectil.textureData=UtilTextures.bulletUpLeft;
					
					if(attacker.getLookingAt()==1)
						proyectil.textureData=UtilTextures.bulletUp;
					
					if(attacker.getLookingAt()==2)
						proyectil.textureData=UtilTextures.bulletUpRight;
					
					if(attacker.getLookingAt()==3)
						proyectil.textureData=UtilTextures.bulletRight;
					
					if(attacker.getLookingAt()==4)
						proyectil.textureData=UtilTextures.bulletDownRight;
					
					mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()].objects.add(proyectil);
					proyectil.setCurrentTile(mapa.getLevelTiles()[Math.round(proyectil.x)-world.getOffsetX()][Math.round(proyectil.y)-world.getOffsetY()][Math.round(proyectil.z)-world.getOffsetZ()]
							,Math.round(proyectil.x)-world.getOffsetX(),Math.round(proyectil.y)-world.getOffsetY());
					
					float distancia=(float)Math.hypot(proyectil.x-proyectil.targetX, proyectil.y-proyectil.targetY);
					
					vector_aux.x=proyectil.targetX-proyectil.x;
					vector_aux.y=proyectil.targetY-proyectil.y;
					vector_aux.nor();
					vector_aux.mul(0.2f);
					
					proyectil.velX=vector_aux.x;
					proyectil.velY=vector_aux.y;
					proyectil.totalFrames=0;
					proyectil.currentFrame=0;
					// Bullets move 0.2 tiles per frame, twice as fast as grenades. Unlike
					// grenades, totalFrames stays 0.
					int frames=Math.round(distancia/vector_aux.len());
					
					if(frames>0)
						proyectil.velZ=((proyectil.targetZ-proyectil.z)/frames);
					
					Log.i("Controller","Velocidad de proyectil ["+proyectil.velX+"]["+proyectil.velY+"]["+proyectil.velZ+"]");
					
					// Only non-enemy characters spend ammunition.
					if(!attacker.enemy && attacker.getSelectedWeapon()!=null && attacker.getSelectedWeapon().needAmmo)
					{
						attacker.removeOneBullet();
					}
				}
				else
				{
					// A missed melee attack clears attacked.
					if(attackMissed)
					{
						attacked=null;
					}
				}
			}
			
			if(GameConfiguration.soundOn && weaponAttack!=null && weaponAttack.soundAttack!=null)
			{
				GameConfiguration.sounds.get(weaponAttack.soundAttack).play(1);
			}
		}
	}
	
	public void attack(GameCharacter attacker,GameCharacter attacked)
	{
		if(attacked.getCurrentTile()!=null)
			proyectil.targetZ=proyectil.targetZ+((attacked.getCurrentTile().alturaTileUnder+attacked.getCurrentTile().getAlturaPiso(attacked.getX()-((int)attacked.getX()), attacked.getY()-((int)attacked.getY())))/126f);
		
		// Melee stores its target here. Ranged attacks take it from the target tile.
		if(attacker.attackDistance==1)
		{
			this.attacked=attacked;
		}
		
		int modZ=0;
		
		// A target on the second stretch of stairs below the attacker is aimed at one level up.
		if(attacked.getCurrentTile()!=null && attacked.getCurrentTile().tileContent!=null)
		{
			if(attacked.getCurrentTile().tileContent.isSecondStrechtStairs() && attacked.getLevel()<attacker.getLevel())
			{
				modZ=1;
			}
		}
		attack(attacker,attacked.getX(),attacked.getY(),(attacked.getLevel()+modZ));
	}
	
}
