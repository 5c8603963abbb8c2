package com.brirovia.analytics.model.adduser;

import com.brirovia.analytics.model.BaseModel;

/**
 * One location of an analytics user, kept as JSON in the User table's locations column.
 */
public class LocationDetails extends BaseModel {
}
