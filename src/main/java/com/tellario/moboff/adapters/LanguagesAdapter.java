/*
 * Shows Language objects in a spinner using the platform's simple spinner item layout;
 * ArrayAdapter takes each entry's text from the object's toString().
 */
package com.tellario.moboff.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.tellario.moboff.object.Language;

import java.util.List;

public class LanguagesAdapter extends ArrayAdapter<Language>
{
	public LanguagesAdapter(Context context, List<Language> objects)
	{
		super(context, android.R.layout.simple_spinner_item, objects);
	}
}
