/*
 * Converts lists of SurveyUserResponseChild to JSON text and back with Gson, so a whole list fits
 * in one column. A null value maps to null in both directions, and an empty list becomes "[]".
 */
package com.brirovia.analytics.sdkdb.convertes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirovia.analytics.model.survey.SurveyUserResponseChild;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SurveyUserResponseChildConverter implements Serializable {

    public SurveyUserResponseChildConverter() {}

    public ArrayList<SurveyUserResponseChild> toListFromString(String value) {
        if (value == null) {
            return null;
        }
        Gson gson = new Gson();
        // The TypeToken keeps the element type, so each entry is parsed as a
        // SurveyUserResponseChild. Malformed text makes Gson throw.
        Type listType = new TypeToken<ArrayList<SurveyUserResponseChild> >() {}.getType();
        return gson.fromJson(value, listType);
    }

    public String toStringFromList(ArrayList<SurveyUserResponseChild> list) {
        if (list == null) {
            return null;
        }
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<SurveyUserResponseChild> >() {}.getType();
        return gson.toJson(list, listType);
    }

}
