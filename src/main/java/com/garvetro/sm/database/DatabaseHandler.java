/*
 * Stores received notifications in a local SQLite table and tracks which ones the user has seen.
 * The constructor only registers the database name and version; onCreate builds the table on first
 * open, and onUpgrade drops and rebuilds it, so raising the version discards stored rows.
 * addNotification inserts each row with SeenStatus 'N', getUnseenCount counts those rows, and
 * updateSeenStatus or updateSeenSingle change them to 'Y'. Each row has a local auto-assigned ID
 * and the notification's own noti_id; ifExists and ifNoExists look rows up by the local ID, while
 * updateSeenSingle matches noti_id.
 */
package com.garvetro.sm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvetro.sm.models.ItemNotification;

public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "MamaGames";

    // Notifications table name
    private static final String TABLE_NOTIFICATION = "notifications";

    // Notifications table column names
    private static final String KEY_ID = "ID";
    /**
     * Identifier taken from ItemNotification.getId(), kept separate from the local ID primary key.
     */
    private static final String KEY_NOTI_ID = "noti_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_TYPE = "type";
    private static final String KEY_LEAD_ID = "lead_id";
    /**
     * Insert time in epoch milliseconds, stored as text.
     */
    private static final String KEY_TIMESTAMP = "timestamp";
    /**
     * Holds 'N' when a row is inserted and 'Y' once it is marked seen; the seen queries compare
     * against these exact letters.
     */
    private static final String KEY_SEEN_STATUS = "SeenStatus";

    Context ctx, context;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order matters: getLastNotifyId reads column 0 and expects it to be ID.
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NOTI_ID + " VARCHAR," + KEY_TITLE + " VARCHAR," + KEY_MESSAGE + " VARCHAR," + KEY_IMAGE_URL + " VARCHAR,"
                + KEY_TYPE + " VARCHAR," + KEY_LEAD_ID + " VARCHAR," + KEY_TIMESTAMP + " VARCHAR," + KEY_SEEN_STATUS + " VARCHAR);";
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
        ctx = context;
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        // Create tables again
        onCreate(db);
    }

    public void resetDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        // Repeats the onCreate schema, so any column change must be made in both places or a reset
        // table will differ from a freshly created one.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NOTI_ID + " VARCHAR," + KEY_TITLE + " VARCHAR," + KEY_MESSAGE + " VARCHAR," + KEY_IMAGE_URL + " VARCHAR,"
                + KEY_TYPE + " VARCHAR," + KEY_LEAD_ID + " VARCHAR," + KEY_TIMESTAMP + " VARCHAR," + KEY_SEEN_STATUS + " VARCHAR);");
        db.close();
    }

    /**
     * Walks every row in ascending ID order and keeps the last row's column 0, so it returns the
     * largest local ID as text; rows 1, 2 and 5 give "5", and an empty table gives "".
     */
    public String getLastNotifyId() {

        String selectQuery = "SELECT  * FROM " + TABLE_NOTIFICATION + " ORDER BY "
                + KEY_ID + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        String id = "";

        if (cursor.moveToFirst()) {
            do {
                id = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return id;
    }

    public int getUnseenCount() {

        String selectQuery = "SELECT  * FROM " + TABLE_NOTIFICATION + " WHERE " + KEY_SEEN_STATUS + " = 'N'";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void updateSeenStatus() {

        SQLiteDatabase db = this.getWritableDatabase();
        // Marks every unseen row as seen in one statement, after which getUnseenCount returns 0.
        db.execSQL("UPDATE " + TABLE_NOTIFICATION + " SET " + KEY_SEEN_STATUS + " = 'Y' WHERE " + KEY_SEEN_STATUS + " = 'N'");

        db.close();
    }

    public void updateSeenSingle(String id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on noti_id rather than the local ID; a null id becomes the string "null" through
        // String.valueOf and only matches a row that stores that text.
        db.execSQL("UPDATE " + TABLE_NOTIFICATION + " SET " + KEY_SEEN_STATUS + " = 'Y' WHERE " + KEY_NOTI_ID + " = ?",
                new Object[]{String.valueOf(id)});

        db.close();
    }

    /**
     * Returns true when a row with this local ID exists, the same result as ifExists, and also
     * closes the database afterwards.
     */
    public boolean ifNoExists(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NOTIFICATION + " WHERE " + KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
        boolean recordExists = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return recordExists;
    }

    public boolean ifExists(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Fetches only the ID column, because only the match count is needed.
        Cursor cursor = db.query(TABLE_NOTIFICATION, new String[]{KEY_ID}, KEY_ID + "=?", new String[]{id}, null, null, null, null);
        boolean recordExists = cursor.getCount() > 0;
        cursor.close();
        return recordExists;
    }

    // Getting notifications count
    public int getNotificationsCount() {
        // Loads every row only to read the cursor's row count; an empty table gives 0.
        String countQuery = "SELECT  * FROM " + TABLE_NOTIFICATION;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    // Adding new notification
    public String addNotification(ItemNotification itemNotification) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NOTI_ID, itemNotification.getId());
        values.put(KEY_TITLE, itemNotification.getTitle());
        values.put(KEY_MESSAGE, itemNotification.getDescription());
        values.put(KEY_IMAGE_URL, itemNotification.getImage());
        values.put(KEY_TYPE, itemNotification.getType());
        values.put(KEY_LEAD_ID, itemNotification.getLead_id());
        // Records the insert time, not any time carried by the notification itself.
        values.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        values.put(KEY_SEEN_STATUS, "N");

        // Inserting Row
        long id = db.insert(TABLE_NOTIFICATION, null, values);
        db.close(); // Closing database connection

        // Returns the new row's local ID as text, or "-1" when SQLiteDatabase.insert fails.
        return String.valueOf(id);
    }
}
