/*
 * Holds the analytics user kept in the User table. OneFlow.configure creates it with a random UUID
 * as analytic_user_id and the current time in created_on and updated_on, and logUser reads that id
 * back. The shown code sets none of the name, system_id, device or location fields. The timestamps
 * are boxed Longs, so an unset one is null rather than 0.
 */
package com.brirovia.analytics.model.adduser;

import com.brirovia.analytics.model.BaseModel;

import java.util.ArrayList;

/**
 * One row of the User table: the analytics user of this install.
 */
public class AddUserResultResponse extends BaseModel {
    /**
     * The anonymous id of this install; OneFlow sends it as anonymous_user_id.
     */
    private String analytic_user_id;
    private String first_name;
    private String last_name;
    private String system_id;
    private ArrayList<DeviceDetails> devices;
    private ArrayList<LocationDetails> locations;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis in configure.
     */
    private Long created_on;
    private Long updated_on;

    public String getAnalytic_user_id() {
        return analytic_user_id;
    }

    public void setAnalytic_user_id(String analytic_user_id) {
        this.analytic_user_id = analytic_user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getSystem_id() {
        return system_id;
    }

    public void setSystem_id(String system_id) {
        this.system_id = system_id;
    }

    public ArrayList<DeviceDetails> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<DeviceDetails> devices) {
        this.devices = devices;
    }

    public ArrayList<LocationDetails> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<LocationDetails> locations) {
        this.locations = locations;
    }

    public Long getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Long created_on) {
        this.created_on = created_on;
    }

    public Long getUpdated_on() {
        return updated_on;
    }

    public void setUpdated_on(Long updated_on) {
        this.updated_on = updated_on;
    }
}
