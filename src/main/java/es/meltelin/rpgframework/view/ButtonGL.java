/*
 * Draws a button in OpenGL through the batcher and camera passed in a ComponentDrawingSettingsGL.
 * The image follows the state: the disable image when enable is false, else the press or normal
 * image from the inherited pressed flag. An optional background is drawn first, under the image.
 * Positions are taken from the left and bottom edges of the camera's view, so x and y are
 * screen-relative and follow the camera: camera x 400 with frustum width 800 gives a left edge of
 * 0, and x = 10 with offsetX 5 draws at 15. recycle returns textures to TextureContainer by id.
 */
package es.meltelin.rpgframework.view;

import es.meltelin.rpgframework.logic.Utils;

public class ButtonGL extends Button {
    private TextureData normalImage;
    private TextureData pressImage;
    private TextureData disableImage;
    private TextureData backgroundImage;

    public TextureData getNormalImage() {
        return normalImage;
    }

    public void setNormalImage(TextureData normalImage) {
        this.normalImage = normalImage;
    }

    public TextureData getPressImage() {
        return pressImage;
    }

    public void setPressImage(TextureData pressImage) {
        this.pressImage = pressImage;
    }

    public TextureData getDisableImage() {
        return disableImage;
    }

    public void setDisableImage(TextureData disableImage) {
        this.disableImage = disableImage;
    }

    public TextureData getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(TextureData backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    @Override
    public void pinta(Object c) {
        if (isVisible()) {
            TextureData imagen;
            if (enable) {
                if (pressed) {
                    imagen = pressImage;
                } else {
                    imagen = normalImage;
                }
            } else {
                imagen = disableImage;
            }

            ComponentDrawingSettingsGL aux = (ComponentDrawingSettingsGL) c;
            // Drawn before the state image so the image lies on top; with no background only the
            // image is drawn.
            if (backgroundImage != null) {
                Utils.drawTexture(aux.batcher, backgroundImage.texture,
                        backgroundImage.textureRegion, getX()
                                + (aux.camera.position.x - aux.camera.frustumWidth / 2)
                                + getOffsetX(),
                        getY()
                                + (aux.camera.position.y - aux.camera.frustumHeight
                                / 2) + getOffsetY(), null, width, height);
            }

            Utils.drawTexture(aux.batcher, imagen.texture, imagen.textureRegion,
                    getX()
                            + (aux.camera.position.x - aux.camera.frustumWidth / 2)
                            + getOffsetX(),
                    getY()
                            + (aux.camera.position.y - aux.camera.frustumHeight / 2)
                            + getOffsetY(), null, width, height);
        }
    }

    /**
     * Releases the normal and press textures through TextureContainer by id.
     */
    @Override
    public void recycle() {
        if (normalImage != null) {
            TextureContainer.recycleTexture(normalImage.id);
        }
        if (pressImage != null) {
            TextureContainer.recycleTexture(pressImage.id);
        }
    }

}
