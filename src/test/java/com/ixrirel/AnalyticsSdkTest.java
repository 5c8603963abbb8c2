/*
 * Checks that the analytics SDK's Room database keeps what its DAOs write across a close and
 * reopen, and that its type converters handle null. The first test reads an empty database,
 * inserts a user, an event, a submitted survey and an offline survey input, then closes it. It
 * reopens the same named file and reads each row back. The second test calls the device-list and
 * map converters directly, without a database.
 */
package com.ixrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.brirovia.analytics.model.adduser.AddUserResultResponse;
import com.brirovia.analytics.model.adduser.DeviceDetails;
import com.brirovia.analytics.model.events.RecordEventsTab;
import com.brirovia.analytics.model.survey.SurveyUserInput;
import com.brirovia.analytics.model.survey.SurveyUserResponseChild;
import com.brirovia.analytics.sdkdb.SDKDB;
import com.brirovia.analytics.sdkdb.convertes.DataConverterDevice;
import com.brirovia.analytics.sdkdb.convertes.MapConverter;
import com.brirovia.analytics.sdkdb.survey.SubmittedSurveysTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Job 18: the analytics SDK's Room database, its DAOs and converters.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSdkTest {

    /**
     * Each call builds a new Room instance on the same file name, so a second call reaches the
     * rows the first one wrote. Main-thread queries are allowed because the tests call the DAOs
     * synchronously.
     */
    private static SDKDB open() {
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), SDKDB.class, "sdk-test.db")
                .allowMainThreadQueries().build();
    }

    @Test
    public void daosStoreAndReadBackAndTheSchemaHoldsOnReopen() {
        SDKDB db = open();
        // On an empty database the single-row lookups return null rather than throwing, and the
        // survey list comes back empty.
        assertNull(db.userDAO().getUser());
        assertTrue(db.submittedSurveyDAO().findSurveyAllSurvey().isEmpty());
        assertNull(db.logDAO().getOfflineUserInput());

        // Locations and updated_on are left unset so that the reads after reopening can show unset
        // columns come back as null.
        AddUserResultResponse user = new AddUserResultResponse();
        user.setAnalytic_user_id("anon-1");
        user.setDevices(new ArrayList<>());
        user.setCreated_on(5L);
        db.userDAO().insertUser(user);

        RecordEventsTab event = new RecordEventsTab();
        event.setName("connect_vpn");
        HashMap<String, String> params = new HashMap<>();
        params.put("ip_address", "203.0.113.10");
        event.setParameters(params);
        event.setSynced(false);
        db.eventDAO().insertEvent(event);

        SubmittedSurveysTab survey = new SubmittedSurveysTab();
        survey.setSurveyId("survey-7");
        db.submittedSurveyDAO().insertSubmittedSurvey(survey);

        SurveyUserInput input = new SurveyUserInput();
        input.setSurvey_id("survey-7");
        input.setAnswers(new ArrayList<>(List.of(new SurveyUserResponseChild())));
        db.logDAO().insertUserInput(input);
        // Closing and reopening shows the rows are stored in the file, not held by the open
        // instance.
        db.close();

        db = open();
        AddUserResultResponse storedUser = db.userDAO().getUser();
        assertEquals("anon-1", storedUser.getAnalytic_user_id());
        // An empty device list comes back empty, while the unset locations come back null, so the
        // converters keep the two cases apart.
        assertTrue(storedUser.getDevices().isEmpty());
        assertNull(storedUser.getLocations());
        assertEquals(Long.valueOf(5L), storedUser.getCreated_on());
        assertNull(storedUser.getUpdated_on());

        RecordEventsTab storedEvent = db.eventDAO().getEvents().get(0);
        // Generated ids start at 1 on the first insert into each table.
        assertEquals(1, storedEvent.get_id());
        assertEquals("203.0.113.10", storedEvent.getParameters().get("ip_address"));
        assertFalse(storedEvent.getSynced());
        assertNull(storedEvent.getTime());

        SubmittedSurveysTab storedSurvey = db.submittedSurveyDAO().findSurveyById("survey-7");
        assertEquals(1, storedSurvey.get_id());
        // An unknown id and a null id both give null.
        assertNull(db.submittedSurveyDAO().findSurveyById("survey-8"));
        assertNull(db.submittedSurveyDAO().findSurveyById(null));

        SurveyUserInput storedInput = db.logDAO().getOfflineUserInput();
        assertNotNull(storedInput.get_id());
        assertEquals(1, storedInput.getAnswers().size());
        // deleteSurvey returns the number of rows removed: 999 matches nothing, so only the stored
        // input counts, giving 1.
        assertEquals(Integer.valueOf(1), db.logDAO().deleteSurvey(new Integer[]{storedInput.get_id(), 999}));
        assertNull(db.logDAO().getOfflineUserInput());
        db.close();
    }

    @Test
    public void convertersKeepNullsAsTheColumnsExpect() {
        DataConverterDevice devices = new DataConverterDevice();
        // The device converter maps null to null in both directions, and a one-element list
        // survives a round trip with its size intact.
        assertNull(devices.toListFromString(null));
        assertNull(devices.toStringFromList(null));
        ArrayList<DeviceDetails> list = new ArrayList<>(List.of(new DeviceDetails()));
        assertEquals(1, devices.toListFromString(devices.toStringFromList(list)).size());

        MapConverter maps = new MapConverter();
        // The map converter is not symmetric: a null map is written as "", and "" is read back as
        // null, so a null map still returns as null.
        assertEquals("", maps.mapToString(null));
        assertNull(maps.stringToMap(""));
        HashMap<String, String> map = new HashMap<>();
        map.put("plan", "yearly");
        assertEquals(map, maps.stringToMap(maps.mapToString(map)));
    }
}
