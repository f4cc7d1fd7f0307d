/*
 * Lists POIs from the active packages, limited to one category when the arguments name one.
 * onCreateView sets the title and the row click handling, then starts a reload. The data loader
 * reads the list in the background, then builds the adapter, reapplies any search text and saved
 * scroll position, and asks for a location recompute. The location updater recomputes distances
 * off the UI thread and re-sorts the adapter afterwards. The search query is kept in a field, so a
 * filter entered before the data arrives is applied once the adapter exists.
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
import android.widget.ListView;

import com.tellario.database.DB;
import com.tellario.moboff.adapters.POIListAdapter;
import com.tellario.moboff.base.BaseFragment;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.PoiListItem;
import com.tellario.moboff.util.LocationUtils;

import java.util.List;

public class POIList extends BaseFragment {
    public static final String PARAM_CATEGORY_ID = "com.tellario.moboff.category_id";
    public static final String PARAM_CATEGORY_KEY = "com.tellario.moboff.category_key";
    public static final String PARAM_CATEGORY_TRANSLATION = "com.tellario.moboff.category_translation";
    private ListView poisList;
    private List<PoiListItem> pois;
    private POIListAdapter adapter;
    /**
     * Null means no category filter. Otherwise only its id and key are set, both taken from the
     * arguments.
     */
    private Category category;
    private DB db;
    private String searchQuery;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.poi_list, container, false);

        this.db = DB.getInstance(getActivity());
        // A missing id defaults to -1; that, or any negative id, shows every offer under the
        // offers title.
        if (getArguments().getLong(PARAM_CATEGORY_ID, -1) >= 0) {
            category = new Category();
            category.setId(getArguments().getLong(PARAM_CATEGORY_ID, -1));
            category.setKey(getArguments().getString(PARAM_CATEGORY_KEY));
            getMainActivity().setTitle(getArguments().getString(PARAM_CATEGORY_TRANSLATION));
        } else {
            category = null;
            getMainActivity().setTitle(R.string.menu_offers);
        }

        poisList = (ListView) mainView.findViewById(R.id.list_view);
        poisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiListItem element = (PoiListItem) parent.getAdapter().getItem(position);
                // Passes the row's own item id rather than its position, so filtering and sorting
                // do not change which POI opens.
                getMainActivity().selectPOI(element.getItemId());
            }
        });

        reloadData();
        restoreState();

        return mainView;
    }

    @Override
    public AsyncTask<Void, Void, Void> getDataLoader() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Skips the database read if the task was cancelled before it began.
                if (!isCancelled()) {
                    db.open();
                    pois = db.getPoiList(PackagesManager.instance().getActivePackages(), category);
                    db.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may have left its activity during the load; in that case the result
                // is dropped.
                if (getActivity() == null) {
                    return;
                }
                adapter = new POIListAdapter(getActivity(), pois);
                // A new adapter starts unfiltered, so any stored query is applied again here.
                if (searchQuery != null && !searchQuery.equals("")) {
                    filter(searchQuery);
                }

                poisList.setAdapter(adapter);
                // A stored position of 0 or more is applied once and then cleared, so it is not
                // reapplied on the next reload.
                if (getScrollTo() >= 0) {
                    poisList.setSelectionFromTop(getScrollTo(), 0);
                    clearScroll();
                }

                recomputeLocation();
            }
        };
    }

    @Override
    public AsyncTask<Void, Void, Void> getLocationUpdater() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (getLocation() != null) {
                    // Nothing is recomputed without a current location, but the sort still runs
                    // afterwards.
                    LocationUtils.recomputeDistances(pois, true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (adapter != null) {
                    adapter.sort();
                }
            }
        };
    }

    @Override
    public void onLocationChanged(Location location) {
        recomputeLocation();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (adapter != null) {
            // Asks the adapter to redraw its rows on each sensor event.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void filter(String _filter) {
        this.searchQuery = _filter;

        if (adapter != null) {
            adapter.filter(_filter);
        }
    }

    @Override
    public int getScrollY() {
        // Returns a row index, not pixels, or 0 before the list view exists.
        return (poisList != null)?poisList.getFirstVisiblePosition():0;
    }
}
