/*
 * Abstract base for app fragments that keeps a pending scroll offset in the arguments bundle and
 * runs at most one data-loading and one location task at a time. Subclasses supply the tasks
 * through getDataLoader and getLocationUpdater; reloadData and recomputeLocation start them, and
 * onDetach cancels whatever still runs. It also offers location getters and intent shortcuts for
 * maps, dialing, mail and the web.
 */
package com.tellario.moboff.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tellario.moboff.MainActivity;
import com.tellario.moboff.util.GPSTracker;

/**
 * Base Fragment class for MoboffApp.
 *
 */
public abstract class BaseFragment extends Fragment
		implements StateFragment, LocationListener, SensorEventListener {
	
	/**
	 * Bundle key under which getState writes and restoreState reads the vertical scroll offset.
	 */
	private static final String SCROLL_Y_KEY = "com.tellario.moboff.scroll_y";

	private AsyncTask<Void, Void, Void> loading;
	
	private AsyncTask<Void, Void, Void> computing;
	
	/**
	 * Pending scroll offset; -1 means there is nothing to restore.
	 */
	private int scrollY = -1;
	
	protected void restoreState() {
		// With no arguments or no saved offset scrollY is left as is, so it stays -1 on a first
		// start.
		if(getArguments() != null && getArguments().containsKey(SCROLL_Y_KEY)) {
    		scrollY = getArguments().getInt(SCROLL_Y_KEY);
    	}
	}
	
	protected int getScrollTo() {
		return scrollY;
	}
	
	protected void clearScroll() {
		scrollY = -1;
	}
	
	public Bundle getState() {
		Bundle b = new Bundle();
		// When arguments exist the offset goes into that same bundle, so a later restoreState on
		// this fragment reads it; otherwise a fresh bundle is returned.
		if(getArguments() != null)
			b = getArguments();
		b.putInt(SCROLL_Y_KEY, getScrollY());
		return b;
	}
	
    @Override
    public void onDetach() {
    	super.onDetach();
    	// Cancelling with interruption makes each task get onCancelled instead of onPostExecute
    	// after the fragment is detached.
    	if(loading != null)
			loading.cancel(true);
    	if(computing != null)
    		computing.cancel(true);
    }
    
    protected abstract AsyncTask<Void, Void, Void> getDataLoader();
    
    protected abstract AsyncTask<Void, Void, Void> getLocationUpdater();
    
    @SuppressLint("NewApi")
	public final void reloadData() {
    	// A new loader is made only when none exists or the last one finished, so reloads never
    	// overlap; a null loader starts nothing.
    	if(loading == null || loading.getStatus() == AsyncTask.Status.FINISHED) {
    		loading = getDataLoader();
    		if(loading != null) {
    			// From Honeycomb on, plain execute runs tasks one after another on a shared serial
    			// executor; the thread pool lets this one run beside other tasks.
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    				loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			else
    				loading.execute();
    		}
    	}
    }
    
    @SuppressLint("NewApi")
	protected final void recomputeLocation() {
    	if(computing == null || computing.getStatus() == AsyncTask.Status.FINISHED) {
    		computing = getLocationUpdater();
    		if(computing != null) {
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    				computing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			else
    				computing.execute();
    		}
    	}
    }
    
    /**
     * Filter data based on the received string
     * @param _filter Filter query string
     */
    public void filter(String _filter) {
    	
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	
    }

    @Override
    public void onProviderEnabled(String provider) {
    	
    }

    @Override
    public void onProviderDisabled(String provider) {
    	
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
    }
    
    protected Location getLocation() {
    	return GPSTracker.getLocation();
    }
    
    protected Double getLongitude() {
    	return getLocation() == null ? null : getLocation().getLongitude();
    }
    
    protected Double getLatitude() {
    	return getLocation() == null ? null : getLocation().getLatitude();
    }
    
    protected MainActivity getMainActivity() {
    	return (MainActivity) getActivity();
    }

    /**
     * Opens directions with the given place as destination, e.g. daddr=46.05,14.5.
     */
    protected void openMap(Double latitude, Double longitude) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude));
        startActivity(intent);
    }

    protected void dial(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    protected void sendEmail(String address) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        i.putExtra(Intent.EXTRA_TEXT, "");
        Intent mailer = Intent.createChooser(i, null);
        startActivity(mailer);
    }

    protected void openWeb(String url) {
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
