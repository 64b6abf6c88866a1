/*
 * Shows a grid of transitions and keeps the highlighted cell and the shared AmemApp.transitionType
 * in step. The adapter starts from the stored value. A tap writes the tapped position to both and
 * redraws the grid. The options item with id 1004 opens the help text through
 * TimeFragment.showHelp.
 */
package com.weltedex.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.Adapter.TransitionAdapter;
import com.beldeza.AmemApp;
import com.beldeza.R;

/**
 * Page 4: the transition between photos; the tapped one becomes AmemApp.transitionType.
 */
public class TransitionFragment extends SherlockFragment {

	public static TransitionFragment newInstance(int index) {
		return new TransitionFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.transition_layout, container, false);
		// Without this call, onOptionsItemSelected below is not called for this fragment.
		setHasOptionsMenu(true);
		GridView grid = (GridView) view.findViewById(R.id.transitionGridView);
		final TransitionAdapter adapter = new TransitionAdapter(getActivity());
		// AmemApp.transitionType is static, so a recreated page highlights the choice made
		// earlier.
		adapter.selected = AmemApp.transitionType;
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position is stored as the transition code itself, so the first cell is
				// code 0.
				AmemApp.transitionType = position;
				adapter.selected = position;
				adapter.notifyDataSetChanged();
			}
		});
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1004) {
			TimeFragment.showHelp(this, R.string.textTrInfo, false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
