/*
 * Drives the server-settings screens through Robolectric. The list activity starts a form activity
 * by intent, the test types values into EditTextPreference fields in the form's fragment, and the
 * save or delete menu item finishes the form. Results are read back from DBWorker and the default
 * shared preferences. openForm, type and save are chained by each test, and addServer composes
 * them for a new entry. Covered cases are storing a new server, rejecting one without a password,
 * an empty new form after an existing server, edits kept across a state save, and deletion only
 * after confirmation.
 */
package com.obletia.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.objects.FtpSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends FtpTestCase {

    /** Opens the server form from the list: a row's tap, or the add item for position -1. */
    static ActivityController<OneFtpSettingsActivity> openForm(int position) {
        // setup() takes the list through create, start and resume, so its menu and list view exist
        // before they are clicked.
        SettingsActivity list = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        if (position < 0) {
            shadowOf(list).clickMenuItem(R.id.add);
        } else {
            // The list is taken as the first child of the content view, and the adapter's item id
            // for that position goes with the click.
            ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
            view.performItemClick(null, position, view.getAdapter().getItemId(position));
        }
        // The intent the list tried to start is reused to build the form, so the form starts with
        // whatever the list put into it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<OneFtpSettingsActivity> form = Robolectric.buildActivity(OneFtpSettingsActivity.class, intent).setup();
        // Runs pending main-looper tasks so the form is settled before callers read or type into
        // its fields.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    static void type(ActivityController<OneFtpSettingsActivity> form, String key, String value) {
        PreferenceFragment fragment = form.get().mFragment;
        ((EditTextPreference) fragment.findPreference(key)).setText(value);
    }

    static void save(ActivityController<OneFtpSettingsActivity> form) {
        // Saving must finish the form; the remaining lifecycle calls then run before the caller
        // checks the database.
        shadowOf(form.get()).clickMenuItem(R.id.save);
        assertTrue(form.get().isFinishing());
        form.pause().stop().destroy();
    }

    static void addServer(int port, String password) {
        ActivityController<OneFtpSettingsActivity> form = openForm(-1);
        type(form, "ftp_address", "127.0.0.1");
        type(form, "port", String.valueOf(port));
        type(form, "user", "u1");
        // A null password leaves that field as the form set it, which the missing-password test
        // relies on.
        if (password != null) {
            type(form, "password", password);
        }
        save(form);
    }

    @Test
    public void addedServerIsStored() {
        addServer(2121, "pw");
        FtpSettings set = DBWorker.getInstance().getAllFtpSettings().get(0);
        // Period and flag are never typed, so 1800 and false are the values the form stores when
        // they are left untouched.
        assertEquals("127.0.0.1/2121/u1/pw/1800/false", set.getAddress() + "/" + set.getPort() + "/" + set.getUser()
                + "/" + set.getPassword() + "/" + set.getUserPeriod() + "/" + set.isUseUserPeriod());
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("ftp_address", null));
    }

    @Test
    public void newServerWithoutPasswordIsNotStored() {
        addServer(2121, null);
        assertEquals(0, DBWorker.getInstance().getAllFtpSettings().size());
    }

    @Test
    public void leavingAnEmptyNewFormKeepsTheSetupDone() {
        // Starts from one saved server; the empty new form is then saved without typing anything.
        saveServer(2121, "u1");
        save(openForm(-1));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Null means starting MainActivity launched no further activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void editedServerKeepsTheChange() {
        long id = saveServer(2121, "u1");
        ActivityController<OneFtpSettingsActivity> form = openForm(0);
        assertEquals("u1", ((EditTextPreference) form.get().mFragment.findPreference("user")).getText());
        type(form, "user", "u2");
        type(form, "user_period", "60");
        // A pause, a state save and a resume between typing and saving check that the typed values
        // survive a saved instance state.
        form.pause().saveInstanceState(new Bundle()).resume();
        save(form);

        FtpSettings set = DBWorker.getInstance().getFtpSettings(id);
        assertEquals("u2", set.getUser());
        assertEquals(60, set.getUserPeriod());
        // One record still exists, so the edit updated the stored entry rather than adding
        // another.
        assertEquals(1, DBWorker.getInstance().getAllFtpSettings().size());
    }

    @Test
    public void deleteRemovesTheServerOnceConfirmed() {
        saveServer(2121, "u1");
        ActivityController<OneFtpSettingsActivity> form = openForm(0);
        shadowOf(form.get()).clickMenuItem(R.id.delete);
        // The delete item alone neither finishes the form nor removes the record; only the
        // dialog's positive button does.
        assertFalse(form.get().isFinishing());
        assertEquals(1, DBWorker.getInstance().getAllFtpSettings().size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button click run before the finish and the removal are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.get().isFinishing());
        form.pause().stop().destroy();
        assertEquals(0, DBWorker.getInstance().getAllFtpSettings().size());
    }
}
