/*
 * Lists events from the active packages in order of start date and opens an event's details on
 * tap. A background task queries and sorts the events list, and on the UI thread it attaches a new
 * adapter, restores a saved scroll row and calls recomputeLocation. The location task recomputes
 * distances over the same list, and location or sensor events redraw the adapter's rows.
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
import com.tellario.moboff.adapters.EventsAdapter;
import com.tellario.moboff.base.BaseFragment;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.object.EventListItem;
import com.tellario.moboff.util.LocationUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Events extends BaseFragment {

	private DB db;
	/**
	 * Replaced on each load by the data loader and read by the adapter and the location task.
	 */
	private List<EventListItem> events;
	private ListView eventsList;
	private EventsAdapter eventsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.event_list, container, false);

		db = DB.getInstance(getActivity());

		eventsList = (ListView) mainView.findViewById(R.id.list_view);
		eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The tapped row's item id is passed to the activity, which shows the event.
				EventListItem element = (EventListItem) parent.getAdapter()
						.getItem(position);
				getMainActivity().selectEvent(element.getItemId());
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

				// Skips the query when the task was cancelled before it started.
				if (!this.isCancelled()) {
					db.open();
					events = db.getEvents(PackagesManager.instance()
							.getActivePackages());
					db.close();

					// Sorted ascending by start date, so the earliest event comes first.
					Collections.sort(events, new Comparator<EventListItem>() {
						@Override
						public int compare(EventListItem e1,
								EventListItem e2) {
							return e1.getEventDateStart().compareTo(
									e2.getEventDateStart());
						}
					});
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// The fragment may be detached by the time the load finishes; in that case the
				// results are not shown.
				if (getActivity() != null) {						
					eventsAdapter = new EventsAdapter(getActivity(), events);
					eventsList.setAdapter(eventsAdapter);
	
					// A non-negative getScrollTo means a saved row to jump back to; it is cleared
					// after use so later reloads keep the current position.
					if (getScrollTo() >= 0) {
						eventsList.setSelectionFromTop(getScrollTo(), 0);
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
				// Distances are updated in place in the events list, and the adapter is then told
				// to redraw.
				if (getLocation() != null) {
					LocationUtils.recomputeDistances(events);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				if (eventsAdapter != null) {
					eventsAdapter.notifyDataSetChanged();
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
		// Each sensor event redraws the rows without recomputing distances.
		if (eventsAdapter != null) {
			eventsAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}
	
	@Override
	public int getScrollY() {
		// Reports the first visible row, the same unit that setSelectionFromTop restores from
		// getScrollTo.
		return eventsList != null ? eventsList.getFirstVisiblePosition() : 0;
	}
}
