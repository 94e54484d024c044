package com.obletia.ftpclient;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.db.SettingsEntity;
import com.obletia.ftpclient.objects.FtpSettings;

/**
 * The form of one FTP server. Its fields live in the default preferences under the settings
 * table's column names; the row given as "ftp_index" is loaded into them, and they are written
 * back to it, or to a new row for -1, when the screen is left.
 */
public class FTPPreferenceFragment extends PreferenceFragment {
    long mIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "ftp_index" argument the index is -1, which loads no row and makes the save
        // insert a new one.
        mIndex = getArguments().getLong("ftp_index", -1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // No row for the index gives null; the form fields are then cleared so a new server starts
        // empty.
        FtpSettings set = DBWorker.getInstance().getFtpSettings(mIndex);
        if (set != null) {
            prefs.edit().putString(SettingsEntity.COLUMN_FTP, set.getAddress())
                    .putString(SettingsEntity.COLUMN_PORT, String.valueOf(set.getPort()))
                    .putString(SettingsEntity.COLUMN_USER, set.getUser())
                    .putString(SettingsEntity.COLUMN_PASSWORD, set.getPassword())
                    .putString(SettingsEntity.COLUMN_USER_PERIOD, String.valueOf(set.getUserPeriod()))
                    .putBoolean(SettingsEntity.COLUMN_USE_USER_PERIOD, set.isUseUserPeriod()).commit();
        } else {
            // "ftp_address" stays: MainActivity reads it as the mark that setup was done.
            prefs.edit().remove(SettingsEntity.COLUMN_PORT)
                    .remove(SettingsEntity.COLUMN_USER).remove(SettingsEntity.COLUMN_PASSWORD)
                    .remove(SettingsEntity.COLUMN_USER_PERIOD).remove(SettingsEntity.COLUMN_USE_USER_PERIOD).commit();
        }
        // This runs after the values are committed, so the preference views show the loaded row
        // and not the last one edited.
        addPreferencesFromResource(R.xml.ftp_preferences);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause that does not end the activity saves nothing; the row is written only once, when
        // the screen is left for good.
        if (getActivity().isFinishing()) {
            saveFtpSettings();
        }
    }

    /**
     * An empty required field is stored as null, which the table's NOT NULL refuses.
     */
    void saveFtpSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ContentValues cv = new ContentValues();
        for (String key : new String[]{SettingsEntity.COLUMN_FTP, SettingsEntity.COLUMN_PORT,
                SettingsEntity.COLUMN_USER, SettingsEntity.COLUMN_PASSWORD}) {
            String value = prefs.getString(key, "");
            // An empty required field goes in as null, so the update or insert fails instead of
            // storing "".
            cv.put(key, value.isEmpty() ? null : value);
        }
        // An empty period leaves the table's default.
        String period = prefs.getString(SettingsEntity.COLUMN_USER_PERIOD, "");
        if (!period.isEmpty()) {
            cv.put(SettingsEntity.COLUMN_USER_PERIOD, period);
        }
        // An unset switch is stored as false.
        cv.put(SettingsEntity.COLUMN_USE_USER_PERIOD, prefs.getBoolean(SettingsEntity.COLUMN_USE_USER_PERIOD, false));

        DBWorker worker = DBWorker.getInstance();
        // For -1 every leaving inserts a new row; any other index updates only that row.
        if (mIndex == -1) {
            worker.insert(SettingsEntity.TABLE_NAME, cv);
        } else {
            worker.updateFtpSettings(mIndex, cv);
        }
    }
}
