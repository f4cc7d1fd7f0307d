/*
 * Fragment that shows the categories of the current language in a grid, each with the number of
 * POIs it has in the active packages. getDataLoader builds a background task that reads the
 * translations and counts from DB, then sets a new CategoryAdapter on the UI thread. The data is
 * reloaded when the view is created and on every categoriesChanged event, but events only arrive
 * between onResume and onPause. Tapping a category hands it to MainActivity.selectCategory.
 */
package com.tellario.moboff;

import android.hardware.SensorEvent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tellario.database.DB;
import com.tellario.moboff.adapters.CategoryAdapter;
import com.tellario.moboff.base.BaseFragment;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.events.Events;
import com.tellario.moboff.object.Translation;

import java.util.ArrayList;

public class CategoriesGrid extends BaseFragment implements Events.CategoriesListener {

    /**
     * Written by the background task and read in onPostExecute; AsyncTask makes the write visible
     * on the UI thread.
     */
    private ArrayList<Translation> categories;
    private GridView grid;
    private DB db;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.category_grid, container, false);
        db = DB.getInstance(getActivity());
        grid = (GridView) mainView.findViewById(R.id.gridViewCategories);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Translation itemT = (Translation) parent.getAdapter().getItem(position);
                // Categories with no POIs in the active packages ignore taps, so selectCategory
                // never gets an empty category.
                if (itemT.getCount().intValue() > 0) {
                    getMainActivity().selectCategory(itemT);
                }
            }
        });
        reloadData();
        // The fragment instance is kept across configuration changes, so the categories and db
        // fields survive rotation.
        setRetainInstance(true);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is removed in onPause, so events that come while the fragment is paused do
        // not reload the grid.
        Events.addCategoriesListener(getClass().getSimpleName(), this);
    }

    @Override
    public void onPause() {
        Events.removeCategoriesListListener(getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void categoriesChanged() {
        reloadData();
    }

    @Override
    public AsyncTask<Void, Void, Void> getDataLoader() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if(!isCancelled()) {
                    db.open();
                    // Every translation then gets a count from getCategoryPoiCount, using its
                    // category id and the active packages, before the database is closed.
                    categories = db.getTranslations(PackagesManager.instance().getLanguage());
                    for(Translation trans: categories)
                        trans.setCount(db.getCategoryPoiCount((trans.getKeyCat().getId()), PackagesManager.instance().getActivePackages()));
                    db.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The task can finish after the fragment has been detached; a null activity skips
                // building the adapter.
                if(getActivity()!=null) {
                    CategoryAdapter ca = new CategoryAdapter(getActivity(), categories);
                    grid.setAdapter(ca);
                }
            }
        };
    }

    @Override
    public AsyncTask<Void, Void, Void> getLocationUpdater() {
        // This fragment has no location-driven updates, so there is no task.
        return null;
    }

    @Override
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public int getScrollY() {
        return 0;
    }
}
