/*
 * Records names attached to work spec ids in the WorkName table and lists the names for one id.
 * Inserts go through a single insertion adapter built in the constructor. Reads acquire a pooled
 * query, bind the id, walk the cursor and release both the cursor and the query in finally.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class WorkNameDaoImpl implements WorkNameDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<WorkNameEntity> insertionAdapter;

    public WorkNameDaoImpl(RoomDatabase database) {
        this.database = database;
        // INSERT OR IGNORE skips a row that breaks a table constraint without raising an error, so
        // a duplicate under the table's constraints is dropped quietly and the call still
        // succeeds.
        this.insertionAdapter = new EntityInsertionAdapter<WorkNameEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkNameEntity value) {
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
    public void insertWorkName(WorkNameEntity workName) {
        this.database.assertNotSuspendingTransaction();
        // A failing insert leaves the transaction unmarked, so endTransaction in finally rolls it
        // back.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(workName);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<String> getWorkNamesBySpecId(String workSpecId) {
        // SQLite matches table names without regard to case, so workname here is the same table
        // the adapter writes to as `WorkName`.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT name FROM workname WHERE work_spec_id=?", 1);
        int _argIndex = 1;
        if (workSpecId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, workSpecId);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // The list is presized to the row count and is empty, never null, when nothing
            // matches. This includes a null id, since work_spec_id=NULL matches no row.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                _result.add(_cursor.getString(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
