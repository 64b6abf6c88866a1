/*
 * Lists thirteen slide transitions, each with a localized name and an animated preview, for a
 * selection grid. The constructor loads names from string resources and static drawable ids into
 * transitionImages, which getCount and getItem use, while getView shows R.anim.transitionN for
 * index N; the names, the drawables and the switch therefore share one index order. The public
 * selected field, 11 at construction, marks the highlighted cell, whose preview animation is
 * started while every other cell's is stopped. Cells are recycled through TransitionHolder.
 */
package com.beldeza.Adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldeza.R;

import java.util.ArrayList;
import java.util.List;

public class TransitionAdapter extends BaseAdapter {

	private final Context mContext;
	private ArrayList<Integer> transitionImages;
    /**
     * Index 11 is the random-transition entry in both lists; -1 turns off both the highlight and
     * the start/stop of previews.
     */
    public int selected=11;
    public boolean playTransition0=false,playTransition1=false;
	private ImageView slideDownTransitionImageView;
	private Handler mHandler=new Handler();
	private int slideDownTransitionInterval = 50;
    
	/**
	 * Names in the same order as transitionImages; getCount uses the image list, so both must hold
	 * the same number of entries (13 here).
	 */
	List<String> transitionNamesList;

	public TransitionAdapter(Context context) {
		mContext = context;
		transitionNamesList=new ArrayList<>();
		
		transitionNamesList.add(context.getString(R.string.trasition_type_slide_down));
		transitionNamesList.add(context.getString(R.string.trasition_type_slide_up));
		transitionNamesList.add(context.getString(R.string.trasition_type_slide_left));
		transitionNamesList.add(context.getString(R.string.trasition_type_slide_right));
		transitionNamesList.add(context.getString(R.string.trasition_type_push_down));
		transitionNamesList.add(context.getString(R.string.trasition_type_push_up));
		transitionNamesList.add(context.getString(R.string.trasition_type_push_left));
		transitionNamesList.add(context.getString(R.string.trasition_type_push_right));
		transitionNamesList.add(context.getString(R.string.trasition_type_dissolve));
		transitionNamesList.add(context.getString(R.string.trasition_type_barn_in));
		transitionNamesList.add(context.getString(R.string.trasition_type_barn_out));
		transitionNamesList.add(context.getString(R.string.trasition_type_slide_random));
		transitionNamesList.add(context.getString(R.string.trasition_type_slide_none));

		transitionImages = new ArrayList<Integer>();
		transitionImages.add(R.drawable.slidedown_02);
		transitionImages.add(R.drawable.slideup_02);
		transitionImages.add(R.drawable.slideleft_02);
		transitionImages.add(R.drawable.slideright_02);
		transitionImages.add(R.drawable.pushdown_02);
		transitionImages.add(R.drawable.pushup_02);
		transitionImages.add(R.drawable.pushleft_01);
		transitionImages.add(R.drawable.pushright_02);
		transitionImages.add(R.drawable.dissolve_02);
		transitionImages.add(R.drawable.barnin_01);
		transitionImages.add(R.drawable.barnout_02);
		transitionImages.add(R.drawable.random_transition);
		transitionImages.add(R.drawable.no_transition);
	}

	@Override
	public int getCount() {

		// The count comes from the image list: 13 entries, matching switch cases 0 to 12 in
		// getView.
		return transitionImages.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the static drawable id, not the animated resource that getView displays.
		return transitionImages.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	/**
	 * Holds one cell's preview image and name label, stored as that cell's tag.
	 */
	static class TransitionHolder {
		ImageView frame;
		TextView textView;
	}
	
	public void startAnimation(int index,View curerntView){
		
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		// Stays null if inflating throws OutOfMemoryError, in which case the method returns null.
		View cell = null;
		try {
			TransitionHolder cellHolder;
			// New cells are inflated and tagged with a holder; recycled cells reuse theirs, so the
			// label, image, background and animation are all set again for each index.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = inflater.inflate(R.layout.transition_item, null);

				cellHolder = new TransitionHolder();
				cellHolder.frame = (ImageView) cell
						.findViewById(R.id.imageView);
				cellHolder.textView = (TextView) cell
						.findViewById(R.id.textView);
				cell.setTag(cellHolder);
			} else {
				cell = v;
				cellHolder = (TransitionHolder) cell.getTag();
			}
			// The label index matches the animation chosen in the switch below.
			cellHolder.textView.setText(transitionNamesList.get(index));
			
			// Each index from 0 to 12 gets its own animation resource, so a recycled cell's
			// preview is always replaced.
			switch (index) {
			case 0:
				cellHolder.frame.setImageResource(R.anim.transition0);				
				break;
			case 1:
				cellHolder.frame.setImageResource(R.anim.transition1);				
				break;
			case 2:
				cellHolder.frame.setImageResource(R.anim.transition2);				
				break;
			case 3:
				cellHolder.frame.setImageResource(R.anim.transition3);				
				break;
			case 4:
				cellHolder.frame.setImageResource(R.anim.transition4);				
				break;
			case 5:
				cellHolder.frame.setImageResource(R.anim.transition5);				
				break;
			case 6:
				cellHolder.frame.setImageResource(R.anim.transition6);				
				break;
			case 7:
				cellHolder.frame.setImageResource(R.anim.transition7);				
				break;
			case 8:
				cellHolder.frame.setImageResource(R.anim.transition8);				
				break;
			case 9:
				cellHolder.frame.setImageResource(R.anim.transition9);				
				break;
			case 10:
				cellHolder.frame.setImageResource(R.anim.transition10);				
				break;
			case 11:
				cellHolder.frame.setImageResource(R.anim.transition11);				
				break;
			case 12:
				cellHolder.frame.setImageResource(R.anim.transition12);				
				break;
			}
			

			// With selected at -1, no cell's background or animation is changed, so recycled cells
			// keep whatever frame they had.
			if (selected != -1) {
				if (selected == index) {
					
					// Only the selected cell's preview is started, so just one animates at a time.
					cell.setBackgroundResource(R.drawable.slide_frame_click);
					AnimationDrawable anim=(AnimationDrawable) cellHolder.frame.getDrawable();
					anim.start();
					
				} else {
					// Other cells get the plain frame and a stopped preview; an exception from the
					// cast or stop is ignored so the cell is still returned.
					try {
						cell.setBackgroundResource(R.drawable.slide_frame);
						AnimationDrawable anim=(AnimationDrawable) cellHolder.frame.getDrawable();
						anim.stop();
					} catch (Exception ex) {
						
					}
				}
			}

		} catch (OutOfMemoryError e) {
		}
		// Returns the recycled or new cell, or null after an OutOfMemoryError during inflation.
		return cell;
	}
}
