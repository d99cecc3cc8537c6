package es.meltelin.rpgframework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Conjunto de objetos que definen la vista.
 *
 */
public class View extends SurfaceView {

	/**
	 * This two-argument constructor is the one used when the view is inflated from an XML layout.
	 */
	public View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
