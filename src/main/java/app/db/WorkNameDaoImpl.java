/*
 * Room DAO that links names to work spec IDs in the WorkName table: insert adds a pair, and
 * getNamesForSpec lists the names stored for one ID. Writes run in a transaction, and the read
 * uses a pooled statement released in finally. Both refuse the main thread.
 */
package app.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

@SuppressWarnings("unchecked")
public final class WorkNameDaoImpl implements WorkNameDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapter;

  public WorkNameDaoImpl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter(db) {
      @Override
      public String createQuery() {
        // OR IGNORE: a conflicting insert is dropped without error and the stored row is kept, so
        // insert gives no sign of whether a row was added.
        return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Object entity) {
        final WorkName value = (WorkName) entity;
        bindWorkName(stmt, value);
      }

        // Binds name at 1 and work_spec_id at 2, matching the column list above. Nulls are bound
        // as SQL NULL.
        public void bindWorkName(SupportSQLiteStatement stmt, WorkName value) {
            if (value.name == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, value.name);
            }

            if (value.workSpecId == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, value.workSpecId);
            }
        }
    };
  }

  @Override
  public void insert(WorkName workName) {
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      insertionAdapter.insert(workName);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List getNamesForSpec(String workSpecId) {
    final String _sql = "SELECT name FROM workname WHERE work_spec_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (workSpecId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, workSpecId);
    }
    db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Presized to the row count, with one entry per row in query order. A NULL name column adds
      // a null element.
      final List<String> _result = new ArrayList(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
