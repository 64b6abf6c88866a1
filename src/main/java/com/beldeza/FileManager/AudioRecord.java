/*
 * Holds one audio file's path, a selection flag, its duration in milliseconds and its size in
 * bytes, all fixed at construction.
 */
package com.beldeza.FileManager;

public class AudioRecord {
	public final String path;
	public final Boolean selected;
	public final int sizeInBytes;
	public final int duration;

	public AudioRecord(String path, Boolean selected, int duration, int sizeInBytes) {
		this.path = path;
		this.selected = selected;
		this.duration = duration;
		this.sizeInBytes = sizeInBytes;
	}
}
