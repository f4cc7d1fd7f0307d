/*
 * A POI list that can be narrowed by a name substring and kept sorted. baseList is a snapshot copy
 * of the initial items and the source for every filter. actualList is the very list ArrayAdapter
 * displays, so sorting it reorders the rows. filter rebuilds the displayed items from baseList and
 * then calls sort, which sends one change notification.
 */
package com.tellario.moboff.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellario.moboff.R;
import com.tellario.moboff.components.CompassImage;
import com.tellario.moboff.object.PoiListItem;
import com.tellario.moboff.util.OrientationTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POIListAdapter extends ArrayAdapter<PoiListItem>
{
	public static class ViewHolder
	{
		public TextView name;
		public CompassImage direction;
		public TextView distance;
	}

	/**
	 * The snapshot is taken once. Items added to the displayed list later are not part of it, and
	 * every filter starts from this full set again.
	 */
	private List<PoiListItem> baseList;
	/**
	 * This is the same list object as the caller's and the adapter's storage, so clear() and add()
	 * in filter modify it too.
	 */
	private List<PoiListItem> actualList;

	private final LayoutInflater inflater;

	public POIListAdapter(Context context, List<PoiListItem> _poiList)
	{
		// getView never uses the resource given to super, because it inflates
		// poi_list_item_simple.
		super(context, R.layout.poi_list_item_large, _poiList);
		
		actualList = _poiList;
		baseList = new ArrayList<PoiListItem>(_poiList);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.poi_list_item_simple, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.poi_title);
			holder.direction = (CompassImage) convertView.findViewById(R.id.direction_icon);
			holder.distance = (TextView) convertView.findViewById(R.id.poi_distance);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		PoiListItem item = getItem(position);

		if (item != null)
		{
			holder.name.setText(item.getName());
			holder.distance.setText(item.getDistanceFormatted());

			if (item.getBearing() != null) {
				final float imgAngle = (item.getBearing() - OrientationTracker.getAzimuth() + 360) % 360;
				holder.direction.setAngleRotation(imgAngle);
				holder.direction.setVisibility(View.VISIBLE);
			} else {
				holder.direction.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			holder.name.setText("");
			holder.distance.setText(" - ");
			holder.direction.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public void sort()
	{
		// Uses PoiListItem's natural ordering, then notifies once so the view redraws in the new
		// order.
		Collections.sort(actualList);
		notifyDataSetChanged();
	}

	public void filter(String _filter)
	{
		List<PoiListItem> filtered = new ArrayList<PoiListItem>();

		// A null or empty filter restores every item. Otherwise the match is a case-insensitive
		// substring test, so "cas" matches "Old Castle".
		if (_filter != null && !_filter.equals(""))
		{
			for (PoiListItem item : baseList)
			{
				// Both sides are lowercased for a case-insensitive match. Items with a null name never match.
				if (item.getName() != null && item.getName().toLowerCase().contains(_filter.toLowerCase()))
					filtered.add(item);
			}
		}
		else
		{
			filtered = baseList;
		}

		// Turning off notify-on-change keeps clear() and each add() from refreshing the list one
		// item at a time. The notifyDataSetChanged in sort both sends the single refresh and
		// switches ArrayAdapter's notify-on-change back on.
		setNotifyOnChange(false);
		clear();
		for (PoiListItem item : filtered)
			add(item);
		
		sort();
	}
}
