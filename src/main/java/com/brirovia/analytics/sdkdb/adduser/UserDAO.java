package com.brirovia.analytics.sdkdb.adduser;

import com.brirovia.analytics.model.adduser.AddUserResultResponse;

/**
 * <p>
 * This interface is DAO interface to access data from database in object form
 *
 *
 * */
public interface UserDAO {

    /**
     * This method will insert record in database
     * */
    void insertUser(AddUserResultResponse data);

    /**
     * This method will fetch record from database
     * */
    AddUserResultResponse getUser();
}
