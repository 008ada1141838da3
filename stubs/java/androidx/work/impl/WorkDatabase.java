// Stand-in for WorkManager's WorkDatabase: the work-spec table (WorkSpec: id, state as the
// ordinal of androidx.work.WorkInfo.State) in an SQLite database, with real transactions on that database.
package androidx.work.impl;

import android.database.sqlite.SQLiteDatabase;

import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.model.WorkSpecDaoImpl;

public class WorkDatabase {

    public final SQLiteDatabase database;
    private final WorkSpecDaoImpl workSpecDao;

    /** Creates the WorkSpec table in database if it is not there yet. */
    public WorkDatabase(SQLiteDatabase database) {
        this.database = database;
        database.execSQL("CREATE TABLE IF NOT EXISTS WorkSpec (id TEXT NOT NULL PRIMARY KEY, state INTEGER NOT NULL)");
        workSpecDao = new WorkSpecDaoImpl(database);
    }

    public WorkSpecDao workSpecDao() {
        return workSpecDao;
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /** Commits when setTransactionSuccessful was called, else rolls every change back. */
    public void endTransaction() {
        database.endTransaction();
    }
}
