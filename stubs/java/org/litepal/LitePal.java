// A small replacement for LitePal written for this project.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the app's SQLite database, whose tables DataSupport makes from the entity classes. */
public class LitePal {

    private static SQLiteOpenHelper helper;
    private static Context owner;

    /** Once per application: a new application (a fresh install, or the next test) gets its own database. */
    public static synchronized void initialize(Context context) {
        if (helper != null && owner == context.getApplicationContext()) return;
        if (helper != null) helper.close();
        owner = context.getApplicationContext();
        helper = new SQLiteOpenHelper(owner, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) throw new IllegalStateException("LitePal.initialize(Context) was not called");
        return helper.getWritableDatabase();
    }
}
