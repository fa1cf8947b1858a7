package net.talravan.android.lib.basic.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UtilString {

	/**
	 * JSON array of objects -> one map per object; a single object -> one map. Values keep their
	 * written text ("0", "null"); nested arrays/objects come back as JSON text. null or bad input
	 * gives an empty list.
	 */
	public static ArrayList<Map<String, String>> getListMapByJson(String json) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (json == null)
			return list;
		try {
			JsonElement root = JsonParser.parseString(json);
			JsonArray array = root.isJsonArray() ? root.getAsJsonArray() : new JsonArray();
			if (root.isJsonObject())
				array.add(root);
			for (JsonElement item : array) {
				if (!item.isJsonObject())
					continue;
				Map<String, String> map = new HashMap<String, String>();
				for (Map.Entry<String, JsonElement> e : item.getAsJsonObject().entrySet()) {
					JsonElement v = e.getValue();
					map.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
				list.add(map);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return list;
	}
}
