/*
 * Shows each File in the shared static AmemApp.imagesFiles list as a semi-transparent thumbnail,
 * reusing the effects_item layout with its label hidden. Each getView call inflates a new row,
 * starts the indicator animation and hands a file URI to ImageLoader, which replaces the indicator
 * once the image has loaded.
 */
package com.beldeza.Adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LogoFrameAdapter extends BaseAdapter {

	
	private Context mContext;

	
	public LogoFrameAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return AmemApp.imagesFiles.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the File itself; positions index the shared list directly.
		return AmemApp.imagesFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = mInflater.inflate(R.layout.effects_item, null);

		TextView name = (TextView) row.findViewById(R.id.textEffect);

		ImageView imageView = (ImageView) row.findViewById(R.id.imageEffect);
		
		// setAlpha(int) takes 0 to 255, so 184 gives about 72% opacity (184 / 255).
		imageView.setAlpha(184);

		// loading indicator shown until the image is loaded
		imageView.setImageResource(R.anim.indicator);
		
		final AnimationDrawable animation = (AnimationDrawable) imageView
				.getDrawable();

		// Started from a posted Runnable so the animation begins after the view has been handled
		// by its message queue.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				animation.start();
			}
		});
		

		ImageLoader.getInstance().displayImage(Uri.fromFile(AmemApp.imagesFiles.get(position)).toString(),imageView);
		
		// The shared layout's label is hidden, so these rows show only the image.
		name.setVisibility(View.GONE);

		return row;

	}

}
