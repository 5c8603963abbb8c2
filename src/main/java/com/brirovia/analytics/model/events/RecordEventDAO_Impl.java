/*
 * Implements RecordEventDAO on the Room database it is given. insertEvent binds each field of a
 * RecordEventsTab to a prepared INSERT inside a transaction: null fields become SQL NULL, the
 * Boolean becomes 1 or 0 and the parameters map becomes text through MapConverter. getEvents reads
 * every row ordered by _id and rebuilds the objects column by column, turning the same encodings
 * back.
 */
package com.brirovia.analytics.model.events;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brirovia.analytics.sdkdb.convertes.MapConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RecordEventDAO_Impl implements RecordEventDAO {
    /**
     * Database on which every statement and transaction of this DAO runs.
     */
    private final RoomDatabase __db;

    /**
     * Built once in the constructor; it compiles the insert and rebinds it for each event.
     */
    private final EntityInsertionAdapter<RecordEventsTab> __insertionAdapterOfRecordEventsTab;

    private final MapConverter __mapConverter = new MapConverter();

    public RecordEventDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRecordEventsTab = new EntityInsertionAdapter<RecordEventsTab>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an _id of 0 into NULL, so an unsaved event gets the next id.
                return "INSERT OR ABORT INTO `recordEvents` (`_id`,`name`,`parameters`,`time`,`value`,`synced`,`created_on`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RecordEventsTab value) {
                // A nonzero _id is inserted as given, and OR ABORT makes an insert that breaks a
                // constraint throw, which rolls back insertEvent's transaction.
                stmt.bindLong(1, value.get_id());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                // A null map is stored as "", which reads back as a null map.
                final String _tmp = __mapConverter.mapToString(value.getParameters());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                if (value.getTime() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getTime());
                }
                if (value.getValue() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getValue());
                }
                if (value.getSynced() == null) {
                    stmt.bindNull(6);
                } else {
                    // true is stored as 1 and false as 0; getEvents reads any nonzero value as
                    // true.
                    stmt.bindLong(6, value.getSynced() ? 1 : 0);
                }
                if (value.getCreated_on() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getCreated_on());
                }
            }
        };
    }

    @Override
    public void insertEvent(final RecordEventsTab event) {
        __db.assertNotSuspendingTransaction();
        // The transaction commits only when setTransactionSuccessful is reached; if insert throws,
        // endTransaction in finally rolls it back and the exception reaches the caller.
        __db.beginTransaction();
        try {
            __insertionAdapterOfRecordEventsTab.insert(event);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<RecordEventsTab> getEvents() {
        // Ordering by _id gives the oldest-first order RecordEventDAO promises, as long as ids are
        // assigned in increasing order.
        final String _sql = "Select * from recordEvents order by _id";
        // Acquired with zero bind arguments and handed back by release in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are looked up by name once before the loop, so the table's column order does
            // not matter; a missing column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "parameters");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
            final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "created_on");
            // Sized to the row count; an empty table yields an empty list, not null.
            final List<RecordEventsTab> _result = new ArrayList<RecordEventsTab>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final RecordEventsTab _item = new RecordEventsTab();
                // _id is read without a null check because the field is a primitive int.
                _item.set_id(_cursor.getInt(_cursorIndexOfId));
                _item.setName(_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName));
                final String _tmp = _cursor.isNull(_cursorIndexOfParameters) ? null : _cursor.getString(_cursorIndexOfParameters);
                // A NULL column leaves parameters null; otherwise the converter rebuilds the map.
                _item.setParameters(_tmp == null ? null : __mapConverter.stringToMap(_tmp));
                _item.setTime(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime));
                _item.setValue(_cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue));
                // A NULL synced stays null instead of becoming false, so callers must tell unknown
                // apart from unsynced.
                _item.setSynced(_cursor.isNull(_cursorIndexOfSynced) ? null : _cursor.getInt(_cursorIndexOfSynced) != 0);
                _item.setCreated_on(_cursor.isNull(_cursorIndexOfCreatedOn) ? null : _cursor.getLong(_cursorIndexOfCreatedOn));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally frees both even when a
            // read throws.
            _cursor.close();
            _statement.release();
        }
    }

    // The map converter is created directly as a field, so none is listed here.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
