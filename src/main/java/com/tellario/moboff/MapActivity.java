/*
 * Shows a map centred on one POI. onCreate reads the POI id from the launching intent and loads
 * that POI from the database between open and close. When both coordinates are present, the map
 * jumps to the POI at zoom 15 and then animates out to zoom 10 over 2000 ms.
 */
package com.tellario.moboff;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.tellario.database.DB;
import com.tellario.moboff.object.POI;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

public class MapActivity extends ActionBarActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmaps_aktivnost);

		DB db = DB.getInstance(this);
		db.open();
		// -1 is the id used when the intent carries no POI id.
		POI podatki = db.getPOI(getIntent().getIntExtra(POIDetails.PARAM_POI_ID, -1));
		db.close();

		// A POI without coordinates leaves the map where it is.
		if (podatki.getGeoLat() != null && podatki.getGeoLong() != null) {
			LatLng ciljPolozaj = new LatLng(podatki.getGeoLat(), podatki.getGeoLong());
			GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(ciljPolozaj, 15));
			map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gmaps_aktivnost, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu item is reported as handled, with no action and no call to the superclass.
		return true;
	}
}
