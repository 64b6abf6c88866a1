package com.beldeza.FileManager;

/**
 * Constructor order is path, selected, duration, size; duration comes before size.
 */
public class AudioRecord {
	public final String name;
	public final Boolean selected;
	public final int lengthInKb;
	public final int duration;

	public AudioRecord(String n, Boolean s, int d, int l) {
		this.name = n;
		this.selected = s;
		this.duration = d;
		this.lengthInKb = l;
	}
}
