/*
 * Declares the SDK's Room database with one accessor per DAO, and Room builds the implementation.
 * OneFlow opens it through Room.databaseBuilder in configure and then uses eventDAO and userDAO.
 */
package com.brirovia.analytics.sdkdb;

import androidx.room.RoomDatabase;

import com.brirovia.analytics.model.events.RecordEventDAO;
import com.brirovia.analytics.model.loguser.LogDAO;
import com.brirovia.analytics.sdkdb.adduser.UserDAO;
import com.brirovia.analytics.sdkdb.survey.SubmittedSurveyDAO;

/**
 * The SDK's Room database; Room's database builder finds its implementation, SDKDB_Impl.
 */
public abstract class SDKDB extends RoomDatabase {

    public abstract RecordEventDAO eventDAO();

    public abstract UserDAO userDAO();

    public abstract SubmittedSurveyDAO submittedSurveyDAO();

    public abstract LogDAO logDAO();
}
