/*
 * Builds a bitmap font atlas from an Android Typeface and draws or measures strings with it
 * through a SpriteBatcher. The constructor calls loadFont, which renders ASCII 32 to 126 and
 * fourteen Spanish characters (accented vowels, Ñ/ñ, ¿ and ¡) onto one ARGB bitmap with a Paint.
 * It records each glyph's rectangle as a TextureRegion and wraps the bitmap in a Texture that
 * every region shares. drawText and getTextSize walk the UTF-8 bytes of a string and map one or
 * two bytes to a region index through the same decoding branches. drawText then lays glyphs left
 * to right while getTextSize only sums widths. The tint set by the colour overloads is kept in
 * fields and persists across later calls.
 */
package es.meltelin.rpgframework.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import es.meltelin.opengl.framework.gl.SpriteBatcher;
import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.opengl.framework.gl.TextureRegion;
import es.meltelin.opengl.framework.impl.GLGame;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.logic.Utils;

public class TextFontGL {

	public Typeface tf = null;
	public GLGame game = null;
	/**
	 * Paint text size in pixels; it also sets the first baseline, the row step of size + size/2,
	 * the width given to empty glyphs and the vertical shifts applied in drawText.
	 */
	public int size;
	public int color;
	/**
	 * When true, drawText shifts the descender letters g, q, y, p and j by a quarter of size.
	 */
	public boolean minusculas;

	public Texture texture;

	/**
	 * Indices 0 to 94 hold ASCII 32 to 126 at code minus 32; indices 95 to 108 hold the special
	 * characters named by the pos constants further down, so all 109 slots are filled by loadFont.
	 */
	private TextureRegion[] regions = new TextureRegion[109];

	/**
	 * Bitmap width in pixels; a glyph that would cross it starts a new row during packing.
	 */
	public static final int ATLASING_WIDTH = 512;
	public static final int ATLASING_HEIGHT = 512;
	/**
	 * Extra pixels added after each drawn glyph, in both drawText and getTextSize.
	 */
	public int interleaving = 0;
	/**
	 * Floor on the horizontal advance in drawText only; getTextSize does not apply it.
	 */
	public int minCharWidth = 10;
	
	/**
	 * Null when the typeface was null, and again after dispose.
	 */
	public Texture getTexture() {
		return texture;
	}

	/**
	 * With a null typeface no atlas is built: texture stays null and every entry of regions stays
	 * null.
	 */
	public TextFontGL(Typeface tf, GLGame game, int size, int color,
			boolean minusculas) {
		this.tf = tf;
		this.game = game;
		this.size = size;
		this.color = color;
		this.minusculas = minusculas;
		if (tf != null) {
			loadFont();
		}
	}

	/**
	 * Renders every glyph into one bitmap, records its rectangle and builds the Texture; must run
	 * before any drawing because regions are only filled here.
	 */
	private void loadFont() {
		// The global filter flag is forced on while the Texture below is created, and the saved
		// value is written back at the end so the change does not outlast this method.
		boolean isLinear = Texture.APPLY_LINEAR_FILTER;
		Texture.APPLY_LINEAR_FILTER = true;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(tf);
		paint.setTextSize(size);
		paint.setColor(color);

		// Left alignment makes the x passed to drawText the glyph origin, which the bearing
		// correction below relies on.
		paint.setTextAlign(Paint.Align.LEFT);
		String texto = null;
		int textureWidth = 0;
		int textureHeight = 0;
		// One Rect is reused for every measurement; getTextBounds gives it relative to the
		// baseline origin, so top is negative above the baseline.
		Rect tam = new Rect();
		int fila = 0;
		int box = 0;
		// Measuring pass: box accumulates glyph widths plus 2 pixels each, and finfila keeps the
		// tallest glyph height seen, starting from size.
		int finfila = size;
		for (int i = 32; i < 127; i++) {
			byte[] temp = { (byte) (i) };
			texto = new String(temp);
			paint.getTextBounds(texto, 0, 1, tam);
			// A glyph with no ink, such as the space, reports an empty rect; right and bottom fall
			// back to size so it still counts as a full box.
			if (tam.right == 0) {
				tam.right = size;
			}
			if (tam.bottom == 0) {
				tam.bottom = size;
			}
			box += tam.right - tam.left + 2;
			if (Math.abs(tam.height()) > finfila) {
				finfila = Math.abs(tam.height());
			}
			// Code 90 is 'Z': the width accumulated up to it is stored in fila and box restarts,
			// matching the row break taken after 'Z' in the drawing pass.
			if (i == 90) {
				fila = box;
				box = 0;
			}
		}

		// The same measurement repeated for the fourteen non-ASCII characters, in the order the
		// drawing pass places them.
		texto = "Á";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "É";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "Í";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "Ó";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "Ú";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "Ñ";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "á";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "é";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "í";

		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "ó";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "ú";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "ñ";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "¿";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}
		texto = "¡";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.right == 0) {
			tam.right = size;
		}
		if (tam.bottom == 0) {
			tam.bottom = size;
		}
		box += tam.right - tam.left + 2;
		if (Math.abs(tam.height()) > finfila) {
			finfila = Math.abs(tam.height());
		}

		// Width comes from ATLASING_WIDTH and height is fixed at 480 pixels; the measurements
		// above do not change either.
		textureWidth = ATLASING_WIDTH;
		textureHeight = 480;
		Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
				Bitmap.Config.ARGB_8888);
		Log.i("Font", "Creando fuente en bitmap " + textureWidth + "x82");
		Canvas canvas = new Canvas(bitmap);
		// posy is a baseline, not a top edge; starting at size leaves room for ascenders of up to
		// size pixels above the first row.
		float posx = 0;
		float posy = size;
		TextureRegion[] regions = this.regions;
		// Drawing pass for ASCII 32 to 126: each glyph is drawn at the pen position and its ink
		// rectangle is stored at index code minus 32.
		for (int i = 32; i < 127; i++) {
			byte[] temp = { (byte) (i) };
			texto = new String(temp);
			paint.getTextBounds(texto, 0, 1, tam);
			// An empty glyph gets a width of two thirds of size, by integer division, e.g. size 20
			// gives 13, so a space still advances the pen.
			if (tam.width() == 0) {
				tam.right = size * 2 / 3;
			}
			// Wrap test: with size 20, a glyph of right 14 and left 0 at posx 500 reaches 514 >
			// 512, so posy moves from 20 to 50 and posx returns to 0.
			if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
				posy += size + size / 2;
				posx = 0;
			}

			// A negative left bearing means ink starts left of the origin; shifting the origin
			// right by that amount puts the first ink pixel exactly at posx.
			if (tam.left < 0) {
				canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
			} else {
				canvas.drawText(texto, posx, posy, paint);
			}
			float ptx = posx;
			// top is negative, so subtracting its magnitude from the baseline gives the y of the
			// ink's top edge in the bitmap.
			float pty = posy - Math.abs(tam.top);
			float wh = tam.right - tam.left;
			// Example with size 20 at posx 0, posy 20 and bounds left -2, top -14, right 8, bottom
			// 4: the region is x 0, y 6, width 10, height 19.
			float hh = Math.abs(tam.bottom - tam.top) + 1;
			regions[i - 32] = new TextureRegion(textureWidth, textureHeight,
					ptx, pty, wh, hh);
			// Advance is ink width plus the bearing plus 2 pixels of padding; for the example
			// above posx goes from 0 to 8 + 2 + 2 + 2 = 14.
			posx += tam.right - tam.left + Math.abs(tam.left) + 2;
			// After 'Z' the remaining ASCII always starts a fresh row, whatever room is left on
			// the current one.
			if (i == 90) {
				posx = 0;
				posy += size + size / 2;
			}
		}
		// The special characters follow on the same row; unlike the ASCII loop, their width is
		// tam.right rather than right minus left, and the pen advances by right plus the bearing
		// with no 2-pixel padding.
		texto = "Á";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size+ size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		float ptx = posx;
		float pty = posy - Math.abs(tam.top);
		float wh = tam.right;
		float hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posAtilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "É";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posEtilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "Í";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posItilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "Ó";

		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posOtilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "Ú";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posUtilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "Ñ";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posNtilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "á";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posatilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "é";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posetilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "í";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[positilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "ó";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posotilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "ú";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posutilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "ñ";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posntilde] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "¿";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posinterrogacion] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);
		texto = "¡";
		paint.getTextBounds(texto, 0, 1, tam);
		if (tam.width() == 0) {
			tam.right = size * 2 / 3;
		}
		if ((posx + tam.right + Math.abs(tam.left)) > textureWidth) {
			posy += size + size / 2;
			posx = 0;
		}
		if (tam.left < 0) {
			canvas.drawText(texto, posx + Math.abs(tam.left), posy, paint);
		} else {
			canvas.drawText(texto, posx, posy, paint);
		}
		ptx = posx;
		pty = posy - Math.abs(tam.top);
		wh = tam.right;
		hh = Math.abs(tam.bottom - tam.top) + 1;
		regions[posadmiracion] = new TextureRegion(textureWidth, textureHeight,
				ptx, pty, wh, hh);
		posx += tam.right + Math.abs(tam.left);

		// All glyphs are on the bitmap by now; the Texture is built from it once.
		texture = new Texture(game, bitmap);
		// Every region points at the one shared Texture, which is why drawText can batch a whole
		// string against a single texture.
		for (int i = 0; i < this.regions.length; i++) {
			this.regions[i].texture = texture;
		}
		Texture.APPLY_LINEAR_FILTER = isLinear;

	}
	
	// TODO Que utilice el color por cada texto, no uno concreto por el objeto
	private float red = -1;
	private float green = -1;
	private float blue = -1;
	
	/**
	 * The tint is stored in fields rather than passed down, so it stays in force for later calls
	 * without colour until a -1 is passed for a component.
	 */
	public void drawText(SpriteBatcher batcher, String texto, int numChars,
			int x, int y, float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		drawText(batcher, texto, numChars, x, y);
		
	}
	
	public void drawText(SpriteBatcher batcher, String texto, int x, int y,  float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		drawText(batcher, texto, x, y);
		
	}
	
	/**
	 * Draws up to numChars characters starting at x, y. Each glyph advances by its width, at least
	 * minCharWidth, plus interleaving. Any batch already open is ended first, and no batch is open
	 * on return.
	 */
	public void drawText(SpriteBatcher batcher, String texto, int numChars,
			int x, int y) {

		int offset = 0;
		// getBytes uses the platform default charset; the decoding below expects UTF-8, the
		// Android default.
		byte[] bt = texto.getBytes();
		// Only endBatch depends on the check; beginBatch runs every time, so the batch always uses
		// this font's texture.
		if (batcher.batchInited)
			batcher.endBatch();
			batcher.beginBatch(texture);
		// The loop runs over bytes but numChars counts characters; each extra byte of a multi-byte
		// character raises the limit by one. For "¡Sí", five bytes and a limit of 3 grow to 5, so
		// all three characters are drawn.
		for (int i = 0; i < bt.length && i < numChars; i++) {
			TextureRegion region = null;
			boolean especial = false;

			// Bytes arrive signed, so they are converted to 0 to 255 before being compared with
			// the UTF-8 values below.
			int posicion = byte2int(bt[i]);

			// Lead byte of a multi-byte UTF-8 sequence: 0xC2 for ¿ and ¡, otherwise accented letters
			if (posicion >= 194) {
				especial = true;
				boolean exclamacion = false;
				// A lead byte of 194 is taken only for ¿ or ¡; every other lead at 194 or above
				// goes to the letter switch.
				if (posicion == 194) {
					exclamacion = true;
				}
				// Reads the continuation byte; i is advanced past it so the next iteration starts
				// at the following character.
				posicion = byte2int(bt[i + 1]);

				i++;
				numChars++;

				// With lead 194, a second byte of 191 selects ¿ and any other value selects ¡.
				if (exclamacion) {
					if (posicion == 191) {
						posicion = posinterrogacion;
					} else
						posicion = posadmiracion;
				} else {

					// The second byte of the two-byte sequence picks the letter; any value not
					// listed, including the second byte of a three-byte character, gives -1 and
					// draws nothing.
					switch (posicion) {
					case 129:
						posicion = posAtilde;
						break;
					case 137:
						posicion = posEtilde;
						break;

					case 141:
						posicion = posItilde;
						break;
					case 147:
						posicion = posOtilde;
						break;
					case 154:
						posicion = posUtilde;
						break;
					case 145:
						posicion = posNtilde;
						break;
					case 161:
						posicion = posatilde;
						break;
					case 169:
						posicion = posetilde;
						break;

					case 173:
						posicion = positilde;
						break;
					case 179:
						posicion = posotilde;
						break;
					case 186:
						posicion = posutilde;
						break;
					case 177:
						posicion = posntilde;
						break;
					default:
						posicion = -1;
					}
				}
				// After decoding, posicion holds a region index from 95 to 108 rather than a byte
				// value, which is why especial is passed to the shape checks below.
				if (posicion != -1) {
					try {
						region = regions[posicion];
					} catch (Exception e) {
						Log.e("Font", "Caracter no encontrado: " + posicion);
					}
				}
			} else if (posicion >= 128) {
				// A further byte of a three-byte character, such as an ellipsis: it raises the
				// limit as the second byte did, and the character draws nothing.
				numChars++;
			} else if (posicion >= 32)
				// Printable ASCII. Control characters below 32, such as a newline or a tab, draw
				// nothing.
				region = regions[posicion - 32];

			if (region != null) {
				int offsetY = 0;
				// especial keeps region indices from being read as ASCII codes: without it í, at
				// index 103, would match 'g' (103) and ñ, at index 106, would match 'j' (106).
				if (minusculas && tieneRabo(especial, posicion)) {
					// Example: size 20 gives an offset of -5, and size 30 gives -(int)7.5 = -7.
					offsetY = -(int) (size * 0.25f);
				}
				if (levantar(especial, posicion)) {
					// The hyphen is offset by half the size, e.g. 10 for size 20.
					offsetY = size / 2;
				}

				// The fields start at -1, so the plain drawSprite path is used until a colour
				// overload sets all three components.
				if (red != -1f && green != -1f && blue != -1f) {
					Utils.drawTexture(batcher, texture, region,  x
							+ offset, y + offsetY, null, region.width,region.height,red, green, blue);
					} else {
					batcher.drawSprite(x + offset, y + offsetY, region.width,region.height,region);
					}
				// Example with minCharWidth 10 and interleaving 2: a glyph 4 wide advances the pen
				// by 12, one 18 wide by 20.
				if (region.width < minCharWidth) {
					offset += minCharWidth;
				} else {
					offset += region.width;

				}
				offset += interleaving;
			}
		}

		// Flushes this string's batch; a caller with its own batch must begin it again after this
		// call.
		batcher.endBatch();
		
	}

	/**
	 * True only for the ASCII hyphen.
	 */
	private boolean levantar(boolean especial, int posicion) {
		return (!especial && posicion < 127 && menos[0] == (posicion));
	}

	/**
	 * True only for the ASCII bytes of g, q, y, p and j, never for a decoded special character.
	 */
	private boolean tieneRabo(boolean especial, int posicion) {
		return (!especial && (posicion < 127 && (g[0] == (posicion)
				|| q[0] == (posicion) || y[0] == (posicion)
				|| p[0] == (posicion) || j[0] == (posicion) ||
						 106 == (posicion))));
	}

	/**
	 * One-byte arrays holding ASCII codes; only element 0 is read, by tieneRabo and levantar.
	 */
	public static final byte[] g = { 0x67 };
	public static final byte[] q = { 0x71 };
	public static final byte[] y = { 0x79 };
	public static final byte[] p = { 0x70 };
	public static final byte[] j = { 0x6a };
	public static final byte[] menos = { 0x2d };// -

	/**
	 * Uses the string's char count as the limit; the byte loop raises it for each multi-byte
	 * character, so the whole string is drawn.
	 */
	public void drawText(SpriteBatcher batcher, String texto, int x, int y) {
		drawText(batcher, texto, texto.length(), x, y);
	}

	/**
	 * Region indices of the special characters, directly after the 95 ASCII slots; loadFont writes
	 * to them and the decoding in drawText and getTextSize reads from them.
	 */
	private static final int posAtilde = 95;
	private static final int posEtilde = 96;
	private static final int posItilde = 97;
	private static final int posOtilde = 98;
	private static final int posUtilde = 99;
	private static final int posNtilde = 100;

	
	private static final int posinterrogacion = 107;
	private static final int posadmiracion = 108;
	
	private static final int posatilde = 101;
	private static final int posetilde = 102;
	private static final int positilde = 103;
	private static final int posotilde = 104;
	private static final int posutilde = 105;
	private static final int posntilde = 106;
	
	public int getTextSize(String texto) {
		return getTextSize(texto, texto.length());
	}
	
	/**
	 * Returns the pixel width drawText would span for the same arguments, by the same byte
	 * decoding and limit growth.
	 */
	public int getTextSize(String texto, int numChars) {
		int total = 0;
		byte[] bt = texto.getBytes();
		for (int i = 0; i < bt.length && i < numChars; i++) {
			TextureRegion region = null;

			int posicion = byte2int(bt[i]);

			if (posicion >= 194) {
				boolean exclamacion = false;
				if (posicion == 194) {
					exclamacion = true;
				}
				posicion = byte2int(bt[i + 1]);

				i++;
				numChars++;

				if (exclamacion) {
					if (posicion == 191) {
						posicion = posinterrogacion;
					} else
						posicion = posadmiracion;
				} else {

					switch (posicion) {
					case 129:
						posicion = posAtilde;
						break;
					case 137:
						posicion = posEtilde;
						break;

					case 141:
						posicion = posItilde;
						break;
					case 147:
						posicion = posOtilde;
						break;
					case 154:
						posicion = posUtilde;
						break;
					case 145:
						posicion = posNtilde;
						break;
					case 161:
						posicion = posatilde;
						break;
					case 169:
						posicion = posetilde;
						break;

					case 173:
						posicion = positilde;
						break;
					case 179:
						posicion = posotilde;
						break;
					case 186:
						posicion = posutilde;
						break;
					case 177:
						posicion = posntilde;
						break;
					default:
						posicion = -1;
					}
				}
				if (posicion != -1) {
					try {
						region = regions[posicion];
					} catch (Exception e) {
						Log.e("Font", "Caracter no encontrado: " + posicion);
					}
				}
			} else if (posicion >= 128) {
				// A further byte of a three-byte character, such as an ellipsis: it raises the
				// limit as the second byte did, and the character draws nothing.
				numChars++;
			} else if (posicion >= 32)
				// Printable ASCII. Control characters below 32, such as a newline or a tab, draw
				// nothing.
				region = regions[posicion - 32];

			if (region != null) {
				// Unlike drawText, no minCharWidth floor applies here, so a glyph narrower than
				// minCharWidth counts at its own width.
				total += region.width;

				total += interleaving;
			}
		}

		
		return total;
	}

	/**
	 * Maps a signed byte to 0 to 255: a byte of -61 becomes 195, while non-negative values are
	 * kept as they are.
	 */
	private static int byte2int(byte b) {
		int retorno = 0;
		if (b >= 0) {
			retorno = (int) b;
		} else
			retorno = b + 256;
		return retorno;
	}

	/**
	 * Releases the texture and clears every region; calling it twice is harmless because the
	 * texture is null-checked and the loop only writes nulls.
	 */
	public void dispose() {
		if (texture != null)
			texture.dispose();
		texture = null;
		for (int i = 0; i < regions.length; i++) {
			regions[i] = null;
		}
	}

}
