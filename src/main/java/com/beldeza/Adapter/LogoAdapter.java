package com.beldeza.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LogoAdapter extends BaseAdapter {

	/**
	 * Optional callback; while it is null, edit taps do nothing.
	 */
	private OnClickEdit onClickEdit;
	/**
	 * Receives the whole row view, not the button, plus the adapter position.
	 */
	public interface OnClickEdit{
		public void edit(View v, int po);
	}
	public void setOnClickEdit(OnClickEdit edit) {
		this.onClickEdit = edit;
	}
	private final Context mContext;
	/**
	 * Position of the highlighted row; starts at 0, the first logo.
	 */
	public int selected;

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById; status is not
	 * filled in by getView.
	 */
	public static class ViewHolder {
		public ImageView logo,lock,status;
		public ImageButton edit;
	}


	public LogoAdapter(Context context) {
		this.mContext = context;
		selected = 0;
	}

	@Override
	public int getCount() {
		// Reads the shared static list on each call, so the row count follows whatever
		// AmemApp.logos holds when the adapter is redrawn.
		return AmemApp.logos.size();
	}

	@Override
	public Object getItem(int position) {
		return AmemApp.logos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {

		View view = convertView;

		final ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.holyday_item, null);
			viewHolder.logo = (ImageView) view
					.findViewById(R.id.hol_logo);
			viewHolder.lock = (ImageView) view.findViewById(R.id.lock);
			viewHolder.edit = (ImageButton) view
					.findViewById(R.id.hol_edit);
			
			view.setTag(viewHolder);
		} else {
			// A recycled row may still carry the previous position's lock and selected frame, so
			// both are reset before this position's state is applied.
			viewHolder = (ViewHolder) view.getTag();
			viewHolder.lock.setVisibility(View.INVISIBLE);
			view.setBackgroundResource(R.drawable.button_frame_logo);
		}
		// The indicator shows until ImageLoader delivers the logo; the tag marks the view as still
		// loading until onLoadingComplete changes it.
		viewHolder.logo.setImageResource(R.anim.indicator);
		viewHolder.logo.setTag("indicator");
		
		final AnimationDrawable animation = (AnimationDrawable) viewHolder.logo.getDrawable();	
		// The animation is started from a posted Runnable so it runs once the view has been
		// handled by its message queue rather than during binding.
		viewHolder.logo.post(new Runnable() {
		    @Override
		    public void run() {
		    	
		        animation.start();
		    }
		});
		
		// Final copy of the row for the click listeners, which pass it to OnClickEdit.
		final View row = view;
		try {
			
			
			// Locked mode needs no subscription, all logo videos watched and no one-time unlock;
			// e.g. with DoneLogoVideos 3 and TotalLogoVideos 3, every row from position 1 up shows
			// the lock and row 0 stays open.
			if (!AmemApp.subscription && AmemApp.DoneLogoVideos>=AmemApp.TotalLogoVideos && !AmemApp.onceLogo) {
				if (position != 0) {
					viewHolder.lock.setVisibility(View.VISIBLE);
				}

			} else {
				// Outside locked mode the lock is hidden on every row; both branches here set the
				// same default frame.
				if (position == 0 || position == 1) {
					viewHolder.lock.setVisibility(View.INVISIBLE);
					view.setBackgroundResource(R.drawable.button_frame_logo);
				} else {
					view.setBackgroundResource(R.drawable.button_frame_logo);
				}

				viewHolder.lock.setVisibility(View.INVISIBLE);
			}
			
			// The selected row gets the clicked frame; in both branches below, positions above 0
			// show an edit button wired to OnClickEdit and position 0 hides it.
			if (position == selected) {
				view.setBackgroundResource(R.drawable.logo_frame_click);
				if (AmemApp.subscription || AmemApp.logo || AmemApp.onceLogo) {
					if (position > 0) {
						viewHolder.edit.setVisibility(View.VISIBLE);
						viewHolder.edit.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// The listener may be unset. The row view is passed on.
								if (onClickEdit != null)
									onClickEdit.edit(row, position);

							}
						});
					} else {
						// Clearing the listener stops a recycled row from forwarding taps for an
						// earlier position.
						viewHolder.edit.setVisibility(View.GONE);
						viewHolder.edit.setOnClickListener(null);
					}

				} else {
					if (position > 0) {
						viewHolder.edit.setVisibility(View.VISIBLE);
						viewHolder.edit.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (onClickEdit != null)
									onClickEdit.edit(row, position);

							}
						});
					} else {
						viewHolder.edit.setVisibility(View.GONE);
						viewHolder.edit.setOnClickListener(null);
					}
				}
			} else {
				// Unselected rows never show the edit button, and their listener is cleared for
				// the same recycling reason.
				viewHolder.edit.setVisibility(View.GONE);
				viewHolder.edit.setOnClickListener(null);
			}

			// Loads the asset by file name; only onLoadingComplete acts, switching the tag to
			// "image" and the scale to FIT_CENTER, so on failure the indicator remains.
			ImageLoader.getInstance().displayImage(
					"assets://axilogos/" + AmemApp.logos.get(position),
					viewHolder.logo, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							view.setTag("image");
							((ImageView)(view)).setScaleType(ImageView.ScaleType.FIT_CENTER);

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});

		} catch (OutOfMemoryError e) {

		} catch (Exception e) {

		}
		// Errors thrown in the try block, OutOfMemoryError included, are swallowed, so the row is
		// returned in whatever state it had reached.
		return view;

	}

}
