/*
 * Opens an existing SQLite file, google_analytics.db, in the app's databases directory and deletes
 * each row of its events table whose label contains a space. The startup method builds a helper,
 * opens the file by its full path, runs the delete, logs the count and closes the helper both
 * after the delete and in finally. onCreate and onUpgrade do nothing, so the file and its table
 * must already exist.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Google Analytics 用のデータベースにアクセスするクラス
 * ラベルに半角スペースを含むイベントを削除する
 */

public class AnalyticsDB extends SQLiteOpenHelper{

    //The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/jp.co.belralor.android.app.puzzle/databases/";
 
    private static String DB_NAME = "google_analytics";
 
    private SQLiteDatabase myDataBase;
 
    public AnalyticsDB(Context context) {
        super(context, DB_NAME, null, 1);
    }	

 
    public void openDataBase() throws SQLException, SQLiteException{
 
        //Open the database
        String myPath = DB_PATH + DB_NAME + ".db";
        // OPEN_READWRITE without the create flag makes openDatabase throw an SQLiteException when
        // the file is absent; it does not create the file.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
 
    }
 
 
    @Override
    public synchronized void close() {
    	    // The null check lets close run even when openDataBase threw before assigning the
    	    // field.
    	    if(myDataBase != null) 
    		    myDataBase.close(); 	    
    	    super.close();
    }

	@Override
	public void onCreate(SQLiteDatabase db) {}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	
    /**
     * Needs a prior successful openDataBase. Returns the number of rows removed; '% %' matches a
     * space anywhere, e.g. 'a b' or ' x'.
     */
    public int deleteEvents() {
        // ラベルに半角スペースを含むイベントを削除する
        return myDataBase.delete("events", "label LIKE '% %'", null);
    }
    
    public static void deleteWhiteSpaceWhenStartUp(Context context) {
       	Integer numRowsDeleted=0;

        AnalyticsDB myDbHelper = new AnalyticsDB(context);
        
        try {
            myDbHelper.openDataBase();
            numRowsDeleted = myDbHelper .deleteEvents();
            myDbHelper.close();
        	Log.v("googleAnalytics_delWhiteEvent",numRowsDeleted.toString());
        	
            }catch(SQLException sqle){ 
            throw sqle;
            }finally{
                myDbHelper.close();
            }
    }

}
