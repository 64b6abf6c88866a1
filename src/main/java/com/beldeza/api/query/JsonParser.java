/*
 * Turns a JSON object into a list of collection items. parseCollection reads the array stored
 * under the given key. It keeps entries whose status is "temp" and which carry a url, and copies
 * their fields into new CollectionItem objects in array order. A missing key yields an empty list.
 */
package com.beldeza.api.query;

import com.beldeza.api.CollectionItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
    /**
     * load collection from json object
     * @param jsonObject json to read
     * @param rootItem name of the array holding the items
     * @return fill List<CollectionItem>
     * @throws Exception
     */
    public static ArrayList<CollectionItem> parseCollection(JSONObject jsonObject, String rootItem) throws Exception{
        ArrayList<CollectionItem> collectionItems = new ArrayList<CollectionItem>();
            if (jsonObject.has(rootItem)){
                JSONArray jsonItemArray = jsonObject.getJSONArray(rootItem);
                for (int i = 0; i < jsonItemArray.length(); i++){
                    JSONObject jsonItemObject = jsonItemArray.getJSONObject(i);
                    // Entries without a status, or with any other status, are skipped silently.
                    if (jsonItemObject.has("status") && jsonItemObject.getString("status").equals("temp")){
                        String name = "";
                        String url = "";
                        String thumb = "";
                        // These are the defaults used when an optional key is absent: empty
                        // strings and zero.
                        long size = 0;
                        int timeLife = 0;
                        long ctime = 0;
                        String waitId = "";
                        long assetId = 0;
                        // The url is required, so an entry without it adds nothing, even when its
                        // status is temp.
                        if (jsonItemObject.has("url")){
                            url = jsonItemObject.getString("url");
                            if (jsonItemObject.has("thumb")){
                                thumb = jsonItemObject.getString("thumb");
                            }
                            if (jsonItemObject.has("name")){
                                name = jsonItemObject.getString("name");
                            }
                            // A key that is present but holds the wrong type makes getLong or
                            // getInt throw, and that exception propagates out of parseCollection.
                            if (jsonItemObject.has("size")){
                                size = jsonItemObject.getLong("size");
                            }
                            if (jsonItemObject.has("timelife")){
                                timeLife = jsonItemObject.getInt("timelife");
                            }
                            if (jsonItemObject.has("date")){
                                String date = jsonItemObject.getString("date");
                                // A new formatter is built for each entry, and SimpleDateFormat
                                // uses the default locale and time zone, so the resulting millis
                                // depend on the device setting.
                                DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
                                try
                                {
                                    // A date that does not match the pattern leaves ctime at zero
                                    // instead of failing the whole parse.
                                    Date result = df.parse(date);
                                    ctime = result.getTime();

                                }
                                catch (Exception ignored) {
                                }
                            }
                            if (jsonItemObject.has("waitId")){
                                waitId = jsonItemObject.getString("waitId");
                            }
                            if (jsonItemObject.has("assetId")){
                                assetId = jsonItemObject.getLong("assetId");
                            }
                            // Only name, size, date, url and thumb reach the item, with url and
                            // thumb filling the local path fields.
                            CollectionItem item = new CollectionItem();
                            item.name = name;
                            item.size = size;
                            item.createVideoTime = ctime;
                            item.urlLocal = url;
                            item.thumbLocal = thumb;
							collectionItems.add(item);
                        }
                    }
                }
            }
        return collectionItems;
    }
}
