/*
 * Keeps a queue of print jobs in the print_jobs table through Room. Each suspend method runs its
 * SQL on Room's executor through CoroutinesRoom.execute, and observePendingCount returns a Flow
 * that re-queries whenever the table changes. A job goes in with enqueue, a worker reads the
 * oldest QUEUED row with next, and it reports progress through update. recoverInterrupted moves
 * rows left in PRINTING to UNCERTAIN, and retryFailed puts FAILED and UNCERTAIN rows back to
 * QUEUED as reprints. State is free text, so the queries that filter on it depend on callers
 * writing exactly QUEUED, PRINTING, UNCERTAIN, FAILED and DONE.
 */
package com.talveto.pos.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talveto.pos.data.local.entity.PrintJobEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class PrintJobDao_Impl implements PrintJobDao {
  private final RoomDatabase db;

  /**
   * Uses INSERT OR IGNORE, so a row that breaks a table constraint is skipped silently instead of
   * raising an error, and the row already stored stays as it was.
   */
  private final EntityInsertionAdapter<PrintJobEntity> __insertionAdapterOfPrintJobEntity;

  /**
   * Shared statements are compiled once and reused. Every acquire needs a matching release, which
   * each caller does in an outer finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfRecoverInterrupted;

  private final SharedSQLiteStatement __preparedStmtOfRetryFailed;

  public PrintJobDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfPrintJobEntity = new EntityInsertionAdapter<PrintJobEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here must match the bind indexes 1 to 7 in bind below.
        return "INSERT OR IGNORE INTO `print_jobs` (`id`,`orderJson`,`createdAt`,`state`,`attempts`,`error`,`reprint`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final PrintJobEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getOrderJson());
        statement.bindLong(3, entity.getCreatedAt());
        statement.bindString(4, entity.getState());
        statement.bindLong(5, entity.getAttempts());
        // Error is nullable, and binding NULL keeps it SQL NULL rather than storing an empty
        // string.
        if (entity.getError() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getError());
        }
        // The boolean is stored as 0 or 1. The readers in next and pending treat any non-zero
        // value as true.
        final int _tmp = entity.getReprint() ? 1 : 0;
        statement.bindLong(7, _tmp);
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The parameters bound by update are 1 state, 2 attempts, 3 error (null clears it) and 4
        // id. An id that matches no row changes nothing and raises no error.
        final String _query = "UPDATE print_jobs SET state = ?, attempts = ?, error = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverInterrupted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows still in PRINTING change. next selects only QUEUED rows, so a job parked as
        // UNCERTAIN is not picked up again until retryFailed requeues it.
        final String _query = "UPDATE print_jobs SET state = 'UNCERTAIN', error = 'Printing was interrupted. Check the paper before retrying.' WHERE state = 'PRINTING'";
        return _query;
      }
    };
    this.__preparedStmtOfRetryFailed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // For example, a FAILED row with attempts 3 and an error becomes QUEUED, attempts 0,
        // reprint 1 and error NULL. Rows in DONE, QUEUED or PRINTING are left untouched.
        final String _query = "UPDATE print_jobs SET state = 'QUEUED', attempts = 0, reprint = 1, error = NULL WHERE state IN ('FAILED','UNCERTAIN')";
        return _query;
      }
    };
  }

  @Override
  public Object enqueue(final PrintJobEntity job, final Continuation<? super Unit> $completion) {
    // The second argument is true, which asks Room to run the call in a transaction. If insert
    // throws, endTransaction runs without setTransactionSuccessful and the insert is rolled back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfPrintJobEntity.insert(job);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final String id, final String state, final int attempts,
      final String error, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The values are bound before the transaction opens. The outer finally returns the shared
        // statement even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, state);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, attempts);
        _argIndex = 3;
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, error);
        }
        _argIndex = 4;
        _stmt.bindString(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // The count of rows changed is discarded, so the caller cannot tell whether the id
            // existed.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdate.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object recoverInterrupted(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverInterrupted.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfRecoverInterrupted.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object retryFailed(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRetryFailed.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfRetryFailed.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object next(final Continuation<? super PrintJobEntity> $completion) {
    // Picks the oldest QUEUED job by createdAt. SQLite leaves the order of rows with equal
    // createdAt unspecified. The read does not change the row's state; only update does that.
    final String _sql = "SELECT * FROM print_jobs WHERE state = 'QUEUED' ORDER BY createdAt LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<PrintJobEntity>() {
      @Override
      public PrintJobEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Each lookup throws if the column is missing from the SELECT * result, for example
          // after a schema change.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOrderJson = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "reprint");
          final PrintJobEntity _result;
          // An empty result makes moveToFirst return false, so the method yields null when no job
          // is queued.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpOrderJson;
            _tmpOrderJson = _cursor.getString(_cursorIndexOfOrderJson);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final boolean _tmpReprint;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReprint);
            // Any non-zero stored value reads as true, not only 1.
            _tmpReprint = _tmp != 0;
            _result = new PrintJobEntity(_tmpId,_tmpOrderJson,_tmpCreatedAt,_tmpState,_tmpAttempts,_tmpError,_tmpReprint);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Integer> observePendingCount() {
    // Counts every row that is not DONE, including FAILED and UNCERTAIN. For example, 2 QUEUED, 1
    // FAILED and 5 DONE rows give 3.
    final String _sql = "SELECT COUNT(*) FROM print_jobs WHERE state != 'DONE'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Naming print_jobs makes Room re-run the query whenever that table is written. Each re-run
    // emits the new count.
    return CoroutinesRoom.createFlow(db, false, new String[] {"print_jobs"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns one row, so the 0 branch is only a fallback.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is reused on every re-run, so it is released only when the callable is
      // finalized, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object pending(final Continuation<? super List<PrintJobEntity>> $completion) {
    // Uses the same filter as observePendingCount, so the list size equals the count taken at the
    // same moment. The rows come back oldest first.
    final String _sql = "SELECT * FROM print_jobs WHERE state != 'DONE' ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PrintJobEntity>>() {
      @Override
      public List<PrintJobEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOrderJson = CursorUtil.getColumnIndexOrThrow(_cursor, "orderJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "reprint");
          // The list is presized to the cursor's row count to avoid regrowth.
          final List<PrintJobEntity> _result = new ArrayList<PrintJobEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrintJobEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpOrderJson;
            _tmpOrderJson = _cursor.getString(_cursorIndexOfOrderJson);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            final boolean _tmpReprint;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReprint);
            _tmpReprint = _tmp != 0;
            _item = new PrintJobEntity(_tmpId,_tmpOrderJson,_tmpCreatedAt,_tmpState,_tmpAttempts,_tmpError,_tmpReprint);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed, because every column maps directly to a String, long, int or
   * boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
