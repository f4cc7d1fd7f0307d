/*
 * Fills each event row with the event's name, city, date text with an optional start time,
 * distance, and a compass arrow turned toward the event relative to the device heading. The date
 * text comes from three shared static formatters with fixed patterns.
 */
package com.tellario.moboff.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellario.moboff.R;
import com.tellario.moboff.components.CompassImage;
import com.tellario.moboff.object.EventListItem;
import com.tellario.moboff.util.OrientationTracker;

import java.text.SimpleDateFormat;
import java.util.List;

public class EventsAdapter extends ArrayAdapter<EventListItem>
{
	/**
	 * SimpleDateFormat keeps mutable parsing state, so these shared static instances assume calls
	 * from a single thread. The lint suppression covers patterns that use the default locale.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("d. MMM");
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat longDateFormat = new SimpleDateFormat("EEE, d. MMM");
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

	public EventsAdapter(Context context, List<EventListItem> items)
	{
		super(context, R.layout.event_list_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.event_list_item, parent, false);

		EventListItem e = getItem(position);
		if (e == null)
			return row;

		TextView eventName = (TextView) row.findViewById(R.id.event_title);
		TextView eventTime = (TextView) row.findViewById(R.id.event_time);
		TextView eventLocation = (TextView) row.findViewById(R.id.event_location);
		TextView eventDistance = (TextView) row.findViewById(R.id.item_distance);
		CompassImage eventDirection = (CompassImage) row.findViewById(R.id.item_direction_icon);

		eventName.setText(e.getName());
		eventLocation.setText(e.getEventCity());

		String timeText = "";

		if (e.getEventDateStart() != null)
		{
			// Dates are compared to the millisecond. A missing end, or an end equal to the start,
			// gives the single-day "EEE, d. MMM yyyy" form. Otherwise the form is "d. MMM - d. MMM
			// yyyy", with the year taken from the start only.
			if (e.getEventDateEnd() == null || e.getEventDateStart().compareTo(e.getEventDateEnd()) == 0)
			{
				timeText += longDateFormat.format(e.getEventDateStart()) + " " + yearFormat.format(e.getEventDateStart());
			}
			else
			{
				timeText += shortDateFormat.format(e.getEventDateStart()) + " - " + shortDateFormat.format(e.getEventDateEnd()) + " " + yearFormat.format(e.getEventDateStart());
			}
			
			if (e.getEventHour() != null && !e.getEventHour().equals("")) {
				// Keep hours and minutes only, dropping the hour's leading zero
				String[] split = e.getEventHour().split(":");
				String time = "";
				for (int i = 0; i < Math.min(split.length, 2); i++) {
					time += ":" + (i == 0 ? Integer.parseInt(split[i]) : split[i]);
				}
				
				timeText += " " + getContext().getResources().getString(R.string.event_at_time) + " " + time.substring(1);
			}
		}

		eventTime.setText(timeText);

		eventDistance.setText(e.getDistanceFormatted());

		if (e.getBearing() != null)
		{
			// The arrow angle is the bearing minus the current azimuth, wrapped into 0..360. With
			// a bearing of 30 and an azimuth of 300: (30 - 300 + 360) % 360 = 90. The +360 keeps
			// Java's sign-preserving % from giving a negative angle.
			float imgAngle = (e.getBearing() - OrientationTracker.getAzimuth() + 360) % 360;
			eventDirection.setAngleRotation(imgAngle);
			eventDirection.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the arrow's space, so rows with and without a
			// bearing line up.
			eventDirection.setVisibility(View.INVISIBLE);
		}

		return row;
	}
}
