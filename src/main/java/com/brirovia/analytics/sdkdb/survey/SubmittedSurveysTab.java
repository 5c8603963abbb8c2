/*
 * Holds one submitted-survey row: an int key and a survey id. The SerializedName annotations give
 * Gson the names `_id` and `survey_id`, which match the table's column names.
 */
package com.brirovia.analytics.sdkdb.survey;

import com.google.gson.annotations.SerializedName;

public class SubmittedSurveysTab {

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    @SerializedName("_id")
    private int _id;

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    @SerializedName("survey_id")
    private String surveyId;
}
