/*
 * Home list of POIs. The first three positions use a large layout with a summary, a fixed
 * background colour per position and a white category icon; later rows use a compact layout with
 * normal icons. Two view types make ListView recycle a row only into a position with the same
 * layout. A large row, with its summary view and coloured background, therefore never appears at a
 * normal position. Direction arrows are turned from each item's bearing and the current azimuth.
 */
package com.tellario.moboff.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellario.moboff.R;
import com.tellario.moboff.components.CompassImage;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.PoiListItem;
import com.tellario.moboff.util.OrientationTracker;

import java.util.List;

public class HomeAdapter extends ArrayAdapter<PoiListItem>
{
	public static class ViewHolder
	{
		public TextView summary;
		public TextView name;
		public CompassImage direction;
		public TextView distance;
		public ImageView categoryIcon;
	}

	/**
	 * View type ids must run from 0 to getViewTypeCount() - 1, matching the count of 2 below.
	 */
	private static final int LARGE_VIEW = 0;
	private static final int NORMAL_VIEW = 1;

	private final LayoutInflater inflater;

	public HomeAdapter(Context context, List<PoiListItem> items)
	{
		// getView never uses the resource given to super, because it always inflates through its
		// own inflater.
		super(context, R.layout.poi_list_item_large, items);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position)
	{
		// Positions 0, 1 and 2 are large; all others are normal.
		return position < 3 ? LARGE_VIEW : NORMAL_VIEW;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);

		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			// The default case is unreachable, because getItemViewType returns only the two
			// constants.
			switch (type)
			{
			case LARGE_VIEW:
				convertView = inflater.inflate(R.layout.poi_list_item_large, parent, false);
				holder.summary = (TextView) convertView.findViewById(R.id.poi_summary);
				break;
			case NORMAL_VIEW:
				convertView = inflater.inflate(R.layout.poi_list_item, parent, false);
				// Normal rows have no summary view. Only the position < 3 branch reads it, and the
				// view types guarantee that such a row was built with one.
				holder.summary = null;
				break;
			default:
				convertView = new View(getContext());
			}
			holder.categoryIcon = (ImageView) convertView.findViewById(R.id.category_icon);
			holder.name = (TextView) convertView.findViewById(R.id.poi_title);
			holder.direction = (CompassImage) convertView.findViewById(R.id.direction_icon);
			holder.distance = (TextView) convertView.findViewById(R.id.poi_distance);

			convertView.setTag(holder);
		}
		else
		{
			// A recycled view always matches this position's type, so its holder has the fields
			// this type needs.
			holder = (ViewHolder) convertView.getTag();
		}

		PoiListItem item = getItem(position);

		if (item != null)
		{

			holder.name.setText(item.getName());
			holder.distance.setText(item.getDistanceFormatted());

			if (item.getBearing() != null)
			{
				final float imgAngle = (item.getBearing() - OrientationTracker.getAzimuth() + 360) % 360;
				holder.direction.setAngleRotation(imgAngle);
				holder.direction.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.direction.setVisibility(View.INVISIBLE);
			}

			// The first three items are highlighted with a summary, coloured background and white icon
			if (position < 3)
			{
				// A summary that is null, empty or only whitespace removes the summary view
				// entirely.
				if (item.getSummary() == null || item.getSummary().trim().equals("")) {
					holder.summary.setVisibility(View.GONE);
				} else {
					holder.summary.setText(item.getSummary());
					holder.summary.setVisibility(View.VISIBLE);
				}

				// Only large rows set a background. Normal rows never receive large ones through
				// recycling, so they never inherit these colours.
				if (position == 0)
					convertView.setBackgroundColor(getContext().getResources().getColor(R.color.main_blue));
				else if (position == 1)
					convertView.setBackgroundColor(getContext().getResources().getColor(R.color.main_orange));
				else
					convertView.setBackgroundColor(getContext().getResources().getColor(R.color.main_green));

				// Large rows use the white icon set, which shows against the coloured background.
				// Normal rows below use the regular set, keyed the same way.
				if (item.getMainCategory() != null && Category.categoryIconsWhite.get(item.getMainCategory().getKey()) != null)
				{
					holder.categoryIcon.setImageDrawable(getContext().getResources().getDrawable(Category.categoryIconsWhite.get(item.getMainCategory().getKey())));
					holder.categoryIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.categoryIcon.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				if (item.getMainCategory() != null && Category.categoryIcons.get(item.getMainCategory().getKey()) != null)
				{
					holder.categoryIcon.setImageDrawable(getContext().getResources().getDrawable(Category.categoryIcons.get(item.getMainCategory().getKey())));
					holder.categoryIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.categoryIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{
			// A null item blanks the name, shows " - " as distance and hides the arrow. The icon
			// and the summary keep whatever the recycled row held.
			holder.name.setText("");
			holder.distance.setText(" - ");
			holder.direction.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

}
