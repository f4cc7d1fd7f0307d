/*
 * Options-menu button view that inflates an icon and a text into itself, fills them from XML
 * attributes and greys both out while disabled.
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
 * Custom view for options menu buttons
 *
 */
public class ToolbarItem extends RelativeLayout {
	
	private final ImageView icon;
	
	private final TextView text;
	
	public ToolbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        inflate(context, R.layout.toolbar_item, this);
        
        icon = (ImageView) findViewById(R.id.icon);
        text = (TextView) findViewById(R.id.text);
        
    	// Unlike DrawerMenuItem, attributes are read even in the layout editor; the TypedArray is
    	// recycled once both values are taken.
    	TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.ToolbarItem, 0, 0);
    	// styleable indices: 0 = icon, 1 = text
    	icon.setImageDrawable(att.getDrawable(0));
    	text.setText(att.getText(1));
    	att.recycle();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void setEnabled(boolean enabled) {
		// Enabled clears the tint; disabled draws the icon in the disabled colour with SRC_ATOP,
		// which keeps its shape and replaces its colours.
		if(enabled) {
			text.setTextColor(getResources().getColor(android.R.color.black));
			icon.setColorFilter(null);
		}
		else {
			text.setTextColor(getResources().getColor(R.color.black_disabled));
			icon.setColorFilter(getResources().getColor(R.color.black_disabled), PorterDuff.Mode.SRC_ATOP);
		}
		super.setEnabled(enabled);
	}
}
