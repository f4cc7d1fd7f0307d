/*
 * Binds each Translation to a grid cell that shows its text and a large category icon, looked up
 * by the translation's category key. A cell whose category has no mapped icon hides the image. A
 * cell with an icon but a null or zero count is greyed out and disabled. Cells are recycled, so
 * the branches below set text colour and enabled state on every bind.
 */
package com.tellario.moboff.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellario.moboff.R;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.Translation;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Translation>
{
	public CategoryAdapter(Context context, List<Translation> items)
	{
		super(context, R.layout.category_grid_cell, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View grid = convertView;
		if (grid == null)
			grid = LayoutInflater.from(getContext()).inflate(R.layout.category_grid_cell, parent, false);

		Translation t = getItem(position);
		if (t == null)
			return grid;

		ImageView img = (ImageView) grid.findViewById(R.id.catimg);
		TextView txt = (TextView) grid.findViewById(R.id.cat_name);
		
		txt.setText(t.getText());
		
		// If any link in the chain is missing (no category, no key, or no large icon mapped for
		// the key), the icon is hidden. The image stays invisible rather than gone, so the cell
		// keeps its size.
		if (t.getKeyCat() == null || t.getKeyCat().getKey() == null || Category.categoryIconsLarge.get(t.getKeyCat().getKey()) == null) {
			img.setVisibility(View.INVISIBLE);
			// Resets what a recycled, greyed-out cell may still carry.
			txt.setTextColor(getContext().getResources().getColor(android.R.color.black));
			grid.setEnabled(true);
		} else {
			img.setImageResource(Category.categoryIconsLarge.get(t.getKeyCat().getKey()));
			img.setVisibility(View.VISIBLE);
	
			// Categories without any items are shown greyed out and disabled
			if (t.getCount() != null && t.getCount() != 0) {
				txt.setTextColor(getContext().getResources().getColor(android.R.color.black));
				img.setColorFilter(null);
				grid.setEnabled(true);
			} else {
				// A null count also lands here, the same as zero. The disabled colour tints the
				// label, and through SRC_ATOP it tints only the icon's opaque pixels, keeping its
				// shape.
				txt.setTextColor(getContext().getResources().getColor(R.color.black_disabled));
				img.setColorFilter(getContext().getResources().getColor(R.color.black_disabled), PorterDuff.Mode.SRC_ATOP);
				grid.setEnabled(false);
			}
		}
		
		return grid;
	}
}
