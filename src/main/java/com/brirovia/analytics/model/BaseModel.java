package com.brirovia.analytics.model;

import java.io.Serializable;

/**
 * Common parent of the SDK's request and response models.
 */
public class BaseModel implements Serializable {
}
