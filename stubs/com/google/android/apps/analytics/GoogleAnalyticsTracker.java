/*
 * Stand-in for the analytics service's tracker (not served by the registries). It queues each page
 * view and event as a row of the table events in google_analytics.db, the database that
 * AnalyticsDB cleans at start-up. There is no analytics server: dispatch() only logs the queue.
 */
package com.google.android.apps.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private SQLiteDatabase db;
    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
        db = context.openOrCreateDatabase("google_analytics.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS events (event_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_id TEXT, category TEXT, action TEXT, label TEXT, value INTEGER, timestamp INTEGER)");
    }

    public void trackPageView(String page) {
        trackEvent("__pageview__", page, page, 1);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        if (db == null || !db.isOpen()) return;
        ContentValues cv = new ContentValues();
        cv.put("account_id", accountId);
        cv.put("category", category);
        cv.put("action", action);
        cv.put("label", label);
        cv.put("value", value);
        cv.put("timestamp", System.currentTimeMillis());
        db.insert("events", null, cv);
    }

    public synchronized void dispatch() {
        if (db == null || !db.isOpen()) return;
        long queued = db.compileStatement("SELECT COUNT(*) FROM events").simpleQueryForLong();
        Log.v("GoogleAnalyticsTracker", queued + " events queued");
    }

    public synchronized void stop() {
        if (db != null) db.close();
        db = null;
    }
}
