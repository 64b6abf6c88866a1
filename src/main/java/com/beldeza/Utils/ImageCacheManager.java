/*
 * Loads square thumbnails of local image files into ImageViews and caches generated JPEG previews
 * on disk. mCache maps a Uri path to its preview file. On a hit, getImageFile decodes the preview
 * on the calling thread. On a miss, it pushes a request onto a stack shared with one background
 * PhotosLoader thread, which it starts on first use. The loader pops the newest request first,
 * builds the preview with getPreview, writes it with getImage, records the path and posts a
 * BitmapDisplayer to the UI thread. The size field is shared: whatever size was passed last
 * applies to previews generated after that.
 */
package com.beldeza.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.beldeza.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageCacheManager {

    private final PhotosLoader photoLoaderThread;
    private final PhotosQueue photosQueue;
    private final Map<String, String> mCache;
    private File mCacheDir;
    private Activity activity;
    private int size;

    /**
     * Falls back to the external cache directory when the internal one is null and creates it if
     * missing. The loader runs one step below normal priority.
     */
    public ImageCacheManager(Application appContext) {
        mCacheDir = appContext.getCacheDir();
        if (mCacheDir == null) {
            mCacheDir = appContext.getExternalCacheDir();
        }
        if (mCacheDir != null && !mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        photoLoaderThread = new PhotosLoader();
        photosQueue = new PhotosQueue();
        mCache = Collections.synchronizedMap(new HashMap<String, String>());
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Switches the cache directory to Android/data/<package>/cache on external storage when it is
     * mounted and can be created. Map entries keep absolute paths, so previews written earlier are
     * still found.
     */
    public void setContext(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (getExternalCacheDir(context) != null) {
                mCacheDir = getExternalCacheDir(context);
            }
        }

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void getImageFile(Uri url, ImageView image, int size) {
        boolean flag = false;
        this.size = size;
        // It is a hit only when a non-null path is stored and that file still exists. Otherwise
        // any stale entry is dropped and the request is queued.
        if (mCache.containsKey(url.getPath()) && mCache.get(url.getPath()) != null) {
            File file = new File(mCache.get(url.getPath()));
            if (file.exists()) {
                flag = true;
                Bitmap mBitmap = BitmapFactory.decodeFile(mCache.get(url.getPath()));
                image.setImageBitmap(mBitmap);
            }
        }
        if (!flag) {
            PhotoToLoad photo = new PhotoToLoad(url.getPath(), image);
            if (mCache.containsKey(url.getPath())) {
                mCache.remove(url.getPath());
            }
            photosQueue.photosToLoad.remove(photo);
            // Pushing and calling notifyAll under the stack's lock wakes the loader if it is
            // waiting on an empty stack.
            synchronized (photosQueue.photosToLoad) {
                photosQueue.photosToLoad.push(photo);
                photosQueue.photosToLoad.notifyAll();
            }

            //Need to start the thread if it is not running yet
            if (photoLoaderThread.getState() == Thread.State.NEW) {
                // A thread can be started only once. After stopThread ends it, its state is
                // TERMINATED, so it is not started again here and new requests stay queued.
                photoLoaderThread.start();
            }
        }
    }

    /**
     * Removing the map entry forces getImageFile to miss, so a fresh preview is generated even if
     * one is already cached.
     */
    public void getResetImageFile(Uri url, ImageView image, int size) {
        if (mCache.containsKey(url.getPath())) {
            mCache.remove(url.getPath());
        }
        getImageFile(url, image, size);
    }

    private synchronized String getImage(String mUrl) {
        // The file name is the decimal hashCode of the path and may be negative, e.g. "-1234".
        // Paths with equal hash codes share one file.
        String filename = String.valueOf(mUrl.hashCode());
        File file = new File(mCacheDir, filename);
        try {
            file.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        //Create a bitmap preview and save
        Bitmap bitmap = getPreview(mUrl, size);

        //now that we created a preview image, let's write it to our cache
        String mFilePath = null;
        // When getPreview returned null, compress throws and the catch swallows it. The method
        // then returns null, which the loader treats as an error, and the empty file created above
        // stays in the cache.
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
            os.flush();
            mFilePath = file.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mFilePath;
    }

    /**
     * A first decode with inJustDecodeBounds reads only the dimensions. outWidth or outHeight of
     * -1 means the file could not be decoded.
     */
    private synchronized Bitmap getPreview(String uri, int size) {
        File image = new File(uri);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bounds.inPurgeable = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);

        if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
            return null;
        }
        int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outWidth
                : bounds.outHeight;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // size must be positive: 0 throws ArithmeticException here, outside the try. For 3000x2000
        // at size 200, the shorter side gives 2000 / 200 = 10, which the decoder rounds down to a
        // power of two, 8.
        opts.inSampleSize = originalSize / size;
        opts.inPurgeable = true;


        int imageWidth = bounds.outWidth;
        int imageHeight = bounds.outHeight;
        try {

            Bitmap target = BitmapFactory.decodeFile(image.getPath(), opts);

            // An image smaller than size on both sides is stretched to size by size, and its
            // aspect ratio is not kept.
            if ((imageWidth < size) && (imageHeight < size)) {
                return Bitmap.createScaledBitmap(target, size, size, false);
            } else {
                int targetWidth = 0;
                int targetHeight = 0;
                int targetLeft = 0;
                int targetTop = 0;
                // The longer side is fitted to size and the image is centred on the other axis.
                // For 400x300 at size 100, the factor is 0.25, the target is 100x75, and top is 50
                // - 37 = 13.
                if (imageWidth > imageHeight) {
                    float factor = (float) size / imageWidth;

                    targetWidth = size;
                    targetHeight = (int) (imageHeight * factor);
                    targetLeft = 0;
                    targetTop = (size / 2) - (targetHeight / 2);
                } else {
                    float factor = (float) size / imageHeight;

                    targetWidth = (int) (imageWidth * factor);
                    targetHeight = size;
                    targetLeft = (size / 2) - (targetWidth / 2);
                    targetTop = 0;
                }


                // The square canvas is filled black first, so the bands left around a non-square
                // image stay black.
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);

                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawRect(new Rect(0, 0, size, size), paint);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(target, targetWidth, targetHeight, true);
                canvas.drawBitmap(scaledBitmap, targetLeft, targetTop, null);

                return bitmap;
            }
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Interrupting ends the loader: either wait() throws InterruptedException, or the
     * Thread.interrupted() check at the end of the loop breaks it.
     */
    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    /**
     * Deletes every file in the cache directory, not only previews. listFiles returns null when
     * mCacheDir is not an existing directory.
     */
    public void clearCache() {
        mCache.clear();
        File[] files = mCacheDir.listFiles();
        for (File f : files)
            f.delete();
    }

    /**
     * Runs on the UI thread. The path "error" shows R.drawable.error, and any other path is
     * decoded and shown.
     */
    private static class BitmapDisplayer implements Runnable {

        ImageView imageView = null;
        final String path;

        public BitmapDisplayer(String path) {
            this.path = path;
            this.imageView = null;
        }

        public BitmapDisplayer(String path, ImageView imageView) {
            this.path = path;
            this.imageView = imageView;
        }

        public void run() {
            if (!"error".equals(path)) {
                Bitmap mBitmap = BitmapFactory.decodeFile(path);
                imageView.setImageBitmap(mBitmap);
            } else {
                imageView.setImageResource(R.drawable.error);
            }
        }
    }

    private class PhotosQueue {

        /**
         * The stack is both the queue and the lock that the loader waits on and that getImageFile
         * notifies.
         */
        private final Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
    }

    private class PhotosLoader extends Thread {

        public void run() {
            try {
                // wait() is called only while the stack is empty. Size is checked again after
                // waking, because the lock is released between the two checks.
                while (true) {
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0)
                            photosQueue.photosToLoad.wait();
                    }
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        String path = getImage(photoToLoad.url);
                        // A null path is stored too. Because the lookup in getImageFile needs a
                        // non-null value, the next request for this Uri is queued again.
                        mCache.put(photoToLoad.url, path);
                        if (path != null) {
                            if (photoToLoad.imageView == null) {
                                BitmapDisplayer displayer = new BitmapDisplayer(path);
                                Activity mActivity = (Activity) photoToLoad.context;
                                mActivity.runOnUiThread(displayer);
                            } else {
                                Object tag = photoToLoad.imageView.getTag();
                                // The bitmap is shown only if the view's tag still equals the Uri
                                // path. Callers must set that tag, and a view reused for another
                                // image in the meantime is left alone.
                                if (tag != null && tag.equals(photoToLoad.url)) {
                                    BitmapDisplayer bmpDisplayer = new BitmapDisplayer(path, photoToLoad.imageView);
                                    Activity a;
                                    try {
                                        a = (Activity) photoToLoad.imageView.getContext();
                                    } catch (ClassCastException e) {
                                        // When the view's context is not an Activity, the Activity
                                        // given to setActivity is used to reach the UI thread.
                                        a = activity;
                                    }
                                    a.runOnUiThread(bmpDisplayer);
                                }
                            }
                        } else {
                            BitmapDisplayer displayer = new BitmapDisplayer("error", photoToLoad.imageView);
                            Activity a = null;
                            if (photoToLoad.context == null) {
                                try {
                                    a = (Activity) photoToLoad.imageView.getContext();
                                } catch (ClassCastException e) {
                                    a = (Activity) photoToLoad.context;
                                }
                            } else {
                                a = (Activity) photoToLoad.context;
                            }
                            if (a != null) {
                                a.runOnUiThread(displayer);
                            }
                        }
                    }
                    // Thread.interrupted() also clears the flag. The check runs once per pass,
                    // after any work in that pass.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //Task for the queue
    private static class PhotoToLoad {

        public final String url;
        public ImageView imageView = null;
        public Context context;

        public PhotoToLoad(String u, Context context) {
            url = u;
            this.context = context;
        }

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    /**
     * Builds the path Android/data/<package>/cache under external storage. When the directory is
     * missing, it puts a .nomedia file in Android/data and returns null if the directory can't be
     * created.
     */
    private static File getExternalCacheDir(Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if (!appCacheDir.exists()) {
            try {
                new File(dataDir, ".nomedia").createNewFile();
            } catch (IOException e) {
            }

            if (!appCacheDir.mkdirs()) {
                return null;
            }
        }

        return appCacheDir;
    }
}
