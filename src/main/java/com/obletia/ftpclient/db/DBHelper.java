/*
 * Creates the SQLite file with two tables. config holds one row per channel, with its thresholds,
 * last value and owning connection; settings holds one row per FTP connection. SQLiteOpenHelper
 * calls onCreate only when the file does not exist yet. onUpgrade has no body, so raising
 * DATABASE_VERSION leaves existing tables as they are.
 */
package com.obletia.ftpclient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade when this is higher than the version stored in the file.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "sensors.db";


    public DBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the ConfgEntry index constants. last_update is NOT NULL with
        // default -1, so a row inserted without a time reads back as -1.
        final String SQL_CREATE_CONFIG_TABLE = "CREATE TABLE " + ConfgEntry.TABLE_NAME +
                " (" + ConfgEntry.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ConfgEntry.COLUMN_NAME + " TEXT, " +
                ConfgEntry.COLUMN_TYPE + " TEXT NOT NULL, " +
                ConfgEntry.COLUMN_CANAL + " INTEGER DEFAULT -1, " +
                ConfgEntry.COLUMN_FORMULA + " TEXT, " +
                ConfgEntry.COLUMN_LOW_CRITICAL + " REAL DEFAULT -1, " +
                ConfgEntry.COLUMN_LOW_ATTENTION + " REAL DEFAULT -1, " +
                ConfgEntry.COLUMN_HIGHT_CRITICAL + " REAL DEFAULT -1, " +
                ConfgEntry.COLUMN_HIGHT_ATTENTION + " REAL DEFAULT -1, " +
                ConfgEntry.COLUMN_DATE + " INTEGER NOT NULL DEFAULT -1, " +
                ConfgEntry.COLUMN_VALUE + " REAL DEFAULT -1, " +
                ConfgEntry.COLUMN_MODE + " TEXT, " +
                ConfgEntry.COLUMN_FTP + " TEXT NOT NULL);";

        // Both periods default to 1800 and use_user_period to 0, which getFtpSettings reads as
        // false; the column order must match the SettingsEntity indexes.
        final String SQL_CREATE_SETTINGS_TABLE = "CREATE TABLE " + SettingsEntity.TABLE_NAME + " (" +
                SettingsEntity.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SettingsEntity.COLUMN_FTP + " TEXT NOT NULL, " +
                SettingsEntity.COLUMN_PORT + " INTEGER NOT NULL, " +
                SettingsEntity.COLUMN_USER + " TEXT NOT NULL, " +
                SettingsEntity.COLUMN_PASSWORD + " TEXT NOT NULL, " +
                SettingsEntity.COLUMN_SERVER_PERIOD + " INTEGER DEFAULT 1800, " +
                SettingsEntity.COLUMN_USER_PERIOD + "  INTEGER DEFAULT 1800, " +
                SettingsEntity.COLUMN_USE_USER_PERIOD + " INTEGER DEFAULT 0);";

        db.execSQL(SQL_CREATE_CONFIG_TABLE);
        db.execSQL(SQL_CREATE_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
