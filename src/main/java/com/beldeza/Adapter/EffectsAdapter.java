/*
 * Supplies a fixed set of twelve photo effects, each a label and a drawable preview, to a
 * list-style widget. The constructor fills two parallel lists in the same order, and getView pairs
 * them by position, inflating a fresh effects_item row on every call without reusing convertView.
 */
package com.beldeza.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldeza.R;

import java.util.ArrayList;
import java.util.List;

public class EffectsAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Effect labels in display order; index i here belongs with index i of resImage.
	 */
	private List<String> names;
	/**
	 * Preview drawable ids parallel to names; reordering one list without the other would pair
	 * labels with the wrong previews.
	 */
	private List<Integer> resImage;

	public EffectsAdapter(Context context) {
		this.mContext = context;
		names = new ArrayList<String>();
		names.add("Original");
		names.add("Instafix");
		names.add("Ansel");
		names.add("Testino");
		names.add("XPro");
		names.add("Retro");
		names.add("Black & White");
		names.add("Sepia");
		names.add("Cyano");
		names.add("Georgia");
		names.add("Sahara");
		names.add("HDR");
		resImage = new ArrayList<Integer>();
		resImage.add(R.drawable.eff_0);
		resImage.add(R.drawable.eff_1);
		resImage.add(R.drawable.eff_2);
		resImage.add(R.drawable.eff_3);
		resImage.add(R.drawable.eff_4);
		resImage.add(R.drawable.eff_5);
		resImage.add(R.drawable.eff_6);
		resImage.add(R.drawable.eff_7);
		resImage.add(R.drawable.eff_8);
		resImage.add(R.drawable.eff_9);
		resImage.add(R.drawable.eff_10);
		resImage.add(R.drawable.eff_11);

	}

	@Override
	public int getCount() {
		// Fixed at 12, the size of both lists filled in the constructor; an effect added to the
		// lists is only shown if this count grows with it.
		return 12;
	}

	@Override
	public Object getItem(int position) {
		// Returns the label String, not the drawable id, so callers reading getItem get the effect
		// name.
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call and convertView is ignored, so nothing from an
		// earlier row carries over.
		View row = mInflater.inflate(R.layout.effects_item, null);
		TextView name = (TextView) row.findViewById(R.id.textEffect);
		ImageView imageView = (ImageView) row.findViewById(R.id.imageEffect);
		imageView.setImageResource(resImage.get(position));
		name.setText(names.get(position));

		return row;

	}

}
