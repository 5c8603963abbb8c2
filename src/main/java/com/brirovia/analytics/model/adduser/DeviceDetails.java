package com.brirovia.analytics.model.adduser;

import com.brirovia.analytics.model.BaseModel;

/**
 * One device of an analytics user, kept as JSON in the User table's devices column.
 */
public class DeviceDetails extends BaseModel {
}
