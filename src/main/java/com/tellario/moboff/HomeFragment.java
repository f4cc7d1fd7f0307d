/*
 * Builds the home list of points of interest from the active packages, leaving out the
 * accommodation and food categories, and opens a point's details on tap. The data loader queries
 * pois in the background, then binds a HomeAdapter, restores the scroll row and calls
 * recomputeLocation on the UI thread. The location task updates distances in the background and
 * then reorders pois on the UI thread, putting the three most important first and the rest in
 * natural order, before redrawing the adapter.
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
import com.tellario.moboff.adapters.HomeAdapter;
import com.tellario.moboff.base.BaseFragment;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.PoiListItem;
import com.tellario.moboff.util.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class HomeFragment extends BaseFragment {

	private DB db;
	private ListView listView;
	private HomeAdapter mAdapter;
	/**
	 * Shared between the adapter, which displays it, and the location task, which reorders it in
	 * place, so the adapter sees the new order after notifyDataSetChanged.
	 */
	private List<PoiListItem> pois;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.home, container, false);

		db = DB.getInstance(getActivity());
		reloadData();

		listView = (ListView) mainView.findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				PoiListItem element = (PoiListItem) parent.getAdapter()
						.getItem(position);
				getMainActivity().selectPOI(element.getItemId());
			}
		});

		restoreState();

		return mainView;
	}

	@Override
	public AsyncTask<Void, Void, Void> getDataLoader() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				if (!this.isCancelled()) {
					db.open();
					List<Category> categories = db.getAllCategories();

					// The iterator's remove drops categories while looping, which a for-each loop
					// over the list could not do.
					Iterator<Category> it = categories.iterator();
					while (it.hasNext()) {
						Category c = it.next();
						if (c.getKey().equals("accommodation")
								|| c.getKey().equals("food")) {
							it.remove();
						}
					}
					// Only the remaining categories are passed to the query, so points in
					// accommodation and food are left out.
					pois = db.getPoiList(PackagesManager.instance().getActivePackages(), categories);
					db.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Results are dropped if the fragment has no activity any more.
				if (getActivity() != null) {
					mAdapter = new HomeAdapter(getActivity(), pois);
					listView.setAdapter(mAdapter);

					if (getScrollTo() >= 0) {
						listView.setSelectionFromTop(getScrollTo(), 0);
						clearScroll();
					}

					recomputeLocation();
				}
			}
		};
	}

	@Override
	public AsyncTask<Void, Void, Void> getLocationUpdater() {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Nothing is recomputed until both a location and a loaded list exist.
				if (getLocation() != null && pois != null) {
					LocationUtils.recomputeDistances(pois, false);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Sorted here on the UI thread, because the shown adapter reads pois.
				if (getLocation() != null && pois != null) {
					// With more than three items, the three most important come first and the rest
					// follow in natural order; e.g. importances 5, 1, 9, 3, 7 give 9, 7, 5, and
					// the other two are sorted naturally.
					if (pois.size() > 3) {
						// The sort works on a copy, because the sublists below are views of
						// sorted_tops and must survive pois.clear().
						List<PoiListItem> sorted_tops = new ArrayList<>(pois);
						Collections.sort(sorted_tops, new ImportanceSorter());
						List<PoiListItem> tops = sorted_tops.subList(0, 3);
						List<PoiListItem> others = sorted_tops.subList(3,
								sorted_tops.size());
						Collections.sort(others);
						pois.clear();

						pois.addAll(tops);
						pois.addAll(others);
					} else {
						// Three items or fewer are sorted only by natural order, with no
						// importance block.
						Collections.sort(pois);
					}
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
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
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}
	
	@Override
	public int getScrollY() {		
		// Reports the first visible row, which setSelectionFromTop restores later through
		// getScrollTo.
		return listView != null ? listView.getFirstVisiblePosition() : 0;
	}

	/**
	 * Importance is compared across packages too, so the order is transitive. Items with equal
	 * importance fall back to their natural order.
	 */
	class ImportanceSorter implements Comparator<PoiListItem> {
		@Override
		public int compare(PoiListItem lhs, PoiListItem rhs) {
			// rhs minus lhs puts higher importance first: lhs 7 and rhs 3 give −4, so lhs comes
			// first.
			int result = rhs.getImportance() - lhs.getImportance();
			if (result == 0) {
				result = lhs.compareTo(rhs);
			}
			return result;
		}
	}
}
