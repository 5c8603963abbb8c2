package com.brirovia.analytics.model.survey;

import com.brirovia.analytics.model.BaseModel;

/**
 * One answer of a survey input, kept as JSON in the SurveyUserInput table's answers column.
 */
public class SurveyUserResponseChild extends BaseModel {
}
