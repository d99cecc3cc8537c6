/*
 * Draws a Canvas button from two Bitmaps, the pressed one while the inherited pressed flag is set,
 * scaled to the component's size; recycle frees both bitmaps and drops the references.
 */
package es.meltelin.rpgframework.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import es.meltelin.rpgframework.logic.Utils;

public class ButtonBitmap extends Button {
    private Bitmap normalBitmap;
    private Bitmap pressBitmap;

    public Bitmap getNormalBitmap() {
        return normalBitmap;
    }

    public void setNormalBitmap(Bitmap normalBitmap) {
        this.normalBitmap = normalBitmap;
    }

    public Bitmap getPressBitmap() {
        return pressBitmap;
    }

    public void setPressBitmap(Bitmap pressBitmap) {
        this.pressBitmap = pressBitmap;
    }

    @Override
    public void pinta(Object c) {
        if (isVisible()) {
            Canvas canvas = (Canvas) c;
            Bitmap imagen;

            if (pressed) {
                imagen = pressBitmap;
            } else {
                imagen = normalBitmap;
            }

            canvas.save();
            // Scale maps the bitmap onto the component size, e.g. width 100 over a 50 px bitmap
            // gives 2; a width or height of 0 leaves that axis at the bitmap's own size.
            float proporcionX = 1, proporcionY = 1;
            if (getWidth() != 0) {
                proporcionX = (float) getWidth() / imagen.getWidth();
            }
            if (getHeight() != 0) {
                proporcionY = (float) getHeight() / imagen.getHeight();
            }
            canvas.scale(proporcionX, proporcionY);

            // The position is divided by the scale because the canvas is already scaled: x = 40
            // with scale 2 is drawn at 20 and lands at 40 on screen.
            Utils.drawBitmap(canvas, imagen, getX() * (1 / proporcionX),
                    getY() * (1 / proporcionY), null, null, 0, 0);

            // Restoring undoes the scale so later drawing on the same canvas is not stretched.
            canvas.restore();
        }

    }

    @Override
    public void recycle() {
        if (normalBitmap != null) {
            normalBitmap.recycle();
        }
        if (pressBitmap != null) {
            pressBitmap.recycle();
        }
        normalBitmap = null;
        pressBitmap = null;
    }

}
