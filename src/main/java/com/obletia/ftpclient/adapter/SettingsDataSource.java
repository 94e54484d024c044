/*
 * Feeds the list with every row of the settings table: getRowIds lists all ids with no ORDER BY,
 * and getRowById loads one full row for binding.
 */
package com.obletia.ftpclient.adapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obletia.ftpclient.db.SettingsEntity;

public class SettingsDataSource implements Adapter.DataSource {
    SQLiteDatabase mDatabase;

    public SettingsDataSource(SQLiteDatabase db) {
        mDatabase = db;
    }

    @Override
    public Cursor getRowIds() {
        return mDatabase.rawQuery("SELECT _id FROM " + SettingsEntity.TABLE_NAME, null);
    }

    @Override
    public Cursor getRowById(long rowId) {
        return mDatabase.rawQuery("SELECT * FROM " + SettingsEntity.TABLE_NAME + " WHERE _id = ?",
                new String[]{Long.toString(rowId)});
    }
}
