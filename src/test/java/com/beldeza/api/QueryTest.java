/*
 * Runs AsyncQueryLoader through CollectionQuery, a subclass whose background step parses a
 * collection JSON string with JsonParser.parseCollection, and also checks the parser's filtering
 * on its own. A registered OnLoadCompleted listener receives each result and exception, and the
 * tests collect them in loads; await repeats Host.settle until the expected number of loads has
 * arrived.
 */
package com.beldeza.api;

import android.content.Context;

import com.beldeza.api.query.AsyncQueryLoader;
import com.beldeza.api.query.JsonParser;
import com.weltedex.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    /** Nothing in the app subclasses the loader yet: this one reads a collection JSON in the background. */
    static class CollectionQuery extends AsyncQueryLoader<String, ArrayList<CollectionItem>> {
        CollectionQuery(Context context) {
            super(context);
        }

        /**
         * json[0] must hold the whole document; any parse failure is stored on the task and the
         * result becomes null, and the listener then receives both.
         */
        @Override
        protected ArrayList<CollectionItem> doInBackground(MyTask task, String... json) {
            try {
                return JsonParser.parseCollection(new JSONObject(json[0]), "items");
            } catch (Exception e) {
                task.exception = e;
                return null;
            }
        }
    }

    /**
     * Results and exceptions in the order the listener received them; await counts the entries.
     */
    private final List<Object> loads = new ArrayList<>();
    private CollectionQuery query;

    @Before
    public void setUp() throws Exception {
        Host.install();
        query = new CollectionQuery(RuntimeEnvironment.getApplication());
    }

    /** One query at a time runs in the background and hands the parsed collection to the listener. */
    @Test
    public void queryParsesTheCollectionInTheBackgroundOneAtATime() throws Exception {
        query.registerListener(new AsyncQueryLoader.OnLoadCompleted<ArrayList<CollectionItem>>() {
            @Override
            public void onLoad(AsyncQueryLoader loader, ArrayList<CollectionItem> result, Exception exception) {
                loads.add(result);
                if (loads.size() == 1) {
                    // Starting the next query from inside onLoad must succeed, so the loader
                    // already counts as idle by the time its listener runs.
                    assertTrue("a listener may start the next query", query.startTask("{}"));
                }
            }
        });
        assertTrue(query.startTask("{\"items\":[{\"status\":\"temp\",\"url\":\"u\",\"thumb\":\"t\",\"name\":\"Trip\",\"size\":12,"
                + "\"date\":\"03/05/14 17:30\"}]}"));
        // A second start while the first query is still running is refused with false; the second
        // load checked below comes from the listener's restart.
        assertFalse(query.startTask("{}"));
        await(2);

        CollectionItem trip = ((List<CollectionItem>) loads.get(0)).get(0);
        assertEquals("Trip", trip.name);
        assertEquals(12, trip.size);
        assertEquals("u", trip.urlLocal);
        assertEquals("t", trip.thumbLocal);
        Calendar march5 = Calendar.getInstance();
        // "03/05/14 17:30" is expected as March 5, 2014, 17:30 local time; clear() zeroes the
        // seconds and milliseconds so the comparison is exact.
        march5.clear();
        march5.set(2014, Calendar.MARCH, 5, 17, 30);
        assertEquals(march5.getTimeInMillis(), trip.createVideoTime);
        // "{}" has no items array, so the second load is an empty list, not null.
        assertEquals(new ArrayList<>(), loads.get(1));
        assertFalse(query.isStarted());
    }

    /** Only "temp" entries with a url count; a bad date leaves the time at 0; a non-object entry fails the query. */
    @Test
    public void onlyTempEntriesWithAUrlCountAndABrokenEntryFailsTheQuery() throws Exception {
        // Of the four entries only the last one survives: the status must equal "temp" exactly,
        // and an entry with no url or no status is dropped; the last entry's unreadable date
        // leaves createVideoTime at 0.
        List<CollectionItem> items = JsonParser.parseCollection(new JSONObject("{\"items\":["
                + "{\"status\":\"Temp\",\"url\":\"a\",\"name\":\"case\"},{\"status\":\"temp\",\"name\":\"no url\"},"
                + "{\"url\":\"c\",\"name\":\"no status\"},{\"status\":\"temp\",\"url\":\"d\",\"name\":\"kept\",\"date\":\"soon\"}]}"),
                "items");
        assertEquals(1, items.size());
        assertEquals("kept", items.get(0).name);
        assertEquals(0, items.get(0).createVideoTime);
        assertTrue(JsonParser.parseCollection(new JSONObject("{\"other\":[]}"), "items").isEmpty());

        query.registerListener(new AsyncQueryLoader.OnLoadCompleted<ArrayList<CollectionItem>>() {
            @Override
            public void onLoad(AsyncQueryLoader loader, ArrayList<CollectionItem> result, Exception exception) {
                loads.addAll(Arrays.asList(result, exception));
            }
        });
        // A string where an entry object is expected makes parsing throw, so the listener gets a
        // null result together with a non-null exception.
        query.startTask("{\"items\":[\"not an object\"]}");
        await(2);
        assertNull(loads.get(0));
        assertNotNull(loads.get(1));
    }

    /**
     * The loop gives up after 20 rounds, so a load that never arrives shows up as a failed
     * assertion instead of a hang.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 20 && loads.size() < count; i++) {
            Host.settle();
        }
    }
}
