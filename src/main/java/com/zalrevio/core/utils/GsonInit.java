/*
 * Every conversion passes through one Gson held in a static field, with org.json values crossing
 * as JSON text: input objects are turned into text with toString and parsed by Gson, and output
 * beans are written by Gson and parsed again by org.json.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One shared Gson for the plugins: JS options (org.json objects or their text) to beans, and
 * beans back to the org.json values that CallbackContext answers with.
 */
public class GsonInit {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        // A null object or null text gives null without calling Gson.
        return fromJson(json == null ? null : json.toString(), cls);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return json == null ? null : GSON.fromJson(json, cls);
    }

    public static <T> ArrayList<T> toList(JSONArray array, Class<T> cls) {
        if (array == null) {
            return new ArrayList<>();
        }
        // TypeToken.getParameterized builds the ArrayList<cls> type at runtime; with a raw
        // ArrayList Gson would not know the element type.
        ArrayList<T> list = GSON.fromJson(array.toString(),
                TypeToken.getParameterized(ArrayList.class, cls).getType());
        // The result is never null: a null array or a null parse both give an empty list.
        return list == null ? new ArrayList<T>() : list;
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static JSONObject toJSONObject(Object object) throws JSONException {
        // Throws JSONException when the bean does not serialize to an object; for example, a null
        // bean gives the text "null".
        return new JSONObject(toJson(object));
    }

    public static JSONArray toJSONArray(Object object) throws JSONException {
        return new JSONArray(toJson(object));
    }
}
