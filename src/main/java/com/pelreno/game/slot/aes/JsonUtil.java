/*
 * Converts between a flat map of strings and the text of one JSON object. createJson writes the
 * map as an object; parseJson reads each top-level key of an object back into a new map.
 */
package com.pelreno.game.slot.aes;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static String createJson(HashMap<String, String> map) {
        return new JSONObject(map).toString();
    }

    public static HashMap<String, String> parseJson(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object, so callers must handle bad
        // stored or received text.
        JSONObject obj = new JSONObject(json);
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString gives each value as text, so a number such as {"coins":100} comes back as
            // "100" and a nested object as its JSON text.
            map.put(key, obj.optString(key));
        }
        return map;
    }
}
