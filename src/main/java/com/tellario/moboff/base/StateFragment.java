package com.tellario.moboff.base;

/**
 * Stores the state of the fragment
 *
 */
public interface StateFragment {
	
	/**
	 * Get fragment scroll position on screen
	 * @return Scroll Y position, -1 if it's not scrolled
	 */
	public int getScrollY();
}
