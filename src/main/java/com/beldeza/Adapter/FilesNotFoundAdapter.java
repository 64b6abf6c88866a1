/*
 * Feeds a list view one row per missing file, showing its name and absolute path in the
 * files_not_found_item layout. The constructor keeps the list it is given rather than a copy, so
 * later changes to that list appear once the view refreshes.
 */
package com.beldeza.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldeza.R;
import com.beldeza.entity.AmemFile;

import java.util.ArrayList;

/**
 * Lists the photos and music files that are missing, by name and path.
 */
public class FilesNotFoundAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList<AmemFile> mFiles;

	public FilesNotFoundAdapter(Context context, ArrayList<AmemFile> files) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFiles = files;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both texts are set again below, so nothing from its
		// earlier file stays visible.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.files_not_found_item, parent, false);
		}
		AmemFile file = mFiles.get(position);
		((TextView) view.findViewById(R.id.not_found_name)).setText(file.getName());
		((TextView) view.findViewById(R.id.not_found_path)).setText(file.getAbsolutePath());
		return view;
	}
}
