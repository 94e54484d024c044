/*
 * Shows the settings of one stored FTP connection and lets the user leave the screen or delete
 * that connection. The row id comes in the launching intent under "cur_ftp" and is kept in
 * mCurrent. onResume hands it to the single fragment instance as the "ftp_index" argument. The
 * delete item reads the same id back through DBWorker to build a confirmation dialog. The save
 * item only finishes the activity.
 */
package com.obletia.ftpclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.objects.FtpSettings;

public class OneFtpSettingsActivity extends AppCompatActivity {
    /**
     * One fragment instance lives as long as the activity, which is what lets onResume use isAdded
     * to tell whether it has already been placed.
     */
    FTPPreferenceFragment mFragment = new FTPPreferenceFragment();
    /**
     * Row id of the settings being shown, or -1 when the intent has no "cur_ftp" extra. No
     * autoincrement id is -1, so with that value getFtpSettings finds nothing and delete shows no
     * dialog.
     */
    long mCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCurrent = intent.getLongExtra("cur_ftp", -1);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.ic_launcher);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setTitle("Настройки");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fragment is placed on the first resume only: an added fragment keeps its arguments,
        // and setting them again throws on older platforms.
        if (!mFragment.isAdded()) {
            openFtpSettings(mCurrent);
        }
    }

    /**
     * Replaces whatever fills the activity's content area with the fragment and passes id as
     * "ftp_index". commit is asynchronous, so the fragment counts as added only once the
     * transaction has run.
     */
    public void openFtpSettings(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("ftp_index", id);

        mFragment.setArguments(bundle);
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, mFragment)
                .commit();
    }

    public void closeFtpSettings() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onesettings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the screen the same way the save item does.
            case android.R.id.home:
                finish();
                break;
            case R.id.save:
                closeFtpSettings();
                break;
            case R.id.delete:
                // This only shows the confirmation dialog; the activity finishes once «Да» has
                // deleted the row.
                removeFtpSettings(mCurrent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Looks the row up again by id so the dialog can name its address and user; if the row is
     * gone, nothing is shown. The delete itself goes by address and user, so every settings row
     * with that same pair is removed.
     */
    public void removeFtpSettings(final long current) {
        final DBWorker worker = DBWorker.getInstance();
        final FtpSettings set = worker.getFtpSettings(current);

        if (set != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Удаление");

            String addr = set.getAddress();
            String user = set.getUser();

            dialog.setMessage("Вы действительно хотите удалить "
                    + (addr == null ? "настройку ftp" : addr)
                    + " "
                    + (user == null ? "" : user)
                    + "?");

            dialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // set was captured when the dialog was built, so the address and user used
                    // here are the ones read at that moment.
                    worker.deleteFtpSettings(set.getAddress(), set.getUser());
                    closeFtpSettings();
                }
            });

            // Dismissing leaves mCurrent and the activity as they were.
            dialog.setNeutralButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
