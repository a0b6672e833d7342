package com.garvetro.sm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvetro.sm.models.NotificationSettings;

/**
 * Manages notification settings in the DatabaseHandler.
 * Handles CRUD operations for notification preferences including:
 * - Global settings
 * - Per-game settings
 * - Category-wise settings (MAIN, GAME, STARLINE, JACKPOT)
 */
public class NotificationSettingsHandler {
    
    // Table name
    private static final String TABLE_NOTIFICATION_SETTINGS = "notification_settings";
    
    // Column names
    private static final String KEY_ID = "id";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_SETTING_TYPE = "setting_type";
    private static final String KEY_IS_ENABLED = "is_enabled";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_UPDATED_AT = "updated_at";
    
    private Context context;
    private DatabaseHandler dbHandler;
    
    /**
     * Constructor
     * @param context Context used to open the database
     */
    public NotificationSettingsHandler(Context context) {
        // The settings table shares the notifications database file. DatabaseHandler.onCreate does
        // not create it and onUpgrade does not drop it, so it is created here on every
        // construction.
        this.context = context;
        this.dbHandler = new DatabaseHandler(context);
        createTableIfNotExists();
    }
    
    /**
     * Create the notification_settings table if it doesn't exist
     */
    private void createTableIfNotExists() {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        
        // In SQLite, NULLs are distinct inside a UNIQUE constraint. Global rows (game_id NULL) are
        // therefore never deduplicated by UNIQUE(game_id, setting_type); only per-game rows are.
        String CREATE_NOTIFICATION_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + 
                TABLE_NOTIFICATION_SETTINGS + " (" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_GAME_ID + " VARCHAR," +
                KEY_SETTING_TYPE + " VARCHAR NOT NULL," +
                KEY_IS_ENABLED + " INTEGER DEFAULT 1," +
                KEY_CREATED_AT + " LONG," +
                KEY_UPDATED_AT + " LONG," +
                "UNIQUE(" + KEY_GAME_ID + "," + KEY_SETTING_TYPE + ")" +
                ")";
        
        db.execSQL(CREATE_NOTIFICATION_SETTINGS_TABLE);
    }
    
    /**
     * Initialize default notification settings
     * Enables all categories by default
     */
    public void initializeDefaultSettings() {
        // The existence checks are required because CONFLICT_REPLACE cannot catch a duplicate
        // global row. They also keep a category the user turned off from being re-enabled on each
        // call.
        if (!settingExists(null, "MAIN")) {
            addSetting(new NotificationSettings("MAIN", true));
        }
        if (!settingExists(null, "GAME")) {
            addSetting(new NotificationSettings("GAME", true));
        }
        if (!settingExists(null, "STARLINE")) {
            addSetting(new NotificationSettings("STARLINE", true));
        }
        if (!settingExists(null, "JACKPOT")) {
            addSetting(new NotificationSettings("JACKPOT", true));
        }
    }
    
    /**
     * Add a notification setting
     * @param setting The notification setting to add
     * @return true if successful, false otherwise
     */
    public boolean addSetting(NotificationSettings setting) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_GAME_ID, setting.getGameId());
        values.put(KEY_SETTING_TYPE, setting.getSettingType());
        values.put(KEY_IS_ENABLED, setting.isEnabled() ? 1 : 0);
        values.put(KEY_CREATED_AT, System.currentTimeMillis());
        values.put(KEY_UPDATED_AT, System.currentTimeMillis());
        
        // REPLACE deletes the conflicting row and inserts a new one, so id and created_at change.
        // insertWithOnConflict returns -1 on failure.
        long id = db.insertWithOnConflict(TABLE_NOTIFICATION_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        
        return id != -1;
    }
    
    /**
     * Update a notification setting
     * @param setting The notification setting to update
     * @return true if successful, false otherwise
     */
    public boolean updateSetting(NotificationSettings setting) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_IS_ENABLED, setting.isEnabled() ? 1 : 0);
        values.put(KEY_UPDATED_AT, System.currentTimeMillis());
        
        String selection;
        String[] selectionArgs;
        
        // "game_id = ?" never matches NULL in SQL, so global settings need IS NULL. The same split
        // is used in getSetting, settingExists and deleteSetting.
        if (setting.getGameId() == null) {
            selection = KEY_GAME_ID + " IS NULL AND " + KEY_SETTING_TYPE + " = ?";
            selectionArgs = new String[]{setting.getSettingType()};
        } else {
            selection = KEY_GAME_ID + " = ? AND " + KEY_SETTING_TYPE + " = ?";
            selectionArgs = new String[]{setting.getGameId(), setting.getSettingType()};
        }
        
        // Only changes an existing row. It returns false when no row matches and never inserts
        // one.
        int rowsUpdated = db.update(TABLE_NOTIFICATION_SETTINGS, values, selection, selectionArgs);
        
        return rowsUpdated > 0;
    }
    
    /**
     * Get a notification setting by game_id and setting_type
     * @param gameId The game ID (null for global settings)
     * @param settingType The notification category type
     * @return The notification setting, or null if not found
     */
    public NotificationSettings getSetting(String gameId, String settingType) {
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        
        String selection;
        String[] selectionArgs;
        
        if (gameId == null) {
            selection = KEY_GAME_ID + " IS NULL AND " + KEY_SETTING_TYPE + " = ?";
            selectionArgs = new String[]{settingType};
        } else {
            selection = KEY_GAME_ID + " = ? AND " + KEY_SETTING_TYPE + " = ?";
            selectionArgs = new String[]{gameId, settingType};
        }
        
        Cursor cursor = db.query(
                TABLE_NOTIFICATION_SETTINGS,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        
        // Only the first matching row is used. When there is no match, the cursor is closed and
        // null is returned.
        if (cursor != null && cursor.moveToFirst()) {
            NotificationSettings setting = cursorToSetting(cursor);
            cursor.close();
            return setting;
        }
        if (cursor != null) cursor.close();
        
        return null;
    }
    
    /**
     * Check if a notification setting exists
     * @param gameId The game ID (null for global settings)
     * @param settingType The notification category type
     * @return true if exists, false otherwise
     */
    public boolean settingExists(String gameId, String settingType) {
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        
        String selection;
        String[] selectionArgs;
        
        if (gameId == null) {
            selection = KEY_GAME_ID + " IS NULL AND " + KEY_SETTING_TYPE + " = ?";
            selectionArgs = new String[]{settingType};
        } else {
            selection = KEY_GAME_ID + " = ? AND " + KEY_SETTING_TYPE + " = ?";
            selectionArgs = new String[]{gameId, settingType};
        }
        
        Cursor cursor = db.query(
                TABLE_NOTIFICATION_SETTINGS,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        
        return exists;
    }
    
    /**
     * Check if notifications are allowed for a specific type and game
     * Logic:
     * 1. Check global MAIN setting (master switch)
     * 2. If MAIN is OFF, block all
     * 3. If MAIN is ON, check category setting (GAME, STARLINE, JACKPOT)
     * 4. If game_id is provided, check game-specific setting
     * 
     * @param notificationType The notification type (GAME, STARLINE, or JACKPOT)
     * @param gameId The game ID (null if not game-specific)
     * @return true if notification should be shown, false otherwise
     */
    public boolean shouldShowNotification(String notificationType, String gameId) {
        // Check global MAIN setting first (master switch)
        NotificationSettings mainSetting = getSetting(null, "MAIN");
        // A missing setting counts as enabled. Only a stored row with is_enabled not equal to 1
        // blocks the notification.
        if (mainSetting != null && !mainSetting.isEnabled()) {
            // Master switch is OFF, block all notifications
            return false;
        }
        
        // Check category-specific setting
        if (notificationType != null && !notificationType.isEmpty()) {
            String categorySettingType = null;
            
            // The type is trimmed and matched case-insensitively, so " starline" hits STARLINE.
            // Any other type, including MAIN, skips the category check entirely.
            String normalizedType = notificationType.trim().toUpperCase();
            if ("GAME".equals(normalizedType)) {
                categorySettingType = "GAME";
            } else if ("STARLINE".equals(normalizedType)) {
                categorySettingType = "STARLINE";
            } else if ("JACKPOT".equals(normalizedType)) {
                categorySettingType = "JACKPOT";
            }
            
            if (categorySettingType != null) {
                NotificationSettings categorySetting = getSetting(null, categorySettingType);
                if (categorySetting != null && !categorySetting.isEnabled()) {
                    // Category is OFF, block this notification
                    return false;
                }
            }
        }
        
        // Check game-specific setting if applicable
        if (gameId != null && !gameId.isEmpty()) {
            // Per-game rows are stored under setting type "GAME_SPECIFIC" with a non-null game_id.
            // The category check above does not affect this lookup.
            NotificationSettings gameSetting = getSetting(gameId, "GAME_SPECIFIC");
            if (gameSetting != null && !gameSetting.isEnabled()) {
                // Game-specific notifications are disabled for this game
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Delete a notification setting
     * @param gameId The game ID (null for global settings)
     * @param settingType The notification category type
     * @return true if successful, false otherwise
     */
    public boolean deleteSetting(String gameId, String settingType) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        
        String whereClause;
        String[] whereArgs;
        
        if (gameId == null) {
            whereClause = KEY_GAME_ID + " IS NULL AND " + KEY_SETTING_TYPE + " = ?";
            whereArgs = new String[]{settingType};
        } else {
            whereClause = KEY_GAME_ID + " = ? AND " + KEY_SETTING_TYPE + " = ?";
            whereArgs = new String[]{gameId, settingType};
        }
        
        int rowsDeleted = db.delete(TABLE_NOTIFICATION_SETTINGS, whereClause, whereArgs);
        
        return rowsDeleted > 0;
    }
    
    /**
     * Delete all game-specific settings for a particular game
     * @param gameId The game ID
     * @return true if successful, false otherwise
     */
    public boolean deleteGameSettings(String gameId) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        
        // Removes every row for the game whatever its type. A null gameId matches nothing, because
        // "= ?" never equals NULL.
        int rowsDeleted = db.delete(TABLE_NOTIFICATION_SETTINGS, 
                KEY_GAME_ID + " = ?", 
                new String[]{gameId});
        
        return rowsDeleted > 0;
    }
    
    /**
     * Clear all notification settings
     */
    public void clearAllSettings() {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        // Also removes the global MAIN and category rows. Until initializeDefaultSettings runs
        // again, everything counts as enabled because missing rows allow notifications.
        db.delete(TABLE_NOTIFICATION_SETTINGS, null, null);
    }
    
    /**
     * Convert cursor to NotificationSettings object
     * @param cursor The cursor from database query
     * @return NotificationSettings object
     */
    private NotificationSettings cursorToSetting(Cursor cursor) {
        NotificationSettings setting = new NotificationSettings();
        
        setting.setSettingId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ID)));
        setting.setGameId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GAME_ID)));
        setting.setSettingType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SETTING_TYPE)));
        // Any stored value other than 1 reads as disabled.
        setting.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IS_ENABLED)) == 1);
        setting.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CREATED_AT)));
        setting.setUpdatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_UPDATED_AT)));
        
        return setting;
    }
    
    /**
     * Close the database connection
     */
    public void close() {
        // Closes only the helper this instance created in its constructor.
        if (dbHandler != null) {
            dbHandler.close();
        }
    }
}
