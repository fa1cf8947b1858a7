/*
 * Checks that an adapter built on a plain list or on a JSON array reports its count and items from
 * that source, and that a null source gives a count of zero.
 */
package com.jalvirix.shuanglu.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.jalvirix.shuanglu.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class BasicAdapterTest extends AppTestBase {

    /**
     * Minimal concrete subclass: getView only hands back the recycled view, so the test exercises
     * nothing but the base class's count and item lookup.
     */
    private class Rows extends BasicAdapter {
        Rows(List list) {
            super(app, list);
        }

        Rows(JSONArray array) {
            super(app, array);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return convertView;
        }
    }

    @Test
    public void servesItemsFromItsListOrItsJsonArray() throws Exception {
        Rows list = new Rows(Arrays.asList("a", "b"));
        assertEquals(2, list.getCount());
        assertEquals("b", list.getItem(1));
        assertEquals(0, new Rows((List) null).getCount());

        Rows json = new Rows(new JSONArray("[{\"id\":1},{\"id\":2}]"));
        assertEquals(2, json.getCount());
        assertEquals(2, ((JSONObject) json.getItem(1)).getInt("id"));
        // An index past the end of the JSON array gives null rather than throwing.
        assertNull(json.getItem(2));
        json.setJsonArrayData(null);
        assertEquals(0, json.getCount());
    }
}
