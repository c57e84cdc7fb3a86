/*
 * Stand-in for androidx.work's WorkDatabase (work-runtime is not served): a small working
 * replacement over Android's SQLite, with real transactions, holding only the work spec table.
 */
package androidx.work.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import unnamed.WorkSpecDao;

public class WorkDatabase extends SQLiteOpenHelper {
    public WorkDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE workspec (id TEXT PRIMARY KEY, state TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each call wraps the writable database in a new WorkSpecDao, unlike androidx.work, whose Room
     * database supplies its own generated DAO.
     */
    public WorkSpecDao workSpecDao() {
        return new WorkSpecDao(getWritableDatabase());
    }

    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }
}
