/*
 * Declares storage operations for submitted-survey rows: insert one, list all, and look one up by
 * survey id.
 */
package com.brirovia.analytics.sdkdb.survey;

import java.util.List;

public interface SubmittedSurveyDAO {

    void insertSubmittedSurvey(SubmittedSurveysTab SubmittedSurveysTab);

    List<SubmittedSurveysTab> findSurveyAllSurvey();

    SubmittedSurveysTab findSurveyById(String session_id);

}
