/*
 * Projectile drawn in isometric view, with a ground shadow and a sprite that rises and falls over
 * totalFrames steps, advancing one frame per draw call. Drawing uses this class's own z field.
 */
package es.meltelin.rpgframework.data;

import android.graphics.RectF;

import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.rpgframework.logic.Utils;
import es.meltelin.rpgframework.view.TextureData;

public class Projectile extends MobileObject {
	public TextureData textureData;
	public float targetX;
	public float targetY;
	public float velZ;
	public float targetZ;

	public float z = 0;

	public int totalFrames = 0;
	public int currentFrame = 0;

	@Override
	public void pinta(Object batcher, int level, RectF cameraSpace) {
		if (textureData != null) {
			if (totalFrames > 0)
				currentFrame++;
			// Isometric projection: screen x = 48*(x - y) and screen y = 24*(x + y), so tile (2,
			// 1) gives (48, 72) before the level offset and sign flip.
			float ortX = -48f * y;
			float ortY = 24f * x;
			ortX += 48f * x;
			ortY += 24f * y;

			ortY -= level * GameConfiguration.WALL_REAL_HEIGHT;
			ortY = -ortY;

			float posx = ortX + 48;
			float posy = ortY + 48;

			// The shadow is drawn only over a tile with a floor. It is squashed to two thirds
			// width and one fifth height, and placed 10 units above the base point.
			if (currentTile != null && currentTile.floor != null) {
				Utils.drawTexture((SpriteBatcher) batcher, textureData.texture,
						textureData.textureRegion, posx, posy + 10,
						cameraSpace, textureData.textureRegion.width
								* (2.0f /
								3.0f), textureData.textureRegion.height / 5.0f,
						0.0f, 0.0f, 0.0f);
			}
			int altura = 0;

			// The height arc runs in thirds: it rises from 0 to 63, falls back to 0, then goes
			// negative. With totalFrames 30, frame 5 gives 31, frame 15 gives 32 and frame 25
			// gives -31. If totalFrames is 0 the frame stays 0 and the height stays 0.
			if (currentFrame > 0) {
				if (currentFrame < totalFrames / 3)
					altura = (int) (63 * (currentFrame / ((float) totalFrames / 3.0f)));
				else if (currentFrame < totalFrames * 2 / 3)
					altura = 63 - (int) (63 * ((currentFrame - totalFrames / 3) / ((float) totalFrames / 3.0f)));
				else
					altura = -(int) (63 * (((float) currentFrame - totalFrames * 2 / 3) / ((float) totalFrames / 3.0f)));
			}
			
			// The sprite's vertical offset adds 63, the arc height and (z - level) wall heights.
			Utils.drawTexture((SpriteBatcher) batcher, textureData.texture,
					textureData.textureRegion, posx, posy + 63 + altura + (z - level) * GameConfiguration.WALL_REAL_HEIGHT,
					cameraSpace, textureData.textureRegion.width,
					textureData.textureRegion.height);

		}
	}

	@Override
	public void reload() {
	}

	@Override
	public void recycle() {
	}

}
