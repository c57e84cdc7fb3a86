/*
 * Keeps each work spec's state in the workspec table as the WorkState name, keyed by id. Renaming
 * an enum constant therefore makes the existing rows unreadable by getState.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the state of work specs in the work database.
 */
public class WorkSpecDao {
    public final SQLiteDatabase db;

    public WorkSpecDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void insertWorkSpec(String id, WorkState state) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("state", state.name());
        // insertOrThrow raises SQLException on failure instead of returning -1.
        db.insertOrThrow("workspec", null, values);
    }

    /** The state of the work, or null when there is no such work. */
    public WorkState getState(String id) {
        try (Cursor cursor = db.rawQuery("SELECT state FROM workspec WHERE id=?", new String[] {id})) {
            // valueOf throws IllegalArgumentException for a stored name that is no WorkState
            // constant; try-with-resources closes the cursor either way.
            return cursor.moveToFirst() ? WorkState.valueOf(cursor.getString(0)) : null;
        }
    }

    /** Sets the state of the work; answers how many rows changed. */
    public int setState(WorkState state, String id) {
        ContentValues values = new ContentValues();
        values.put("state", state.name());
        // 0 means no row has that id, and nothing is inserted in that case.
        return db.update("workspec", values, "id=?", new String[] {id});
    }
}
