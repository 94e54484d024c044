/*
 * Supplies config rows for the sensor list, limited to one connection. getRowIds returns the ids
 * of rows whose two attention limits differ and whose ftp column equals the value given to setFtp,
 * and getRowById then loads each full row.
 */
package com.obletia.ftpclient.adapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obletia.ftpclient.db.ConfgEntry;

public class SensorDataSource implements Adapter.DataSource {
    String mPriznak;
    SQLiteDatabase mDatabase;

    public SensorDataSource(SQLiteDatabase db) {
        mDatabase = db;
    }

    /**
     * Call this before getRowIds. Until then mPriznak is null, and String.valueOf turns it into
     * the text "null" for the query.
     */
    public void setFtp(String priznak) {
        mPriznak = priznak;
    }

    @Override
    public Cursor getRowIds() {
        return mDatabase.rawQuery("SELECT " + ConfgEntry.ID +
                " FROM " + ConfgEntry.TABLE_NAME +
                " WHERE " + ConfgEntry.COLUMN_HIGHT_ATTENTION + " != " + ConfgEntry.COLUMN_LOW_ATTENTION +
                " AND " + ConfgEntry.COLUMN_FTP + " == ?", new String[]{String.valueOf(mPriznak)});
    }

    @Override
    public Cursor getRowById(long rowId) {
        return mDatabase.rawQuery("SELECT * FROM " + ConfgEntry.TABLE_NAME + " WHERE _id = ?",
                new String[]{Long.toString(rowId)});
    }
}
