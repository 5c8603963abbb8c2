/*
 * Holds one stored event; RecordEventDAO_Impl maps each field to the column of the same name, and
 * writes boxed fields that are null as NULL.
 */
package com.brirovia.analytics.model.events;

import java.util.HashMap;

/**
 * One row of the recordEvents table: an event recorded on the device.
 */
public class RecordEventsTab {
    /**
     * An _id of 0 marks an unsaved object. The DAO inserts it as NULL.
     */
    private int _id;
    private String name;
    /**
     * Values are already text, because OneFlow.recordEvents converts each one with String.valueOf.
     */
    private HashMap<String, String> parameters;
    /**
     * Milliseconds since the epoch at the moment recordEvents ran.
     */
    private Long time;
    /**
     * OneFlow.recordEvents does not set this, so the events it records store NULL here.
     */
    private String value;
    /**
     * recordEvents stores false; a NULL column reads back as null, not false.
     */
    private Boolean synced;
    private Long created_on;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Long getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Long created_on) {
        this.created_on = created_on;
    }
}
