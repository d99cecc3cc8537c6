/*
 * Adds an enabled flag on top of Component for buttons, which must still supply their own drawing.
 */
package es.meltelin.rpgframework.view;

public abstract class Button extends Component {
    protected boolean enable = true;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean getEnable() {
        return enable;
    }

    @Override
    public abstract void pinta(Object c);

}
