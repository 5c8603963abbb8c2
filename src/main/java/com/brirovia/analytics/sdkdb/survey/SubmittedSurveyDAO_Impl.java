/*
 * Reads and writes the `SubmittedSurveyTab` table through Room, with one RoomDatabase shared by
 * all three methods. An insert binds the int key and survey id inside a transaction.
 * findSurveyAllSurvey copies every row into a list, and findSurveyById filters on survey_id and
 * returns the first match or null. Each read takes a pooled query object and releases it after
 * closing its cursor.
 */
package com.brirovia.analytics.sdkdb.survey;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SubmittedSurveyDAO_Impl implements SubmittedSurveyDAO {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SubmittedSurveysTab> __insertionAdapterOfSubmittedSurveysTab;

    public SubmittedSurveyDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSubmittedSurveysTab = new EntityInsertionAdapter<SubmittedSurveysTab>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a key of 0, which is the default for a new
                // SubmittedSurveysTab, into NULL, so the database supplies the key instead of
                // storing 0. A nonzero key is written as given, and a row that breaks a constraint
                // aborts the insert.
                return "INSERT OR ABORT INTO `SubmittedSurveyTab` (`_id`,`survey_id`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SubmittedSurveysTab value) {
                // The key is a primitive int and is bound directly. The value 0 reaches the table
                // as NULL through nullif.
                stmt.bindLong(1, value.get_id());
                if (value.getSurveyId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSurveyId());
                }
            }
        };
    }

    @Override
    public void insertSubmittedSurvey(final SubmittedSurveysTab SubmittedSurveysTab) {
        __db.assertNotSuspendingTransaction();
        // The insert runs in its own transaction, and endTransaction in the finally block rolls it
        // back if the insert throws.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSubmittedSurveysTab.insert(SubmittedSurveysTab);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<SubmittedSurveysTab> findSurveyAllSurvey() {
        final String _sql = "Select * from SubmittedSurveyTab ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
            // The list is sized from the row count, and an empty table gives an empty list rather
            // than null.
            final List<SubmittedSurveysTab> _result = new ArrayList<SubmittedSurveysTab>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SubmittedSurveysTab _item;
                _item = new SubmittedSurveysTab();
                final int _tmp_id;
                // The key is read as a primitive int, so no null check is made for it.
                _tmp_id = _cursor.getInt(_cursorIndexOf_id);
                _item.set_id(_tmp_id);
                final String _tmpSurveyId;
                if (_cursor.isNull(_cursorIndexOfSurveyId)) {
                    _tmpSurveyId = null;
                } else {
                    _tmpSurveyId = _cursor.getString(_cursorIndexOfSurveyId);
                }
                _item.setSurveyId(_tmpSurveyId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public SubmittedSurveysTab findSurveyById(final String session_id) {
        final String _sql = "Select * from SubmittedSurveyTab where survey_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null argument is bound as SQL NULL. Because `survey_id = NULL` is never true in SQL, a
        // null argument always returns null, even if rows with a NULL survey_id exist.
        if (session_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, session_id);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
            final SubmittedSurveysTab _result;
            // Only the first matching row is used. If several rows share a survey_id, the others
            // are ignored, and the query sets no order.
            if (_cursor.moveToFirst()) {
                _result = new SubmittedSurveysTab();
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOf_id);
                _result.set_id(_tmp_id);
                final String _tmpSurveyId;
                if (_cursor.isNull(_cursorIndexOfSurveyId)) {
                    _tmpSurveyId = null;
                } else {
                    _tmpSurveyId = _cursor.getString(_cursorIndexOfSurveyId);
                }
                _result.setSurveyId(_tmpSurveyId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query object is returned to the pool, even when reading
            // a column throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns an empty list because this DAO uses no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
