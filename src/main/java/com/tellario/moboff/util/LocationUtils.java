/*
 * Geometry helpers for listed items: distance and bearing between two coordinates,
 * radian-to-degree conversion, and a batch refresh of each item's distance, optionally followed by
 * sorting in the items' natural order.
 */
package com.tellario.moboff.util;

import android.location.Location;

import com.tellario.moboff.object.ListItem;

import java.util.Collections;
import java.util.List;

public class LocationUtils {

	
	public static class GeoResult {
		public int distance;
		public float bearing;
	}
	
	public static GeoResult computeDistance(double latA, double lngA, double latB, double lngB) {
		float [] result = new float[3];
		Location.distanceBetween(latA, lngA, latB, lngB, result);
		GeoResult geoResult = new GeoResult();
		// The cast truncates the metres, so 12.9 becomes 12.
		geoResult.distance = (int)result[0];
		// result[2] holds the final bearing in the range -180..180; adding 360 and taking the
		// remainder maps it to 0..360, so -90 becomes 270.
		geoResult.bearing = (result[2] + 360.f) % 360;
		
		return geoResult;
	}
	
	public static double rad2deg(double rad) {
		return ((rad) * 180.0d / Math.PI);
	}
	
	public static void recomputeDistances(List<? extends ListItem> _items) {
		recomputeDistances(_items, false);
	}
	
	public static void recomputeDistances(List<? extends ListItem> _items, boolean _sort) {
		// A null list is ignored.
		if(_items != null) {
			for(ListItem poi : _items) {
				poi.recomputeDistance();
			}
			if(_sort) {
				Collections.sort(_items);
			}
		}
	}
	
}
