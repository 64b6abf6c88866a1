/*
 * Parcelable description of a video-building job that is passed between components in intents.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order and
 * with the same types, because a parcel carries no field names. A new field has to be added at the
 * same position in both.
 */
package com.beldeza.engine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Task implements Parcelable{

	public String chargedlogo;
	public String videoName;
	public int videoWidth;
	public int videoHeight;
	public String musicFilePath;
	public int seconds;
	public int timeType;
	public int transitionType;
	public ArrayList<String> images;
    public ArrayList<String> imagesPrepare;
	public String name;
    public String logoHoliday;

	public Task() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.chargedlogo);
		dest.writeString(this.videoName);
		dest.writeInt(this.videoWidth);
		dest.writeInt(this.videoHeight);
		dest.writeString(this.musicFilePath);
		dest.writeInt(this.seconds);
		dest.writeInt(this.timeType);
		dest.writeInt(this.transitionType);
		dest.writeStringList(this.images);
        dest.writeStringList(this.imagesPrepare);
        dest.writeString(this.name);
        dest.writeString(this.logoHoliday);
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild a Task from a parcel, and it
	 * delegates to the protected constructor.
	 */
	public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
		public Task createFromParcel(Parcel source) {
			return new Task(source);
		}

		public Task[] newArray(int size) {
			return new Task[size];
		}
	};

	protected Task(Parcel in) {
		this.chargedlogo = in.readString();
		this.videoName = in.readString();
		this.videoWidth = in.readInt();
		this.videoHeight = in.readInt();
		this.musicFilePath = in.readString();
		this.seconds = in.readInt();
		this.timeType = in.readInt();
		this.transitionType = in.readInt();
		// createStringArrayList returns null for a list that was written as null, so images can be
		// null after a round trip.
		this.images = in.createStringArrayList();
        this.imagesPrepare = in.createStringArrayList();
        this.name = in.readString();
        this.logoHoliday = in.readString();
	}
}
