package com.obletia.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class AppTest extends FtpTestCase {

    @Test
    public void newInstallOpensSettings() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void crashReportIsMailedToTheConfiguredAddress() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        Intent[] mail = new Intent[1];
        waitFor(() -> (mail[0] = app.getNextStartedActivity()) != null);

        assertNotNull(mail[0]);
        assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
        assertEquals("mailto", mail[0].getData().getScheme());
        assertEquals(FTPClient.class.getAnnotation(ReportsCrashes.class).mailTo(), mail[0].getData().getSchemeSpecificPart());
        assertTrue(mail[0].getStringExtra(Intent.EXTRA_TEXT).contains("test crash"));
    }
}
