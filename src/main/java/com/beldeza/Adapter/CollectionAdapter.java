/*
 * Binds a list of collection items to the rows of a list view. A null entry is drawn as an add
 * tile. An item in the creating state shows an animated placeholder and a status text. Any other
 * item shows its name, its size in megabytes and buttons to delete, share and play. Row actions go
 * to an optional listener set with setOnAddSlide. Thumbnails come from a cached JPEG under
 * external storage, or are built from the video on a background task and written to that cache.
 * The row image's tag holds the item name, so a late thumbnail is dropped if the row was reused.
 */
package com.beldeza.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldeza.FileManager.CollectionManager;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.api.CollectionItem;
import com.weltedex.AnalyticsHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Keeps the same list reference the caller passes in, so removing an item on delete also changes
 * the caller's list.
 */
public class CollectionAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * May contain null entries; each null is drawn as the add tile rather than as a collection.
     */
    private ArrayList<CollectionItem> sCollections;
    /**
     * Optional; every click path checks it for null before calling it, so rows still work without
     * a listener.
     */
    private OnSlideListener onAddSlide;
    private final SharedPreferences preferenceManager;
    private LinearLayout errorView;
    private TextView errorText;
    final String strPref_Download_ID = "PREF_DOWNLOAD_ID";

    /**
     * The add tile calls clickAddSlide, and share receives the list position of the row. playVideo
     * is called after any video intent has been started.
     */
    public interface OnSlideListener {
        public void clickAddSlide();
        public void share(int currentSlideshowId);
        public void playVideo();
    }

    public void setOnAddSlide(OnSlideListener slide) {
        onAddSlide = slide;
    }

    public CollectionAdapter(Context c, ArrayList<CollectionItem> collections,LinearLayout errorView,TextView errorText) {
        mContext = c;
        sCollections = collections;
        this.errorView = errorView;
        this.errorText = errorText;
        preferenceManager = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public int getCount() {
        return sCollections.size();
    }

    @Override
    public Object getItem(int i) {
        return sCollections.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when an earlier item is deleted.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // A new row is inflated and its child views are cached in a ViewHolder stored as the view
        // tag; later calls read them from the tag instead of searching the layout again.
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.collection_item, null);
            holder.image = (ImageView) view.findViewById(R.id.collection_item_image);
            holder.imageAdd = (ImageView) view.findViewById(R.id.imageView);
            holder.name = (TextView) view.findViewById(R.id.collection_item_name);
            holder.size = (TextView) view.findViewById(R.id.collection_item_size);
            holder.delete = (ImageButton) view.findViewById(R.id.collection_item_delete);
            holder.play = (ImageButton) view.findViewById(R.id.collection_item_play);
            holder.share = (ImageButton) view.findViewById(R.id.collection_item_share);
            holder.linearLayout = (LinearLayout) view.findViewById(R.id.lin);
            holder.status = (TextView) view.findViewById(R.id.slideshow_status);
            view.setTag(holder);
        } else holder = (ViewHolder) view.getTag();

        final CollectionItem collectionItem = sCollections.get(i);
        // Clearing the tag makes any thumbnail task still running for this row's previous item
        // skip its result; createThumb sets the tag again for the new item.
        holder.image.setTag(null);
        // Null entry means the add tile: only the add image stays visible, and tapping it calls
        // clickAddSlide.
        if (collectionItem == null) {
            holder.imageAdd.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.INVISIBLE);
            holder.delete.setVisibility(View.INVISIBLE);
            holder.share.setVisibility(View.INVISIBLE);
            holder.size.setVisibility(View.INVISIBLE);
            holder.play.setVisibility(View.INVISIBLE);
            holder.name.setVisibility(View.INVISIBLE);
            holder.status.setVisibility(View.INVISIBLE);

            holder.imageAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onAddSlide != null) {
                        onAddSlide.clickAddSlide();
                    }
                }
            });
        } else {
            // While the video is being created, delete and share are removed from layout (GONE),
            // the image click is cleared and the image shows a frame animation.
            if (collectionItem.status == CollectionItem.COLLECTION_STATUS_CREATING) {
                holder.imageAdd.setVisibility(View.INVISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.GONE);
                holder.share.setVisibility(View.GONE);
                holder.size.setVisibility(View.INVISIBLE);
                holder.play.setVisibility(View.INVISIBLE);
                holder.status.setVisibility(View.VISIBLE);
                holder.name.setText(collectionItem.name);
                holder.name.setVisibility(View.VISIBLE);
                holder.image.setOnClickListener(null);
                holder.status.setText(R.string.video_creating);
                // The animation resource yields an AnimationDrawable; start is posted to the
                // view's message queue so it runs after this bind returns.
                holder.image.setImageResource(R.anim.creating_video);
                final AnimationDrawable animation = (AnimationDrawable)holder.image.getDrawable();
                holder.image.post(new Runnable() {
                    public void run() {
                        animation.start();
                    }
                });
            } else {
                holder.name.setText(collectionItem.name);
                holder.name.setVisibility(View.VISIBLE);

                // Stays null when the item has no local copy; the delete and play handlers then
                // skip their file work.
                File currentSlideshowFile = null;
                if (collectionItem.hasLocal()) {
                    currentSlideshowFile = new File(collectionItem.urlLocal);
                }

                if (collectionItem.size > 0) {
                    // Size is in bytes and is divided by 1024 twice for megabytes with two
                    // decimals, using the default locale. For example, 5,242,880 bytes gives
                    // 5.00Mb.
                    String sizeFile = String.format("%1$.2f",collectionItem.size/1024f/1024f);
                    holder.size.setText(sizeFile+"Mb");
                    holder.size.setVisibility(View.VISIBLE);
                } else {
                    holder.size.setVisibility(View.INVISIBLE);
                }

                // The default icon is set before any thumbnail lookup, so a reused row does not
                // keep the previous item's picture while a new one loads.
                holder.image.setImageResource(R.drawable.icon);
                holder.imageAdd.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.share.setVisibility(View.VISIBLE);
                if (collectionItem.size > 0) {
                    holder.size.setVisibility(View.VISIBLE);
                } else {
                    holder.size.setVisibility(View.INVISIBLE);
                }
                holder.play.setVisibility(View.VISIBLE);

                // A thumbnail is loaded only when the local video file exists; otherwise the icon
                // stays.
                if (currentSlideshowFile != null && currentSlideshowFile.exists()) {
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.share.setVisibility(View.VISIBLE);
                    holder.share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onAddSlide != null) {
                                onAddSlide.share(i);
                            }
                        }
                    });

                    createThumb(collectionItem.name, holder.image, true);
                }

                // Share is wired for every finished item, whether or not its local file exists.
                holder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onAddSlide != null) {
                            onAddSlide.share(i);
                        }
                    }
                });

                // Final copy so the anonymous click handlers below can capture it.
                final File finalFile = currentSlideshowFile;
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Asks for confirmation first. On yes, the entry leaves the collection
                        // manager and the adapter's list, the local file is deleted if present,
                        // and the list redraws. No does nothing.
                        new AlertDialog.Builder(mContext)
                                .setTitle(mContext.getString(R.string.delete)+"?")
                                        .setMessage(collectionItem.name)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                CollectionManager sCollectionManager = CollectionManager.getInstance(mContext.getApplicationContext());
                                                sCollectionManager.removeItem(collectionItem.urlLocal);
                                                // remove(Object) drops the first entry equal to this
                                                // item, so later rows move up one position.
                                                sCollections.remove(collectionItem);
                                                if (finalFile != null && finalFile.exists()) {
                                                    finalFile.delete();
                                                }
                                                notifyDataSetChanged();
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    }
                });

                // Play opens any non-null file through ACTION_VIEW with a video MIME type without
                // checking that it exists, then notifies the listener whether or not a file was
                // present.
                holder.play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsHelper.event("My Slideshows Play click", null);
                        if (finalFile != null) {
                            Uri path = Uri.fromFile(finalFile);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, "video/*");
                            mContext.startActivity(intent);
                        }
                         if (onAddSlide != null) {
                             onAddSlide.playVideo();
                         }
                    }
                });

                // Tapping the image does the same as play, but only when the file exists, and it
                // makes no listener callback.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsHelper.event("My Slideshows Play click", null);
                        if (finalFile != null && finalFile.exists()) {
                            Uri uri = Uri.fromFile(finalFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "video/*");
                            mContext.startActivity(intent);

                        }
                    }
                });
            }

        }
        return view;
    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    public class ViewHolder {
        public ImageView image;
        public ImageView imageAdd;
        public TextView name;
        public TextView size;
        public TextView status;
        public ImageButton delete;
        public ImageButton play;
        public ImageButton share;
        public LinearLayout linearLayout;
    }

    /**
     * The cache name comes from the item name with '/' turned into '.', and ':' and spaces turned
     * into '_', plus the .ej extension; for example, 'My Trip' gives 'My_Trip.ej'. A cached file
     * is shown through ImageLoader; otherwise one is built in the background.
     */
    private void createThumb(final String name, final ImageView image, final boolean withMp4Extension) {
        String dstName = name.replace('/', '.').replace(':', '_').replace(' ', '_');
        File  file;
        file =     new File(Environment.getExternalStorageDirectory().getPath()+"/SlideShowCreator/.thumb/",dstName+".ej");
        // Records which item this view now waits for; onPostExecute compares against it.
        image.setTag(name);


        if (file.exists()) {
            Logger.i("== " + Uri.fromFile(file).toString());
            ImageLoader.getInstance()
                    .displayImage("file:///" + file.getPath(), image);
        }
        else
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Spaces are kept here for locating the source video; they are replaced only in
                // the cache name below.
                String dstName = name.replace('/', '.').replace(':', '_');
                Logger.i("==  "+dstName);
                // withMp4Extension decides whether '.mp4' is appended to the name to find the
                // source video.
                File file = new File(Environment.getExternalStorageDirectory().getPath()+ "/SlideShowCreator/", (dstName+(withMp4Extension?".mp4":"")));
                Logger.i("==   "+ Uri.fromFile(file).toString());
                // Frame extraction runs off the UI thread. If no frame can be read, the result is
                // null; compress then throws inside the try, the cache file is deleted and null is
                // returned.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

                file = new File(Environment.getExternalStorageDirectory().getPath()+ "/SlideShowCreator/.thumb");
                // mkdir creates only the last directory, so the SlideShowCreator folder must
                // already exist for the cache to be written.
                if (!file.exists()) file.mkdir();
                file =    new File(Environment.getExternalStorageDirectory().getPath()+"/SlideShowCreator/.thumb/",dstName.replace(' ', '_')+".ej");
                Logger.i("==    "+Uri.fromFile(file).toString());
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // JPEG at quality 60 out of 100 keeps the cached thumbnail small.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    // No thumbnail file is left behind, so a later bind tries again.
                    file.delete();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A row reused for another item meanwhile keeps that item's picture.
                if (name.equals(image.getTag())) {
                    image.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged; the caller must do that
     * for rows to refresh.
     */
    public void setCollections(ArrayList<CollectionItem> collections) {
        sCollections = collections;
    }
}
