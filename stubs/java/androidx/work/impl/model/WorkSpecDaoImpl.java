// Stand-in for WorkManager's generated WorkSpecDao implementation: reads and writes the state of
// a work spec in the WorkSpec table of androidx.work.impl.WorkDatabase.
package androidx.work.impl.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;

public class WorkSpecDaoImpl implements WorkSpecDao {

    private final SQLiteDatabase database;

    public WorkSpecDaoImpl(SQLiteDatabase database) {
        this.database = database;
    }

    /** The state of the spec, or null when there is no spec with that id. */
    public WorkInfo.State getState(String id) {
        try (Cursor cursor = database.rawQuery("SELECT state FROM WorkSpec WHERE id=?", new String[]{id})) {
            if (cursor.moveToFirst()) {
                return WorkInfo.State.values()[cursor.getInt(0)];
            }
            return null;
        }
    }

    /** Sets the state of the spec; returns the number of rows changed. */
    public int setState(WorkInfo.State state, String id) {
        ContentValues values = new ContentValues();
        values.put("state", state.ordinal());
        return database.update("WorkSpec", values, "id=?", new String[]{id});
    }
}
