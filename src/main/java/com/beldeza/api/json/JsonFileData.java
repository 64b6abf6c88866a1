/*
 * Holder pairing a version number with a list of collection items.
 */
package com.beldeza.api.json;

import com.beldeza.api.CollectionItem;

import java.util.ArrayList;

public class JsonFileData {
	public int version;
    public ArrayList<CollectionItem> items = new ArrayList<CollectionItem>() {};
}
