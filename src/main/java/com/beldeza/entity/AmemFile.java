/*
 * Pairs a file with a type tag. isImage and isAudio compare that tag with the two constants by
 * string equality, so any other tag is neither.
 */
package com.beldeza.entity;

import java.io.File;

public class AmemFile {

	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_AUDIO = "audio";

	private File file;
	private String type;

	public AmemFile(File file, String type) {
		this.file = file;
		this.type = type;
	}

	public boolean isImage() {
		return type.equals(TYPE_IMAGE);
	}

	public boolean isAudio() {
		return type.equals(TYPE_AUDIO);
	}

	public String getName() {
		return file.getName();
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public File getFile() {
		return file;
	}
}
