/*
 * Stores survey answers as rows of a local Room table, reads one row back and deletes rows by id,
 * all through the RoomDatabase passed to the constructor. Insertion goes through a prepared
 * adapter that binds six columns in a fixed order. Deletion builds an IN clause sized to the id
 * array. Reading maps a single row back into a SurveyUserInput. The answers list crosses the
 * database boundary as one string through the shared converter, written by toStringFromList and
 * read back by toListFromString.
 */
package com.brirovia.analytics.model.loguser;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import com.brirovia.analytics.model.survey.SurveyUserInput;
import com.brirovia.analytics.sdkdb.convertes.SurveyUserResponseChildConverter;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogDAO_Impl implements LogDAO {
  private final RoomDatabase __db;

  // Reuses one compiled INSERT for every insertUserInput call; the column order in its query fixes
  // the bind indexes 1 to 6 below.
  private final EntityInsertionAdapter<SurveyUserInput> __insertionAdapterOfSurveyUserInput;

  // One converter instance serves both directions, so a list written by toStringFromList is read
  // back by the same object's toListFromString.
  private final SurveyUserResponseChildConverter __surveyUserResponseChildConverter = new SurveyUserResponseChildConverter();

  public LogDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurveyUserInput = new EntityInsertionAdapter<SurveyUserInput>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a row that breaks a table constraint, such as a duplicate _id,
        // fail with an exception instead of replacing the stored row.
        return "INSERT OR ABORT INTO `SurveyUserInput` (`_id`,`analytic_user_id`,`session_id`,`survey_id`,`os`,`answers`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyUserInput value) {
        // Each nullable field is bound as SQL NULL when absent, because bindLong and bindString
        // need a value; _id is unboxed only after this check.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.get_id());
        }
        if (value.getAnalytic_user_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAnalytic_user_id());
        }
        if (value.getSession_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSession_id());
        }
        if (value.getSurvey_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSurvey_id());
        }
        if (value.getOs() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOs());
        }
        // The answers list is flattened into one string, and a null result from the converter is
        // stored as NULL.
        final String _tmp;
        _tmp = __surveyUserResponseChildConverter.toStringFromList(value.getAnswers());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
      }
    };
  }

  @Override
  public void insertUserInput(final SurveyUserInput surveyUserInput) {
    // Room's guard runs before the transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
      // back.
      __insertionAdapterOfSurveyUserInput.insert(surveyUserInput);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Integer deleteSurvey(final Integer[] ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("Delete from SurveyUserInput where _id in (");
    // ids must not be null, and its length sets the placeholder count; for example {3, 7} gives
    // "Delete from SurveyUserInput where _id in (?,?)".
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Bind indexes start at 1, so the first id goes to index 1. A null element binds NULL, which
    // matches no row under SQL IN.
    for (Integer _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is compiled and bound outside the transaction, and only the delete itself runs
    // inside it.
    __db.beginTransaction();
    try {
      // Returns the number of rows removed, boxed to Integer; ids that match no row add nothing to
      // the count.
      final Integer _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SurveyUserInput getOfflineUserInput() {
    // LIMIT 1 with no ORDER BY returns some stored row, not a fixed choice such as the oldest.
    final String _sql = "select * from SurveyUserInput LIMIT 1";
    // The query takes zero bind arguments; the pooled query object is handed back by release in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for no in-memory copy of the cursor, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once; a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfAnalyticUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytic_user_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
      final int _cursorIndexOfOs = CursorUtil.getColumnIndexOrThrow(_cursor, "os");
      final int _cursorIndexOfAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "answers");
      final SurveyUserInput _result;
      // An empty table leaves moveToFirst false and the method returns null, so callers must
      // handle null.
      if (_cursor.moveToFirst()) {
        _result = new SurveyUserInput();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          // _id is read with getInt to fill the Integer field it maps to.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.set_id(_tmpId);
        final String _tmpAnalytic_user_id;
        if (_cursor.isNull(_cursorIndexOfAnalyticUserId)) {
          _tmpAnalytic_user_id = null;
        } else {
          _tmpAnalytic_user_id = _cursor.getString(_cursorIndexOfAnalyticUserId);
        }
        _result.setAnalytic_user_id(_tmpAnalytic_user_id);
        final String _tmpSession_id;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSession_id = null;
        } else {
          _tmpSession_id = _cursor.getString(_cursorIndexOfSessionId);
        }
        _result.setSession_id(_tmpSession_id);
        final String _tmpSurvey_id;
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _tmpSurvey_id = null;
        } else {
          _tmpSurvey_id = _cursor.getString(_cursorIndexOfSurveyId);
        }
        _result.setSurvey_id(_tmpSurvey_id);
        final String _tmpOs;
        if (_cursor.isNull(_cursorIndexOfOs)) {
          _tmpOs = null;
        } else {
          _tmpOs = _cursor.getString(_cursorIndexOfOs);
        }
        _result.setOs(_tmpOs);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAnswers)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAnswers);
        }
        // A NULL answers column passes null into the converter, and the list it returns is set
        // unchanged.
        _result.setAnswers(__surveyUserResponseChildConverter.toListFromString(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Nothing has to be supplied from outside, because the answers converter is built in the field
  // above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
