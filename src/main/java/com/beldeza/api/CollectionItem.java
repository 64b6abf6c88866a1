/*
 * An item that can be passed between Android components as a Parcel. writeToParcel and CREATOR
 * must handle the six fields in the same order (name, size, urlLocal, thumbLocal, createVideoTime,
 * status), or values land in the wrong fields. hasLocal only checks that a local path is set,
 * while isLocalExists checks the file system.
 */
package com.beldeza.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

public class CollectionItem implements Parcelable {
    /**
     * Values for status: 0 while the item is being created, 1 once it is done.
     */
    public static final int COLLECTION_STATUS_CREATING = 0;
    public static final int COLLECTION_STATUS_DONE = 1;

    public String name = "";
    public long size;
    public String urlLocal = "";
    public String thumbLocal = "";

    public long createVideoTime;
    public int status;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(urlLocal);
        dest.writeString(thumbLocal);
        dest.writeLong(createVideoTime);
        dest.writeInt(status);
    }

    public static final Creator<CollectionItem> CREATOR
            = new Creator<CollectionItem>() {
        @Override
        public CollectionItem createFromParcel(Parcel in) {
            CollectionItem i = new CollectionItem();
            i.name = in.readString();
            i.size = in.readLong();
            i.urlLocal = in.readString();
            i.thumbLocal = in.readString();
            i.createVideoTime = in.readLong();
            i.status = in.readInt();
            return i;
        }

        @Override
        public CollectionItem[] newArray(int size) {
            // A negative size is clamped to 0, so this returns an empty array instead of throwing.
            return new CollectionItem[Math.max(size, 0)];
        }
    };

    public boolean hasLocal() {
        return !TextUtils.isEmpty(urlLocal);
    }

    public boolean isLocalExists() {
        // new File throws NullPointerException if urlLocal is null, which hasLocal tolerates; a
        // parcel that carried a null string leaves urlLocal null.
        File file = new File(urlLocal);
        return file.exists();
    }

    @Override
    public String toString() {
        // Fields are joined without separators, so name "a" and size 12 give "a12" followed by the
        // rest.
        String s = "";
        s += name;
        s += size;
        s += urlLocal;
        s += thumbLocal;
        s += createVideoTime;
        s += status;
        return s;
    }
}
