package com.beldeza.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner of font names, each shown in its own typeface. names and typefaces are parallel lists
 * indexed by spinner position; the layout is a single TextView.
 */
public class FontSpinnerAdapter extends ArrayAdapter<String> {

	private final List<Typeface> typefaces;

	public FontSpinnerAdapter(Context context, int layout, List<String> names, List<Typeface> typefaces) {
		super(context, layout, names);
		this.typefaces = typefaces;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTypeface(typefaces.get(position));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setTypeface(typefaces.get(position));
		return view;
	}
}
