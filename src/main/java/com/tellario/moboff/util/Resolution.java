/*
 * Reads display metrics: the density scale factor, and the pixel width of an activity's default
 * display.
 */
package com.tellario.moboff.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class Resolution {
	
	public static float getDensity(Context _context) {
		return _context.getResources().getDisplayMetrics().density;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getScreenWidth(Activity _context) {
		Display display = _context.getWindowManager().getDefaultDisplay();
		int width;
		// From API 13 onward getSize fills a Point; older devices use getWidth instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
		    Point size = new Point();
		    display.getSize(size);
		    width = size.x;
		} else {
		    width = display.getWidth();  // deprecated
		}
		
		return width;
	}
}
