/*
 * Stores and reads single long values in the Preference table, keyed by a string. The constructor
 * builds one insertion adapter that every insertPreference call reuses, and the adapter binds key
 * and long_value as parameters 1 and 2. getLongValue acquires its own pooled query, reads at most
 * one row and releases the query in finally. Both methods work through the single RoomDatabase
 * handed to the constructor.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PreferenceDaoImpl implements PreferenceDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<PreferenceEntity> insertionAdapter;

    public PreferenceDaoImpl(RoomDatabase database) {
        this.database = database;
        // INSERT OR REPLACE overwrites a row that collides with a table constraint instead of
        // rejecting the new one, so where key is unique, writing the same key twice keeps the
        // second value.
        this.insertionAdapter = new EntityInsertionAdapter<PreferenceEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PreferenceEntity value) {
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
    public void insertPreference(PreferenceEntity preference) {
        this.database.assertNotSuspendingTransaction();
        // The insert runs in its own transaction: if insert throws, setTransactionSuccessful is
        // skipped and endTransaction in finally rolls the write back.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(preference);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Long getLongValue(String key) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final Long _result;
            // Returns null both when no row matches and when the stored value is NULL, so callers
            // cannot tell these cases apart. A null key also yields null, because `key`=NULL
            // matches no row in SQL.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getLong(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
