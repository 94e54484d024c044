package com.obletia.ftpclient.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletia.ftpclient.db.SettingsEntity;

/**
 * Shows each saved FTP server as address-user, the key its sensors are stored under.
 */
public class SettingsAdapter extends Adapter {

    public SettingsAdapter(Context context, DataSource dataSource) {
        super(context, dataSource);
    }

    public void notifyList() {
        redraw();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, which bindView relies on when it casts the
        // view.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(SettingsEntity.COLUMN_FTP_INDEX) + "-"
                + cursor.getString(SettingsEntity.COLUMN_USER_INDEX));
    }
}
