/*
 * One serializable ranking entry; its constants name the table and columns that RankingDao reads
 * and writes. The date is stored as epoch milliseconds and turned into a Date or display text on
 * demand. A static application context, set through setContext, lets getModeString resolve mode
 * values as string resources.
 */
package jp.co.belralor.android.app.puzzle.rankdb;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Record implements Serializable {
    private static final long serialVersionUID = 1L;

    public final static String TABLE_NAME = "rnktbl";
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_PLAYER = "player";
    public final static String COLUMN_SCORE = "score";
    public final static String COLUMN_DATE = "date";
    public final static String COLUMN_STAGES = "stage";
    final public static String COLUMN_DIFMODE = "mode";

    /**
     * Stays null until the record is first inserted; RankingDao.writeDB uses this to choose
     * between insert and update.
     */
    private Long rowId = null;
    private String player;
    private long score;
    private long dateLong;
    private int clearStages;
    private int difMode;

    /**
     * Static, so all records share it and it is not serialized. getModeString needs setContext to
     * have been called first.
     */
    private static Context context;

    public static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * Sets every field except rowId; date must not be null.
     */
    public void setRecord(String player, long score, Date date, int clearStages, int difMode) {
        this.player = player;
        this.score = score;
        dateLong = date.getTime();
        this.clearStages = clearStages;
        this.difMode = difMode;
    }

    public String toString() {
        return "rowId=" + rowId
                + "," + player
                + "," + score + " 点"
                + ",Stage " + clearStages + "まで"
                + "," + difMode
                + "," + getDate();
    }

    /**
     * mode is used as a string resource id.
     */
    public static String getModeString(int mode) {
        return context.getResources().getString(mode);
    }

    public Date getDate() {
        return new Date(getDateLong());
    }

    public String getDateShow(){
        // Two-digit year and 24-hour clock in the default time zone; a new formatter is created on
        // every call.
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
        return sdf.format(getDate());
    }


    public void setDate(Date date) {
        setDateLong(date.getTime());
    }

    public Long getRowId() {
        return rowId;
    }

    public String getPlayer() {
        return player;
    }

    public long getScore() {
        return score;
    }

    public long getDateLong() {
        return dateLong;
    }

    public int getClearStages() {
        return clearStages;
    }

    public int getDifMode() {
        return difMode;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public void setDateLong(long dateLong) {
        this.dateLong = dateLong;
    }

    public void setClearStages(int stages) {
        clearStages = stages;
    }

    public void setDifMode(int difMode) {
        this.difMode = difMode;
    }
}
