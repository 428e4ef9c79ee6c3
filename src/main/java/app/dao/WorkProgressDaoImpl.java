/*
 * Keeps one progress blob per work spec id in the WorkProgress table and deletes these blobs one
 * at a time or all at once. The constructor builds an insertion adapter and two shared delete
 * statements. Each delete acquires its compiled statement, binds the id if there is one, and runs
 * the statement inside a transaction. It then hands the statement back in finally so later calls
 * can reuse it.
 */
package app.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.Data;

public final class WorkProgressDaoImpl implements WorkProgressDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<WorkProgressEntity> insertionAdapter;

    private final SharedSQLiteStatement deleteByIdStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    public WorkProgressDaoImpl(RoomDatabase database) {
        this.database = database;
        // INSERT OR REPLACE lets a new progress value overwrite a conflicting row instead of
        // failing, so writing progress again replaces the earlier blob under the table's
        // constraints.
        this.insertionAdapter = new EntityInsertionAdapter<WorkProgressEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkProgressEntity value) {
                if (value.workSpecId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.workSpecId);
                }
                // Progress is stored as the byte form of the Data object. When that conversion
                // gives null, the column is bound to NULL rather than to an empty blob.
                final byte[] _progressBytes;
                _progressBytes = Data.toByteArrayInternal(value.progress);
                if (_progressBytes == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, _progressBytes);
                }
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    @Override
    public void insertProgress(WorkProgressEntity progress) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(progress);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction opens and released after it ends, so
        // the release in finally still runs when the delete throws.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public void deleteByWorkSpecId(String workSpecId) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteByIdStatement.acquire();
        int _argIndex = 1;
        // A null id binds NULL, and work_spec_id=NULL matches nothing, so the call then deletes no
        // rows.
        if (workSpecId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, workSpecId);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            // endTransaction comes first, so the statement goes back to its shared slot only after
            // its work has been committed or rolled back.
            this.database.endTransaction();
            this.deleteByIdStatement.release(_stmt);
        }
    }
}
