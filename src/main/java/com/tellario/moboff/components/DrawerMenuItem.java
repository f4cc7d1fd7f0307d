/*
 * Compound view for a navigation drawer row: it inflates its own icon-and-label layout into
 * itself, fills both from XML attributes, shows selection as a background colour and shows the
 * disabled state as grey text and a tinted icon.
 */
package com.tellario.moboff.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellario.moboff.R;

/**
 * Drawer menu item view
 *
 */
public class DrawerMenuItem extends RelativeLayout {
	private final ImageView icon;
	
	private final TextView label;
	
	public DrawerMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        inflate(context, R.layout.drawer_menu_item, this);
        
        icon = (ImageView) findViewById(R.id.menu_icon);
        label = (TextView) findViewById(R.id.menu_label);
        
    	// Attributes are skipped in the layout editor preview, so the row shows only the bare
    	// layout there.
    	if(!isInEditMode()) {
    		TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.DrawerMenuItem, 0, 0);
    		// styleable indices: 0 = icon, 1 = label
    		icon.setImageDrawable(att.getDrawable(0));
    		label.setText(att.getText(1));
    		att.recycle();
    	}
	}
	
	@Override
	public void setSelected(boolean _selected) {
		// The highlight appears only on an enabled item; setEnabled does not redraw it, so call
		// setSelected again after changing the enabled state.
		if(isEnabled() && _selected)
			setBackgroundColor(getContext().getResources().getColor(R.color.drawer_item_selected));
		else
			setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void setEnabled(boolean enabled) {
		if(enabled) {
			label.setTextColor(getResources().getColor(android.R.color.black));
			icon.setColorFilter(null);
		}
		else {
			label.setTextColor(getResources().getColor(R.color.black_disabled));
			icon.setColorFilter(getResources().getColor(R.color.black_disabled), PorterDuff.Mode.SRC_ATOP);
		}
		super.setEnabled(enabled);
	}
}
