/*
 * Exercises two string helpers. The first parses JSON text, either an array of objects or a single
 * object, into a list of string maps whose values are the text form of each field. The second
 * rewrites request URLs so they reach the test server or a domain set through changeUrl.
 */
package com.jalvirix.shuanglu.utils;

import com.jalvirix.shuanglu.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.*;

public class StringManagerTest extends AppTestBase {

    @Test
    public void jsonBecomesListOfTextMaps() {
        ArrayList<Map<String, String>> rows = StringManager.getListMapByJson("[{\"id\":101,\"name\":\"P1001\"},{\"id\":102,\"zip\":null}]");
        assertEquals(2, rows.size());
        assertEquals("101", rows.get(0).get("id"));
        assertEquals("P1001", rows.get(0).get("name"));
        // A JSON null comes back as the four-letter text "null", not as a Java null.
        assertEquals("null", rows.get(1).get("zip"));

        // A single object yields a one-element list, and a nested object or array stays as JSON
        // text that can be parsed again, as the next lines do twice.
        ArrayList<Map<String, String>> one = StringManager.getListMapByJson("{\"errorcode\":0,\"content\":{\"rows\":[{\"a\":1.5}]}}");
        assertEquals(1, one.size());
        assertEquals("0", one.get(0).get("errorcode"));
        String nested = StringManager.getListMapByJson(one.get(0).get("content")).get(0).get("rows");
        assertEquals("1.5", StringManager.getListMapByJson(nested).get(0).get("a"));

        // Null or malformed input gives an empty list rather than an exception.
        assertTrue(StringManager.getListMapByJson(null).isEmpty());
        assertTrue(StringManager.getListMapByJson("not json {").isEmpty());
    }

    @Test
    public void replaceUrlPointsOtherHostsAtTheConfiguredServer() {
        String mine = "http://127.0.0.1:" + server.getPort();
        // Only the scheme, host and port are swapped; the path and query are kept, and a URL
        // already on the test server comes back unchanged.
        assertEquals(mine + "/AnyChatFaceXClient/v1/client/viewPic?path=pic/b1.png",
                StringManager.replaceUrl("http://pic.example:9000/AnyChatFaceXClient/v1/client/viewPic?path=pic/b1.png"));
        assertEquals(mine + "/a/b.png", StringManager.replaceUrl(mine + "/a/b.png"));

        // a domain given through changeUrl is where the requests go
        StringManager.changeUrl("127.0.0.2:9001");
        assertEquals("http://127.0.0.2:9001/AnyChatFaceXClient/v1/client/getAllBusiness", StringManager.replaceUrl(StringManager.api_getAllBusiness));
    }
}
