package com.tellario.moboff.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that turns its image, such as a direction arrow, by a given angle
 *
 */
@SuppressLint("AppCompatCustomView")
public class CompassImage extends ImageView {
	
	public CompassImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Turns the view clockwise by the angle in degrees, around its centre (the default pivot).
	 * Each call replaces the previous angle rather than adding to it.
	 */
	public void setAngleRotation(float degrees) {
		setRotation(degrees);
	}
}
