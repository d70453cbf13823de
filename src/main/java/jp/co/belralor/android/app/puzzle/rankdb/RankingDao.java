/*
 * Reads and writes ranking rows through one SQLiteDatabase that every instance shares and that
 * initDB opens on first use. Constructing a RankingDao opens it and also hands the context to
 * Record, which getModeString needs. writeDB inserts or updates one Record, and makeRanking reads
 * rows back into Records, highest score first by default.
 */
package jp.co.belralor.android.app.puzzle.rankdb;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class RankingDao {
    protected static SQLiteDatabase db = null;

    public static void initDB(Context c) {
        if (db == null) {
            DBHelper dbh = new DBHelper(c);
            db = dbh.getWritableDatabase();
        }
    }

    public RankingDao(Context c) {
        initDB(c);
        Record.setContext(c);
    }

    public Long writeDB(Record rec) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(Record.COLUMN_PLAYER, rec.getPlayer());
        cv.put(Record.COLUMN_SCORE, rec.getScore());
        cv.put(Record.COLUMN_DATE, rec.getDateLong());
        cv.put(Record.COLUMN_STAGES, rec.getClearStages());
        cv.put(Record.COLUMN_DIFMODE, rec.getDifMode());
        Long rowId = rec.getRowId();
        // A null rowId means the record was never stored. The new id is kept on the record so a
        // later writeDB updates that row. insert returns -1 on failure, and that value is stored
        // as it is.
        if (rowId == null) {
            rowId = db.insert(Record.TABLE_NAME, null, cv);
            rec.setRowId(rowId);
        } else {
            db.update(Record.TABLE_NAME, cv, "_id=?", new String[]{String
                    .valueOf(rowId)});
        }
        return rowId;
    }

    public List<Record> makeRanking(int limit, Integer mode, String order) throws Exception {

        if (order == null) {
            // Default order is the score column, highest first. mode, when given, filters on the
            // mode column.
            order = "score DESC ";
        }
        String selection = null;
        if (mode != null) {
            selection = "mode=" + mode;
        }

        Cursor c = db.query(Record.TABLE_NAME, null, selection, null, null, null,
                order, String.valueOf(limit));

        List<Record> list = new ArrayList<Record>();

        // moveToFirst is false on an empty result, which gives an empty list.
        if (c.moveToFirst()) {
            do {
                list.add(getRecord(c));
            } while (c.moveToNext());
        }

        c.close();
        return list;
    }

    private Record getRecord(Cursor c) {
        Record r = new Record();
        r.setRowId(c.getLong(c.getColumnIndex(Record.COLUMN_ID)));
        r.setPlayer(c.getString(c.getColumnIndex(Record.COLUMN_PLAYER)));
        r.setDateLong(c.getLong(c.getColumnIndex(Record.COLUMN_DATE)));
        r.setScore(c.getLong(c.getColumnIndex(Record.COLUMN_SCORE)));
        r.setClearStages(c.getInt(c.getColumnIndex(Record.COLUMN_STAGES)));
        r.setDifMode(c.getInt(c.getColumnIndex(Record.COLUMN_DIFMODE)));

        return r;
    }

    public static String makeModeStr(Context c, int difMode, int imgId, int len) {
        Resources res = c.getResources();
        String picName = res.getString(imgId).replaceAll(".*/", "").replaceAll("[.].*", "");
        return new StringBuilder()
        .append(picName).append("/")
        .append(res.getString(difMode)).append("/")
        .append(len).append("x").append(len)
        .toString();
    }
}
