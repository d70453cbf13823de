/*
 * Creates the ranking table the first time the database file is opened at schema version 1, taking
 * every table and column name from Record's constants so the table and the code that reads it
 * share one set of names. onUpgrade is empty, so a later version number would leave the existing
 * table as it is.
 */
package jp.co.belralor.android.app.puzzle.rankdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the ranking database and creates the table that RankingDao reads and writes.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ranking.db";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Record.TABLE_NAME + " ("
                + Record.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Record.COLUMN_PLAYER + " TEXT, "
                + Record.COLUMN_SCORE + " INTEGER, "
                + Record.COLUMN_DATE + " INTEGER, "
                + Record.COLUMN_STAGES + " INTEGER, "
                + Record.COLUMN_DIFMODE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
