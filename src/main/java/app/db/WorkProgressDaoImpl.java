/*
 * Room DAO for WorkProgress rows, each holding a work spec ID and its progress serialized from a
 * Data object. It offers insert-or-replace, delete by ID and delete all. The two delete statements
 * are built once as SharedSQLiteStatements and reused: each call acquires one, binds it, runs it
 * in a transaction and releases it in finally so later calls can reuse it.
 */
package app.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.work.Data;

@SuppressWarnings("unchecked")
public final class WorkProgressDaoImpl implements WorkProgressDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapter;

  private final SharedSQLiteStatement deleteBySpecQuery;

  private final SharedSQLiteStatement deleteAllQuery;

  public WorkProgressDaoImpl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter(db) {
      @Override
      public String createQuery() {
        // OR REPLACE: on a constraint conflict, the new progress row replaces the stored one.
        return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Object entity) {
        final WorkProgress value = (WorkProgress) entity;
        bindWorkProgress(stmt, value);
      }

        public void bindWorkProgress(SupportSQLiteStatement stmt, WorkProgress value) {
            if (value.workSpecId == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, value.workSpecId);
            }

            final byte[] _tmp;
            // The progress Data is serialized to bytes and stored as a BLOB. A null array is
            // stored as NULL.
            _tmp = Data.toByteArray(value.progress);
            if (_tmp == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindBlob(2, _tmp);
            }
        }
    };
    this.deleteBySpecQuery = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from WorkProgress where work_spec_id=?";
        return _query;
      }
    };
    this.deleteAllQuery = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WorkProgress";
        return _query;
      }
    };
  }

  @Override
  public void deleteBySpecId(String id) {
    db.assertNotMainThread();
    // The acquired statement must go back through release, which the finally block does after
    // endTransaction. Without it, later calls could not reuse the shared statement.
    final SupportSQLiteStatement _stmt = deleteBySpecQuery.acquire();
    int _argIndex = 1;
    // A bound NULL matches no row, so a null id deletes nothing.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteBySpecQuery.release(_stmt);
    }
  }

  @Override
  public void insert(WorkProgress workProgress) {
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      insertionAdapter.insert(workProgress);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Removes every progress row. The statement has no parameters, so nothing is bound between
   * acquire and execute.
   */
  @Override
  public void deleteAll() {
    db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteAllQuery.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteAllQuery.release(_stmt);
    }
  }
}
