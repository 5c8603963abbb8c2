/*
 * Defines an SQLite database through Room with four tables: recordEvents, User, SubmittedSurveyTab
 * and SurveyUserInput. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and
 * validates those tables and runs the registered callbacks. It hands that delegate to the
 * configured helper factory. The invalidation tracker watches the same four tables so observers
 * hear about writes, and clearAllTables empties them in one transaction. Four accessors each build
 * their DAO once, passing this database object so every DAO works through the same open helper and
 * tracker.
 */
package com.brirovia.analytics.sdkdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.brirovia.analytics.model.events.RecordEventDAO;
import com.brirovia.analytics.model.events.RecordEventDAO_Impl;
import com.brirovia.analytics.model.loguser.LogDAO;
import com.brirovia.analytics.model.loguser.LogDAO_Impl;
import com.brirovia.analytics.sdkdb.adduser.UserDAO;
import com.brirovia.analytics.sdkdb.adduser.UserDAO_Impl;
import com.brirovia.analytics.sdkdb.survey.SubmittedSurveyDAO;
import com.brirovia.analytics.sdkdb.survey.SubmittedSurveyDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SDKDB_Impl extends SDKDB {
  /**
   * Each DAO field is volatile so the unsynchronized null check in its accessor sees a fully built
   * instance published by another thread; it stays null until the accessor is first called.
   */
  private volatile RecordEventDAO _recordEventDAO;

  private volatile UserDAO _userDAO;

  private volatile SubmittedSurveyDAO _submittedSurveyDAO;

  private volatile LogDAO _logDAO;

  /**
   * Builds the open helper that Room uses for every connection; the delegate below carries schema
   * version 1 and the expected identity hash, which RoomOpenHelper compares with the one stored in
   * room_master_table to decide between create, migrate or validation.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets createAllTables run against a file where some tables already exist
        // without failing; column types and nullability here must match onValidateSchema exactly
        // or opening fails later.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recordEvents` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `parameters` TEXT, `time` INTEGER, `value` TEXT, `synced` INTEGER, `created_on` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`analytic_user_id` TEXT NOT NULL, `first_name` TEXT, `last_name` TEXT, `system_id` TEXT, `devices` TEXT, `locations` TEXT, `created_on` INTEGER, `updated_on` INTEGER, PRIMARY KEY(`analytic_user_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubmittedSurveyTab` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `survey_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SurveyUserInput` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `analytic_user_id` TEXT, `session_id` TEXT, `survey_id` TEXT, `os` TEXT, `answers` TEXT)");
        // room_master_table holds the identity hash of this schema, so a later open can tell
        // whether the file was built from the same schema definition.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so recreating tables overwrites
        // the stored hash instead of adding a second one; this value must equal the first hash
        // passed to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ead04d53c8c5a14c2799fd9df3bd90c9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `recordEvents`");
        _db.execSQL("DROP TABLE IF EXISTS `User`");
        _db.execSQL("DROP TABLE IF EXISTS `SubmittedSurveyTab`");
        _db.execSQL("DROP TABLE IF EXISTS `SurveyUserInput`");
        // Callbacks are told of the destructive migration after the drops, so they see the emptied
        // schema; a null list simply means nobody registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs user callbacks only after the tables exist, since RoomOpenHelper calls onCreate
        // once createAllTables has finished on a new file.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised and before callbacks run,
        // because both may issue statements through this database.
        mDatabase = _db;
        // Installs the tracker's temporary triggers and bookkeeping table on this connection;
        // without it, writes to the four tables would not reach observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS synchronisation triggers before migrations so schema changes cannot fire
        // them; this schema has no FTS tables, so the call finds nothing to remove here.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing to restore after migration because no shadow or FTS tables are declared.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table's expected layout with what TableInfo.read finds in the file and
      // returns on the first mismatch, in the order recordEvents, User, SubmittedSurveyTab,
      // SurveyUserInput. The message lists both layouts so the differing column is visible.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRecordEvents = new HashMap<String, TableInfo.Column>(7);
        // Column arguments are name, affinity, not-null flag and primary-key position; _id is
        // INTEGER, NOT NULL and the first key column, matching the NOT NULL in its CREATE
        // statement.
        _columnsRecordEvents.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsRecordEvents.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsRecordEvents.put("parameters", new TableInfo.Column("parameters", "TEXT", false, 0, null, 1));
        _columnsRecordEvents.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, 1));
        _columnsRecordEvents.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsRecordEvents.put("synced", new TableInfo.Column("synced", "INTEGER", false, 0, null, 1));
        _columnsRecordEvents.put("created_on", new TableInfo.Column("created_on", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecordEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecordEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecordEvents = new TableInfo("recordEvents", _columnsRecordEvents, _foreignKeysRecordEvents, _indicesRecordEvents);
        final TableInfo _existingRecordEvents = TableInfo.read(_db, "recordEvents");
        // Any difference in columns, types, nullability, key position, foreign keys or indices
        // fails validation, and Room then refuses to open the database.
        if (! _infoRecordEvents.equals(_existingRecordEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "recordEvents(com.brirovia.analytics.model.events.RecordEventsTab).\n"
                  + " Expected:\n" + _infoRecordEvents + "\n"
                  + " Found:\n" + _existingRecordEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(8);
        _columnsUser.put("analytic_user_id", new TableInfo.Column("analytic_user_id", "TEXT", true, 1, null, 1));
        _columnsUser.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, 1));
        _columnsUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, 1));
        _columnsUser.put("system_id", new TableInfo.Column("system_id", "TEXT", false, 0, null, 1));
        _columnsUser.put("devices", new TableInfo.Column("devices", "TEXT", false, 0, null, 1));
        _columnsUser.put("locations", new TableInfo.Column("locations", "TEXT", false, 0, null, 1));
        _columnsUser.put("created_on", new TableInfo.Column("created_on", "INTEGER", false, 0, null, 1));
        _columnsUser.put("updated_on", new TableInfo.Column("updated_on", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("User", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "User");
        if (! _infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "User(com.brirovia.analytics.model.adduser.AddUserResultResponse).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsSubmittedSurveyTab = new HashMap<String, TableInfo.Column>(2);
        _columnsSubmittedSurveyTab.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsSubmittedSurveyTab.put("survey_id", new TableInfo.Column("survey_id", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubmittedSurveyTab = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubmittedSurveyTab = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubmittedSurveyTab = new TableInfo("SubmittedSurveyTab", _columnsSubmittedSurveyTab, _foreignKeysSubmittedSurveyTab, _indicesSubmittedSurveyTab);
        final TableInfo _existingSubmittedSurveyTab = TableInfo.read(_db, "SubmittedSurveyTab");
        if (! _infoSubmittedSurveyTab.equals(_existingSubmittedSurveyTab)) {
          return new RoomOpenHelper.ValidationResult(false, "SubmittedSurveyTab(com.brirovia.analytics.sdkdb.survey.SubmittedSurveysTab).\n"
                  + " Expected:\n" + _infoSubmittedSurveyTab + "\n"
                  + " Found:\n" + _existingSubmittedSurveyTab);
        }
        final HashMap<String, TableInfo.Column> _columnsSurveyUserInput = new HashMap<String, TableInfo.Column>(6);
        // Unlike the other tables, _id here has not-null false because its CREATE statement omits
        // NOT NULL; declaring it true would make every existing file fail validation.
        _columnsSurveyUserInput.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsSurveyUserInput.put("analytic_user_id", new TableInfo.Column("analytic_user_id", "TEXT", false, 0, null, 1));
        _columnsSurveyUserInput.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        _columnsSurveyUserInput.put("survey_id", new TableInfo.Column("survey_id", "TEXT", false, 0, null, 1));
        _columnsSurveyUserInput.put("os", new TableInfo.Column("os", "TEXT", false, 0, null, 1));
        _columnsSurveyUserInput.put("answers", new TableInfo.Column("answers", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurveyUserInput = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSurveyUserInput = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSurveyUserInput = new TableInfo("SurveyUserInput", _columnsSurveyUserInput, _foreignKeysSurveyUserInput, _indicesSurveyUserInput);
        final TableInfo _existingSurveyUserInput = TableInfo.read(_db, "SurveyUserInput");
        if (! _infoSurveyUserInput.equals(_existingSurveyUserInput)) {
          return new RoomOpenHelper.ValidationResult(false, "SurveyUserInput(com.brirovia.analytics.model.survey.SurveyUserInput).\n"
                  + " Expected:\n" + _infoSurveyUserInput + "\n"
                  + " Found:\n" + _existingSurveyUserInput);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ead04d53c8c5a14c2799fd9df3bd90c9", "6a5c74bbe6aeee48b55b77e3d08032e3");
    // The database file name comes from the configuration; the factory decides the concrete SQLite
    // helper, and this callback drives its create, upgrade and open steps.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares, so Room can
   * check that every required converter was supplied when the database was built.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RecordEventDAO.class, RecordEventDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(SubmittedSurveyDAO.class, SubmittedSurveyDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDAO.class, UserDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(LogDAO.class, LogDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Clearing does blocking disk work, so calling it on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction: if any fails, setTransactionSuccessful is skipped
      // and endTransaction rolls every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recordEvents`");
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `SubmittedSurveyTab`");
      _db.execSQL("DELETE FROM `SurveyUserInput`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even after a failed delete so the transaction is always closed before the checkpoint
      // and VACUUM below.
      super.endTransaction();
      // A FULL checkpoint copies WAL pages back into the main file so the freed space is visible
      // to VACUUM; the cursor is closed at once since only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Empty shadow-table and view maps mean only the four named tables are tracked; a write to any
   * of them invalidates queries that read it.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordEvents","User","SubmittedSurveyTab","SurveyUserInput");
  }

  /**
   * Double-checked lazy creation: the fast path returns without locking once the DAO exists, and
   * the second null test inside the lock stops two racing threads from both constructing one.
   */
  @Override
  public RecordEventDAO eventDAO() {
    if (_recordEventDAO != null) {
      return _recordEventDAO;
    } else {
      synchronized(this) {
        if(_recordEventDAO == null) {
          _recordEventDAO = new RecordEventDAO_Impl(this);
        }
        return _recordEventDAO;
      }
    }
  }

  /**
   * Same lazy, lock-guarded creation as eventDAO, keeping one UserDAO per database.
   */
  @Override
  public UserDAO userDAO() {
    if (_userDAO != null) {
      return _userDAO;
    } else {
      synchronized(this) {
        if(_userDAO == null) {
          _userDAO = new UserDAO_Impl(this);
        }
        return _userDAO;
      }
    }
  }

  /**
   * Same lazy, lock-guarded creation, keeping one SubmittedSurveyDAO per database.
   */
  @Override
  public SubmittedSurveyDAO submittedSurveyDAO() {
    if (_submittedSurveyDAO != null) {
      return _submittedSurveyDAO;
    } else {
      synchronized(this) {
        if(_submittedSurveyDAO == null) {
          _submittedSurveyDAO = new SubmittedSurveyDAO_Impl(this);
        }
        return _submittedSurveyDAO;
      }
    }
  }

  /**
   * Same lazy, lock-guarded creation, keeping one LogDAO per database.
   */
  @Override
  public LogDAO logDAO() {
    if (_logDAO != null) {
      return _logDAO;
    } else {
      synchronized(this) {
        if(_logDAO == null) {
          _logDAO = new LogDAO_Impl(this);
        }
        return _logDAO;
      }
    }
  }
}
