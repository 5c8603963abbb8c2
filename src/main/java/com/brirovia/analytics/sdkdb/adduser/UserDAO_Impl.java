/*
 * Stores and reads a user record in the `User` table through Room, sharing one RoomDatabase
 * between both methods. insertUser binds each field of an AddUserResultResponse onto an
 * eight-placeholder insert inside a transaction, turning the device and location lists into JSON
 * text with the two converter fields. getUser runs an unfiltered select, reads only the first row,
 * and rebuilds the object, parsing the JSON columns back into lists. The same converter instances
 * write and read those columns, so the stored text and the parsed text always share one format.
 */
package com.brirovia.analytics.sdkdb.adduser;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.brirovia.analytics.model.adduser.AddUserResultResponse;
import com.brirovia.analytics.model.adduser.DeviceDetails;
import com.brirovia.analytics.model.adduser.LocationDetails;
import com.brirovia.analytics.sdkdb.convertes.DataConverterDevice;
import com.brirovia.analytics.sdkdb.convertes.DataConverterLocation;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class UserDAO_Impl implements UserDAO {
    private final RoomDatabase __db;

    private final DataConverterDevice __dataConverterDevice = new DataConverterDevice();

    private final DataConverterLocation __dataConverterLocation = new DataConverterLocation();

    /**
     * Built once in the constructor and reused for every insert, so the SQL text and the bind
     * logic are defined in a single place.
     */
    private final EntityInsertionAdapter<AddUserResultResponse> __insertionAdapterOfAddUserResultResponse;

    public UserDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAddUserResultResponse = new EntityInsertionAdapter<AddUserResultResponse>(__db) {
            @Override
            public String createQuery() {
                // Placeholders 1 to 8 follow this column list, and the bind indexes below must
                // keep the same order. With OR ABORT, a row that breaks a table constraint aborts
                // the statement and an exception is thrown, so a conflicting row is never silently
                // replaced.
                return "INSERT OR ABORT INTO `User` (`analytic_user_id`,`first_name`,`last_name`,`system_id`,`devices`,`locations`,`created_on`,`updated_on`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AddUserResultResponse value) {
                // A null field is bound as SQL NULL instead of going through bindString, which
                // does not accept a null string.
                if (value.getAnalytic_user_id() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getAnalytic_user_id());
                }
                if (value.getFirst_name() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFirst_name());
                }
                if (value.getLast_name() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLast_name());
                }
                if (value.getSystem_id() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getSystem_id());
                }
                final String _tmp;
                // The converter returns null for a null list, so an absent list is stored as NULL,
                // while an empty list is stored as the text "[]".
                _tmp = __dataConverterDevice.toStringFromList(value.getDevices());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = __dataConverterLocation.toStringFromList(value.getLocations());
                if (_tmp_1 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_1);
                }
                if (value.getCreated_on() == null) {
                    stmt.bindNull(7);
                } else {
                    // The boxed Long is only unboxed after the null check, so a missing timestamp
                    // cannot throw a NullPointerException here.
                    stmt.bindLong(7, value.getCreated_on());
                }
                if (value.getUpdated_on() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getUpdated_on());
                }
            }
        };
    }

    @Override
    public void insertUser(final AddUserResultResponse data) {
        // Room check that this blocking call is not made from inside a coroutine-based transaction
        // on another thread.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfAddUserResultResponse.insert(data);
            // Success is marked only after the insert returns. If the insert throws,
            // endTransaction in the finally block rolls the insert back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public AddUserResultResponse getUser() {
        final String _sql = "Select * from User";
        // Takes a query object from Room's pool with zero bound arguments. It must be handed back
        // through release in the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The query is not cancellable because no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column is looked up by name, and the lookup throws if the table lacks the
            // column. The stored schema must therefore match these names.
            final int _cursorIndexOfAnalyticUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytic_user_id");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
            final int _cursorIndexOfSystemId = CursorUtil.getColumnIndexOrThrow(_cursor, "system_id");
            final int _cursorIndexOfDevices = CursorUtil.getColumnIndexOrThrow(_cursor, "devices");
            final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
            final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "created_on");
            final int _cursorIndexOfUpdatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_on");
            final AddUserResultResponse _result;
            // Only the first row is read, and any further rows are ignored. The query has no ORDER
            // BY, so with several rows the one returned depends on SQLite's scan order.
            if (_cursor.moveToFirst()) {
                _result = new AddUserResultResponse();
                final String _tmpAnalyticUserId;
                if (_cursor.isNull(_cursorIndexOfAnalyticUserId)) {
                    _tmpAnalyticUserId = null;
                } else {
                    _tmpAnalyticUserId = _cursor.getString(_cursorIndexOfAnalyticUserId);
                }
                _result.setAnalytic_user_id(_tmpAnalyticUserId);
                final String _tmpFirstName;
                if (_cursor.isNull(_cursorIndexOfFirstName)) {
                    _tmpFirstName = null;
                } else {
                    _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                }
                _result.setFirst_name(_tmpFirstName);
                final String _tmpLastName;
                if (_cursor.isNull(_cursorIndexOfLastName)) {
                    _tmpLastName = null;
                } else {
                    _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                }
                _result.setLast_name(_tmpLastName);
                final String _tmpSystemId;
                if (_cursor.isNull(_cursorIndexOfSystemId)) {
                    _tmpSystemId = null;
                } else {
                    _tmpSystemId = _cursor.getString(_cursorIndexOfSystemId);
                }
                _result.setSystem_id(_tmpSystemId);
                final ArrayList<DeviceDetails> _tmpDevices;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDevices)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDevices);
                }
                // A NULL devices column yields a null list rather than an empty one, matching how
                // insertUser stored a null list.
                _tmpDevices = __dataConverterDevice.toListFromString(_tmp);
                _result.setDevices(_tmpDevices);
                final ArrayList<LocationDetails> _tmpLocations;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfLocations)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfLocations);
                }
                _tmpLocations = __dataConverterLocation.toListFromString(_tmp_1);
                _result.setLocations(_tmpLocations);
                final Long _tmpCreated_on;
                if (_cursor.isNull(_cursorIndexOfCreatedOn)) {
                    _tmpCreated_on = null;
                } else {
                    // created_on and updated_on are kept as boxed Long values, so a NULL column
                    // becomes null instead of 0.
                    _tmpCreated_on = _cursor.getLong(_cursorIndexOfCreatedOn);
                }
                _result.setCreated_on(_tmpCreated_on);
                final Long _tmpUpdated_on;
                if (_cursor.isNull(_cursorIndexOfUpdatedOn)) {
                    _tmpUpdated_on = null;
                } else {
                    _tmpUpdated_on = _cursor.getLong(_cursorIndexOfUpdatedOn);
                }
                _result.setUpdated_on(_tmpUpdated_on);
            } else {
                // An empty table makes getUser return null, so callers must check the result
                // before using it.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the query object goes back to the pool. Both steps run
            // even when reading a column throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns an empty list because the converters this DAO uses are created as its own fields
     * rather than supplied from outside.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
