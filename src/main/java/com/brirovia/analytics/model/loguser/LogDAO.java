/*
 * Declares storing one survey input, deleting inputs by id array, and fetching one.
 */
package com.brirovia.analytics.model.loguser;

import com.brirovia.analytics.model.survey.SurveyUserInput;

public interface LogDAO {
    void insertUserInput(SurveyUserInput surveyUserInput);

    Integer deleteSurvey(Integer[] ids);

    SurveyUserInput getOfflineUserInput();
}
