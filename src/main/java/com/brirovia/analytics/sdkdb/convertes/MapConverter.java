/*
 * Turns a string-to-string HashMap into JSON text and back with Gson, so the map can be kept in
 * one text column.
 */
package com.brirovia.analytics.sdkdb.convertes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;

/**
 * <p>
 * This class used to serialize/de-serialize Map<String,String>
 *
 *
 * */
public class MapConverter implements Serializable {
    public String mapToString(HashMap<String, String> map) {
        if (map == null) {
            // A null map is stored as an empty string, not null, so the two directions are not
            // symmetric for a missing map.
            return "";
        }
        Gson gson = new Gson();
        String json = gson.toJson(map);
        return json;
    }

    public HashMap<String, String> stringToMap(String mapString) {
        // No null check is made here, and the input goes straight to Gson. Text that is not a JSON
        // object of strings makes Gson throw.
        HashMap<String, String> map = new Gson().fromJson(mapString,
                new TypeToken<HashMap<String, String>>() {
                }.getType());
        return map;
    }
}
