/*
 * Room DAO for the Preference table, which stores a nullable long under a string key. insert runs
 * a reusable insertion adapter inside a transaction. getLongValue uses a pooled query that is
 * released after its cursor closes. Both assert that they are not running on the main thread.
 */
package app.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

@SuppressWarnings("unchecked")
public final class PreferenceDaoImpl implements PreferenceDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapter;

  public PreferenceDaoImpl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter(db) {
      @Override
      public String createQuery() {
        // OR REPLACE: on a constraint conflict, the stored row is replaced by the new one instead
        // of the insert failing.
        return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Object entity) {
        bindPreference(stmt, (Preference) entity);
      }

        // Binds by position in the INSERT column order: key at 1, long_value at 2. Null fields are
        // bound as SQL NULL.
        public void bindPreference(SupportSQLiteStatement stmt, Preference value) {
            if (value.key == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, value.key);
            }

            if (value.longValue == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindLong(2, value.longValue);
            }
        }
    };
  }

  @Override
  public Long getLongValue(String key) {
    final String _sql = "SELECT long_value FROM Preference where `key`=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A bound NULL makes `key`=? never true in SQL, so a null key finds no row.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Long _result;
      // Only the first row is read. A missing row and a stored NULL both return null, so callers
      // cannot tell them apart.
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even when reading throws. The cursor is closed first, then the statement goes back to
      // Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(Preference pref) {
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      insertionAdapter.insert(pref);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
