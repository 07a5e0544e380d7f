/*
 * Turns an array of name and icon pairs into list rows, each row a checked text view showing the
 * name with the icon drawn to its left.
 */
package com.valrenia.outfrontfree.view.component.iconlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.valrenia.outfrontfree.R;

/*
 * Wraps up an array of name,icon tuples.
 */

public class IconArrayAdapter extends ArrayAdapter<IconArrayAdapter.NameIconTuple>
{

	private static final int RESOURCE = R.layout.icon_text;
	private LayoutInflater inflater;
	
	public static class NameIconTuple{
		public Drawable icon;
		public String   name;
	}
	
	
	public IconArrayAdapter(Context context, NameIconTuple[] arr)
	{
		super(context, RESOURCE, arr);
		inflater = LayoutInflater.from(context);

	}
	
	@Override
	public View getView(int pos, View view, ViewGroup parent)
	{
		
		// A fresh row is inflated on every call, so the view handed in for reuse is replaced.
		view = inflater.inflate(R.layout.icon_text, null);
		
		NameIconTuple nametuple = getItem(pos);
		
		CheckedTextView ctv = (CheckedTextView)view.findViewById(R.id.icon_text);
		ctv.setText(nametuple.name);
		
		Drawable icon = nametuple.icon;
		// The compound drawable shows only with bounds set, so a fixed 160 by 160 pixel box is
		// applied; a null icon throws here.
		icon.setBounds(0,0,160,160);
		ctv.setCompoundDrawables(icon, null, null, null);

		return view;
	}
	
}
