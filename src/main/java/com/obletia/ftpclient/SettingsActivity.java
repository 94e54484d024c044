/*
 * Shows every saved FTP server as one row of a plain ListView. The rows come from a
 * SettingsAdapter that reads row ids from the readable settings database. Tapping a row or the add
 * menu item starts OneFtpSettingsActivity. Each return to this screen queries the list again, so
 * added or edited servers show up.
 */
package com.obletia.ftpclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obletia.ftpclient.adapter.SettingsAdapter;
import com.obletia.ftpclient.adapter.SettingsDataSource;
import com.obletia.ftpclient.db.DBWorker;

/**
 * Lists the saved FTP servers; a tap opens one in OneFtpSettingsActivity, the add item opens a new
 * one.
 */
public class SettingsActivity extends AppCompatActivity {
    SettingsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.ic_launcher);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setTitle("Настройки");
        }

        ListView list = new ListView(this);
        setContentView(list);
        // The adapter queries the row ids once, when it is built; later changes appear only
        // through notifyList.
        mAdapter = new SettingsAdapter(this, new SettingsDataSource(DBWorker.getInstance().getReadableDatabase()));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row's _id from Adapter.getItemId, so it names the database row,
                // not the list position.
                openFtpSettings(id);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on the first resume too, and again after returning from the form, so a server
        // saved there shows at once; redraw closes the old id cursor.
        mAdapter.notifyList();
    }

    /**
     * -1 opens an empty form for a new server.
     */
    public void openFtpSettings(long id) {
        Intent intent = new Intent(this, OneFtpSettingsActivity.class);
        // Without the extra the form gets no row id and treats the server as new.
        if (id != -1) {
            intent.putExtra("cur_ftp", id);
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow only finishes this screen, going back to whichever screen started it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.add:
                openFtpSettings(-1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
