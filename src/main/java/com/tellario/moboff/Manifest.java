/*
 * Declares one custom permission name as a constant inside a nested class.
 */
package com.tellario.moboff;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.vogella.android.locationapi.maps.permission.MAPS_RECEIVE";
	}
}
