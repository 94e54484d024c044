/*
 * Checks that the main screen, started with no active network, shows the missing-connection dialog
 * and status text, sets the MUST_UPDATE preference and lists no rows, and then loads sensor rows
 * once connectivity returns. The Robolectric shadow clears the active network; the test then
 * restores the saved NetworkInfo, sends the connectivity broadcast and advances the main looper so
 * the reload can finish before rows and the preference are checked.
 */
package com.obletia.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.obletia.ftpclient.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class OfflineTest extends FtpTestCase {

    @Test
    public void offlineStartLoadsOnceTheNetworkReturns() throws Exception {
        serveSensors();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept before clearing so the same network object can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = start();
        assertEquals("Отсутствует интернет-соединение!", message(ShadowDialog.getLatestDialog()));
        assertEquals("Интернет-соединение отсутствует", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // The default is false, so this passes only if the app stored true.
        assertTrue(prefs.getBoolean(Constants.MUST_UPDATE, false));
        assertEquals(0, rows(activity).size());

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs main-looper tasks that fall due within the next two seconds, so work triggered by
        // the broadcast has run before the test waits for sensors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForSensors(activity);
        assertEquals("Температура|50.0|10.0|20.0|80.0|90.0|12.12.26 20:00:00|ffffffff", rows(activity).get(0));
        // The default is true here, so only a stored false passes once the load succeeds.
        assertFalse(prefs.getBoolean(Constants.MUST_UPDATE, true));
    }
}
