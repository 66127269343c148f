package com.obrevo.shop.util;

import com.google.gson.Gson;

/**
 * Maps a JSON reply onto an entity bean with Gson. Malformed JSON throws a
 * JsonSyntaxException, which every caller catches.
 */
public class JsonParserUtil {

    private static final Gson GSON = new Gson();

    public static <T> T getSingleBean(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
