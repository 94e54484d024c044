/*
 * Robolectric tests of the whole app: the first run of a fresh install, and the crash report mail.
 */
package com.obletia.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

public class AppTest extends FtpTestCase {

    /** A new install opens the settings; once a server is added there, the resumed screen loads it. */
    @Test
    public void newInstallOpensSettingsThenLoadsTheAddedServer() throws Exception {
        // Files are served but no server is saved, so MainActivity finds no setup and starts the
        // settings screen.
        serveFiles();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        main.pause().stop();
        SettingsTest.addServer(mPort, "pw");
        // Restarting and resuming makes MainActivity read the newly saved server, and the idle
        // then runs its delayed first load.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForSensors(main.get());
        // Channel 1 reads 50, between the attention limits 20 and 80; the first-load test expects
        // the same row.
        assertEquals("Температура|50.0|10.0|20.0|80.0|90.0|12.12.26 20:00:00|ffffffff", rows(main.get()).get(0));
    }

    @Test
    public void crashReportIsMailedToTheConfiguredAddress() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Reporting by hand sends the exception through ACRA as a crash would, without crashing
        // the test.
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] mail = new Intent[1];
        waitFor(() -> (mail[0] = app.getNextStartedActivity()) != null);

        assertNotNull(mail[0]);
        assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
        assertEquals("mailto", mail[0].getData().getScheme());
        // The expected address is read from FTPClient's ReportsCrashes annotation, so the test
        // keeps up with any change there.
        assertEquals(FTPClient.class.getAnnotation(ReportsCrashes.class).mailTo(), mail[0].getData().getSchemeSpecificPart());
        assertTrue(mail[0].getStringExtra(Intent.EXTRA_TEXT).contains("test crash"));
    }
}
