package com.beldeza.FileManager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of the picker grid: its path on the storage. Parcelable so a selection survives
 * rotation.
 */
public class FileItem implements Parcelable {
    public String sdcardPath;

    public FileItem() {
    }

    private FileItem(Parcel in) {
        sdcardPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sdcardPath);
    }

    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
