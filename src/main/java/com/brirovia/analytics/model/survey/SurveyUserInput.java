/*
 * Holds a set of survey answers waiting on the device, linked to an analytics user, a session and
 * a survey by their ids. It is a plain holder with getters and setters, and no method here checks
 * or fills any field.
 */
package com.brirovia.analytics.model.survey;

import com.brirovia.analytics.model.BaseModel;

import java.util.ArrayList;

/**
 * One row of the SurveyUserInput table: a survey answered on the device and not yet sent.
 */
public class SurveyUserInput extends BaseModel {
    /**
     * An Integer, so unlike RecordEventsTab's int it can be null rather than 0 when no id is set.
     */
    private Integer _id;
    private String analytic_user_id;
    private String session_id;
    private String survey_id;
    private String os;
    private ArrayList<SurveyUserResponseChild> answers;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getAnalytic_user_id() {
        return analytic_user_id;
    }

    public void setAnalytic_user_id(String analytic_user_id) {
        this.analytic_user_id = analytic_user_id;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getSurvey_id() {
        return survey_id;
    }

    public void setSurvey_id(String survey_id) {
        this.survey_id = survey_id;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public ArrayList<SurveyUserResponseChild> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<SurveyUserResponseChild> answers) {
        this.answers = answers;
    }
}
