// A small replacement for MobTools' Hashon, written for this project: JSON to and from HashMap through Gson.
package com.mob.tools.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Hashon {

    /** Objects become HashMaps and arrays ArrayLists; null when json is not a JSON object. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> fromJson(String json) {
        try {
            JsonElement root = new JsonParser().parse(json);
            return root.isJsonObject() ? (HashMap<String, Object>) toValue(root) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Numbers are written as their text, so those read by fromJson come back unchanged. */
    public String fromHashMap(HashMap<String, Object> map) {
        Gson gson = new GsonBuilder().serializeNulls()
                .registerTypeHierarchyAdapter(Number.class, (JsonSerializer<Number>) (n, type, ctx) -> new JsonPrimitive(n))
                .create();
        return gson.toJson(map);
    }

    /** Numbers stay as the parser gives them, so their text is kept ("200", not "200.0"). */
    private static Object toValue(JsonElement e) {
        if (e.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(toValue(item));
            return list;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
    }
}
