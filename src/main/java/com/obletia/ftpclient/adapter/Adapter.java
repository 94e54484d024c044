package com.obletia.ftpclient.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters: the DataSource gives the row ids, and each row's full cursor is read
 * from it by id when the row is drawn.
 */
public abstract class Adapter extends BaseAdapter {

    /**
     * getRowIds must give the id in column 0; getRowById gives a cursor of at most one row for
     * that id.
     */
    public interface DataSource {
        Cursor getRowIds();

        Cursor getRowById(long rowId);
    }

    Context mBaseContext;
    DataSource mDataSource;
    Cursor mRowIds;

    public Adapter(Context context, DataSource dataSource) {
        mBaseContext = context;
        mDataSource = dataSource;
        mRowIds = dataSource.getRowIds();
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    /**
     * Reloads the ids from the data source and redraws the rows.
     */
    public void redraw() {
        // The new cursor is fetched before the old one is closed, so getCount never sees a closed
        // cursor.
        Cursor old = mRowIds;
        mRowIds = mDataSource.getRowIds();
        if (old != null) {
            old.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null id cursor counts as an empty list.
        return mRowIds == null ? 0 : mRowIds.getCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemId(position);
    }

    /**
     * The row's _id, or -1 when there is no row at this position.
     */
    @Override
    public long getItemId(int position) {
        if (mRowIds != null && mRowIds.moveToPosition(position)) {
            // Column 0 of the id cursor is the row id.
            return mRowIds.getLong(0);
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each draw opens its own row cursor and closes it before returning, so bindView must copy
        // values into the view and keep no reference to the cursor.
        Cursor cursor = mDataSource.getRowById(getItemId(position));
        try {
            cursor.moveToFirst();
            // A recycled view skips newView, so all rows must share one layout.
            View view = convertView == null ? newView(mBaseContext, cursor, parent) : convertView;
            bindView(view, mBaseContext, cursor);
            return view;
        } finally {
            cursor.close();
        }
    }
}
