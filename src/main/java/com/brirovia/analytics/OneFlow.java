/*
 * Records analytics on the device and reports the app's user to a backend, all through static
 * state that configure sets. configure must run first: it keeps the key, draws a new session id
 * and opens the Room database, adding an anonymous user row with a random UUID when none is
 * stored. recordEvents and logUser return at once while the database is null. recordEvents turns
 * each parameter value into text and stores one unsynced row per call, while logUser sends the
 * anonymous id, the session id and the app's own user id as JSON in an asynchronous POST. All
 * three methods are synchronized on the class, so their bodies never interleave.
 */
package com.brirovia.analytics;

import android.content.Context;

import androidx.room.Room;

import com.brirovia.analytics.model.adduser.AddUserResultResponse;
import com.brirovia.analytics.model.events.RecordEventsTab;
import com.brirovia.analytics.model.loguser.LogUserRequest;
import com.brirovia.analytics.sdkdb.SDKDB;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The analytics SDK's entry point. configure opens the SDK's database and makes sure this install
 * has an anonymous analytics user; events are stored on the device, and logUser posts the app's
 * user to the analytics backend. Calls made before configure do nothing.
 */
public class OneFlow {

    /**
     * The analytics backend; needs a trailing "/".
     */
    public static String backendUrl = "https://analytics.brirovia.example/api/";

    public static final String DATABASE_NAME = "one_flow_sdk.db";

    /**
     * Sent as the one_flow_key header by logUser; null until configure runs.
     */
    private static String apiKey;
    /**
     * Drawn anew on each configure, so every configure call starts a new session for logUser.
     */
    private static String sessionId;
    /**
     * Null until the first configure; recordEvents and logUser test it to tell whether the SDK is
     * set up.
     */
    private static SDKDB database;

    public static synchronized void configure(Context context, String key) {
        apiKey = key;
        sessionId = UUID.randomUUID().toString();
        // Closing the old database keeps a second configure from leaving two open handles on the
        // same file.
        if (database != null) {
            database.close();
        }
        database = Room.databaseBuilder(context.getApplicationContext(), SDKDB.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .build();
        // The user row outlives later configure calls, so the anonymous id stays the same for as
        // long as the stored database does.
        if (database.userDAO().getUser() == null) {
            AddUserResultResponse user = new AddUserResultResponse();
            user.setAnalytic_user_id(UUID.randomUUID().toString());
            user.setCreated_on(System.currentTimeMillis());
            user.setUpdated_on(System.currentTimeMillis());
            database.userDAO().insertUser(user);
        }
    }

    /**
     * Stores the event with its parameters as text.
     */
    public static synchronized void recordEvents(String name, Map<String, Object> params) {
        if (database == null) {
            return;
        }
        HashMap<String, String> values = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // String.valueOf turns a null value into the text "null"; for example {"count": 3}
                // is stored as {"count": "3"}, and a null params map gives an empty map.
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        RecordEventsTab event = new RecordEventsTab();
        event.setName(name);
        event.setParameters(values);
        event.setTime(System.currentTimeMillis());
        // _id is left at 0, so the DAO lets the database assign it.
        event.setSynced(false);
        event.setCreated_on(System.currentTimeMillis());
        database.eventDAO().insertEvent(event);
    }

    /**
     * Tells the backend which of the app's users this install's anonymous user is.
     */
    public static synchronized void logUser(String systemId, HashMap<String, String> params) {
        if (database == null) {
            return;
        }
        LogUserRequest request = new LogUserRequest();
        request.setSession_id(sessionId);
        request.setSystem_id(systemId);
        // configure inserts a user row when none exists, so the lookup finds one once configure
        // has run on this database.
        request.setAnonymous_user_id(database.userDAO().getUser().getAnalytic_user_id());
        request.setParameters(params);
        Request post = new Request.Builder()
                .url(backendUrl + "v1/logUser")
                .header("one_flow_key", apiKey)
                .post(RequestBody.create(MediaType.get("application/json"), new Gson().toJson(request)))
                .build();
        // enqueue returns at once; the result arrives later on an OkHttp thread, outside this
        // synchronized method.
        new OkHttpClient().newCall(post).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection; the status and body are not read
                // and failures are only printed, so callers learn nothing of the outcome.
                response.close();
            }
        });
    }
}
