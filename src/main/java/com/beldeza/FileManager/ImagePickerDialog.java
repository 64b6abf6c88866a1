/*
 * Shows device images in a grid, grouped under headers by parent directory, and hands the chosen
 * file paths to the host activity. onCreate starts a CursorLoader over MediaStore images sorted by
 * path. onLoadFinished copies the paths into FileItems, computes header positions, wraps the
 * GalleryAdapter in a SimpleSectionedGridAdapter and restores the earlier selection and scroll
 * position. Grid taps toggle selection through the wrapper's position mapping, and OK passes the
 * selected paths to OnAddImagesFilesListener before dismissing. The loader is destroyed once its
 * data is copied and on pause, and onResume restarts it only while the grid is empty.
 */
package com.beldeza.FileManager;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

import java.util.ArrayList;

public class ImagePickerDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The only loader here; onCreateLoader returns null for any other id.
     */
    private final static int IMAGE_LOADER_ID = 0;
    private static final String ARG_POS = "first_visible_pos";
    private static final String ARG_SELECTED_FILES = "selected_files";
    /**
     * Parallel with mHeaderPositions: entry i names the directory whose first image sits at flat
     * index mHeaderPositions[i].
     */
    private String[] mHeaderNames;
    private Integer[] mHeaderPositions;
    ProgressBar progressBar;
    Button buttonOk;
    Button buttonCancel;
    GridView gridGallery;
    TextView notFoundText;
    Handler handler;
    GalleryAdapter adapter;
    private SimpleSectionedGridAdapter simpleSectionedGridAdapter;
    private ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<SimpleSectionedGridAdapter.Section>();
    private OnAddImagesFilesListener mCallBack;
    /**
     * Selection and first visible grid position from saved state. They are applied when the next
     * load finishes and saved again unchanged if the dialog is recreated before that.
     */
    private ArrayList<FileItem> restoreSelectedList = new ArrayList<FileItem>();
    private int restorePos = 0;

    /**
     * Collects the absolute path of every selected item; the dialog closes even when nothing is
     * selected.
     */
    View.OnClickListener mOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<FileItem> selected = adapter.getSelected();
            ArrayList<String> selectedFileStr = new ArrayList<String>();

            for (FileItem f : selected) {
                selectedFileStr.add(f.sdcardPath);
            }

            if (mCallBack != null) {
                mCallBack.onAddImages(selectedFileStr);
            }

            dismiss();
        }
    };

    View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public static ImagePickerDialog newInstance() {
        ImagePickerDialog fragment = new ImagePickerDialog();
        fragment.setStyle(R.style.Theme_Sherlock_NoActionBar, R.style.Theme_Sherlock_NoActionBar);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("IPD onCreate hasBundle: ");
        if(savedInstanceState != null) {
            restoreSelectedList = savedInstanceState.getParcelableArrayList(ARG_SELECTED_FILES);
            restorePos = savedInstanceState.getInt(ARG_POS, 0);
        }
        Logger.i("IPD onCreate hasBundle: " + (savedInstanceState != null));
        // Starts the image query; its rows arrive in onLoadFinished.
        getLoaderManager().initLoader(IMAGE_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_image_picker, null);

        Logger.i("IPD onCreateView hasBundle: " + (savedInstanceState != null));
        init(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-empty adapter means the load finished, so the live selection and scroll position
        // are saved. Otherwise the restored values are passed on, so they survive recreation
        // during loading.
        if(adapter.getCount() != 0) {
            Logger.i("IPD onSaveInstanceState. Count selection: " + adapter.getSelected().size());
            outState.putParcelableArrayList(ARG_SELECTED_FILES, adapter.getSelected());
            outState.putInt(ARG_POS, gridGallery.getFirstVisiblePosition());
        } else {
            outState.putParcelableArrayList(ARG_SELECTED_FILES, restoreSelectedList);
            outState.putInt(ARG_POS, restorePos);
        }
    }



    private void init(View view) {
        handler = new Handler();

        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonOk = (Button) view.findViewById(R.id.buttonAdd);
        buttonOk.setOnClickListener(mOkClickListener);
        buttonCancel.setOnClickListener(mCancelClickListener);

        gridGallery = (GridView) view.findViewById(R.id.grid);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        notFoundText = (TextView) view.findViewById(R.id.images_not_found);
        notFoundText.setVisibility(View.INVISIBLE);


        gridGallery.setFastScrollEnabled(true);
        // Created here but attached to the grid, inside the sectioned wrapper, only when the load
        // finishes.
        adapter = new GalleryAdapter(getActivity(), ImageLoader.getInstance());

        gridGallery.setOnItemClickListener(mItemMulClickListener);
    }

    /**
     * Grid positions include header cells, so the tapped position is mapped back to a
     * GalleryAdapter index before the selection is toggled.
     */
    AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            adapter.changeSelection(v, simpleSectionedGridAdapter.sectionedPositionToPosition(position));

        }
    };

    @Override
    public void onPause() {

        super.onPause();
        Logger.i("IMAGE PAUSE");
        // Stops the query while paused; onResume restarts it if nothing was loaded.
        getLoaderManager().destroyLoader(IMAGE_LOADER_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A query that onPause cut off before it finished starts again; a loaded list stays.
        if (adapter.getCount() == 0) {
            getLoaderManager().initLoader(IMAGE_LOADER_ID, null, this);
        }
    }

    private void showLoading(boolean show) {

        if (show) {
            gridGallery.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            gridGallery.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        CursorLoader cursorLoader = null;
        if (loaderId == IMAGE_LOADER_ID) {

            final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            // Sorting by DATA, the file path, places images of one directory next to each other,
            // which the header grouping in onLoadFinished needs.
            final String orderBy = MediaStore.Images.Media.DATA;
            cursorLoader = new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
        }

        return cursorLoader;
    }

    /**
     * The host activity must implement OnAddImagesFilesListener; otherwise attaching throws a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallBack = (OnAddImagesFilesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddImagesFilesListener");

        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int position = 0;
        String header = "";

        ArrayList<FileItem> tmpList = new ArrayList<FileItem>();
        ArrayList<String> dirNames = new ArrayList<String>();
        boolean unknowDirFound = false; //for files not in directory

        ArrayList<Integer> positions = new ArrayList<Integer>();

        // Reset so a null or empty cursor leaves no headers, which shows the not-found text below.
        mHeaderPositions = new Integer[0];

        if (data != null && data.getCount() > 0) {

            if (data.moveToFirst()) {
                do {
                    FileItem fileItem = new FileItem();
                    int index = data.getColumnIndex(MediaStore.Images.Media.DATA);
                    fileItem.sdcardPath = data.getString(index);

                    String[] parts = fileItem.sdcardPath.split("/");

                    // A header starts whenever the parent directory name differs from the previous
                    // row's. For /sdcard/DCIM/a.jpg, /sdcard/DCIM/b.jpg and /sdcard/Pictures/c.jpg
                    // the headers are DCIM at 0 and Pictures at 2, counted in the flat list
                    // without header cells.
                    if (parts.length > 1 && !header.equals(parts[parts.length - 2])) {


                        header = parts[parts.length - 2];
                        positions.add(position);
                        dirNames.add(header);

                    } else if (parts.length == 1 && !unknowDirFound) {
                        unknowDirFound = true;
                        header = getString(R.string.unknownHeader);
                        positions.add(position);
                        dirNames.add(header);
                    }

                    tmpList.add(fileItem);

                    position++;
                } while (data.moveToNext());
            }

            mHeaderPositions = new Integer[positions.size()];
            mHeaderNames = new String[dirNames.size()];

            int i = 0;
            for (Integer p : positions) {
                mHeaderPositions[i] = p;
                mHeaderNames[i] = dirNames.get(i);
                i++;
            }
        }
        Logger.i("IPD: add headers: " + dirNames.size());
        showLoading(false);

        sections.clear();
        int i = 0;
        for (Integer p : mHeaderPositions) {
            sections.add(new SimpleSectionedGridAdapter.Section(p, mHeaderNames[i]));
            i++;
        }

        if (mHeaderPositions.length == 0) {
            notFoundText.setVisibility(View.VISIBLE);
        }

        // The wrapper gets its sections before it is set on the grid. The base adapter is then
        // refilled and notified so the grid draws the new items.
        simpleSectionedGridAdapter = new SimpleSectionedGridAdapter(getActivity(), adapter, R.layout.grid_item_header, R.id.header_layout, R.id.header);
        simpleSectionedGridAdapter.setGridView(gridGallery);
        simpleSectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[0]));

        gridGallery.setAdapter(simpleSectionedGridAdapter);
        adapter.notifyDataSetInvalidated();
        adapter.clear();
        adapter.addAll(tmpList);
        // The saved selection is reapplied to the fresh items. restorePos came from
        // getFirstVisiblePosition of this same wrapped grid, so it is scrolled to without mapping.
        adapter.setSelection(restoreSelectedList);
        adapter.notifyDataSetChanged();
        gridGallery.smoothScrollToPosition(restorePos);
        // The paths are already copied into FileItems, so the loader and its cursor are released
        // here.
        getLoaderManager().destroyLoader(IMAGE_LOADER_ID);
    }

    /**
     * Nothing to release: no reference to the cursor is kept after onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {


    }

    /**
     * Receives the absolute paths read from the MediaStore DATA column for the selected images.
     */
    public interface OnAddImagesFilesListener {
        public void onAddImages(ArrayList<String> list);
    }
}
