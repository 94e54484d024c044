/*
 * Robolectric tests of the main screen against the embedded FTP server. They cover the first load
 * of values and limits, switching servers in the spinner, the update menu item, and retries and
 * errors when a connection fails or the login is refused. They also cover dropping pending work
 * when the screen closes and the delayed config read. The last two tests call the topology and
 * register parsers directly on local files and check the sensor rows they store.
 */
package com.obletia.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.objects.ConfgObject;
import com.obletia.ftpclient.objects.FtpSettings;
import com.obletia.ftpclient.utils.CSVConfigurationLimitsUploader;
import com.obletia.ftpclient.utils.CSVRegistratorUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends FtpTestCase {
    @Test
    public void firstLoadShowsValuesLimitsTimesAndColours() throws Exception {
        serveSensors();
        MainActivity activity = start();
        waitForSensors(activity);
        // Temperature 50 lies inside 20 to 80, pressure 15 lies between 10 and 20, and the
        // computed flow 50 times 2 is 100, above 90. So the three rows get three different
        // colours, and the computed value prints with two decimals.
        assertEquals(Arrays.asList(
                "Температура|50.0|10.0|20.0|80.0|90.0|12.12.26 20:00:00|ffffffff",
                "Давление|15.0|10.0|20.0|80.0|90.0|12.12.26 20:00:00|fffbf397",
                "Расход|100.00|10.0|20.0|80.0|90.0|12.12.26 20:00:00|ffff0000"), rows(activity));
        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        // A length above 30 shows that a time follows the fixed prefix.
        assertTrue(status, status.startsWith("Последнее обновление данных: ") && status.length() > 30);
    }

    @Test
    public void spinnerShowsOnlyTheChosenServersSensors() throws Exception {
        startServer("u1", "u2");
        // Both servers share one FTP server and differ only by user, so each reads its own home
        // folder.
        saveServer(mPort, "u1");
        saveServer(mPort, "u2");
        put("u1", "topology.csv", "Первый;A;1;;10;20;80;90\n", "UTF-8");
        put("u2", "topology.csv", "Второй;A;7;;10;20;80;90\nБез канала;C;;5*2;10;20;80;90\n", "UTF-8");
        putRegister("u1", "12.12.26;20:00:00;1;A;50");
        putRegister("u2", "12.12.26;20:00:00;7;A;60");
        MainActivity activity = start();
        // The first saved server is shown at start, so only u1's single sensor appears.
        waitFor(() -> rows(activity).size() == 1 && rows(activity).get(0).startsWith("Первый|50.0"));

        Spinner spinner = (Spinner) activity.findViewById(R.id.ftpSpinner);
        assertEquals("127.0.0.1-u2", ((TextView) spinner.getAdapter().getView(1, null, spinner)).getText());
        spinner.setSelection(1);
        waitFor(() -> rows(activity).get(0).startsWith("Второй|60.0"));
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).get(0), rows(activity).get(0).startsWith("Второй|60.0"));
        // The sensor with no channel reference in its formula shows the error text instead of a
        // value.
        assertTrue(rows(activity).get(1), rows(activity).get(1).startsWith("Без канала|Ошибка!|"));
    }

    @Test
    public void updateItemDownloadsTheRegisterAgain() throws Exception {
        serveSensors();
        MainActivity activity = start();
        waitForSensors(activity);
        // These are new values at a later time. 85 falls between 80 and 90, and 30 falls inside 20
        // to 80, so the two rows swap colours compared with the first load.
        putRegister("u1", "12.12.26;21:00:00;1;A;85", "12.12.26;21:00:00;2;A;30");

        shadowOf(activity).clickMenuItem(R.id.action_update);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> rows(activity).get(0).startsWith("Температура|85.0"));
        assertEquals("Температура|85.0|10.0|20.0|80.0|90.0|12.12.26 21:00:00|fffbf397", rows(activity).get(0));
        assertEquals("Давление|30.0|10.0|20.0|80.0|90.0|12.12.26 21:00:00|ffffffff", rows(activity).get(1));
    }

    @Test
    public void failedDownloadsAreRetriedThenTheErrorShows() throws Exception {
        int closedPort;
        // A socket bound to port 0 and closed at once leaves a port that nothing listens on, so
        // every connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        saveServer(closedPort, "u1");
        MainActivity activity = start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertEquals("Невозможно получить данные с сервера. Попробуйте позже.", message(ShadowDialog.getLatestDialog()));
        // counterRepeat has reached 5 by the time the error dialog shows, and the status holds the
        // error text.
        assertEquals(5, activity.counterRepeat);
        assertEquals("Ошибка при обновлении данных.", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aWrongPasswordFailsAtLogin() throws Exception {
        serveFiles();
        // The password "bad" differs from the server's "pw"; the FTP reply 530 is the login
        // refusal.
        saveServer("127.0.0.1", String.valueOf(mPort), "u1", "bad");
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Невозможно получить данные с сервера. Попробуйте позже.", message(ShadowDialog.getLatestDialog()));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Ошибка! 530 "));

        ShadowToast.reset();
        Boolean[] register = new Boolean[1];
        FtpSettings settings = DBWorker.getInstance().getAllFtpSettings().get(0);
        // Calling the register uploader directly checks that it reports false to its callback and
        // shows the 530 toast on its own, outside the activity's retries.
        new CSVRegistratorUploader(RuntimeEnvironment.getApplication(), (res, config) -> register[0] = res, settings).readCSVRegister();
        waitFor(() -> register[0] != null);
        assertFalse(register[0]);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Ошибка! 530 "));
    }

    @Test
    public void leavingTheScreenDropsTheWaitingFetches() {
        // Port 21 on loopback has no server here; the test checks only what remains after destroy,
        // not how the fetch ends.
        saveServer(21, "u1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Asserts that nothing is left scheduled on the main looper after destroy, so no delayed
        // fetch outlives the activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void configIsReadThirtySecondsAfterTheLoad() throws Exception {
        serveSensors();
        MainActivity activity = start();
        waitForSensors(activity);
        // The file has two period keys; the later one, "period = 600", written with spaces around
        // "=", is the one expected to be stored.
        put("u1", "config.ini", "[main]\nperiod=300\nname=registrator\nperiod = 600\n", "UTF-8");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // At 25 seconds after the load nothing has been read yet; the next 5 seconds reach the
        // 30-second mark.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("period_server", -1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("period_server", -1) != -1);
        assertEquals(600, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("period_server", -1));
    }

    @Test
    public void topologyRewritesExponentsAndDecimalCommas() throws Exception {
        // parseCSV is given a local path, so no FTP server is started for this test.
        FtpSettings settings = new FtpSettings(1, "127.0.0.1", 21, "u1", "pw", 1800, 1800, false);
        File file = File.createTempFile("topology", ".csv");
        // "1,5E-03" becomes "1.5*10^-3": the comma turns into a point and the exponent into a
        // power of ten. An "E" with no digits after it is left as written.
        Files.write(file.toPath(), "Расход;C;;#1#*1,5E-03;10;20,5;80;90,5\nБез порядка;C;;#1#*E;0;0;0;0\n".getBytes("UTF-8"));
        assertTrue(new CSVConfigurationLimitsUploader(RuntimeEnvironment.getApplication(), null, settings).parseCSV(file.getPath()));

        ConfgObject row = DBWorker.getInstance().getAllSensors().get(0);
        assertEquals("#1#*1.5*10^-3", row.getFormula());
        // Limits written with decimal commas, 20,5 and 90,5, are read as 20.5 and 90.5.
        assertEquals(20.5, row.getLowAttention(), 0);
        assertEquals(90.5, row.getHightCritical(), 0);
        assertEquals("#1#*E", DBWorker.getInstance().getAllSensors().get(1).getFormula());
    }

    @Test
    public void registerRowWithABadDateStillStoresItsValue() throws Exception {
        FtpSettings settings = new FtpSettings(1, "127.0.0.1", 21, "u1", "pw", 1800, 1800, false);
        File topology = File.createTempFile("topology", ".csv");
        Files.write(topology.toPath(), "Температура;A;1;;10;20;80;90\nДавление;A;2;;10;20;80;90\n".getBytes("UTF-8"));
        new CSVConfigurationLimitsUploader(RuntimeEnvironment.getApplication(), null, settings).parseCSV(topology.getPath());
        File register = File.createTempFile("register", ".CSV");
        // The first row has a text date and a time of dashes; the second is well formed.
        Files.write(register.toPath(), (HEADER + "нет даты;--:--;1;A;42\n12.12.26;20:00:00;2;A;43\n").getBytes("Windows-1251"));
        assertTrue(new CSVRegistratorUploader(RuntimeEnvironment.getApplication(), null, settings).parseCSV(register.getPath()));

        List<ConfgObject> rows = DBWorker.getInstance().getAllSensors();
        assertEquals(42, rows.get(0).getValue(), 0);
        // The unparsable stamp gives time -1, while the value 42 is still kept.
        assertEquals(-1, rows.get(0).getTime());
        assertEquals(43, rows.get(1).getValue(), 0);
        // The expected time is parsed with the same day-first pattern, in the JVM's default time
        // zone.
        assertEquals(new SimpleDateFormat("dd.MM.yy HH:mm:ss").parse("12.12.26 20:00:00").getTime(), rows.get(1).getTime());
    }
}
