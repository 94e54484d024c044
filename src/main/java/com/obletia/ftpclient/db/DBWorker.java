/*
 * One shared access point for both tables. A single, lazily created instance holds a DBHelper,
 * which setHelper must supply before any other call, since every query goes through mHelper. Each
 * method opens the database through the helper and returns a fallback (-1, false, null, an empty
 * list or a placeholder string) when it cannot be opened. Cursor rows are mapped to ConfgObject or
 * FtpSettings by fixed column indexes. Most writing methods are synchronized on the instance;
 * deleteFtpSettings and the reads are not.
 */
package com.obletia.ftpclient.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obletia.ftpclient.objects.ConfgObject;
import com.obletia.ftpclient.objects.FtpSettings;

import java.util.ArrayList;

public class DBWorker {
    private static DBWorker sInstance;
    private DBHelper mHelper;

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DBWorker getInstance() {
        if (sInstance == null) {
            sInstance = new DBWorker();
        }

        return sInstance;
    }

    /**
     * Only the first helper is kept and later ones are ignored, so the instance stays bound to the
     * first helper passed in.
     */
    public void setHelper(DBHelper helper) {
        if (mHelper == null) {
            mHelper = helper;
        }
    }

    public DBHelper getHelper() {
        return mHelper;
    }

    /**
     * An SQLiteException while opening gives null instead of propagating, and every caller in this
     * class checks for null and returns its fallback.
     */
    private SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = mHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
        }

        return db;
    }

    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = mHelper.getReadableDatabase();
        } catch (SQLiteException ex) {
        }

        return db;
    }

    /**
     * The result is true whenever the database could be opened, even when no row matched, because
     * delete counts zero deleted rows as success.
     */
    public synchronized boolean deleteSensorData(String name, String ftpAddress) {
        boolean succeed = false;
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            succeed = delete(db, name, ftpAddress);
        }

        return succeed;
    }

    /**
     * Returns the number of rows changed, not a row id, or -1 when the database cannot be opened.
     * A null name matches on connection and channel alone, so every row of that channel on that
     * connection is updated; otherwise the name must match too.
     */
    public synchronized long updateSensorData(String ftpAddress, String name, int canal, ContentValues cv) {
        long id = -1;
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            if (name == null) {
                id = db.update(ConfgEntry.TABLE_NAME, cv,
                        ConfgEntry.COLUMN_FTP + " = ? AND " + ConfgEntry.COLUMN_CANAL + " = ?", new String[]{ftpAddress,
                                String.valueOf(canal)});
            } else
                id = db.update(ConfgEntry.TABLE_NAME, cv,
                        ConfgEntry.COLUMN_NAME + " = ? AND " + ConfgEntry.COLUMN_FTP + " = ? AND " + ConfgEntry.COLUMN_CANAL + " = ?", new String[]{name, ftpAddress,
                                String.valueOf(canal)});
        }
        return id;
    }

    /**
     * Picks one of three filters. A null name matches on channel and connection, which takes
     * precedence even when canal is -1; canal -1 matches on name and connection; otherwise all
     * three must match. Returns true when at least one row matches.
     */
    public boolean isExistSensorData(String ftpAddress, String name, int canal) {
        boolean res = false;
        SQLiteDatabase db = getReadableDatabase();

        if (db != null) {
            Cursor c = null;

            if (name == null) {
                c = db.rawQuery("SELECT " + ConfgEntry.ID +
                        " FROM " + ConfgEntry.TABLE_NAME +
                        " WHERE " + ConfgEntry.COLUMN_CANAL + " = ? AND " + ConfgEntry.COLUMN_FTP + " = ?", new String[]{String.valueOf(canal),
                        ftpAddress});
            } else if (canal == -1) {
                c = db.rawQuery("SELECT " + ConfgEntry.ID +
                        " FROM " + ConfgEntry.TABLE_NAME +
                        " WHERE " + ConfgEntry.COLUMN_NAME + " = ? AND " + ConfgEntry.COLUMN_FTP + " = ?", new String[]{name, ftpAddress});
            } else {
                c = db.rawQuery("SELECT " + ConfgEntry.ID +
                        " FROM " + ConfgEntry.TABLE_NAME +
                        " WHERE " + ConfgEntry.COLUMN_NAME + " = ? AND " + ConfgEntry.COLUMN_CANAL + " = ? AND " + ConfgEntry.COLUMN_FTP + " = ?", new String[]{name, String.valueOf(canal),
                        ftpAddress});
            }

            if (c != null && c.getCount() > 0) {
                res = true;
            } else {
                res = false;
            }
            c.close();
        }

        return res;
    }

    /**
     * Returns the new row id, or -1 when the database cannot be opened or SQLiteDatabase.insert
     * fails.
     */
    public synchronized long insert(String tableName, ContentValues values) {
        long id = -1;
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            id = db.insert(tableName, null, values);
        }

        return id;
    }

    /**
     * Reads every config row of every connection, with no ORDER BY. When the database is
     * unavailable the result is an empty list, never null.
     */
    public ArrayList<ConfgObject> getAllSensors() {
        ArrayList<ConfgObject> co = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        if (db != null) {
            Cursor c = db.query(ConfgEntry.TABLE_NAME, null, null, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    ConfgObject cfg = new ConfgObject(c.getString(ConfgEntry.COLUMN_NAME_INDEX), c.getString(ConfgEntry.COLUMN_TYPE_INDEX),
                            c.getInt(ConfgEntry.COLUMN_CANAL_INDEX), c.getString(ConfgEntry.COLUMN_FORMULA_INDEX),
                            c.getDouble(ConfgEntry.COLUMN_LOW_CRITICAL_INDEX), c.getDouble(ConfgEntry.COLUMN_LOW_ATTENTION_INDEX),
                            c.getDouble(ConfgEntry.COLUMN_HIGHT_CRITICAL_INDEX), c.getDouble(ConfgEntry.COLUMN_HIGHT_ATTENTION_INDEX),
                            c.getDouble(ConfgEntry.COLUMN_VALUE_INDEX), c.getLong(ConfgEntry.COLUMN_DATE_INDEX), c.getString(ConfgEntry.COLUMN_FTP_INDEX));
                    co.add(cfg);
                }

                c.close();
            }
        }

        return co;
    }

    /**
     * Matches on channel number only, across all connections; if several rows share the channel,
     * the first row the query returns is used. Returns null when none match or the database is
     * unavailable.
     */
    public ConfgObject getValueSensors(int canal) {
        SQLiteDatabase db = getReadableDatabase();

        if (db != null) {
            Cursor c = db.rawQuery("SELECT * FROM " + ConfgEntry.TABLE_NAME + " WHERE " +
                    ConfgEntry.COLUMN_CANAL + " = ?", new String[]{String.valueOf(canal)});

            if (c != null && c.moveToFirst()) {
                ConfgObject co = new ConfgObject(c.getString(ConfgEntry.COLUMN_NAME_INDEX), c.getString(ConfgEntry.COLUMN_TYPE_INDEX),
                        c.getInt(ConfgEntry.COLUMN_CANAL_INDEX), c.getString(ConfgEntry.COLUMN_FORMULA_INDEX),
                        c.getDouble(ConfgEntry.COLUMN_LOW_CRITICAL_INDEX), c.getDouble(ConfgEntry.COLUMN_LOW_ATTENTION_INDEX),
                        c.getDouble(ConfgEntry.COLUMN_HIGHT_CRITICAL_INDEX), c.getDouble(ConfgEntry.COLUMN_HIGHT_ATTENTION_INDEX),
                        c.getDouble(ConfgEntry.COLUMN_VALUE_INDEX), c.getLong(ConfgEntry.COLUMN_DATE_INDEX), c.getString(ConfgEntry.COLUMN_FTP_INDEX));
                c.close();
                return co;
            } else
                c.close();
        }

        return null;
    }

    /**
     * The transaction is ended in finally, so an exception before setTransactionSuccessful rolls
     * the delete back instead of leaving the transaction open.
     */
    private boolean delete(SQLiteDatabase db, String name, String ftpAddress) {
        int n = 0;
        db.beginTransaction();
        try {
            n = db.delete(ConfgEntry.TABLE_NAME, ConfgEntry.COLUMN_NAME + " = ? AND " + ConfgEntry.COLUMN_FTP + " = ?",
                    new String[]{name, ftpAddress});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (n > -1) {
            return true;
        } else return false;
    }

    /**
     * Matches on the primary key, so it returns 0 or 1 rows changed, or -1 when the database
     * cannot be opened.
     */
    public synchronized long updateFtpSettings(long index, ContentValues cv) {
        long id = -1;
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            id = db.update(SettingsEntity.TABLE_NAME, cv, SettingsEntity.ID + " = ?", new String[]{String.valueOf(index)});
        }

        return id;
    }

    /**
     * Removes every settings row with this address and user pair, inside its own transaction.
     * Unlike the other writes, it is not synchronized.
     */
    public boolean deleteFtpSettings(String ftpAddress, String user) {
        boolean succeed = false;
        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            int n = 0;
            db.beginTransaction();
            try {
                n = db.delete(SettingsEntity.TABLE_NAME, SettingsEntity.COLUMN_FTP + " = ? AND " + SettingsEntity.COLUMN_USER + " = ?",
                        new String[]{ftpAddress, user});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            if (n > -1) {
                succeed = true;
            } else succeed = false;
        }

        return succeed;
    }

    public String getStringPriznak(long index) {
        String name = "0.0.0.0";
        SQLiteDatabase db = getReadableDatabase();

        if (db != null) {
            Cursor c = db.rawQuery("SELECT " + SettingsEntity.COLUMN_FTP + ", " + SettingsEntity.COLUMN_USER +
                    " FROM " + SettingsEntity.TABLE_NAME + " WHERE " + SettingsEntity.ID + " = ?", new String[]{String.valueOf(index)});
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
                name += "-" + c.getString(1);
            }
            c.close();
        }

        return name;
    }

    /**
     * Returns null when no row has this id or the database cannot be opened.
     */
    public FtpSettings getFtpSettings(long index) {
        SQLiteDatabase db = getReadableDatabase();

        if (db != null) {
            Cursor c = db.rawQuery("SELECT * FROM " + SettingsEntity.TABLE_NAME + " WHERE _id = ?", new String[]{Long.toString(index)});
            if (c != null && c.moveToFirst()) {
                // Only the value 1 maps to true.
                FtpSettings set = new FtpSettings(c.getLong(SettingsEntity.ID_INDEX), c.getString(SettingsEntity.COLUMN_FTP_INDEX), c.getInt(SettingsEntity.COLUMN_PORT_INDEX),
                        c.getString(SettingsEntity.COLUMN_USER_INDEX), c.getString(SettingsEntity.COLUMN_PASSWORD_INDEX), c.getInt(SettingsEntity.COLUMN_SERVER_PERIOD_INDEX),
                        c.getInt(SettingsEntity.COLUMN_USER_PERIOD_INDEX), c.getInt(SettingsEntity.COLUMN_USE_USER_INDEX) == 1);
                c.close();
                return set;
            } else
                c.close();
        }

        return null;
    }

    public ArrayList<FtpSettings> getAllFtpSettings() {
        ArrayList<FtpSettings> settings = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        if (db != null) {
            // The argument array is empty because the query has no placeholders. Every row becomes
            // an FtpSettings, and the list stays empty when the database cannot be opened.
            Cursor c = db.rawQuery("SELECT * FROM " + SettingsEntity.TABLE_NAME, new String[]{});
            if (c != null) {
                while (c.moveToNext()) {
                    FtpSettings ftp = new FtpSettings(c.getLong(SettingsEntity.ID_INDEX), c.getString(SettingsEntity.COLUMN_FTP_INDEX), c.getInt(SettingsEntity.COLUMN_PORT_INDEX),
                            c.getString(SettingsEntity.COLUMN_USER_INDEX), c.getString(SettingsEntity.COLUMN_PASSWORD_INDEX), c.getInt(SettingsEntity.COLUMN_SERVER_PERIOD_INDEX),
                            c.getInt(SettingsEntity.COLUMN_USER_PERIOD_INDEX), c.getInt(SettingsEntity.COLUMN_USE_USER_INDEX) == 1);
                    settings.add(ftp);
                }
            }

            c.close();
        }

        return settings;
    }
}
