/*
 * Shows the shared image list AmemApp.imagesFiles as a horizontal strip of frames that ends in an
 * "add" footer. From the strip the user can add images through a picker or the camera, edit,
 * preview, reorder, delete and clear them. mItems mirrors AmemApp.imagesFiles index for index and
 * adds a selected flag to each entry; the code that changes the list applies each change to both
 * lists at the same position. Tapping frames toggles their flags and drives an action mode whose
 * back, forward and delete items act on the selected frames, and ending that mode clears every
 * flag. New images pass through checkLengthVideo, which refuses them once the slideshow length
 * reaches its limit, and the host's onBuyEventListener.seTime is called after list changes.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.Component.FramePreview;
import com.beldeza.FileManager.ImagePickerDialog;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.github.espiandev.showcaseview.ShowcaseView.ConfigOptions;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PhotoFragment extends SherlockFragment {

    /**
     * Selection state. It is NONE until the first tap and set back to NONE when the action mode
     * ends or the count drops to 0. START is set only by the first tap; later taps are classified
     * by checkSelection.
     */
    StatusSelection mSelection = StatusSelection.NONE;

    /**
     * Broadcasting this action rebuilds mItems from AmemApp.imagesFiles, which drops every
     * selection. The receiver is registered in onCreateView and unregistered in onDestroyView, so
     * it only listens while the view exists.
     */
    public static final String ACTION_RELOAD_DATA = "com.weltedex.activity.PhotoFragment.action_reload";

    /**
     * Binds one row per mItems entry. The add footer is attached to the HListView separately, so
     * it is not counted here and its position equals mItems.size().
     */
    private class TimeLineAdapter extends BaseAdapter {

        public TimeLineAdapter(Context mContext) {
            this.mContext = mContext;
        }

        private Context mContext;

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The id is just the position, so ids move when frames are reordered.
         */
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the ViewHolder stored in the row tag. Each bind restyles the row for its
         * selection, resets its size, shows a spinning indicator and then starts an asynchronous
         * image load into the same ImageView.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;

            if (row == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.item_timeline, null);
                holder.image = (ImageView) row.findViewById(R.id.item_image);
                holder.button = (ImageView) row.findViewById(R.id.imageButton);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            Logger.i("HListView: -" + position);

            // Both branches set visibility and background because recycled rows keep the previous
            // frame's styling.
            if (mItems.get(position).selected) {
                holder.button.setVisibility(View.VISIBLE);
                holder.image.setBackgroundResource(R.drawable.photo_frame_select);
            } else {
                holder.button.setVisibility(View.GONE);
                holder.image.setBackgroundResource(R.drawable.timeline_item_background);
            }

            // The listener is rebuilt on every bind so it captures this row's current position. It
            // finishes the action mode first, which clears all selections, then opens ImageEdit
            // with the path and position; request code 100 brings the result back to
            // onActivityResult.
            holder.button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.i("HListView: edit " + position);
                    EasyTracker.getTracker().sendEvent("photo_page", "timeline", "edit_photo", null);

                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ImageEdit.class);
                    intent.putExtra("path", mItems.get(position).file.getPath());
                    intent.putExtra("pos", position);
                    startActivityForResult(intent, 100);
                }
            });

            // FRAME_WIDTH and FRAME_HEIGHT are in dp, computed in onCreateView, and converted to
            // pixels here.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(convertDpToPx(FRAME_WIDTH), convertDpToPx(FRAME_HEIGHT));
            holder.image.setLayoutParams(lp);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The animated indicator fills the frame until the bitmap arrives. Its start is posted
            // to the view's queue instead of run inline, so it happens on a later pass of the UI
            // thread.
            holder.image.setImageResource(R.anim.indicator);
            final AnimationDrawable animation = (AnimationDrawable) holder.image.getDrawable();
            holder.image.post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });

            // The file path is turned into a file URI for Universal Image Loader. Once loading
            // completes the scale type switches from CENTER_INSIDE to FIT_CENTER, so the bitmap is
            // scaled to the frame while keeping its aspect ratio.
            ImageLoader.getInstance().displayImage("file:///" + mItems.get(position).file.getPath(), holder.image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    ImageView imageView = (ImageView) view;
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });


            return row;
        }

        public class ViewHolder {
            public ImageView image;
            public ImageView button;
        }
    }

    /**
     * One strip entry. The pos argument is not stored; an entry's index is its place in mItems.
     */
    private class ItemTimeLine {
        public ItemTimeLine(int pos, File file, boolean select) {
            this.file = file;
            this.selected = select;
        }

        public File file;
        public boolean selected;
    }

    /**
     * Stores the index under the "index" argument key for the new fragment.
     */
    public static PhotoFragment newInstance(int index) {
        PhotoFragment f = new PhotoFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    private TimeLineAdapter adapter;
    private HListView listView;
    /**
     * Parallel to AmemApp.imagesFiles: entry n shows file n. Moves, deletes and replacements
     * update both lists at the same index.
     */
    private List<ItemTimeLine> mItems = new ArrayList<ItemTimeLine>();
    /**
     * Output location passed to the camera. It is kept in instance state so it survives the page
     * being rebuilt while the camera is open.
     */
    private Uri cameraUri;


    /**
     * Number of selected frames, kept by incrementing and decrementing on each tap rather than by
     * counting the flags.
     */
    private int countSelection;

    /**
     * Sizes the frames from the screen, adds the footer, wires the listeners, fills mItems from
     * AmemApp.imagesFiles and registers the reload receiver.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.i("PhotoFragment onCreateView");
        View view = inflater.inflate(R.layout.images_layout, container, false);
        // The camera's output location outlives a page made anew while the camera is open.
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("cameraUri");
        Button clearImagesButton = (Button) view.findViewById(R.id.clearImagesButton);
        Button addImagesButton = (Button) view.findViewById(R.id.addImagesButton);
        listView = (HListView) view.findViewById(R.id.hListView);

        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);

        // Width and height are in pixels; dividing by density turns them into dp.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        float metricScale = getActivity().getResources().getDisplayMetrics().density;
        // Publishes the density for other code through AmemApp.displayDensity.
        AmemApp.displayDensity = metricScale;


        Logger.i("displya width " + width);
        Logger.i("displya height " + height);
        Logger.i("displya density " + metricScale);
        Logger.i("displya width " + (width / metricScale));
        Logger.i("displya height " + (height / metricScale));


        // Frame height in dp. For a 1280 px tall screen at density 2.0 the height is 640 dp, so
        // the frame is 320. For 480 px at density 1.5 the height is 320 dp, which is not above
        // 320, so the frame is (int)(3.2) * 40 = 120. In the second branch the cast truncates
        // before the multiply, so the result is always a multiple of 40.
        if ((height / metricScale) > 320) {
            FRAME_HEIGHT = (int) ((height / metricScale) / 2);
        } else  {
            FRAME_HEIGHT = (int) (height / metricScale / 100) * 40;
        }

        // Width is a 4:3 ratio in integer steps: 320 / 3 = 106, then 106 * 4 = 424; 120 / 3 = 40,
        // then 40 * 4 = 160.
        FRAME_WIDTH = FRAME_HEIGHT / 3 * 4;


        // The footer is a square add-photo tile that is FRAME_HEIGHT on each side. Its tap is
        // recognised in onItemClick by its position.
        ImageView imageView = new ImageView(getActivity());
        it.sephiroth.android.library.widget.AbsHListView.LayoutParams lp = new it.sephiroth.android.library.widget.AbsHListView.LayoutParams(convertDpToPx(FRAME_HEIGHT), convertDpToPx(FRAME_HEIGHT));
        imageView.setBackgroundResource(R.drawable.timeline_item_background);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(R.drawable.add_photo);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        listView.addFooterView(imageView);


        // Long press opens a FramePreview of the file at that position, and its logo opens store
        // dialog type 0. Any exception thrown here is swallowed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                EasyTracker.getTracker().sendEvent("photo_page", "timeline", "preview", null);
                try {
                    File file = AmemApp.imagesFiles.get(i);
                    if (file != null && file.exists() && file.isFile()) {
                        FramePreview framePreview = new FramePreview(getActivity(), file, null);
                        framePreview.setOnLogoClickListener(new FramePreview.OnLogoClickListener() {
                            @Override
                            public void click() {
                                someEventListener.showStoreDialog(0);
                            }
                        });
                        framePreview.show();
                        // A shown preview uses up the press, so the frame is not selected too.
                        return true;
                    }
                } catch (Exception e) {

                }
                // Returned when the file is missing, not a regular file, or the lookup threw.
                return false;
            }
        });

        // A position equal to the image count is the footer and opens the picker. Any other
        // position toggles that frame and updates the count and the selection state.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, final int i, long l) {
                Logger.i("HListView: " + i);
                if (i == AmemApp.imagesFiles.size()) {
                    EasyTracker.getTracker().sendEvent("photo_page", "timeline", "add_photo", null);
                    clickAddImages();
                } else {

                    // The flag is toggled before the branches below so that they see its new
                    // value.
                    mItems.get(i).selected = !mItems.get(i).selected;
                    adapter.notifyDataSetChanged();

                    // Leaving NONE counts this tap as one selected frame and opens the action mode
                    // if it is not already showing.
                    if (mSelection == StatusSelection.NONE) {
                        mSelection = StatusSelection.START;

                        countSelection = 1;

                        if (mActionMode == null) {
                            // startActionMode runs onCreateActionMode, which adds menu items 1001
                            // to 1003. setVisibleLeftRightButton below depends on those items, so
                            // it must run after this call.
                            mActionMode = getSherlockActivity().startActionMode(callback);
                            mActionMode.setTitle(getString(R.string.select_frames));
                            mActionMode.invalidate();
                            mActionMode.setSubtitle(getString(R.string.selected_frames) + " " + String.valueOf(countSelection));
                        }

                        setVisibleLeftRightButton(true);

                    } else if (mSelection != StatusSelection.NONE) {
                        if (mItems.get(i).selected) {
                            countSelection = countSelection + 1;
                        } else {
                            countSelection = countSelection - 1;
                        }
                        checkSelection();
                    }

                }
            }
        });


        ImageButton buttonCamera = (ImageButton) view.findViewById(R.id.addCameraButton);

        buttonCamera.setOnClickListener(addCamera());

        setHasOptionsMenu(true);
        addImagesButton.setOnClickListener(addImagesButtonClick());
        clearImagesButton.setOnClickListener(clearImagesButtonClick());

        adapter = new TimeLineAdapter(getActivity());

        // mItems belongs to the fragment and outlives its view. Clearing it before refilling keeps
        // a rebuilt view from doubling the entries.
        mItems.clear();

        for (File f : AmemApp.imagesFiles) {
            mItems.add(new ItemTimeLine(mItems.size(), f, false));
        }

        listView.setAdapter(adapter);

        // Paired with the unregister in onDestroyView, so each created view registers exactly
        // once.
        getActivity().registerReceiver(reloadBroadcastReceiver, new IntentFilter(ACTION_RELOAD_DATA));

        return view;
    }

    private BroadcastReceiver reloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadTimeLine();
        }
    };

    /**
     * Writes cameraUri under the same key that onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unregisterReceiver(reloadBroadcastReceiver);
    }

    /**
     * Returns true when the selected frames form one unbroken run. One iterator makes three
     * passes: skip to the first selected entry, consume the run of selected entries up to the
     * first unselected one, then look for any later selected entry. With flags F,T,T,F,T the first
     * pass stops at index 1, the second stops at index 3, and the third finds index 4, so the
     * result is false. An empty list or one with no selection yields true.
     */
    private boolean checkIfSelectionTogether() {

        boolean result = true;

        if (!mItems.isEmpty()) {
            ListIterator<ItemTimeLine> iterator = mItems.listIterator(0);
            while (iterator.hasNext()) {
                ItemTimeLine e = iterator.next();
                if (e.selected) break;
            }
            while (iterator.hasNext()) {
                ItemTimeLine e = iterator.next();
                if (e.selected == false) break;
            }

            while (iterator.hasNext()) {
                ItemTimeLine e = iterator.next();
                if (e.selected) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Rebuilds mItems from AmemApp.imagesFiles with every flag false. Exceptions are printed and
     * otherwise ignored.
     */
    private void reloadTimeLine() {
        try {
            adapter.notifyDataSetInvalidated();
            mItems.clear();

            for (File f : AmemApp.imagesFiles) {
                mItems.add(new ItemTimeLine(mItems.size(), f, false));
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the move items 1001 and 1002 added in onCreateActionMode. It does nothing
     * when no action mode is open.
     */
    private void setVisibleLeftRightButton(boolean v) {
        if (mActionMode != null) {
            Menu menu = mActionMode.getMenu();
            MenuItem move_back = menu.findItem(1001);
            MenuItem move_forward = menu.findItem(1002);
            move_back.setVisible(v);
            move_forward.setVisible(v);
        }
    }

    /**
     * Classifies countSelection. A count of 0 ends the mode, 1 gives ONE, a count equal to
     * mItems.size() gives ALL, and any other count is checked for contiguity. Because 1 is tested
     * first, a one-frame list with its frame selected is ONE. Example: with five frames and
     * indices 1 and 3 selected, the count is 2, the run is broken, the state becomes SEVERAL_APART
     * and the move items are hidden. Each non-zero branch opens the mode if needed and refreshes
     * the subtitle with the count.
     */
    private void checkSelection() {
        if (countSelection == 0) {
            mSelection = StatusSelection.NONE;

            // Finishing runs onDestroyActionMode, which nulls mActionMode and clears the flags.
            mActionMode.finish();
        } else if (countSelection == 1) {
            mSelection = StatusSelection.ONE;

            if (mActionMode == null) {
                mActionMode = getSherlockActivity().startActionMode(callback);
                mActionMode.setTitle(getString(R.string.select_frames));
                mActionMode.invalidate();
                mActionMode.setSubtitle(getString(R.string.selected_frames) + " " + String.valueOf(countSelection));
            } else {
                mActionMode.setTitle(getString(R.string.select_frames));
                mActionMode.invalidate();
                mActionMode.setSubtitle(getString(R.string.selected_frames) + " " + String.valueOf(countSelection));
            }

            setVisibleLeftRightButton(true);
        } else if (countSelection==mItems.size()) {
            mSelection = StatusSelection.ALL;

            if (mActionMode == null) {
                mActionMode = getSherlockActivity().startActionMode(callback);
                mActionMode.setTitle(getString(R.string.select_frames));
                mActionMode.invalidate();
                mActionMode.setSubtitle(getString(R.string.selected_frames) + " " + String.valueOf(countSelection));
            } else {
                mActionMode.setTitle(getString(R.string.select_frames));
                mActionMode.invalidate();
                mActionMode.setSubtitle(getString(R.string.selected_frames) + " " + String.valueOf(countSelection));
            }

            setVisibleLeftRightButton(true);
        } else {

            boolean isTogether = checkIfSelectionTogether();

            setVisibleLeftRightButton(isTogether);

            mSelection = isTogether == true ? StatusSelection.SEVERAL_TOGETHER : StatusSelection.SEVERAL_APART;

            if (mActionMode == null) {
                mActionMode = getSherlockActivity().startActionMode(callback);
                mActionMode.setTitle(getString(R.string.select_frames));
                mActionMode.invalidate();
                mActionMode.setSubtitle(getString(R.string.selected_frames) + " " + String.valueOf(countSelection));
            } else {
                mActionMode.setTitle(getString(R.string.select_frames));
                mActionMode.invalidate();
                mActionMode.setSubtitle(getString(R.string.selected_frames) + " " + String.valueOf(countSelection));
            }

        }

    }

    /**
     * Each press makes a fresh file URI and stores it in cameraUri before launching the capture
     * intent. The result comes back under REQUEST_CODE_PHOTO.
     */
    private OnClickListener addCamera() {
        return new OnClickListener() {
            public void onClick(View v) {
                cameraUri = generateFileUri();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intent, REQUEST_CODE_PHOTO);
            }
        };
    }

    /**
     * Builds a path of the form photo_<current millis>.jpg in a SlideShowCreator folder under the
     * public Pictures directory, creating the folder if it is absent. Only the URI is made here;
     * the camera writes the file.
     */
    private Uri generateFileUri() {
        File file;
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SlideShowCreator");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        file = new File(directory.getPath() + "/photo_" + System.currentTimeMillis() + ".jpg");

        return Uri.fromFile(file);
    }

    /**
     * Finds the first and last selected index and moves the entry just after the last one to just
     * before the first one, which shifts the block one step right. With A,B,C,D and B,C selected,
     * D moves from 3 to 1, giving A,D,B,C. Nothing moves when no frame is selected or the block
     * already ends the list.
     */
    private void moveRight() {
        EasyTracker.getTracker().sendEvent("photo_page", "timeline", "move_right", null);
        int t = 0;
        int posStart = -1;
        int posEnd = -1;
        for (ItemTimeLine i : mItems) {
            if (i.selected == true) {
                if (posStart == -1) posStart = t;
                posEnd = t;
            }

            t++;
        }

        Logger.i(posStart + "-" + posEnd);

        if (posStart != -1 && posEnd != -1 && posEnd != mItems.size() - 1) {

            ItemTimeLine rightItem = mItems.get(posEnd + 1);
            mItems.remove(posEnd + 1);
            mItems.add(posStart, rightItem);
            // Repeats the same move on AmemApp.imagesFiles so both lists stay aligned.
            File f = AmemApp.imagesFiles.get(posEnd + 1);
            AmemApp.imagesFiles.remove(posEnd + 1);
            AmemApp.imagesFiles.add(posStart, f);
            adapter.notifyDataSetChanged();
            listView.setSelection(posEnd);

        }

    }

    /**
     * Moves the entry just before the first selected one to just after the block. Removing it
     * shifts the block left by one, so inserting at posEnd lands right after the block: A,B,C,D
     * with B,C selected becomes B,C,A,D. posStart > 0 rules out both an empty selection (-1) and a
     * block already at the start.
     */
    private void moveLeft() {
        EasyTracker.getTracker().sendEvent("photo_page", "timeline", "move_left", null);
        int t = 0;
        int posStart = -1;
        int posEnd = -1;
        for (ItemTimeLine i : mItems) {
            if (i.selected == true) {
                if (posStart == -1) posStart = t;
                posEnd = t;
            }

            t++;
        }
        Logger.i(posStart + "-" + posEnd);

        if (posStart > 0 && posEnd != -1) {

            ItemTimeLine leftItem = mItems.get(posStart - 1);
            mItems.remove(posStart - 1);
            mItems.add(posEnd, leftItem);
            File f = AmemApp.imagesFiles.get(posStart - 1);
            AmemApp.imagesFiles.remove(posStart - 1);
            AmemApp.imagesFiles.add(posEnd, f);
            adapter.notifyDataSetChanged();
            listView.setSelection(posStart - 1);

        }

    }

    /**
     * Code 100 is the ImageEdit result. The file at the returned position is replaced in both
     * lists. If "pos" is absent, the position defaults to 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("onActivityResult");
        Logger.i(requestCode + " " + resultCode);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            int pos = data.getIntExtra("pos", 0);
            Logger.i("xxxxx:" + path + " " + pos);
            AmemApp.imagesFiles.remove(pos);
            AmemApp.imagesFiles.add(pos, new File(path));
            mItems.get(pos).file = new File(path);
            adapter.notifyDataSetChanged();
        }
        // REQUEST_CODE_PHOTO is the request code from addCamera. The photo is read from cameraUri,
        // the location handed to the camera, whether or not the camera also returns an intent.
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (cameraUri != null) {
                    Logger.i("Intent is " + data);
                    if (checkLengthVideo(false)) {
                        try {
                            Logger.i("!! " + AmemApp.imagesFiles.size());
                            File file = new File(cameraUri.getPath());
                            // The captured photo is appended to the end of both lists. Any
                            // exception here is swallowed.
                            AmemApp.imagesFiles.add(file);
                            mItems.add(new ItemTimeLine(mItems.size(), file, false));
                        } catch (Exception e) {
                        }
                    } else {
                        Logger.i("false");
                        checkLengthVideo(true);
                        if (AmemApp.imagesFiles.size() >= 900) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.info))
                                    .setMessage(String.format(getString(R.string.sorry_images_max), String.valueOf(900)))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();
                        }
                    }
                    // seTime is called only if a host listener was attached, and the adapter is
                    // refreshed only if it exists.
                    if (someEventListener != null) {
                        someEventListener.seTime();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Logger.i("Canceled");
            }
        }
        System.gc();
    }

    private static final int REQUEST_CODE_PHOTO = 3745;

    private static final int IMAGES_DIALOG_IMAGES_LOADED_IDENTIFIER = 1111463510;
    private static final int IMAGES_DIALOG_IMAGES_FAILED_IDENTIFIER = 1111463511;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Records the event and opens the same picker as a tap on the footer.
     */
    private OnClickListener addImagesButtonClick() {
        return new OnClickListener() {
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent("photo_page", "menu", "add_photo", null);
                clickAddImages();
            }
        };
    }

    /**
     * Shows the image picker dialog under an empty tag.
     */
    public void clickAddImages() {
        ImagePickerDialog imagePickerDialog = ImagePickerDialog.newInstance();
        imagePickerDialog.show(getFragmentManager(), "");
    }

    /**
     * A background thread walks the paths and posts each file to a Handler, and the Handler does
     * the adding. A no-argument Handler is bound to the looper of the calling thread, so a call
     * from the main thread adds files there one message at a time. The limit check runs per
     * message, so once the count reaches the limit the remaining files in the batch are refused.
     */
    public void addImages(final ArrayList<String> files) {
        final Handler handler = new Handler() {
                // Created anew with each handler, so the warning resets for every call to
                // addImages.
                boolean showLimitWarning = true;
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                File file = (File) msg.obj;

                // The check first runs silently. On a refusal it runs again with showDialog = true so
                // the dialog appears. The 900-image notice shows only alongside a refused length
                // check.
                if (checkLengthVideo(false)) {
                    Logger.i("!! " + AmemApp.imagesFiles.size());
                    AmemApp.imagesFiles.add(file);
                    mItems.add(new ItemTimeLine(mItems.size(), file, false));
                } else {
                    Logger.i("false");
                    // show the limit warning only once per batch
                    if (showLimitWarning == true) {
                        checkLengthVideo(true);
                        if (AmemApp.imagesFiles.size() >= 900) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.info))
                                    .setMessage(String.format(getString(R.string.sorry_images_max), String.valueOf(900)))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();
                        }
                        showLimitWarning = false;
                    }
                }
                // Runs after every message, whether the file was added or refused.
                someEventListener.seTime();
                adapter.notifyDataSetChanged();
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                for (String path : files) {
                    Logger.i(String.valueOf(new File(path).length()));
                    // Files of 10 bytes or fewer are skipped. File.length returns 0 for a missing
                    // file, so missing paths are skipped as well.
                    if (new File(path).length()>10) {
                        Message message = new Message();
                        message.obj = new File(path);
                        handler.sendMessage(message);
                    }
                }

            }
        };

        thread.start();

    }

    /**
     * Asks for confirmation; only the positive button clears the strip.
     */
    private OnClickListener clearImagesButtonClick() {
        return new OnClickListener() {
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("photo_page", "menu", "delete_photo", null);
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.clear))
                    .setMessage(getString(R.string.clear_timeline))
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           clearImages();
                        }
                    })
                    .show();
            }
        };
    }

    /**
     * Ends the action mode first so its teardown clears flags while the entries still exist, then
     * empties both lists and notifies the host through seTime.
     */
    public void clearImages() {
        if (mActionMode != null)
            mActionMode.finish();

        AmemApp.imagesFiles.clear();
        mItems.clear();
        adapter.notifyDataSetChanged();

        System.gc();

        someEventListener.seTime();
    }

    /**
     * Options item id that opens the help overlay.
     */
    private final int HELP_ACTION = 1004;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case HELP_ACTION:
                showHelp();
                result = true;
                break;
            default:
                result =  super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void hideHelp() {
        if (sv != null) {
            sv.hide();
        }
    }

    /**
     * Showcase currently shown by showHelp; null until the first one appears.
     */
    private ShowcaseView sv;

    private boolean isShowHelp = false;

    /**
     * Only runs when there are images. It scrolls to the first frame, waits 100 ms, and then, if
     * the host MainActivity's pager is on page 1, places a showcase over the first visible child.
     * A click outside does not close it. Hiding it sets AmemApp.imagesInfoShowAgain to false.
     * Exceptions inside the posted task are logged.
     */
    public void showHelp() {
        try {
            if (AmemApp.imagesFiles.size() > 0) {
                listView.smoothScrollToPosition(0);

                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (((MainActivity)getActivity()).mViewPager.getCurrentItem() == 1) {
                                Logger.i("AMEMaShowcaseView show");
                                ConfigOptions co = new ConfigOptions();
                                co.hideOnClickOutside = false;

                                sv = ShowcaseView.insertShowcaseView(
                                        (ViewGroup) listView.getChildAt(0),
                                        getActivity(),
                                        getString(R.string.demo_title_step1),
                                        getString(R.string.demo_step1),
                                        co
                                );
                                sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                                    @Override
                                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                        AmemApp.imagesInfoShowAgain = false;
                                    }

                                    @Override
                                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                    }
                                });
                                sv.show();
                            }
                        } catch (Exception e) {
                            Logger.i(e);
                        }
                    }
                }, 100);

            }
        } catch (Exception e) {

        }
    }


    /**
     * Multiplies by density and truncates: 120 dp at density 1.5 gives 180 px.
     */
    public int convertDpToPx(float dp) {
        return (int)((getActivity().getResources().getDisplayMetrics().density)*dp);
    }

    /**
     * Defaults of 160 and (160 / 4) * 3 = 120 dp. The width field is initialised first because it
     * is declared first. onCreateView overwrites both before any row is bound.
     */
    private int FRAME_WIDTH = 160;
    private int FRAME_HEIGHT = (FRAME_WIDTH / 4) * 3;

    public enum StatusSelection {
        NONE, START, ONE, SEVERAL_TOGETHER, SEVERAL_APART, ALL;
    }

    /**
     * Non-null while the selection action mode is showing. It is reset to null in
     * onDestroyActionMode, and that null is what lets the next tap start a new mode.
     */
    public ActionMode mActionMode;

    private Callback callback = new Callback() {

        // Item ids 1001 (back), 1002 (forward) and 1003 (delete) are the ids that
        // setVisibleLeftRightButton and onActionItemClicked look up.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.i("onCreateActionMode");
            MenuItem back = menu.add(Menu.NONE, 1001, Menu.NONE, getString(R.string.move_back));
                back.setIcon(R.drawable.previous_item).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItem forward = menu.add(Menu.NONE, 1002, Menu.NONE, getString(R.string.move_forward));
                forward.setIcon(R.drawable.next_item).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItem delete = menu.add(Menu.NONE, 1003, Menu.NONE, getString(R.string.delete));
                delete.setIcon(R.drawable.discard).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        // Returning false reports no menu change. Visibility of the move items is set directly
        // through setVisibleLeftRightButton.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 1001:
                    EasyTracker.getTracker().sendEvent("photo_page", "actionmode", "move_left", null);
                    moveLeft();
                    break;
                case 1002:
                    EasyTracker.getTracker().sendEvent("photo_page", "actionmode", "move_right", null);
                    moveRight();
                    break;
                case 1003:
                    EasyTracker.getTracker().sendEvent("photo_page", "actionmode", "delete", null);
                    // pos tracks the matching index in AmemApp.imagesFiles and advances only past
                    // kept frames, because each removal shifts later files down. For flags T,F,T
                    // over f0,f1,f2: f0 is removed at 0, pos becomes 1 at f1, and f2 is removed at
                    // 1, leaving f1.
                    int pos = 0;
                    for (Iterator<ItemTimeLine> frameIter = mItems.iterator(); frameIter.hasNext(); ) {
                        ItemTimeLine frame = frameIter.next();


                        if (frame.selected) {
                            frameIter.remove();
                            AmemApp.imagesFiles.remove(pos);
                        } else {
                            pos++;
                        }
                    }

                    someEventListener.seTime();
                    adapter.notifyDataSetChanged();
                    // Finishing after the delete clears any remaining flags and returns the state
                    // to NONE.
                    mActionMode.finish();
                    break;
                default:
                    break;
            }
            return false;
        }

        // Clears every flag and resets the state, so the next tap begins a fresh selection from
        // NONE.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;

            for (ItemTimeLine e : mItems) {
                e.selected = false;
            }
            adapter.notifyDataSetChanged();

            mSelection = StatusSelection.NONE;

            Logger.i("onDestroyActionMode");
        }
    };


    /**
     * Returns false when the current images already reach the time limit, so one more must not be
     * added. When showDialog is true it also shows the matching dialog. With timeType 0, seconds
     * is per image, and 30 images * 4 s = 120 s meets a 2-minute limit. Any other timeType treats
     * seconds as the whole length. max_length_video applies when lengthVideo is set,
     * min_length_video otherwise, both in minutes.
     */
    private boolean checkLengthVideo(boolean showDialog) {
        boolean result = true;

        if (AmemApp.lengthVideo == true) {

            if (AmemApp.timeType == 0) {
                if (AmemApp.imagesFiles.size() * AmemApp.seconds >= AmemApp.max_length_video * 60) {
                    if (showDialog)
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.info))
                                .setMessage(String.format(getString(R.string.video_count_full), String.valueOf(AmemApp.max_length_video)))
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                    result= false;
                }
            } else {
                // When timeType is not 0 the image count does not matter: with seconds 150 and
                // max_length_video 2, 150 >= 120, so every addition is refused.
                if ((AmemApp.seconds) >= AmemApp.max_length_video * 60) {
                    if (showDialog)
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.info))
                                .setMessage(String.format(getString(R.string.video_count_full), String.valueOf(AmemApp.max_length_video)))
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                    result = false;
                }
            }

        } else {
            Logger.i("AmemApp.timeType=" + AmemApp.timeType);
            Logger.i("AmemApp.seconds=" + AmemApp.seconds);
            // The dialog offers three buttons. Positive opens a second info dialog, neutral opens
            // store dialog type 0, and negative only closes it. The result is false whether or not
            // the dialog is shown.
            if ( (AmemApp.timeType == 0 && (AmemApp.imagesFiles.size() * AmemApp.seconds) >= (AmemApp.min_length_video * 60))
                 || (AmemApp.timeType != 0 && (AmemApp.seconds) >= (AmemApp.min_length_video * 60) ) ) {
                if (showDialog)
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.info))
                            .setMessage(String.format(getString(R.string.video_count_full_free), String.valueOf(AmemApp.min_length_video)))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.info))
                                            .setMessage(getString(R.string.in_coming_ver))
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNeutralButton(getString(R.string.menu_extra), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    someEventListener.showStoreDialog(0);
                                }
                            })
                            .show();
                result= false;
                }

        }

        return result;
    }

    /**
     * Takes the host activity as the listener when it implements onBuyEventListener. Otherwise the
     * cast failure is logged and someEventListener keeps its previous value, which is null on the
     * first attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            someEventListener = (onBuyEventListener) activity;
        } catch (ClassCastException e) {
            Logger.i(e);
        }
    }

    onBuyEventListener someEventListener;

    /**
     * Host callbacks. seTime is called after the image list changes, and showStoreDialog(0) is
     * called from the preview logo and from the length-limit dialog.
     */
    public interface onBuyEventListener{
        public void buyItem(String question);
        public void showStoreDialog(int type);
        public void seTime();
    }

}
