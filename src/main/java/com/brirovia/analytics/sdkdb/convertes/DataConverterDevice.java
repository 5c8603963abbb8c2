/*
 * Turns a list of DeviceDetails into JSON text with Gson and back, so the whole list fits in one
 * text column. A null value maps to null in both directions.
 */
package com.brirovia.analytics.sdkdb.convertes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirovia.analytics.model.adduser.DeviceDetails;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * <p>
 * Description : Class DataConverterDevice, to serialize/deserialize the model Device
 * */
public class DataConverterDevice implements Serializable {

    public DataConverterDevice() {
    }

    public ArrayList<DeviceDetails> toListFromString(String value) {
        if (value == null) {
            return null;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures the full generic type, so Gson builds
        // DeviceDetails elements instead of generic maps. Malformed text makes Gson throw.
        Type listType = new TypeToken<ArrayList<DeviceDetails>>() {
        }.getType();
        return gson.fromJson(value, listType);
    }

    public String toStringFromList(ArrayList<DeviceDetails> list) {
        if (list == null) {
            return null;
        }
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<DeviceDetails>>() {
        }.getType();
        // Writing with the same list type keeps the output readable by toListFromString.
        return gson.toJson(list, listType);
    }
}
