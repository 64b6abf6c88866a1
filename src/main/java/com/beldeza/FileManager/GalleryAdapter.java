package com.beldeza.FileManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Multi-select grid of image files for ImagePickerDialog. Thumbnails load through Universal Image
 * Loader; a selected cell shows the selection frame.
 */
public class GalleryAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final ArrayList<FileItem> mData = new ArrayList<FileItem>();
    /**
     * The selected items in the order the user selected them.
     */
    private final ArrayList<FileItem> mSelected = new ArrayList<FileItem>();

    public GalleryAdapter(Context context, ImageLoader imageLoader) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<FileItem> getSelected() {
        return new ArrayList<FileItem>(mSelected);
    }

    public void addAll(ArrayList<FileItem> files) {
        mData.addAll(files);
    }

    public void clear() {
        mData.clear();
        mSelected.clear();
    }

    /**
     * Selects the loaded items whose paths are in the saved selection, keeping its order.
     */
    public void setSelection(ArrayList<FileItem> selected) {
        mSelected.clear();
        for (FileItem saved : selected) {
            for (FileItem item : mData) {
                if (item.sdcardPath.equals(saved.sdcardPath)) {
                    mSelected.add(item);
                    break;
                }
            }
        }
    }

    /**
     * Toggles the item at position (an index of this adapter, without section headers) and
     * redraws the given cell.
     */
    public void changeSelection(View v, int position) {
        FileItem item = mData.get(position);
        if (!mSelected.remove(item)) {
            mSelected.add(item);
        }
        showSelection(v, mSelected.contains(item));
    }

    private void showSelection(View cell, boolean selected) {
        cell.findViewById(R.id.gallery_item_image).setBackgroundResource(
                selected ? R.drawable.photo_frame_select : R.drawable.timeline_item_background);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.gallery_item, parent, false);
        }
        FileItem item = mData.get(position);
        mImageLoader.displayImage("file://" + item.sdcardPath,
                (ImageView) view.findViewById(R.id.gallery_item_image));
        showSelection(view, mSelected.contains(item));
        return view;
    }
}
