/*
 * Stores notification records in a local SQLite table through a private SQLiteOpenHelper subclass.
 * The constructor opens a writable database at once, which creates the table on first use, and
 * saveRecord then inserts one row per call through that open handle. Each row gets an
 * auto-assigned id plus the seven values passed in, and the column names in onCreate's SQL come
 * from the same constants saveRecord uses.
 */
package com.brirovo.littlemillenium;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper {
    private static final String DATABASE_NAME="Notification_db";
    private static final int DATABASE_VERSION=1;
    private static final String TABLE_NAME="notificationtable";
    private static final String KEY_CATEGORY="category";
    private static final String KEY_TITLE="title";
    private static final String KEY_CHILD_NID="child_nid";
    private static final String KEY_CHILD_NAME="child_name";
    private static final String KEY_MESSAGE="message";
    private static final String KEY_MESSAGECOUNT="messagecount";
    private static final String KEY_NOT_ID="not_id";



    /**
     * Handles creating and upgrading the schema; database is the handle it returns, kept open for
     * the life of this object.
     */
    private DatabaseOpenHelper openHelper;
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        openHelper= new DatabaseOpenHelper(context);
        // On first open this runs onCreate, and when DATABASE_VERSION rises it runs onUpgrade,
        // both on the calling thread.
        database = openHelper.getWritableDatabase();
    }

    public void saveRecord(String notid, String category, String title, String childnid, String childname, String message, String messagecount){
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CATEGORY, category);
        contentValues.put(KEY_TITLE, title);
        contentValues.put(KEY_CHILD_NID, childnid);
        contentValues.put(KEY_CHILD_NAME, childname);
        contentValues.put(KEY_MESSAGE, message);
        contentValues.put(KEY_MESSAGECOUNT, messagecount);
        contentValues.put(KEY_NOT_ID, notid);

        // The id column is left out, so SQLite assigns it as the INTEGER PRIMARY KEY. messagecount
        // arrives as text, but INTEGER affinity stores numeric text such as 3 as an integer.
        // insert reports failure by returning -1 rather than throwing.
        database.insert(TABLE_NAME,null, contentValues);
    }

    private class DatabaseOpenHelper extends SQLiteOpenHelper{

        DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table name is written literally here and in onUpgrade, so it must match the
            // TABLE_NAME that saveRecord inserts into.
            String query = "CREATE TABLE notificationtable( "+
                    "id INTEGER PRIMARY KEY , "+ KEY_NOT_ID+" TEXT , "+ KEY_CATEGORY+" TEXT, "+
                    KEY_TITLE+" TEXT, "+KEY_MESSAGE+" TEXT, "+KEY_CHILD_NID+" TEXT, "+
                    KEY_CHILD_NAME+" TEXT, "+KEY_MESSAGECOUNT+" INTEGER )";
            db.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table with all its saved rows before recreating it, so raising
            // DATABASE_VERSION erases stored notifications.
            db.execSQL("DROP TABLE IF EXISTS notificationtable");
            onCreate(db);
        }
    }

}
