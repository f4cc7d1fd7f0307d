/*
 * Fills a package row with the full name, a hidden short name, a selection mark and a status icon.
 * A status of 0 hides both the mark and the icon. Otherwise the icon follows PackagesManager
 * singleton queries, checked in order: up to date hides it, updating spins the download icon,
 * queued shows it still, and any other state hides it.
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
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.handlers.Animations;
import com.tellario.moboff.object.Package;

import java.util.List;

public class PackageAdapter extends ArrayAdapter<Package>
{
	public PackageAdapter(Context context, List<Package> items)
	{
		super(context, R.layout.package_list_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.package_list_item, parent, false);

		Package p = getItem(position);
		if (p == null)
			return row;

		TextView mainName = (TextView) row.findViewById(R.id.tvCity);
		TextView detailName = (TextView) row.findViewById(R.id.tvCondition);
		ImageView selection = (ImageView) row.findViewById(R.id.imageView1);
		ImageView status = (ImageView) row.findViewById(R.id.package_update_status);

		mainName.setText(p.getFullName());
		detailName.setText(p.getName());
		// The short name is set but removed from layout, so the row shows only the full name.
		detailName.setVisibility(View.GONE);
		if (p.getStatus() == 0)
		{
			selection.setVisibility(View.INVISIBLE);
			status.clearAnimation();
			status.setVisibility(View.INVISIBLE);
		}
		else
		{
			selection.setVisibility(View.VISIBLE);
			// isUpdated is checked first, so an up-to-date package never shows the icon, whatever
			// the updating and queued checks would return.
			if (PackagesManager.instance().isUpdated(p))
			{
				status.clearAnimation();
				status.setVisibility(View.INVISIBLE);
			}
			else
			{
				status.setVisibility(View.VISIBLE);
				if (PackagesManager.instance().isUpdating(p))
				{
					status.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_download));
					// A rotation starts only when none is attached or the last one has ended, so
					// repeated rebinds keep one continuous spin.
					if (status.getAnimation() == null || status.getAnimation().hasEnded())
						status.startAnimation(Animations.getRotateAnimation());
				}
				else if (PackagesManager.instance().isUpdateQueued(p))
				{
					// A queued package shows the same download icon, but still; clearing stops a
					// spin left over from this row's previous use.
					status.clearAnimation();
					status.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_download));
				}
				else
				{
					status.clearAnimation();
					status.setVisibility(View.INVISIBLE);
				}
			}
		}

		return row;
	}
}
